-- Stand-in for the ADempiere seed database: the System client 0 and one test client (11) with its
-- organization (11), the user SuperUser (100, client 0) with role Test Admin (102, client 11, user
-- level ' CO', access to both orgs and to every registered process), the country Chile (152), native ID
-- sequences and three inert System trees.
INSERT INTO AD_System (AD_System_ID, AD_Client_ID, Name, Version, ReplicationType, IDRangeStart, IDRangeEnd)
VALUES (0, 0, 'System', '3.9.4', 'L', 0, 0);
INSERT INTO AD_Client (AD_Client_ID, Value, Name, AD_Language, IsMultiLingualDocument, IsUseBetaFunctions, AutoArchive, MMPolicy, IsPostImmediate, IsCostImmediate, IsServerEMail, IsUseASP,
	StoreAttachmentsOnFileSystem, StoreArchiveOnFileSystem)
VALUES (0, 'System', 'System', 'en_US', 'N', 'N', 'N', 'F', 'N', 'N', 'N', 'N', 'N', 'N'),
	(11, 'Test', 'Test', 'en_US', 'N', 'N', 'N', 'F', 'N', 'N', 'N', 'N', 'N', 'N');
INSERT INTO AD_ClientInfo (AD_Client_ID, IsDiscountLineAmt) VALUES (0, 'N'), (11, 'N');
INSERT INTO AD_Org (AD_Org_ID, AD_Client_ID, Value, Name, IsSummary)
VALUES (0, 0, '0', '*', 'N'), (11, 11, 'HQ', 'Test HQ', 'N');
INSERT INTO AD_OrgInfo (AD_Org_ID, AD_Client_ID) VALUES (11, 11);
INSERT INTO AD_User (AD_User_ID, AD_Client_ID, Value, Name, IsFullBPAccess, NotificationType)
VALUES (100, 0, 'superuser', 'SuperUser', 'Y', 'X');
INSERT INTO AD_Role (AD_Role_ID, AD_Client_ID, Name, UserLevel, IsManual, IsAccessAllOrgs, IsUseUserOrgAccess,
	IsCanReport, IsCanExport, IsPersonalAccess, IsPersonalLock, IsShowAcct, IsCanApproveOwnDoc, IsChangeLog,
	OverwritePriceLimit, PreferenceType, ConfirmQueryRecords, MaxQueryRecords)
VALUES (0, 0, 'System Administrator', 'S  ', 'N', 'Y', 'N', 'Y', 'Y', 'N', 'N', 'Y', 'Y', 'N', 'Y', 'S', 0, 0),
	(102, 11, 'Test Admin', ' CO', 'N', 'N', 'N', 'Y', 'Y', 'N', 'N', 'Y', 'Y', 'N', 'Y', 'C', 0, 0);
INSERT INTO AD_User_Roles (AD_User_ID, AD_Role_ID, AD_Client_ID) VALUES (100, 0, 0), (100, 102, 11);
INSERT INTO AD_Role_OrgAccess (AD_Role_ID, AD_Org_ID, AD_Client_ID, IsReadOnly)
VALUES (0, 0, 0, 'N'), (102, 0, 11, 'N'), (102, 11, 11, 'N');
INSERT INTO AD_Process_Access (AD_Process_ID, AD_Role_ID, AD_Client_ID, IsReadWrite)
SELECT p.AD_Process_ID, r.AD_Role_ID, r.AD_Client_ID, 'Y' FROM AD_Process p, AD_Role r;
INSERT INTO AD_SysConfig (AD_SysConfig_ID, AD_Client_ID, Name, Value, ConfigurationLevel, EntityType)
VALUES (1, 0, 'SYSTEM_NATIVE_SEQUENCE', 'Y', 'S', 'D');
INSERT INTO C_Country (C_Country_ID, AD_Client_ID, Name, CountryCode, DisplaySequence, HasRegion, RegionName,
	HasPostal_Add, IsAddressLinesReverse, IsAddressLinesLocalReverse)
VALUES (152, 0, 'Chile', 'CL', '@C@, @R@', 'Y', 'Región', 'N', 'N', 'N');
-- One sequence <table>_seq per table with a key, above the rows already there (and 1000000).
DO $$
DECLARE
	t record;
	next numeric;
BEGIN
	FOR t IN SELECT lower(TableName) AS name FROM AD_Table WHERE EXISTS (SELECT 1 FROM AD_Column c
		WHERE c.AD_Table_ID = AD_Table.AD_Table_ID AND c.IsKey = 'Y') LOOP
		EXECUTE format('SELECT COALESCE(MAX(%I), 0) + 1 FROM %I', t.name || '_id', t.name) INTO next;
		EXECUTE format('CREATE SEQUENCE IF NOT EXISTS %I START %s', t.name || '_seq', GREATEST(next, 1000000));
	END LOOP;
END $$;
-- The System trees of three standard types, inert (no node is added to them
-- automatically): the host's tree lookup needs at least three tree types before it works.
INSERT INTO AD_Tree (AD_Tree_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy, Name,
	TreeType, AD_Table_ID, IsAllNodes, IsDefault)
SELECT t.id, 0, 0, 'Y', now(), 100, now(), 100, t.name, t.type,
	(SELECT AD_Table_ID FROM AD_Table WHERE TableName=t.source), 'N', 'N'
FROM (VALUES (1, 'Organization', 'OO', 'AD_Org'), (2, 'Business Partner', 'BP', 'C_BPartner'),
	(3, 'Product', 'PR', 'M_Product')) t(id, name, type, source)
WHERE NOT EXISTS (SELECT 1 FROM AD_Tree);
