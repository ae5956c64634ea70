-- Eureka mail and Gmail: the Google Gmail API provider and the scheduled System processes (attachment
-- retention, Gmail sync, collection mails) with their System schedules, in the lanes and cadences
-- that SystemAutomationSchedule requires. Idempotent; new IDs follow the highest one in use (at
-- least 1000000).
INSERT INTO AJ_APIProvider (AJ_APIProvider_ID, AD_Client_ID, AD_Org_ID, Value, Name)
SELECT GREATEST((SELECT COALESCE(MAX(AJ_APIProvider_ID), 0) FROM AJ_APIProvider) + 1, 1000000), 0, 0,
	'GOOGLE_GMAIL', 'Google Gmail'
WHERE NOT EXISTS (SELECT 1 FROM AJ_APIProvider WHERE Value='GOOGLE_GMAIL');

INSERT INTO AD_Process (AD_Process_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	Value, Name, Description, Classname, AccessLevel, EntityType, IsReport, IsDirectPrint, IsBetaFunctionality,
	IsServerProcess, ShowHelp, Statistic_Count, Statistic_Seconds)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Process_ID), 0), 999999) FROM AD_Process) + row_number() OVER (ORDER BY v.Value),
	0, 0, 'Y', now(), 100, now(), 100, v.Value, v.Name, v.Description, v.Classname, '4', 'U', 'N', 'N', 'N', 'N', 'Y', 0, 0
FROM (VALUES
	('EurekaTasksAttachmentRetention', 'Retención de adjuntos Eureka Tasks',
		'Elimina los archivos de adjuntos retirados y de tickets en la papelera vencida',
		'org.telnolia.process.EurekaTasksAttachmentRetentionProcess'),
	('EurekaTasksGmailSync', 'Sincronización Gmail Eureka Tasks',
		'Importa el correo de la casilla de soporte como tickets y mensajes',
		'org.telnolia.process.EurekaTasksGmailSyncProcess'),
	('CollectionMailAutomation', 'Correos de cobranza',
		'Envía a cada cliente el correo de sus facturas vencidas y registra la gestión',
		'org.telnolia.process.CollectionMailAutomationProcess')
) v(Value, Name, Description, Classname)
WHERE NOT EXISTS (SELECT 1 FROM AD_Process p WHERE p.Value=v.Value);

INSERT INTO AD_Process_Para (AD_Process_Para_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated,
	UpdatedBy, AD_Process_ID, SeqNo, Name, ColumnName, AD_Reference_ID, FieldLength, IsMandatory, IsRange,
	IsCentrallyMaintained, EntityType)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Process_Para_ID), 0) + 1, 1000000) FROM AD_Process_Para), 0, 0, 'Y', now(),
	100, now(), 100, p.AD_Process_ID, 10, 'Ambiente', 'EnvironmentKey', 10, 255, 'Y', 'N', 'N', 'U'
FROM AD_Process p
WHERE p.Value='EurekaTasksGmailSync'
	AND NOT EXISTS (SELECT 1 FROM AD_Process_Para a WHERE a.AD_Process_ID=p.AD_Process_ID AND a.ColumnName='EnvironmentKey');

-- Retention once a day and Gmail every 30 minutes (minutes, ERP and EML lanes); collection every
-- day at 08:00 (COL lane). The Gmail schedule names the environment whose mailbox it reads: PROD,
-- the key of the production server (EUREKA_ENVIRONMENT_KEY).
INSERT INTO AD_Scheduler (AD_Scheduler_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	Name, Description, AD_Process_ID, Supervisor_ID, KeepLogDays, ScheduleType, FrequencyType, Frequency, ABI_QueueType,
	AJ_DateNextRun)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Scheduler_ID), 0), 999999) FROM AD_Scheduler) + row_number() OVER (ORDER BY s.value),
	0, 0, 'Y', now(), 100, now(), 100, p.Name, p.Description, p.AD_Process_ID, 100, 7, 'F', s.type, s.frequency, s.lane,
	CASE WHEN s.type='D' THEN date_trunc('day', now()) + INTERVAL '8 hours' END
FROM (VALUES ('EurekaTasksAttachmentRetention', 'M', 1440, 'ERP'), ('EurekaTasksGmailSync', 'M', 30, 'EML'),
	('CollectionMailAutomation', 'D', 1, 'COL')) s(value, type, frequency, lane)
JOIN AD_Process p ON p.Value=s.value AND p.AD_Client_ID=0
WHERE NOT EXISTS (SELECT 1 FROM AD_Scheduler x WHERE x.AD_Process_ID=p.AD_Process_ID AND x.AD_Client_ID=0);

INSERT INTO AD_Scheduler_Para (AD_Scheduler_ID, AD_Process_Para_ID, AD_Client_ID, AD_Org_ID, IsActive, ParameterDefault)
SELECT s.AD_Scheduler_ID, a.AD_Process_Para_ID, 0, 0, 'Y', 'PROD'
FROM AD_Scheduler s JOIN AD_Process_Para a ON a.AD_Process_ID=s.AD_Process_ID AND a.ColumnName='EnvironmentKey'
JOIN AD_Process p ON p.AD_Process_ID=s.AD_Process_ID AND p.Value='EurekaTasksGmailSync'
WHERE s.AD_Client_ID=0
	AND NOT EXISTS (SELECT 1 FROM AD_Scheduler_Para x WHERE x.AD_Scheduler_ID=s.AD_Scheduler_ID
		AND x.AD_Process_Para_ID=a.AD_Process_Para_ID);
