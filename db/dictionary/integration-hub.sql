-- Integration hub: registration in the host's Application Dictionary and the catalogs the hub reads.
-- Idempotent; new IDs follow the highest one in use (at least 1000000).

-- The API providers of the hub connections (Value 'HUB_' + provider code).
INSERT INTO AJ_APIProvider (AJ_APIProvider_ID, AD_Client_ID, AD_Org_ID, Value, Name)
SELECT GREATEST((SELECT COALESCE(MAX(AJ_APIProvider_ID), 0) FROM AJ_APIProvider), 999999)
		+ row_number() OVER (ORDER BY p.code), 0, 0, 'HUB_' || p.code, p.name
FROM (VALUES ('REST', 'Hub: API privada REST'), ('WOO', 'Hub: WooCommerce'), ('MELI', 'Hub: Mercado Libre'),
	('SHOPIFY', 'Hub: Shopify'), ('PARIS', 'Hub: Paris'), ('WALMART', 'Hub: Walmart'), ('LOKAL', 'Hub: Somos Lokal'),
	('FALABELLA', 'Hub: Falabella'), ('FLAPP', 'Hub: Flapp'), ('BCN', 'Hub: BCN'), ('VENDOR', 'Hub: webhooks de datos'))
	AS p(code, name)
WHERE NOT EXISTS (SELECT 1 FROM AJ_APIProvider WHERE Value = 'HUB_' || p.code);

-- The operations of the published API (ApiOperation), a System catalog.
INSERT INTO AJ_APIOperation (AJ_APIOperation_ID, AD_Client_ID, AD_Org_ID, Value, Name, HTTPMethod, Endpoint)
SELECT GREATEST((SELECT COALESCE(MAX(AJ_APIOperation_ID), 0) FROM AJ_APIOperation) + 1, 1000000), 0, 0,
	'CONFIGURED_DATA_READ', 'Lectura de datos configurados', 'GET', '/api/v1/data/{code}'
WHERE NOT EXISTS (SELECT 1 FROM AJ_APIOperation WHERE Value='CONFIGURED_DATA_READ' AND AD_Client_ID=0);

-- The hub's screen; HubPolicy grants the hub to the roles that may open it (AD_Form_Access).
INSERT INTO AD_Form (AD_Form_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy, Name,
	Description, Classname, AccessLevel, EntityType, IsBetaFunctionality)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Form_ID), 0) + 1, 1000000) FROM AD_Form), 0, 0, 'Y', now(), 100, now(), 100,
	'Hub de integraciones', 'Conexiones, APIs publicadas y ajustes globales de integración',
	'org.telnolia.integration.hub.web.IntegrationHubForm', '3', 'U', 'N'
WHERE NOT EXISTS (SELECT 1 FROM AD_Form WHERE Classname='org.telnolia.integration.hub.web.IntegrationHubForm');

-- Administrator roles (AD_Role.Type 0 general, 1 company) open the hub read-write.
INSERT INTO AD_Form_Access (AD_Form_ID, AD_Role_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated,
	UpdatedBy, IsReadWrite)
SELECT f.AD_Form_ID, r.AD_Role_ID, r.AD_Client_ID, 0, 'Y', now(), 100, now(), 100, 'Y'
FROM AD_Form f JOIN AD_Role r ON r.Type IN ('0', '1') AND r.IsActive = 'Y'
WHERE f.Classname = 'org.telnolia.integration.hub.web.IntegrationHubForm'
	AND NOT EXISTS (SELECT 1 FROM AD_Form_Access a WHERE a.AD_Form_ID = f.AD_Form_ID AND a.AD_Role_ID = r.AD_Role_ID);

-- Validators: data definitions' change events and the Flapp stock capture, for every client.
INSERT INTO AD_ModelValidator (AD_ModelValidator_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy,
	Updated, UpdatedBy, Name, Description, EntityType, ModelValidationClass, SeqNo)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_ModelValidator_ID), 0) + 1, 1000000) FROM AD_ModelValidator) + v.seq,
	0, 0, 'Y', now(), 100, now(), 100, v.name, v.description, 'U', v.class, 100 + v.seq
