-- Eureka mail and Gmail: the audit of outbound mail (EurekaMailService) and of the Google
-- connection (EurekaTasksGoogleOAuthService). The Gmail mailbox and inbox tables are in eurekatasks.sql.
CREATE SEQUENCE IF NOT EXISTS EKT_MailDelivery_Seq START 1000000;
CREATE TABLE IF NOT EXISTS EKT_MailDelivery (
	EKT_MailDelivery_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	UUID VARCHAR(36) NOT NULL,
	OriginType VARCHAR(40),
	RequestedBy NUMERIC(10),
	ToAddress TEXT,
	CcAddress TEXT,
	BccAddress TEXT,
	OriginalToAddress TEXT,
	OriginalCcAddress TEXT,
	OriginalBccAddress TEXT,
	WasRedirected CHAR(1) NOT NULL DEFAULT 'N',
	Subject VARCHAR(500),
	BodyHTML TEXT,
	Status VARCHAR(20) NOT NULL,
	AttemptCount NUMERIC(10) NOT NULL DEFAULT 0,
	SenderAddress VARCHAR(320),
	MessageID VARCHAR(500),
	ErrorMessage VARCHAR(2000),
	SentAt TIMESTAMP
);
CREATE INDEX IF NOT EXISTS EKT_MailDelivery_UUID ON EKT_MailDelivery (UUID);

CREATE SEQUENCE IF NOT EXISTS EKT_MailDeliveryAttachment_Seq START 1000000;
CREATE TABLE IF NOT EXISTS EKT_MailDeliveryAttachment (
	EKT_MailDeliveryAttachment_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	EKT_MailDelivery_ID NUMERIC(10) NOT NULL,
	FileName VARCHAR(255),
	ContentType VARCHAR(120),
	FileSize NUMERIC(10)
);

-- What was done with the Google connection of an environment: CONFIGURED, CONNECTED, TOKEN_REFRESH,
-- ERROR, SEND, SYNC, DISCONNECTED.
CREATE SEQUENCE IF NOT EXISTS EKT_GoogleAccessLog_Seq START 1000000;
CREATE TABLE IF NOT EXISTS EKT_GoogleAccessLog (
	EKT_GoogleAccessLog_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	EnvironmentKey VARCHAR(255) NOT NULL,
	AJ_APIAuthentication_ID NUMERIC(10),
	AccessType VARCHAR(20) NOT NULL,
	Detail VARCHAR(2000)
);

-- Collection mails (CollectionMailAutomation): per company, the collection user who sends the mails and
-- records the follow-ups, and the days an overdue invoice rests after its latest follow-up.
CREATE TABLE IF NOT EXISTS AJC_CollectionMailConfig (
	AJC_CollectionMailConfig_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL UNIQUE,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	AD_User_ID NUMERIC(10) NOT NULL,
	IntervalDays NUMERIC(10) NOT NULL DEFAULT 7
);
