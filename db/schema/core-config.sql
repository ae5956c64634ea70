-- Core configuration: own tables and custom columns on ADempiere tables.
-- AD_Scheduler: the native scheduler's lane (NativeSchedulerQueue: empty or ERP, AI, EML, COL, ABI)
-- and the fixed time of the daily schedules (SystemAutomationSchedule).
ALTER TABLE AD_Scheduler ADD COLUMN IF NOT EXISTS ABI_QueueType VARCHAR(3);
ALTER TABLE AD_Scheduler ADD COLUMN IF NOT EXISTS AJ_DateNextRun TIMESTAMP;
