-- Marketplace order imports: the five processes and the parameters each prepare() reads. Mercado
-- Libre and Somos Lokal take a date range (Date); Paris, Falabella and Walmart read their dates as
-- ISO text (yyyy-MM-dd), so FromDate and ToDate are String parameters. Idempotent; new IDs follow
-- the highest one in use (at least 1000000).

INSERT INTO AD_Process (AD_Process_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	Value, Name, Description, Classname, AccessLevel, EntityType, IsReport, IsDirectPrint, IsBetaFunctionality,
	IsServerProcess, ShowHelp, Statistic_Count, Statistic_Seconds)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Process_ID), 0), 999999) FROM AD_Process) + p.seq,
	0, 0, 'Y', now(), 100, now(), 100, p.value, p.name, p.description,
	'org.telnolia.process.commercial.' || p.value, '3', 'U', 'N', 'N', 'N', 'N', 'Y', 0, 0
FROM (VALUES (1, 'ImportMercadoLibreOrders', 'Importar ventas Mercado Libre',
		'Crea notas de venta desde las ventas pagadas de la conexión Mercado Libre en el rango de fechas'),
	(2, 'ImportLokalOrders', 'Importar pedidos Somos Lokal',
		'Crea notas de venta desde los pedidos pagados de la conexión Somos Lokal en el rango de fechas'),
	(3, 'NewImportParisOrdersPOS', 'Importar subórdenes Paris',
		'Crea notas de venta en borrador desde las subórdenes Paris creadas entre dos fechas (hasta 31 días)'),
	(4, 'NewImportFalabellaOrdersPOS', 'Importar pedidos Falabella',
		'Crea notas de venta en borrador desde los pedidos Falabella creados entre dos fechas (hasta 31 días)'),
	(5, 'NewImportWalmartOrdersPOS', 'Importar pedidos Walmart',
		'Crea notas de venta en borrador desde los pedidos Walmart conciliados creados entre dos fechas (hasta 31 días)'))
	AS p(seq, value, name, description)
WHERE NOT EXISTS (SELECT 1 FROM AD_Process WHERE Value = p.value);

INSERT INTO AD_Process_Para (AD_Process_Para_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated,
	UpdatedBy, AD_Process_ID, SeqNo, ColumnName, Name, AD_Reference_ID, FieldLength, IsRange, IsMandatory,
	IsCentrallyMaintained, EntityType)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Process_Para_ID), 0), 999999) FROM AD_Process_Para)
		+ row_number() OVER (ORDER BY p.AD_Process_ID, a.seq), 0, 0, 'Y', now(), 100, now(), 100, p.AD_Process_ID,
	a.seq * 10, a.col, a.name, a.ref, a.len, a.range, 'Y', 'N', 'U'
FROM AD_Process p
JOIN (VALUES (1, 'AJ_HubConnection_ID', 'Conexión del hub', 19, 10, 'N', 'D'),
	(2, 'Date', 'Fecha', 15, 7, 'Y', 'D'),
	(1, 'AJ_HubConnection_ID', 'Conexión del hub', 19, 10, 'N', 'I'),
	(2, 'FromDate', 'Desde (aaaa-mm-dd)', 10, 10, 'N', 'I'),
	(3, 'ToDate', 'Hasta (aaaa-mm-dd)', 10, 10, 'N', 'I')) AS a(seq, col, name, ref, len, range, dates)
	ON a.dates = CASE WHEN p.Value IN ('ImportMercadoLibreOrders', 'ImportLokalOrders') THEN 'D' ELSE 'I' END
WHERE p.Value IN ('ImportMercadoLibreOrders', 'ImportLokalOrders', 'NewImportParisOrdersPOS',
		'NewImportFalabellaOrdersPOS', 'NewImportWalmartOrdersPOS')
	AND NOT EXISTS (SELECT 1 FROM AD_Process_Para x WHERE x.AD_Process_ID = p.AD_Process_ID AND x.ColumnName = a.col);
