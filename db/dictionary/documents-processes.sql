-- Documents: invoicing, credit, payment, reservation and accounting processes, registered in the
-- host's Application Dictionary (AD_Process, AD_Process_Para named as each prepare() reads them).
-- Idempotent; new IDs follow the highest one in use (at least 1000000).
INSERT INTO AD_Process (AD_Process_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	Value, Name, Description, Classname, AccessLevel, EntityType, IsReport, IsDirectPrint, IsBetaFunctionality,
	IsServerProcess, ShowHelp, Statistic_Count, Statistic_Seconds)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Process_ID), 0), 999999) FROM AD_Process) + row_number() OVER (ORDER BY v.Value),
	0, 0, 'Y', now(), 100, now(), 100, v.Value, v.Name, v.Description, v.Classname, '3', 'U', 'N', 'N', 'N', 'N', 'Y', 0, 0
FROM (VALUES
	('RepostUnpostedDocuments', 'Contabilizar documentos sin aplicar',
		'Contabiliza los documentos pendientes o regenera la contabilidad existente en un rango de fechas contables',
		'org.telnolia.process.acct.RepostUnpostedDocuments'),
	('EKInvoiceGenerateGrouped', 'Generar facturas agrupadas',
		'Genera una factura por grupo de notas de venta seleccionadas, con sus cantidades pendientes o del mes',
		'org.telnolia.process.EKInvoiceGenerateGrouped'),
	('EKProcessCompletePaySelection', 'Generar pago desde nómina',
		'Genera y completa el pago de la selección de pago con sus asignaciones a facturas y líneas de caja',
		'org.telnolia.process.EKProcessCompletePaySelection'),
	('EKProcessCreateInventoryFromOrderline', 'Crear consumo interno desde nota de venta',
		'Crea el consumo interno de los componentes de la línea de la nota de venta',
		'org.telnolia.process.EKProcessCreateInventoryFromOrderline'),
	('EKProcessResetCreditLimit', 'Reiniciar límites de crédito',
		'Deja en cero el límite de crédito de los clientes de la compañía configurada en EK_RESET_CREDITLIMIT_CLIENT_ID',
		'org.telnolia.process.EKProcessResetCreditLimit'),
	('EKProcessVoidInvoice', 'Anular factura',
		'Anula la factura; una completa queda en cero con sus entregas, calces y contabilidad liberados',
		'org.telnolia.process.EKProcessVoidInvoice'),
	('InOutCreateInvoiceAJAH', 'Generar factura desde recepción',
		'Genera la factura de proveedor de la cantidad pendiente de facturar de la recepción',
		'org.telnolia.process.InOutCreateInvoiceAJAH'),
	('InvoiceExtension', 'Prorrogar vencimiento',
		'Prorroga el vencimiento de una factura de venta completa y sin pagar',
		'org.telnolia.process.InvoiceExtension'),
	('EKProcessCreditUsedUpdate', 'Recalcular crédito utilizado',
		'Recalcula el crédito utilizado, el saldo abierto y el estado de crédito de los clientes',
		'org.telnolia.process.financial.EKProcessCreditUsedUpdate'),
	('EKProcessProtested', 'Protestar cheque',
		'Marca el cheque como protestado y registra su cargo en un estado de cuenta bancario',
		'org.telnolia.process.financial.EKProcessProtested'),
	('EKProcessUpdateQtyReserved', 'Conciliar cantidades reservadas',
		'Recalcula las cantidades reservadas de las notas de venta y del stock de la compañía, o de todas desde System',
		'org.telnolia.process.logistics.EKProcessUpdateQtyReserved'),
	('EKProcessPercentInvoiceQty', 'Facturar porcentaje',
		'Factura un porcentaje de la cantidad original de las líneas de producto de una factura en borrador',
		'org.telnolia.processInvoiceAdvance.EKProcessPercentInvoiceQty')
) v(Value, Name, Description, Classname)
WHERE NOT EXISTS (SELECT 1 FROM AD_Process p WHERE p.Value=v.Value);

INSERT INTO AD_Process_Para (AD_Process_Para_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated,
	UpdatedBy, AD_Process_ID, SeqNo, Name, ColumnName, AD_Reference_ID, FieldLength, IsMandatory, IsRange,
	IsCentrallyMaintained, EntityType)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Process_Para_ID), 0), 999999) FROM AD_Process_Para)
		+ row_number() OVER (ORDER BY p.AD_Process_ID, v.SeqNo),
	0, 0, 'Y', now(), 100, now(), 100, p.AD_Process_ID, v.SeqNo, v.Name, v.ColumnName, v.Reference, v.Length,
	v.Mandatory, v.Range, 'N', 'U'
