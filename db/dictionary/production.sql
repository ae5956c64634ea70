-- Production, workshop and costing: registration of the project's validators in the host's
-- Application Dictionary. Idempotent; new IDs follow the highest one in use (at least 1000000).
INSERT INTO AD_ModelValidator (AD_ModelValidator_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy,
	Updated, UpdatedBy, Name, Description, EntityType, ModelValidationClass, SeqNo)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_ModelValidator_ID), 0) + 1, 1000000) FROM AD_ModelValidator),
	0, 0, 'Y', now(), 100, now(), 100, 'WorkshopStageValidator',
	'Identidad, orden, responsables y coherencia de las etapas del taller', 'U',
	'org.telnolia.workshop.WorkshopStageValidator', 10
WHERE NOT EXISTS (SELECT 1 FROM AD_ModelValidator WHERE ModelValidationClass='org.telnolia.workshop.WorkshopStageValidator');