FROM (VALUES (0, 'HubDataValidator', 'Eventos de las tablas observadas por las definiciones de datos',
		'org.telnolia.integration.hub.HubDataValidator'),
	(1, 'FlappStockValidator', 'Cola de movimientos de stock de las bodegas que sigue Flapp',
		'org.telnolia.integration.flapp.FlappStockValidator')) AS v(seq, name, description, class)
WHERE NOT EXISTS (SELECT 1 FROM AD_ModelValidator WHERE ModelValidationClass=v.class);

-- Lists: the role types of AD_Role.Type (hub permissions are granted per type), the direct-mode
-- Shopify stores of the import (Name domain, Description client id, Help client secret) and the
-- tender types of the Shopify payment gateways (reference 2000005, fixed by the import).
INSERT INTO AD_Reference (AD_Reference_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	Name, Description, ValidationType, EntityType, IsOrderByValue)
SELECT CASE WHEN r.name = 'AJ_TenderType' THEN 2000005
		ELSE (SELECT GREATEST(COALESCE(MAX(AD_Reference_ID), 0), 999999) FROM AD_Reference WHERE AD_Reference_ID <> 2000005)
			+ r.seq END,
	0, 0, 'Y', now(), 100, now(), 100, r.name, r.description, 'L', 'U', 'N'
FROM (VALUES (1, 'AD_Role Type', 'Tipo de rol'), (2, 'AJ_Shopify_Config new', 'Tiendas Shopify de la importación directa'),
	(3, 'AJ_TenderType', 'Forma de pago de las notas de venta')) AS r(seq, name, description)
WHERE NOT EXISTS (SELECT 1 FROM AD_Reference WHERE Name=r.name);

INSERT INTO AD_Ref_List (AD_Ref_List_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	AD_Reference_ID, Value, Name, EntityType)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Ref_List_ID), 0), 999999) FROM AD_Ref_List) + l.seq, 0, 0, 'Y', now(), 100,
	now(), 100, r.AD_Reference_ID, l.value, l.name, 'U'
FROM (VALUES (1, '0', 'General administrator'), (2, '1', 'Company administrator')) AS l(seq, value, name)
JOIN AD_Reference r ON r.Name = 'AD_Role Type'
WHERE NOT EXISTS (SELECT 1 FROM AD_Ref_List x WHERE x.AD_Reference_ID = r.AD_Reference_ID AND x.Value = l.value);

INSERT INTO AD_Ref_List_Trl (AD_Ref_List_ID, AD_Language, Name, IsTranslated)
SELECT l.AD_Ref_List_ID, 'es_CL', CASE l.Value WHEN '0' THEN 'Administrador general' ELSE 'Administrador de compañía' END, 'Y'
FROM AD_Ref_List l JOIN AD_Reference r ON r.AD_Reference_ID = l.AD_Reference_ID AND r.Name = 'AD_Role Type'
WHERE l.Value IN ('0', '1') AND NOT EXISTS (SELECT 1 FROM AD_Ref_List_Trl t WHERE t.AD_Ref_List_ID = l.AD_Ref_List_ID
	AND t.AD_Language = 'es_CL');

UPDATE AD_Column SET AD_Reference_ID = 17, AD_Reference_Value_ID = (SELECT AD_Reference_ID FROM AD_Reference WHERE Name = 'AD_Role Type')
WHERE ColumnName = 'Type' AND AD_Reference_Value_ID IS NULL
	AND AD_Table_ID = (SELECT AD_Table_ID FROM AD_Table WHERE TableName = 'AD_Role');
UPDATE AD_Column SET AD_Reference_ID = 17, AD_Reference_Value_ID = 2000005
WHERE ColumnName = 'AJ_TenderTypeRef' AND AD_Table_ID = (SELECT AD_Table_ID FROM AD_Table WHERE TableName = 'C_Order');

