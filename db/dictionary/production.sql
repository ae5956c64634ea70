-- Production, workshop and costing: registration of the project's validators in the host's
-- Application Dictionary. Idempotent; new IDs follow the highest one in use (at least 1000000).
INSERT INTO AD_ModelValidator (AD_ModelValidator_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy,
	Updated, UpdatedBy, Name, Description, EntityType, ModelValidationClass, SeqNo)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_ModelValidator_ID), 0) + 1, 1000000) FROM AD_ModelValidator),
	0, 0, 'Y', now(), 100, now(), 100, 'WorkshopStageValidator',
	'Identidad, orden, responsables y coherencia de las etapas del taller', 'U',
	'org.telnolia.workshop.WorkshopStageValidator', 10
WHERE NOT EXISTS (SELECT 1 FROM AD_ModelValidator WHERE ModelValidationClass='org.telnolia.workshop.WorkshopStageValidator');

INSERT INTO AD_ModelValidator (AD_ModelValidator_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy,
	Updated, UpdatedBy, Name, Description, EntityType, ModelValidationClass, SeqNo)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_ModelValidator_ID), 0) + 1, 1000000) FROM AD_ModelValidator),
	0, 0, 'Y', now(), 100, now(), 100, 'ProductionDocumentValidator',
	'Planificación, flujo y subproducciones de una producción; lotes de producción liberados en los despachos', 'U',
	'org.compiere.model.production.ProductionDocumentValidator', 20
WHERE NOT EXISTS (SELECT 1 FROM AD_ModelValidator
	WHERE ModelValidationClass='org.compiere.model.production.ProductionDocumentValidator');

-- The view of instances with stock is read through the role's table access: its AD_Table row (the
-- code looks it up by its lower-case name).
INSERT INTO AD_Table (AD_Table_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	TableName, Name, AccessLevel, EntityType, IsView, IsDeleteable, IsHighVolume, IsSecurityEnabled, IsChangeLog,
	ReplicationType)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Table_ID), 0) + 1, 1000000) FROM AD_Table),
	0, 0, 'Y', now(), 100, now(), 100, 'aj_v_asi_storage_lookup', 'Instancias con existencias', '3', 'U', 'Y', 'N',
	'N', 'N', 'N', 'L'
WHERE NOT EXISTS (SELECT 1 FROM AD_Table WHERE TableName='aj_v_asi_storage_lookup');
