-- Costing: registration of the validators, processes and schedules in the host's Application
-- Dictionary, and the switches the code reads. Idempotent; new IDs follow the highest one in use
-- (at least 1000000).

-- The model validators of movement dates, inventories, movements and the inventory cost distribution.
INSERT INTO AD_ModelValidator (AD_ModelValidator_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy,
	Updated, UpdatedBy, Name, Description, EntityType, ModelValidationClass, SeqNo)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_ModelValidator_ID), 0), 999999) FROM AD_ModelValidator)
		+ row_number() OVER (ORDER BY v.SeqNo),
	0, 0, 'Y', now(), 100, now(), 100, v.Name, v.Description, 'U', 'org.telnolia.model.' || v.Name, v.SeqNo
FROM (VALUES
	('BlockMovementDateChangeValidator', 'Bloquea el cambio de fecha de movimiento de documentos finalizados', 30),
	('EKModelValidInventory', 'Proyecto, lotes, cantidades, saldo histórico y bodega de inventarios y consumos', 40),
	('EKModelMovementValidator', 'Producciones, stock y fechas de transporte de los movimientos', 50),
	('InventoryCostDistribution', 'Distribución del costo consumido al producto destino del consumo', 60)
) v(Name, Description, SeqNo)
WHERE NOT EXISTS (SELECT 1 FROM AD_ModelValidator m WHERE m.ModelValidationClass='org.telnolia.model.' || v.Name);

-- Cost collectors load as org.talneria.manufacturing.model.MPPCostCollector: the host finds a
-- table's model class in the package of its entity type.
INSERT INTO AD_EntityType (AD_EntityType_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated,
	UpdatedBy, EntityType, Name, Description, ModelPackage, Processing)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_EntityType_ID), 0) + 1, 1000000) FROM AD_EntityType), 0, 0, 'Y', now(),
	100, now(), 100, 'AJMF', 'Manufactura', 'Modelos de manufactura del proyecto', 'org.talneria.manufacturing.model', 'N'
WHERE NOT EXISTS (SELECT 1 FROM AD_EntityType WHERE EntityType='AJMF');
UPDATE AD_Table SET EntityType='AJMF' WHERE TableName='PP_Cost_Collector';

-- The cost rebuild, the cost review by hand and the scheduled cost review (System).
INSERT INTO AD_Process (AD_Process_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	Value, Name, Description, Classname, AccessLevel, EntityType, IsReport, IsDirectPrint, IsBetaFunctionality,
	IsServerProcess, ShowHelp, Statistic_Count, Statistic_Seconds)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Process_ID), 0), 999999) FROM AD_Process) + row_number() OVER (ORDER BY v.Value),
	0, 0, 'Y', now(), 100, now(), 100, v.Value, v.Name, v.Description, v.Classname, v.AccessLevel, 'U', 'N', 'N', 'N',
	'N', 'Y', 0, 0
FROM (VALUES
	('GenerateCostDetail', 'Regenerar detalle de costos',
		'Borra y vuelve a calcular los costos desde una fecha contable, día por día',
		'org.talneria.manufacturing.process.GenerateCostDetail', '3'),
	('CostReview', 'Revisión de costos',
		'Diagnóstico (D) de los costos de la compañía o corrección (C) de sus hallazgos pendientes',
		'org.telnolia.process.CostReviewProcess', '3'),
	('CostReviewScheduled', 'Agenda de revisión de costos',
		'Análisis (A) o corrección (C) de los costos de cada compañía que la habilitó',
		'org.telnolia.process.CostReviewScheduledProcess', '4')
) v(Value, Name, Description, Classname, AccessLevel)
WHERE NOT EXISTS (SELECT 1 FROM AD_Process p WHERE p.Value=v.Value);

INSERT INTO AD_Process_Para (AD_Process_Para_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated,
	UpdatedBy, AD_Process_ID, SeqNo, Name, ColumnName, AD_Reference_ID, FieldLength, IsMandatory, IsRange,
	DefaultValue, IsCentrallyMaintained, EntityType)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Process_Para_ID), 0), 999999) FROM AD_Process_Para)
		+ row_number() OVER (ORDER BY p.AD_Process_ID, v.SeqNo),
	0, 0, 'Y', now(), 100, now(), 100, p.AD_Process_ID, v.SeqNo, v.Name, v.ColumnName, v.Reference, v.Length,
	v.Mandatory, v.IsRange, v.DefaultValue, 'N', 'U'
