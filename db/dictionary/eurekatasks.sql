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
	'org.telnolia.process.EurekaTasksChatAutomationProcess', '4', 'U', 'N', 'N', 'N', 'Y', 'Y', 0, 0
WHERE NOT EXISTS (SELECT 1 FROM AD_Process WHERE Value='EurekaTasksChatAutomation');
INSERT INTO AD_Process (AD_Process_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	Value, Name, Description, Classname, AccessLevel, EntityType, IsReport, IsDirectPrint, IsBetaFunctionality,
	IsServerProcess, ShowHelp, Statistic_Count, Statistic_Seconds)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Process_ID), 0) + 1, 1000000) FROM AD_Process),
	0, 0, 'Y', now(), 100, now(), 100, 'EurekaTasksRecurrence', 'Tareas recurrentes Eureka Tasks',
	'Genera los requerimientos de los ciclos vencidos de las tareas recurrentes',
	'org.telnolia.process.EurekaTasksRecurrenceProcess', '4', 'U', 'N', 'N', 'N', 'Y', 'Y', 0, 0
WHERE NOT EXISTS (SELECT 1 FROM AD_Process WHERE Value='EurekaTasksRecurrence');
