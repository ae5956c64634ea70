-- AI assistant, Ilwa, training and news: registration in the host's Application Dictionary.
-- Idempotent; new IDs follow the highest one in use (at least 1000000).

-- Practice guard: blocks security and dictionary writes of the practice (training) user.
INSERT INTO AD_ModelValidator (AD_ModelValidator_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy,
	Updated, UpdatedBy, Name, Description, EntityType, ModelValidationClass, SeqNo)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_ModelValidator_ID), 0) + 1, 1000000) FROM AD_ModelValidator),
	0, 0, 'Y', now(), 100, now(), 100, 'TrainingAcmeIdentityGuard',
	'Bloquea cambios de acceso y seguridad del usuario de práctica', 'U',
	'org.telnolia.ai.training.TrainingAcmeIdentityGuard', 20
WHERE NOT EXISTS (SELECT 1 FROM AD_ModelValidator
	WHERE ModelValidationClass='org.telnolia.ai.training.TrainingAcmeIdentityGuard');

-- Public current sources of Pía and Fawzi, run as System by TrainingCurrentRefresh.
INSERT INTO AD_Process (AD_Process_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	Value, Name, Description, Classname, AccessLevel, EntityType, IsReport, IsDirectPrint, IsBetaFunctionality,
	IsServerProcess, ShowHelp, Statistic_Count, Statistic_Seconds)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Process_ID), 0) + 1, 1000000) FROM AD_Process),
	0, 0, 'Y', now(), 100, now(), 100, 'FAWZI_REFRESH_CURRENT', 'Actualizar actualidad de Fawzi',
	'Actualiza el clima de Santiago y los titulares recientes', 'org.telnolia.ai.process.RefreshTrainingCurrent',
	'4', 'U', 'N', 'N', 'N', 'N', 'N', 0, 0
WHERE NOT EXISTS (SELECT 1 FROM AD_Process WHERE Value='FAWZI_REFRESH_CURRENT');

-- Eureka news: System and client maintained, edited in the window "Novedades de Eureka".
UPDATE AD_Table SET AccessLevel='6' WHERE TableName='AJ_AI_TrainingNews';
INSERT INTO AD_Window (AD_Window_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	Name, Description, WindowType, IsSOTrx, IsDefault, IsBetaFunctionality, EntityType)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Window_ID), 0) + 1, 1000000) FROM AD_Window),
	0, 0, 'Y', now(), 100, now(), 100, 'Novedades de Eureka', 'Novedades publicadas a los usuarios de Eureka',
	'M', 'N', 'N', 'N', 'U'
WHERE NOT EXISTS (SELECT 1 FROM AD_Window WHERE Name='Novedades de Eureka');
INSERT INTO AD_Tab (AD_Tab_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	Name, AD_Window_ID, AD_Table_ID, SeqNo, TabLevel, IsSingleRow, IsReadOnly, IsInsertRecord, EntityType)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Tab_ID), 0) + 1, 1000000) FROM AD_Tab),
	0, 0, 'Y', now(), 100, now(), 100, 'Novedad', w.AD_Window_ID, t.AD_Table_ID, 10, 0, 'Y', 'N', 'Y', 'U'
FROM AD_Window w, AD_Table t
WHERE w.Name='Novedades de Eureka' AND t.TableName='AJ_AI_TrainingNews'
	AND NOT EXISTS (SELECT 1 FROM AD_Tab x WHERE x.AD_Window_ID=w.AD_Window_ID AND x.AD_Table_ID=t.AD_Table_ID);
UPDATE AD_Table SET AD_Window_ID=(SELECT AD_Window_ID FROM AD_Window WHERE Name='Novedades de Eureka')
WHERE TableName='AJ_AI_TrainingNews';

-- The news tab's fields: one for each column, the key hidden; the host adds Created, CreatedBy, Updated
-- and UpdatedBy itself.
INSERT INTO AD_Field (AD_Field_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	Name, AD_Tab_ID, AD_Column_ID, IsDisplayed, IsDisplayedGrid, IsReadOnly, IsSameLine, IsHeading, IsFieldOnly,
	IsEncrypted, IsCentrallyMaintained, SeqNo, SeqNoGrid, EntityType)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Field_ID), 0), 999999) FROM AD_Field) + f.Line,
	0, 0, 'Y', now(), 100, now(), 100, f.Name, f.AD_Tab_ID, f.AD_Column_ID, f.Shown, f.Shown, 'N', 'N', 'N', 'N',
	'N', 'Y', f.Line * 10, f.Line * 10, 'U'
FROM (SELECT c.Name, x.AD_Tab_ID, c.AD_Column_ID, CASE WHEN c.IsKey='Y' THEN 'N' ELSE 'Y' END AS Shown,
		row_number() OVER (ORDER BY c.SeqNo, c.AD_Column_ID) AS Line
	FROM AD_Window w
	JOIN AD_Tab x ON x.AD_Window_ID=w.AD_Window_ID
	JOIN AD_Table t ON t.AD_Table_ID=x.AD_Table_ID AND t.TableName='AJ_AI_TrainingNews'
	JOIN AD_Column c ON c.AD_Table_ID=t.AD_Table_ID AND c.ColumnName NOT IN ('Created', 'CreatedBy', 'Updated', 'UpdatedBy')
	WHERE w.Name='Novedades de Eureka'
		AND NOT EXISTS (SELECT 1 FROM AD_Field a WHERE a.AD_Tab_ID=x.AD_Tab_ID AND a.AD_Column_ID=c.AD_Column_ID)) f;
