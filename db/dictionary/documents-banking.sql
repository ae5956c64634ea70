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
		'org.telnolia.process.EKProcessImportFintocTransaction')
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
	('EKProcessImportFintocTransaction', 20, 'Banco', 'C_Bank_ID', 19, 10, 'N')
) v(Process, SeqNo, Name, ColumnName, Reference, Length, Mandatory)
JOIN AD_Process p ON p.Value=v.Process
WHERE NOT EXISTS (SELECT 1 FROM AD_Process_Para a WHERE a.AD_Process_ID=p.AD_Process_ID AND a.ColumnName=v.ColumnName);
