-- Core configuration: registration in the host's Application Dictionary. Idempotent.
-- Company configuration and API access rows are kept by System and by each client (access level 6).
UPDATE AD_Table SET AccessLevel='6' WHERE TableName IN ('AJ_ClientCustomization', 'AJ_UserAPIAccess');
