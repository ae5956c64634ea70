-- Core configuration: own tables and custom columns on ADempiere tables.
-- AD_Scheduler: the native scheduler's lane (NativeSchedulerQueue: empty or ERP, AI, EML, COL, ABI)
-- and the fixed time of the daily schedules (SystemAutomationSchedule).
ALTER TABLE AD_Scheduler ADD COLUMN IF NOT EXISTS ABI_QueueType VARCHAR(3);
ALTER TABLE AD_Scheduler ADD COLUMN IF NOT EXISTS AJ_DateNextRun TIMESTAMP;

-- AD_Role.Type: '0' general administrator, '1' company administrator.
ALTER TABLE AD_Role ADD COLUMN IF NOT EXISTS Type VARCHAR(1);

-- API access: the System catalog of published operations, each user's access to one of them, and the
-- user's API token (ApiAccessPolicy, HubPublishedApiService).
ALTER TABLE AD_User ADD COLUMN IF NOT EXISTS AJ_APIToken VARCHAR(512);
ALTER TABLE AD_User ADD COLUMN IF NOT EXISTS AJ_APITokenValidTo TIMESTAMP;
ALTER TABLE AD_User ADD COLUMN IF NOT EXISTS AJ_IsAPITokenRevoked CHAR(1) DEFAULT 'N';
CREATE TABLE IF NOT EXISTS AJ_APIOperation (
	AJ_APIOperation_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Value VARCHAR(60) NOT NULL,
	Name VARCHAR(120) NOT NULL,
	HTTPMethod VARCHAR(10),
	Endpoint VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS AJ_UserAPIAccess (
	AJ_UserAPIAccess_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	AD_User_ID NUMERIC(10) NOT NULL,
	AJ_APIOperation_ID NUMERIC(10) NOT NULL,
	IsAuditEnabled CHAR(1) NOT NULL DEFAULT 'Y',
	IsSensitive CHAR(1) NOT NULL DEFAULT 'N',
	AuditRetentionDays NUMERIC(10),
	UNIQUE (AD_Client_ID, AD_User_ID, AJ_APIOperation_ID)
);

-- Company configuration, one row per client at org 0; the System row holds the defaults JSON that
-- clients without a row inherit (MClientCustomization).
CREATE TABLE IF NOT EXISTS AJ_ClientCustomization (
	AJ_ClientCustomization_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	PIALevel VARCHAR(10),
	FawziLevel VARCHAR(10),
	IlwaLevel VARCHAR(10),
	IsTaskConsultationsEnabled CHAR(1),
	IsAdvancedUIEnabled CHAR(1),
	IsForceZK10 CHAR(1),
	IsAutoCollapseMenu CHAR(1),
	IsCNDefinitiveDefault CHAR(1),
	MaxActiveDashboards NUMERIC(10),
	MaxChartsPerDashboard NUMERIC(10),
	MaxDashboardDrafts NUMERIC(10),
	MaxReportDrafts NUMERIC(10),
	MaxDashboardQueries NUMERIC(10),
	MaxReportRows NUMERIC(10),
	IlwaInitialModel_ID NUMERIC(10),
	MobileConfiguration TEXT,
	ContractualTerms TEXT,
	ConfigurationDefaults TEXT,
	PiaResponseRules TEXT,
	UNIQUE (AD_Client_ID, AD_Org_ID)
);

-- ABI dashboards, counted when a company's dashboard quota is reduced (MClientCustomization).
CREATE TABLE IF NOT EXISTS ABI_Dashboard (
	ABI_Dashboard_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	UUID VARCHAR(36)
);

-- AD_Role.AJ_DesktopMode: the desktop a role forces, C classic or A advanced; empty leaves the choice to
-- the user (AdvancedUIPreferences).
ALTER TABLE AD_Role ADD COLUMN IF NOT EXISTS AJ_DesktopMode VARCHAR(1);

-- Tab layouts per scope: global template (G, client 0) or company (C), by role type, and within it a
-- role or a personal (org, role, user) layer (TabCustomizationService). One row per scope tuple.
CREATE SEQUENCE IF NOT EXISTS AJ_Tab_Customization_Seq START 1000000;
CREATE TABLE IF NOT EXISTS AJ_Tab_Customization (
	AJ_Tab_Customization_ID NUMERIC(10) PRIMARY KEY DEFAULT nextval('aj_tab_customization_seq'),
	AD_Tab_ID NUMERIC(10) NOT NULL,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL,
	UUID VARCHAR(36),
	ScopeType VARCHAR(1) NOT NULL,
	RoleType VARCHAR(1),
	TargetOrg_ID NUMERIC(10),
	AD_Role_ID NUMERIC(10),
	AD_User_ID NUMERIC(10),
	FieldConfig JSONB NOT NULL,
	DefaultFontSize NUMERIC(10),
	Revision BIGINT NOT NULL DEFAULT 1
);
CREATE UNIQUE INDEX IF NOT EXISTS AJ_Tab_Customization_Scope ON AJ_Tab_Customization (AD_Tab_ID, ScopeType,
	AD_Client_ID, COALESCE(TargetOrg_ID, -1), COALESCE(RoleType, ''), COALESCE(AD_Role_ID, -1), COALESCE(AD_User_ID, -1));

-- ADempiere's field and field group translations, read for the es_CL labels of a tab's native layout.
-- Every ADempiere database has them (the host jar has no interface for them); here only when missing.
CREATE TABLE IF NOT EXISTS AD_Field_Trl (
	AD_Field_ID NUMERIC(10) NOT NULL,
	AD_Language VARCHAR(6) NOT NULL,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Name VARCHAR(60) NOT NULL,
	PRIMARY KEY (AD_Field_ID, AD_Language)
);
CREATE TABLE IF NOT EXISTS AD_FieldGroup_Trl (
	AD_FieldGroup_ID NUMERIC(10) NOT NULL,
	AD_Language VARCHAR(6) NOT NULL,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Name VARCHAR(60) NOT NULL,
	PRIMARY KEY (AD_FieldGroup_ID, AD_Language)
);
