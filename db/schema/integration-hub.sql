-- Integration hub: API credentials and providers, hub connections with their operations, permissions,
-- audit and received Shopify webhooks, the published API's log, data definitions and their change
-- events, the Flapp stock capture queue, and the custom columns the hub and the Shopify import use.

CREATE TABLE IF NOT EXISTS AJ_APIProvider (
	AJ_APIProvider_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Value VARCHAR(60) NOT NULL,
	Name VARCHAR(120) NOT NULL
);

CREATE TABLE IF NOT EXISTS AJ_APIAuthentication (
	AJ_APIAuthentication_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	AJ_APIProvider_ID NUMERIC(10),
	ConnectionType VARCHAR(20),
	AuthType VARCHAR(20),
	BaseURL VARCHAR(500),
	Environment VARCHAR(10),
	ContentType VARCHAR(100),
	Timeout NUMERIC(10),
	UserName VARCHAR(255),
	Password TEXT,
	APIKey TEXT,
	APIKeyName VARCHAR(80),
	APIKeyLocation VARCHAR(1),
	AccessToken TEXT,
	UserKey TEXT,
	ValidTo TIMESTAMP,
	IsHubCredential CHAR(1) NOT NULL DEFAULT 'N'
);

CREATE TABLE IF NOT EXISTS AJ_HubConnection (
	AJ_HubConnection_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Name VARCHAR(120) NOT NULL,
	ProviderCode VARCHAR(20) NOT NULL,
	Category VARCHAR(20),
	Environment VARCHAR(10),
	BaseURL VARCHAR(500),
	AJ_APIAuthentication_ID NUMERIC(10) REFERENCES AJ_APIAuthentication,
	CountryCode VARCHAR(2),
	CallbackURL VARCHAR(500),
	SettingsJSON TEXT NOT NULL DEFAULT '{}',
	Revision NUMERIC(10) NOT NULL DEFAULT 0,
	LastStatus VARCHAR(30) NOT NULL DEFAULT 'UNTESTED',
	LastMessage TEXT,
	LastTestAt TIMESTAMP,
	DurationMs NUMERIC DEFAULT 0,
	RunLease VARCHAR(36),
	OAuthLease VARCHAR(64),
	OAuthLeaseAt TIMESTAMP,
	IsDraft CHAR(1) NOT NULL DEFAULT 'N',
	DraftAuthType VARCHAR(20),
	IsDeleted CHAR(1) NOT NULL DEFAULT 'N'
);
-- One live name per client, whatever its case and surrounding spaces (HubConnectionCopies.nameConflict).
CREATE UNIQUE INDEX IF NOT EXISTS AJ_HubConnection_Name ON AJ_HubConnection (AD_Client_ID, lower(btrim(Name)))
	WHERE IsDeleted='N';

CREATE TABLE IF NOT EXISTS AJ_HubOperation (
	AJ_HubOperation_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	AJ_HubConnection_ID NUMERIC(10) NOT NULL REFERENCES AJ_HubConnection,
	Name VARCHAR(120) NOT NULL,
	HTTPMethod VARCHAR(10) NOT NULL,
	Endpoint VARCHAR(500) NOT NULL,
	IsTest CHAR(1) NOT NULL DEFAULT 'N'
);

CREATE TABLE IF NOT EXISTS AJ_HubPermission (
	AJ_HubPermission_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	AJ_HubConnection_ID NUMERIC(10) NOT NULL REFERENCES AJ_HubConnection,
	RoleType VARCHAR(1) NOT NULL,
	IsTestAllowed CHAR(1) NOT NULL DEFAULT 'N'
);

CREATE TABLE IF NOT EXISTS AJ_HubAudit (
	AJ_HubAudit_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	AJ_HubConnection_ID NUMERIC(10) NOT NULL REFERENCES AJ_HubConnection,
	Action VARCHAR(20) NOT NULL,
	Result VARCHAR(60),
	DurationMs NUMERIC DEFAULT 0
);

CREATE TABLE IF NOT EXISTS AJ_HubWebhook (
	AJ_HubWebhook_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	AJ_HubConnection_ID NUMERIC(10) NOT NULL REFERENCES AJ_HubConnection,
	DeliveryID VARCHAR(36) NOT NULL,
	OrderGID VARCHAR(60) NOT NULL,
	Revision NUMERIC(10) NOT NULL,
	Result VARCHAR(30) NOT NULL,
	UNIQUE (AJ_HubConnection_ID, DeliveryID)
);

