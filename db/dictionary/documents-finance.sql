-- Documents and finance: registration of the project's validators and processes in the host's
-- Application Dictionary. Idempotent; new IDs follow the highest one in use (at least 1000000).
INSERT INTO AD_ModelValidator (AD_ModelValidator_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy,
	Updated, UpdatedBy, Name, Description, EntityType, ModelValidationClass, SeqNo)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_ModelValidator_ID), 0) + 1, 1000000) FROM AD_ModelValidator),
	0, 0, 'Y', now(), 100, now(), 100, 'EKModelValidBPartner',
	'Listas de precios de venta y compra del nuevo tercero', 'U', 'org.telnolia.model.EKModelValidBPartner', 10
WHERE NOT EXISTS (SELECT 1 FROM AD_ModelValidator WHERE ModelValidationClass='org.telnolia.model.EKModelValidBPartner');

INSERT INTO AD_Process (AD_Process_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	Value, Name, Description, Classname, AccessLevel, EntityType, IsReport, IsDirectPrint, IsBetaFunctionality,
	IsServerProcess, ShowHelp, Statistic_Count, Statistic_Seconds)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Process_ID), 0) + 1, 1000000) FROM AD_Process),
	0, 0, 'Y', now(), 100, now(), 100, 'EKProcessAssociateShipmentToInvoice', 'Asociar entregas a facturas',
	'Asocia líneas de factura de venta con líneas de entrega por línea de orden, producto y cantidad',
	'org.telnolia.process.EKProcessAssociateShipmentToInvoice', '3', 'U', 'N', 'N', 'N', 'N', 'Y', 0, 0
WHERE NOT EXISTS (SELECT 1 FROM AD_Process WHERE Value='EKProcessAssociateShipmentToInvoice');
