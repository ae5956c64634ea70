-- Core configuration: registration in the host's Application Dictionary. Idempotent.
-- Company configuration and API access rows are kept by System and by each client (access level 6).
UPDATE AD_Table SET AccessLevel='6' WHERE TableName IN ('AJ_ClientCustomization', 'AJ_UserAPIAccess');

-- AD_Role.Type is a list: '0' general administrator, '1' company administrator.
INSERT INTO AD_Reference (AD_Reference_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	Name, ValidationType, EntityType)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Reference_ID), 0) + 1, 1000000) FROM AD_Reference), 0, 0, 'Y', now(), 100,
	now(), 100, 'AD_Role Type', 'L', 'U'
WHERE NOT EXISTS (SELECT 1 FROM AD_Reference WHERE Name='AD_Role Type');
INSERT INTO AD_Ref_List (AD_Ref_List_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	AD_Reference_ID, Value, Name, EntityType)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Ref_List_ID), 0), 999999) FROM AD_Ref_List) + t.n, 0, 0, 'Y', now(), 100,
	now(), 100, r.AD_Reference_ID, t.v, t.name, 'U'
FROM AD_Reference r, (VALUES (1, '0', 'Administrador general'), (2, '1', 'Administrador de compañía')) t(n, v, name)
WHERE r.Name='AD_Role Type'
	AND NOT EXISTS (SELECT 1 FROM AD_Ref_List l WHERE l.AD_Reference_ID=r.AD_Reference_ID AND l.Value=t.v);
UPDATE AD_Column SET AD_Reference_ID=17,
	AD_Reference_Value_ID=(SELECT AD_Reference_ID FROM AD_Reference WHERE Name='AD_Role Type')
WHERE ColumnName='Type' AND AD_Table_ID=(SELECT AD_Table_ID FROM AD_Table WHERE TableName='AD_Role');

-- Tree Maintenance: the project's org.compiere.process.TreeMaintenance takes the place of the host's
-- class of the same name; this registers it where no process names that class yet.
INSERT INTO AD_Process (AD_Process_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	Value, Name, Description, Classname, AccessLevel, EntityType, IsReport, IsDirectPrint, IsBetaFunctionality,
	IsServerProcess, ShowHelp, Statistic_Count, Statistic_Seconds)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Process_ID), 0) + 1, 1000000) FROM AD_Process), 0, 0, 'Y', now(), 100,
	now(), 100, 'TreeMaintenance', 'Mantenimiento de árbol',
	'Revisa el árbol: nodos sin registro fuente, padres ausentes o inválidos y ciclos de padres',
	'org.compiere.process.TreeMaintenance', '6', 'U', 'N', 'N', 'N', 'N', 'Y', 0, 0
WHERE NOT EXISTS (SELECT 1 FROM AD_Process WHERE Classname='org.compiere.process.TreeMaintenance');