-- Published API: the call log of each operation (the catalog and the access rows are core-config's).
CREATE TABLE IF NOT EXISTS AJ_APIAccessLog (
	AJ_APIAccessLog_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	AD_User_ID NUMERIC(10),
	AJ_APIOperation_ID NUMERIC(10),
	HTTPStatus NUMERIC(10),
	DurationMs NUMERIC,
	IsSensitive CHAR(1) NOT NULL DEFAULT 'N',
	AuditExpiresAt TIMESTAMP,
	ConfiguredAPICode VARCHAR(60),
	ConfiguredAPIName VARCHAR(120),
	ConfiguredAPIRevision NUMERIC(10),
	AuthenticatedUserName VARCHAR(255),
	RemoteAddress VARCHAR(60),
	RequestID VARCHAR(60)
);

-- Data definitions (the tables a data view observes, as a JSON array) and their change events.
CREATE TABLE IF NOT EXISTS AJ_DataDefinition (
	AJ_DataDefinition_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Name VARCHAR(120) NOT NULL,
	ObservedTables TEXT NOT NULL DEFAULT '[]'
);

CREATE TABLE IF NOT EXISTS AJ_DataEvent (
	AJ_DataEvent_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	AJ_DataDefinition_ID NUMERIC(10) NOT NULL REFERENCES AJ_DataDefinition,
	TableName VARCHAR(60) NOT NULL,
	Record_ID NUMERIC(10) NOT NULL,
	EventType VARCHAR(10) NOT NULL,
	Processed CHAR(1) NOT NULL DEFAULT 'N'
);

-- Flapp stock capture: warehouses whose stock Flapp follows, and the queue of stock movements.
CREATE TABLE IF NOT EXISTS AJ_FlappStockConfig (
	AJ_FlappStockConfig_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	AJ_HubConnection_ID NUMERIC(10) REFERENCES AJ_HubConnection,
	M_Warehouse_ID NUMERIC(10) NOT NULL
);

CREATE TABLE IF NOT EXISTS AJ_FlappStockEvent (
	AJ_FlappStockEvent_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	AJ_FlappStockConfig_ID NUMERIC(10) NOT NULL REFERENCES AJ_FlappStockConfig,
	M_Transaction_ID NUMERIC(10) NOT NULL UNIQUE,
	M_Product_ID NUMERIC(10) NOT NULL,
	M_Warehouse_ID NUMERIC(10) NOT NULL,
	M_Locator_ID NUMERIC(10) NOT NULL,
	MovementType VARCHAR(2),
	MovementQty NUMERIC NOT NULL,
	Processed CHAR(1) NOT NULL DEFAULT 'N'
);

-- Stock last sent to Flapp per product and warehouse.
CREATE TABLE IF NOT EXISTS AJ_FlappStockCurrent (
	AJ_FlappStockCurrent_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	AJ_FlappStockConfig_ID NUMERIC(10) NOT NULL REFERENCES AJ_FlappStockConfig,
	M_Product_ID NUMERIC(10) NOT NULL,
	QtyOnHand NUMERIC NOT NULL DEFAULT 0
);

-- Translations of list values (HubPolicy.types reads the es_CL names of the role types).
CREATE TABLE IF NOT EXISTS AD_Ref_List_Trl (
	AD_Ref_List_ID NUMERIC(10) NOT NULL,
	AD_Language VARCHAR(6) NOT NULL,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Name VARCHAR(60) NOT NULL,
	Description VARCHAR(255),
	IsTranslated CHAR(1) NOT NULL DEFAULT 'N',
	PRIMARY KEY (AD_Ref_List_ID, AD_Language)
);

-- Shopify import: the contact type of the customers it creates and a sales rep's own warehouse;
-- the Shopify payment, its financial status and the tender type on the sales order.
ALTER TABLE AD_User ADD COLUMN IF NOT EXISTS Type VARCHAR(10);
ALTER TABLE AD_User ADD COLUMN IF NOT EXISTS M_Warehouse_ID NUMERIC(10);
ALTER TABLE C_Order ADD COLUMN IF NOT EXISTS AJC_ShopifyPayment VARCHAR(255);
ALTER TABLE C_Order ADD COLUMN IF NOT EXISTS AJC_ShopifyFinancialStatus VARCHAR(60);
ALTER TABLE C_Order ADD COLUMN IF NOT EXISTS AJ_TenderTypeRef VARCHAR(10);
-- Direct-mode Shopify stores are list values of reference "AJ_Shopify_Config new": the client secret
-- is kept in the value's Help.
ALTER TABLE AD_Ref_List ADD COLUMN IF NOT EXISTS Help VARCHAR(2000);
