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
		'org.telnolia.process.acct.RepostUnpostedDocuments')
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
	('RepostUnpostedDocuments', 40, 'Regenerar contabilidad existente', 'IsRepost', 20, 1, 'N', 'N')
) v(Process, SeqNo, Name, ColumnName, Reference, Length, Mandatory, Range)
JOIN AD_Process p ON p.Value=v.Process
WHERE NOT EXISTS (SELECT 1 FROM AD_Process_Para a WHERE a.AD_Process_ID=p.AD_Process_ID AND a.ColumnName=v.ColumnName);
