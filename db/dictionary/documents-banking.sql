-- Documents and banking: registration of the processes (AD_Process, AD_Process_Para as each
-- prepare() reads them). Idempotent; new IDs follow the highest one in use (at least 1000000).
INSERT INTO AD_Process (AD_Process_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	Value, Name, Description, Classname, AccessLevel, EntityType, IsReport, IsDirectPrint, IsBetaFunctionality,
	IsServerProcess, ShowHelp, Statistic_Count, Statistic_Seconds)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Process_ID), 0), 999999) FROM AD_Process) + row_number() OVER (ORDER BY v.Value),
	0, 0, 'Y', now(), 100, now(), 100, v.Value, v.Name, v.Description, v.Classname, '3', 'U', 'N', 'N', 'N', 'N', 'Y', 0, 0
FROM (VALUES
	('EKProcessImportDTECAF', 'Importar CAF', 'Lee el archivo XML del CAF en el registro de folios autorizados',
		'org.telnolia.process.EKProcessImportDTECAF'),
	('EKProcessCentralBankIndicators', 'Indicadores del Banco Central',
		'Carga UF, dólar y euro del día como tasas de conversión a pesos', 'org.telnolia.process.EKProcessCentralBankIndicators'),
	('EKProcessImportFintocTransaction', 'Importar movimientos Fintoc',
		'Importa los movimientos de las cuentas de los bancos enlazados con Fintoc',
		'org.telnolia.process.EKProcessImportFintocTransaction'),
	('EKProcessGDExpressVendorInvoice', 'Importar facturas de proveedor GDExpress',
		'Importa los DTE recibidos en GDExpress con su estado comercial, creando el proveedor cuando es nuevo',
		'org.telnolia.process.gdexpress.EKProcessGDExpressVendorInvoice'),
	('EKProcessAssignASIToInOutLines', 'Asignar ASI a líneas de entrega',
		'Asigna a cada línea de la entrega abierta la instancia de atributos con stock histórico en su ubicación',
		'org.telnolia.process.EKProcessAssignASIToInOutLines')
) v(Value, Name, Description, Classname)
WHERE NOT EXISTS (SELECT 1 FROM AD_Process p WHERE p.Value=v.Value);

INSERT INTO AD_Process_Para (AD_Process_Para_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated,
	UpdatedBy, AD_Process_ID, SeqNo, Name, ColumnName, AD_Reference_ID, FieldLength, IsMandatory, IsRange,
	IsCentrallyMaintained, EntityType)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Process_Para_ID), 0), 999999) FROM AD_Process_Para)
		+ row_number() OVER (ORDER BY p.AD_Process_ID, v.SeqNo),
	0, 0, 'Y', now(), 100, now(), 100, p.AD_Process_ID, v.SeqNo, v.Name, v.ColumnName, v.Reference, v.Length,
	v.Mandatory, 'N', 'N', 'U'
FROM (VALUES
	('EKProcessImportDTECAF', 10, 'Archivo CAF', 'FileName', 38, 255, 'Y'),
	('EKProcessCentralBankIndicators', 10, 'Moneda', 'C_Currency_ID', 19, 10, 'N'),
	('EKProcessCentralBankIndicators', 20, 'Fecha', 'DateTrx', 15, 7, 'Y'),
	('EKProcessImportFintocTransaction', 10, 'Movimientos por página', 'FixedQty', 11, 10, 'N'),
	('EKProcessImportFintocTransaction', 20, 'Banco', 'C_Bank_ID', 19, 10, 'N'),
	('EKProcessGDExpressVendorInvoice', 10, 'Recibido desde', 'DateFrom', 15, 7, 'N'),
	('EKProcessGDExpressVendorInvoice', 20, 'Recibido hasta', 'DateTo', 15, 7, 'N'),
	('EKProcessGDExpressVendorInvoice', 30, 'Documentos por página', 'FixedQty', 11, 10, 'Y'),
	('EKProcessGDExpressVendorInvoice', 40, 'Organización receptora', 'AD_Org_ID', 19, 10, 'N'),
	('EKProcessAssignASIToInOutLines', 10, 'Entrega', 'M_InOut_ID', 30, 10, 'N')
) v(Process, SeqNo, Name, ColumnName, Reference, Length, Mandatory)
JOIN AD_Process p ON p.Value=v.Process
WHERE NOT EXISTS (SELECT 1 FROM AD_Process_Para a WHERE a.AD_Process_ID=p.AD_Process_ID AND a.ColumnName=v.ColumnName);

-- Collection follow-up: the form whose access CollectionFollowUpService checks (its screen is not
-- in the project) and the list of contact types of AJC_BusinessFollowUp.contact_type.
INSERT INTO AD_Form (AD_Form_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy, Name,
	Description, Classname, AccessLevel, EntityType, IsBetaFunctionality)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Form_ID), 0) + 1, 1000000) FROM AD_Form), 0, 0, 'Y', now(), 100, now(), 100,
	'Seguimiento de cobranza', 'Gestiones de cobranza de las facturas de venta pendientes',
	'org.telnolia.apps.form.WInvoiceBusinessFollowUp', '3', 'U', 'N'
WHERE NOT EXISTS (SELECT 1 FROM AD_Form WHERE Classname='org.telnolia.apps.form.WInvoiceBusinessFollowUp');

INSERT INTO AD_Reference (AD_Reference_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	Name, Description, ValidationType, EntityType, IsOrderByValue)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Reference_ID), 0) + 1, 1000000) FROM AD_Reference), 0, 0, 'Y', now(), 100,
	now(), 100, 'AJC_BusinessFollowUp contact_type', 'Tipo de contacto de una gestión de cobranza', 'L', 'U', 'Y'
WHERE NOT EXISTS (SELECT 1 FROM AD_Reference WHERE Name='AJC_BusinessFollowUp contact_type');

INSERT INTO AD_Ref_List (AD_Ref_List_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	AD_Reference_ID, Value, Name, EntityType)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Ref_List_ID), 0), 999999) FROM AD_Ref_List) + row_number() OVER (ORDER BY v.Value),
	0, 0, 'Y', now(), 100, now(), 100, r.AD_Reference_ID, v.Value, v.Name, 'U'
FROM (VALUES ('01', 'Email'), ('02', 'Telefónico'), ('04', 'Presencial')) v(Value, Name)
JOIN AD_Reference r ON r.Name='AJC_BusinessFollowUp contact_type'
WHERE NOT EXISTS (SELECT 1 FROM AD_Ref_List l WHERE l.AD_Reference_ID=r.AD_Reference_ID AND l.Value=v.Value);

UPDATE AD_Column SET AD_Reference_ID=17,
	AD_Reference_Value_ID=(SELECT AD_Reference_ID FROM AD_Reference WHERE Name='AJC_BusinessFollowUp contact_type')
WHERE ColumnName='contact_type' AND AD_Table_ID=(SELECT AD_Table_ID FROM AD_Table WHERE TableName='AJC_BusinessFollowUp');