FROM (VALUES
	('GenerateCostDetail', 10, 'Esquema contable', 'C_AcctSchema_ID', 19, 10, 'N', 'N', NULL),
	('GenerateCostDetail', 20, 'Tipo de costo', 'M_CostType_ID', 19, 10, 'N', 'N', NULL),
	('GenerateCostDetail', 30, 'Elemento de costo', 'M_CostElement_ID', 19, 10, 'N', 'N', NULL),
	('GenerateCostDetail', 40, 'Producto', 'M_Product_ID', 30, 10, 'N', 'N', NULL),
	('GenerateCostDetail', 50, 'Categoría de producto', 'M_Product_Category_ID', 19, 10, 'N', 'N', NULL),
	('GenerateCostDetail', 60, 'Fecha contable', 'DateAcct', 15, 7, 'Y', 'Y', NULL),
	('GenerateCostDetail', 70, 'Regenerar contabilidad', 'IsPostImmediate', 20, 1, 'N', 'N', 'N'),
	('GenerateCostDetail', 80, 'Organización', 'AD_Org_ID', 19, 10, 'N', 'N', NULL),
	('CostReview', 10, 'Modo de revisión', 'ReviewMode', 10, 1, 'N', 'N', 'D'),
	('CostReview', 20, 'Recalcular', 'IsRecalculate', 20, 1, 'N', 'N', 'N'),
	('CostReviewScheduled', 10, 'Etapa', 'Stage', 10, 1, 'Y', 'N', NULL)
) v(Process, SeqNo, Name, ColumnName, Reference, Length, Mandatory, IsRange, DefaultValue)
JOIN AD_Process p ON p.Value=v.Process
WHERE NOT EXISTS (SELECT 1 FROM AD_Process_Para a WHERE a.AD_Process_ID=p.AD_Process_ID AND a.ColumnName=v.ColumnName);

-- The System schedules of the cost review, run by the native scheduler in the ERP lane: the analysis
-- every day, then the corrections every day.
INSERT INTO AD_Scheduler (AD_Scheduler_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	Name, Description, AD_Process_ID, Supervisor_ID, KeepLogDays, ScheduleType, FrequencyType, Frequency, ABI_QueueType)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Scheduler_ID), 0), 999999) FROM AD_Scheduler) + s.n, 0, 0, 'Y', now(), 100,
	now(), 100, s.Name, p.Description, p.AD_Process_ID, 100, 7, 'F', 'D', 1, 'ERP'
FROM (VALUES (1, 'Análisis de costos'), (2, 'Corrección de costos')) s(n, Name)
JOIN AD_Process p ON p.Value='CostReviewScheduled' AND p.AD_Client_ID=0
WHERE NOT EXISTS (SELECT 1 FROM AD_Scheduler x WHERE x.Name=s.Name AND x.AD_Client_ID=0);
INSERT INTO AD_Scheduler_Para (AD_Scheduler_ID, AD_Process_Para_ID, AD_Client_ID, AD_Org_ID, IsActive, Created,
	CreatedBy, Updated, UpdatedBy, ParameterDefault)
SELECT s.AD_Scheduler_ID, pp.AD_Process_Para_ID, 0, 0, 'Y', now(), 100, now(), 100,
	CASE s.Name WHEN 'Análisis de costos' THEN 'A' ELSE 'C' END
FROM AD_Scheduler s
JOIN AD_Process_Para pp ON pp.AD_Process_ID=s.AD_Process_ID AND pp.ColumnName='Stage'
WHERE s.AD_Client_ID=0 AND s.Name IN ('Análisis de costos', 'Corrección de costos')
	AND NOT EXISTS (SELECT 1 FROM AD_Scheduler_Para x WHERE x.AD_Scheduler_ID=s.AD_Scheduler_ID);

-- The switches the code reads (System defaults; a company or organization row overrides them):
-- the movement-date block, the WEB productions of a completed movement, the historical stock check
-- of inventories, and each company's scheduled cost review stages.
INSERT INTO AD_SysConfig (AD_SysConfig_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	Name, Value, Description, ConfigurationLevel, EntityType)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_SysConfig_ID), 0), 999999) FROM AD_SysConfig) + row_number() OVER (ORDER BY v.Name),
	0, 0, 'Y', now(), 100, now(), 100, v.Name, v.Value, v.Description, 'O', 'U'
FROM (VALUES
	('MOVEMENTDATE_CHANGE_COMPLETED', 'N', 'Y bloquea el cambio de fecha de movimiento de producciones, entregas y consumos finalizados'),
	('EK_AUTO_CREATE_PRODUCTION_WEB', 'N', 'Y crea las producciones de los productos fabricados al completar un movimiento'),
	('EK_AUTO_COMPLETE_PRODUCTION_WEB', 'N', 'Y completa las producciones creadas al completar un movimiento'),
	('EKModelValidInventory.ValidInvStock', 'Y', 'Y valida al completar que el inventario no deje stock histórico negativo'),
	('COST_REVIEW_SCHEDULED_ANALYSIS', 'N', 'Y incluye a la compañía en el análisis agendado de costos'),
	('COST_REVIEW_SCHEDULED_CORRECTION', 'N', 'Y incluye a la compañía en la corrección agendada de costos')
) v(Name, Value, Description)
WHERE NOT EXISTS (SELECT 1 FROM AD_SysConfig c WHERE c.Name=v.Name AND c.AD_Client_ID=0);