FROM (VALUES
	('RepostUnpostedDocuments', 10, 'Fecha contable', 'DateAcct', 15, 7, 'N', 'Y'),
	('RepostUnpostedDocuments', 20, 'Compañía', 'AD_Client_ID', 19, 10, 'N', 'N'),
	('RepostUnpostedDocuments', 30, 'Organización', 'AD_Org_ID', 19, 10, 'N', 'N'),
	('RepostUnpostedDocuments', 40, 'Regenerar contabilidad existente', 'IsRepost', 20, 1, 'N', 'N'),
	('EKInvoiceGenerateGrouped', 10, 'Fecha de facturación', 'DateInvoiced', 15, 7, 'N', 'N'),
	('EKInvoiceGenerateGrouped', 20, 'Organización', 'AD_Org_ID', 19, 10, 'N', 'N'),
	('EKInvoiceGenerateGrouped', 30, 'Nota de venta', 'C_Order_ID', 30, 10, 'N', 'N'),
	('EKInvoiceGenerateGrouped', 40, 'Socio de negocio', 'C_BPartner_ID', 30, 10, 'N', 'N'),
	('EKInvoiceGenerateGrouped', 50, 'Acción del documento', 'DocAction', 10, 2, 'Y', 'N'),
	('EKInvoiceGenerateGrouped', 60, 'Consolidar documentos', 'ConsolidateDocument', 20, 1, 'N', 'N'),
	('EKInvoiceGenerateGrouped', 70, 'Facturas separadas', 'SeparateInvoices', 20, 1, 'N', 'N'),
	('EKInvoiceGenerateGrouped', 80, 'Separar por referencia de compra', 'SeparateByPOReference', 20, 1, 'N', 'N'),
	('EKInvoiceGenerateGrouped', 90, 'Convertir a pesos', 'ConvertToCLP', 20, 1, 'N', 'N'),
	('EKInvoiceGenerateGrouped', 100, 'Tasa de conversión', 'ConversionRate', 22, 14, 'N', 'N'),
	('EKInvoiceGenerateGrouped', 110, 'Cantidades del mes', 'MonthlyQuantities', 10, 2000, 'N', 'N'),
	('EKInvoiceGenerateGrouped', 120, 'Omitir comentario de entrega', 'OmitShipmentComment', 20, 1, 'N', 'N'),
	('EKProcessCompletePaySelection', 10, 'Selección de pago', 'C_PaySelection_ID', 19, 10, 'N', 'N'),
	('EKProcessCreateInventoryFromOrderline', 10, 'Línea de nota de venta', 'C_OrderLine_ID', 30, 10, 'Y', 'N'),
	('InOutCreateInvoiceAJAH', 10, 'Lista de precios', 'M_PriceList_ID', 19, 10, 'N', 'N'),
	('InOutCreateInvoiceAJAH', 20, 'Folio de la factura', 'InvoiceDocumentNo', 10, 30, 'N', 'N'),
	('InOutCreateInvoiceAJAH', 30, 'Completar factura', 'CompleteInvoice', 20, 1, 'N', 'N'),
	('InvoiceExtension', 10, 'Días adicionales', 'AdditionalDays', 11, 10, 'N', 'N'),
	('InvoiceExtension', 20, 'Fecha final de vencimiento', 'FinalDueDate', 15, 7, 'N', 'N'),
	('EKProcessCreditUsedUpdate', 10, 'Socio de negocio', 'C_BPartner_ID', 30, 10, 'N', 'N'),
	('EKProcessPercentInvoiceQty', 10, 'Porcentaje', 'Percent', 22, 14, 'Y', 'N')
) v(Process, SeqNo, Name, ColumnName, Reference, Length, Mandatory, Range)
JOIN AD_Process p ON p.Value=v.Process
WHERE NOT EXISTS (SELECT 1 FROM AD_Process_Para a WHERE a.AD_Process_ID=p.AD_Process_ID AND a.ColumnName=v.ColumnName);

-- The due date extension is offered in the invoice window's process menu, where its precondition
-- decides.
INSERT INTO AD_Table_Process (AD_Table_ID, AD_Process_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy,
	Updated, UpdatedBy, EntityType)
SELECT t.AD_Table_ID, p.AD_Process_ID, 0, 0, 'Y', now(), 100, now(), 100, 'U'
FROM AD_Table t, AD_Process p
WHERE t.TableName='C_Invoice' AND p.Value='InvoiceExtension'
	AND NOT EXISTS (SELECT 1 FROM AD_Table_Process tp WHERE tp.AD_Table_ID=t.AD_Table_ID AND tp.AD_Process_ID=p.AD_Process_ID);

-- EKProcessResetCreditLimit: the client whose customers' credit limits are reset; 0 until a client
-- is configured (a client may set its own value).
INSERT INTO AD_SysConfig (AD_SysConfig_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	Name, Value, Description, ConfigurationLevel, EntityType)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_SysConfig_ID), 0) + 1, 1000000) FROM AD_SysConfig), 0, 0, 'Y', now(), 100, now(),
	100, 'EK_RESET_CREDITLIMIT_CLIENT_ID', '0', 'Compañía cuyos límites de crédito reinicia EKProcessResetCreditLimit', 'C', 'U'
WHERE NOT EXISTS (SELECT 1 FROM AD_SysConfig WHERE Name='EK_RESET_CREDITLIMIT_CLIENT_ID' AND AD_Client_ID=0);