-- The key pair of a credential is stored encrypted (HubFlappCredentials requires it for Flapp).
UPDATE AD_Column SET IsEncrypted = 'Y' WHERE ColumnName IN ('APIKey', 'Password')
	AND AD_Table_ID = (SELECT AD_Table_ID FROM AD_Table WHERE TableName = 'AJ_APIAuthentication');

-- The Shopify order import: the process and the parameters its prepare() reads. With
-- AJ_HubConnection_ID it runs a hub connection's profile; without it, the direct-mode store
-- ShopifyConfig with these parameters.
INSERT INTO AD_Process (AD_Process_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	Value, Name, Description, Classname, AccessLevel, EntityType, IsReport, IsDirectPrint, IsBetaFunctionality,
	IsServerProcess, ShowHelp, Statistic_Count, Statistic_Seconds)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Process_ID), 0) + 1, 1000000) FROM AD_Process),
	0, 0, 'Y', now(), 100, now(), 100, 'NewImportShopifyOrdersPOS', 'Importar órdenes Shopify',
	'Crea notas de venta desde las órdenes Shopify del rango de fechas',
	'org.telnolia.process.commercial.NewImportShopifyOrdersPOS', '3', 'U', 'N', 'N', 'N', 'N', 'Y', 0, 0
WHERE NOT EXISTS (SELECT 1 FROM AD_Process WHERE Value='NewImportShopifyOrdersPOS');

INSERT INTO AD_Process_Para (AD_Process_Para_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated,
	UpdatedBy, AD_Process_ID, SeqNo, ColumnName, Name, AD_Reference_ID, AD_Reference_Value_ID, FieldLength, IsRange,
	IsMandatory, IsCentrallyMaintained, EntityType)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Process_Para_ID), 0), 999999) FROM AD_Process_Para) + a.seq, 0, 0, 'Y', now(),
	100, now(), 100, p.AD_Process_ID, a.seq * 10, a.col, a.name, a.ref,
	CASE WHEN a.col = 'ShopifyConfig' THEN (SELECT AD_Reference_ID FROM AD_Reference WHERE Name = 'AJ_Shopify_Config new') END,
	a.len, a.range, a.mandatory, 'N', 'U'
FROM (VALUES (1, 'ShopifyConfig', 'Tienda Shopify', 17, 60, 'N', 'N'), (2, 'Date', 'Fecha', 15, 7, 'Y', 'Y'),
	(3, 'C_DocTypeTarget_ID', 'Tipo de documento', 19, 10, 'N', 'N'), (4, 'M_PriceList_ID', 'Lista de precios', 19, 10, 'N', 'N'),
	(5, 'M_Warehouse_ID', 'Bodega', 19, 10, 'N', 'N'), (6, 'SalesRep_ID', 'Vendedor', 18, 10, 'N', 'N'),
	(7, 'C_Country_ID', 'País', 19, 10, 'N', 'N'), (8, 'C_Region_ID', 'Región', 19, 10, 'N', 'N'),
	(9, 'C_City_ID', 'Comuna', 19, 10, 'N', 'N'), (10, 'C_BP_Segment_ID', 'Segmento del cliente', 19, 10, 'N', 'N'),
	(11, 'C_BP_SalesGroup_ID', 'Grupo de venta del cliente', 19, 10, 'N', 'N'),
	(12, 'BP_SalesRep_ID', 'Vendedor del cliente', 18, 10, 'N', 'N'),
	(13, 'AutoAddToPriceList', 'Agregar precios faltantes', 20, 1, 'N', 'N'),
	(14, 'IsComplete', 'Completar órdenes pagadas', 20, 1, 'N', 'N'),
	(15, 'AJ_HubConnection_ID', 'Conexión del hub', 19, 10, 'N', 'N'),
	(16, 'AJ_ShopifyOrderGID', 'Orden Shopify', 10, 60, 'N', 'N')) AS a(seq, col, name, ref, len, range, mandatory)
JOIN AD_Process p ON p.Value = 'NewImportShopifyOrdersPOS'
WHERE NOT EXISTS (SELECT 1 FROM AD_Process_Para x WHERE x.AD_Process_ID = p.AD_Process_ID AND x.ColumnName = a.col);
