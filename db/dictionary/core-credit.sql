-- Core credit, reservations, shipment dates, attribute lookups and payment currency: registration
-- in the host's Application Dictionary. Idempotent; new IDs follow the highest one in use (at least
-- 1000000).

-- Processes. C_Invoice_CreateInOut is the host's own row (ID 142 in its seed, class name of the
-- project's InvoiceCreateInOut, which takes its place on the class path); it is written only where
-- it is missing.
INSERT INTO AD_Process (AD_Process_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	Value, Name, Description, Classname, AccessLevel, EntityType, IsReport, IsDirectPrint, IsBetaFunctionality,
	IsServerProcess, ShowHelp, Statistic_Count, Statistic_Seconds)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Process_ID), 0), 999999) FROM AD_Process) + row_number() OVER (ORDER BY v.Value),
	0, 0, 'Y', now(), 100, now(), 100, v.Value, v.Name, v.Description, v.Classname, v.AccessLevel, v.EntityType,
	'N', 'N', 'N', 'N', 'Y', 0, 0
FROM (VALUES
	('C_Invoice_CreateInOut', 'Generate Receipt from Invoice', 'Crea la entrega o recepción de una factura completada',
		'org.compiere.process.InvoiceCreateInOut', '3', 'D'),
	('AJ_ChangeCustomerShipmentDate', 'Cambiar fecha de entrega',
		'Cambia la fecha de movimiento y contable de una entrega de cliente completada y la recontabiliza',
		'org.compiere.process.ChangeCustomerShipmentDate', '3', 'U'),
	('EurekaExecutionSupervision', 'Supervisión de ejecuciones',
		'Envía el pulso de supervisión a los nodos propietarios de las ejecuciones en curso',
		'org.compiere.process.ExecutionSupervisionProcess', '4', 'U')
) v(Value, Name, Description, Classname, AccessLevel, EntityType)
WHERE NOT EXISTS (SELECT 1 FROM AD_Process p WHERE p.Value=v.Value);

INSERT INTO AD_Process_Para (AD_Process_Para_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated,
	UpdatedBy, AD_Process_ID, SeqNo, Name, ColumnName, AD_Reference_ID, FieldLength, IsMandatory, IsRange,
	IsCentrallyMaintained, EntityType)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Process_Para_ID), 0), 999999) FROM AD_Process_Para)
		+ row_number() OVER (ORDER BY p.AD_Process_ID, v.SeqNo),
	0, 0, 'Y', now(), 100, now(), 100, p.AD_Process_ID, v.SeqNo, v.Name, v.ColumnName, v.Reference, v.Length,
	'Y', 'N', 'N', 'U'
FROM (VALUES
	('C_Invoice_CreateInOut', 10, 'Bodega', 'M_Warehouse_ID', 19, 10),
	('AJ_ChangeCustomerShipmentDate', 10, 'Fecha de movimiento', 'MovementDate', 15, 7),
	('AJ_ChangeCustomerShipmentDate', 20, 'Fecha contable', 'DateAcct', 15, 7)
) v(Process, SeqNo, Name, ColumnName, Reference, Length)
JOIN AD_Process p ON p.Value=v.Process
WHERE NOT EXISTS (SELECT 1 FROM AD_Process_Para a WHERE a.AD_Process_ID=p.AD_Process_ID AND a.ColumnName=v.ColumnName);

-- The supervision pulse runs only from its System schedule: every minute in the ERP lane
-- (SystemAutomationSchedule's policy for it), as SuperUser.
INSERT INTO AD_Scheduler (AD_Scheduler_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,
	Name, Description, AD_Process_ID, Supervisor_ID, KeepLogDays, ScheduleType, FrequencyType, Frequency, ABI_QueueType)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_Scheduler_ID), 0) + 1, 1000000) FROM AD_Scheduler), 0, 0, 'Y', now(), 100,
	now(), 100, p.Name, p.Description, p.AD_Process_ID, 100, 7, 'F', 'M', 1, 'ERP'
FROM AD_Process p
WHERE p.Value='EurekaExecutionSupervision' AND p.AD_Client_ID=0
	AND NOT EXISTS (SELECT 1 FROM AD_Scheduler x WHERE x.AD_Process_ID=p.AD_Process_ID AND x.AD_Client_ID=0);

-- The shipment date change is offered in the shipment window's process menu, where its precondition
-- decides.
INSERT INTO AD_Table_Process (AD_Table_ID, AD_Process_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy,
	Updated, UpdatedBy, EntityType)
SELECT t.AD_Table_ID, p.AD_Process_ID, 0, 0, 'Y', now(), 100, now(), 100, 'U'
FROM AD_Table t, AD_Process p
WHERE t.TableName='M_InOut' AND p.Value='AJ_ChangeCustomerShipmentDate'
	AND NOT EXISTS (SELECT 1 FROM AD_Table_Process tp WHERE tp.AD_Table_ID=t.AD_Table_ID AND tp.AD_Process_ID=p.AD_Process_ID);

-- Deleting a record that a reference attribute points at is refused, on every table.
INSERT INTO AD_ModelValidator (AD_ModelValidator_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy,
	Updated, UpdatedBy, Name, Description, EntityType, ModelValidationClass, SeqNo)
SELECT (SELECT GREATEST(COALESCE(MAX(AD_ModelValidator_ID), 0) + 1, 1000000) FROM AD_ModelValidator),
	0, 0, 'Y', now(), 100, now(), 100, 'AttributeLookupValidator',
	'Impide eliminar registros referenciados por atributos de búsqueda', 'U',
	'org.compiere.model.AttributeLookupValidator', 10
WHERE NOT EXISTS (SELECT 1 FROM AD_ModelValidator WHERE ModelValidationClass='org.compiere.model.AttributeLookupValidator');

-- Payment window: the amounts follow the bank account's currency.
UPDATE AD_Column c SET Callout=v.Callout
FROM (VALUES
	('C_BankAccount_ID', 'org.compiere.model.CalloutPaymentBankCurrency.selectAccount'),
	('C_Invoice_ID', 'org.compiere.model.CalloutPaymentBankCurrency.selectInvoice'),
	('C_Order_ID', 'org.compiere.model.CalloutPaymentBankCurrency.selectOrder'),
	('C_Currency_ID', 'org.compiere.model.CalloutPayment.amounts;org.compiere.model.CalloutPaymentBankCurrency.align')
) v(ColumnName, Callout)
WHERE c.ColumnName=v.ColumnName AND c.AD_Table_ID=(SELECT AD_Table_ID FROM AD_Table WHERE TableName='C_Payment');
