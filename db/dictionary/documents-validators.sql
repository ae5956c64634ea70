-- Document validators: one global AD_ModelValidator row per validator, and the business partner doc
-- type callout on the C_BPartner_ID column of orders and invoices. Idempotent; new IDs follow the
-- highest one in use (at least 1000000).
INSERT INTO AD_ModelValidator (AD_ModelValidator_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy,
	Updated, UpdatedBy, Name, Description, EntityType, ModelValidationClass, SeqNo)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_ModelValidator_ID), 0), 999999) FROM AD_ModelValidator)
		+ row_number() OVER (ORDER BY v.seq),
	0, 0, 'Y', now(), 100, now(), 100, v.name, v.description, 'U', 'org.telnolia.' || v.class, v.seq
FROM (VALUES
	(110, 'EKModelCopyAttributeInvoice', 'model.EKModelCopyAttributeInvoice',
		'Atributos y descripción de la entrega o del pedido en la línea de factura de venta'),
	(120, 'EKModelAddDesignToInvoiceLine', 'model.EKModelAddDesignToInvoiceLine',
		'Diseño de la línea de pedido en la descripción de la línea de factura'),
	(130, 'EKModelAdjustmentAmt', 'model.EKModelAdjustmentAmt',
		'Ajuste en monto sumado al importe de líneas de pedido de compra y de factura'),
	(140, 'EKModelValidInvoice', 'model.EKModelValidInvoice',
		'Glosa de descuento, lista de precios y reglas de completar facturas'),
	(150, 'EKModelValidInvoiceQtyOrder', 'model.EKModelValidInvoiceQtyOrder',
		'Cantidad facturada contra la cantidad ordenada'),
	(160, 'ModelValidInvoiceNC', 'model.ModelValidInvoiceNC',
		'Notas de crédito contra su factura de referencia y sus devoluciones'),
	(170, 'EKModelValidOrderline', 'model.EKModelValidOrderline',
		'Atributos, impuesto exento, costos, comisión y producción de líneas de pedido'),
	(180, 'EKModelProyectOrderGenerate', 'model.EKModelProyectOrderGenerate',
		'Proyecto y líneas de proyecto de notas de venta prioritarias completadas'),
	(190, 'EKModelValidBankStatement', 'model.EKModelValidBankStatement',
		'Un estado de cuenta en borrador por cuenta bancaria; líneas de estados anulados'),
	(200, 'ModelUpdateCashBookOnCashComplete', 'model.ModelUpdateCashBookOnCashComplete',
		'Una caja abierta por libro de caja; saldo final del libro al completar'),
	(210, 'PaySelectionTypeValidator', 'payment.PaySelectionTypeValidator',
		'Líneas de la nómina según su tipo de documento'),
	(220, 'LoginRoleContextValidator', 'model.LoginRoleContextValidator',
		'Descripción y lógica del rol en el contexto al ingresar')
) AS v(seq, name, class, description)
WHERE NOT EXISTS (SELECT 1 FROM AD_ModelValidator m WHERE m.ModelValidationClass='org.telnolia.' || v.class);

UPDATE AD_Column SET Callout = CASE WHEN COALESCE(Callout, '') = ''
		THEN 'org.telnolia.model.BusinessPartnerDocTypeCallout.bPartner'
		ELSE Callout || ';org.telnolia.model.BusinessPartnerDocTypeCallout.bPartner' END
WHERE ColumnName = 'C_BPartner_ID'
	AND AD_Table_ID IN (SELECT AD_Table_ID FROM AD_Table WHERE TableName IN ('C_Order', 'C_Invoice'))
	AND COALESCE(Callout, '') NOT LIKE '%BusinessPartnerDocTypeCallout%';
