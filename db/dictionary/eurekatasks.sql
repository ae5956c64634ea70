-- Eureka Tasks: registration in the host's Application Dictionary. Idempotent; new IDs follow the
-- highest one in use (at least 1000000).

-- The list behind AD_Role.Type, which the requester role type of a ticket must belong to
-- ('0' general administrator, '1' company administrator). Registered once, by whichever file runs
-- first.
INSERT INTO AD_Reference (AD_Reference_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	Name, Description, ValidationType, EntityType, IsOrderByValue)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Reference_ID), 0) + 1, 1000000) FROM AD_Reference),
	0, 0, 'Y', now(), 100, now(), 100, 'AD_Role Type', 'Tipo de rol', 'L', 'U', 'Y'
WHERE NOT EXISTS (SELECT 1 FROM AD_Reference WHERE Name='AD_Role Type');
INSERT INTO AD_Ref_List (AD_Ref_List_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	AD_Reference_ID, Value, Name, EntityType)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Ref_List_ID), 0), 999999) FROM AD_Ref_List) + v.n, 0, 0, 'Y', now(), 100,
	now(), 100, r.AD_Reference_ID, v.value, v.name, 'U'
FROM AD_Reference r, (VALUES (1, '0', 'Administrador general'), (2, '1', 'Administrador de compañía')) v(n, value, name)
WHERE r.Name='AD_Role Type'
	AND NOT EXISTS (SELECT 1 FROM AD_Ref_List l WHERE l.AD_Reference_ID=r.AD_Reference_ID AND l.Value=v.value);
UPDATE AD_Column SET AD_Reference_ID=17,
	AD_Reference_Value_ID=(SELECT AD_Reference_ID FROM AD_Reference WHERE Name='AD_Role Type')
WHERE ColumnName='Type' AND AD_Reference_Value_ID IS NULL
	AND AD_Table_ID=(SELECT AD_Table_ID FROM AD_Table WHERE TableName='AD_Role');

-- The scheduled entry points: the chat review (PIA notices, alerts, reminders and the finish of
-- expired resolutions) and the recurring tasks, both System processes.
INSERT INTO AD_Process (AD_Process_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	Value, Name, Description, Classname, AccessLevel, EntityType, IsReport, IsDirectPrint, IsBetaFunctionality,
	IsServerProcess, ShowHelp, Statistic_Count, Statistic_Seconds)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Process_ID), 0) + 1, 1000000) FROM AD_Process),
	0, 0, 'Y', now(), 100, now(), 100, 'EurekaTasksChatAutomation', 'Revisión de chats Eureka Tasks',
	'Avisos PIA en chats en espera, alerta de chats no respondidos, recordatorios y término de resoluciones vencidas',
	'org.telnolia.process.EurekaTasksChatAutomationProcess', '4', 'U', 'N', 'N', 'N', 'N', 'Y', 0, 0
WHERE NOT EXISTS (SELECT 1 FROM AD_Process WHERE Value='EurekaTasksChatAutomation');
INSERT INTO AD_Process (AD_Process_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	Value, Name, Description, Classname, AccessLevel, EntityType, IsReport, IsDirectPrint, IsBetaFunctionality,
	IsServerProcess, ShowHelp, Statistic_Count, Statistic_Seconds)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Process_ID), 0) + 1, 1000000) FROM AD_Process),
	0, 0, 'Y', now(), 100, now(), 100, 'EurekaTasksRecurrence', 'Tareas recurrentes Eureka Tasks',
	'Genera los requerimientos de los ciclos vencidos de las tareas recurrentes',
	'org.telnolia.process.EurekaTasksRecurrenceProcess', '4', 'U', 'N', 'N', 'N', 'N', 'Y', 0, 0
WHERE NOT EXISTS (SELECT 1 FROM AD_Process WHERE Value='EurekaTasksRecurrence');

-- Their System schedules, run by the native scheduler: the chat review every 5 minutes in the AI lane
-- (SystemAutomationSchedule's policy for it), the recurring tasks every hour in the ERP lane.
INSERT INTO AD_Scheduler (AD_Scheduler_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	Name, Description, AD_Process_ID, Supervisor_ID, KeepLogDays, ScheduleType, FrequencyType, Frequency, ABI_QueueType)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Scheduler_ID), 0), 999999) FROM AD_Scheduler) + s.n, 0, 0, 'Y', now(), 100,
	now(), 100, p.Name, p.Description, p.AD_Process_ID, 100, 7, 'F', 'M', s.minutes, s.lane
FROM (VALUES (1, 'EurekaTasksChatAutomation', 5, 'AI'), (2, 'EurekaTasksRecurrence', 60, 'ERP')) s(n, value, minutes, lane)
JOIN AD_Process p ON p.Value=s.value AND p.AD_Client_ID=0
WHERE NOT EXISTS (SELECT 1 FROM AD_Scheduler x WHERE x.AD_Process_ID=p.AD_Process_ID AND x.AD_Client_ID=0);
