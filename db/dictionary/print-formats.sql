-- Print formats: registration of the project's print format process in the host's Application
-- Dictionary. Idempotent; new IDs follow the highest one in use (at least 1000000).
INSERT INTO AD_Process (AD_Process_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	Value, Name, Description, Classname, AccessLevel, EntityType, IsReport, IsDirectPrint, IsBetaFunctionality,
	IsServerProcess, ShowHelp, Statistic_Count, Statistic_Seconds)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Process_ID), 0) + 1, 1000000) FROM AD_Process),
	0, 0, 'Y', now(), 100, now(), 100, 'EKProcess_CopyPrintFormat', 'Copiar formato de impresión a compañías',
	'Copia el formato de impresión a las demás compañías; actualiza solo las copias marcadas IsEkCopy',
	'org.telnolia.process.EKProcess_CopyPrintFormat', '7', 'U', 'N', 'N', 'N', 'N', 'Y', 0, 0
WHERE NOT EXISTS (SELECT 1 FROM AD_Process WHERE Value='EKProcess_CopyPrintFormat');
