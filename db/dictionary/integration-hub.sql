-- Integration hub: the API providers of the hub connections (Value 'HUB_' + provider code).
-- Idempotent; new IDs follow the highest one in use (at least 1000000).
INSERT INTO AJ_APIProvider (AJ_APIProvider_ID, AD_Client_ID, AD_Org_ID, Value, Name)
SELECT GREATEST((SELECT COALESCE(MAX(AJ_APIProvider_ID), 0) FROM AJ_APIProvider), 999999)
		+ row_number() OVER (ORDER BY p.code), 0, 0, 'HUB_' || p.code, p.name
FROM (VALUES ('REST', 'Hub: API privada REST'), ('WOO', 'Hub: WooCommerce'), ('MELI', 'Hub: Mercado Libre'),
	('SHOPIFY', 'Hub: Shopify'), ('PARIS', 'Hub: Paris'), ('WALMART', 'Hub: Walmart'), ('LOKAL', 'Hub: Somos Lokal'),
	('FALABELLA', 'Hub: Falabella'), ('FLAPP', 'Hub: Flapp'), ('BCN', 'Hub: BCN'), ('VENDOR', 'Hub: webhooks de datos'))
	AS p(code, name)
WHERE NOT EXISTS (SELECT 1 FROM AJ_APIProvider WHERE Value = 'HUB_' || p.code);
