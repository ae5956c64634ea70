-- Eureka Tasks: own tables and custom columns on ADempiere tables.
-- AD_Role.Type: '0' marks a general administrator role (EurekaTasksSecurity).
ALTER TABLE AD_Role ADD COLUMN IF NOT EXISTS Type VARCHAR(1);

-- PIA hours and messages, one row per client (EurekaTasksPiaAvailabilityService).
CREATE SEQUENCE IF NOT EXISTS EKT_PIAConfiguration_Seq START 1000000;
CREATE TABLE IF NOT EXISTS EKT_PIAConfiguration (
	EKT_PIAConfiguration_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL UNIQUE,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL,
	TimeZone VARCHAR(60) NOT NULL,
	WorkStart TIME NOT NULL,
	WorkEnd TIME NOT NULL,
	LunchEnabled CHAR(1) NOT NULL DEFAULT 'N',
	LunchStart TIME NOT NULL,
	LunchEnd TIME NOT NULL,
	OutOfHoursMessage VARCHAR(10000) NOT NULL,
	LunchMessage VARCHAR(10000) NOT NULL,
	IsPIASuggestionEnabled CHAR(1) NOT NULL DEFAULT 'N',
	WaitingMessages TEXT,
	ImproveAutomaticResponses CHAR(1) NOT NULL DEFAULT 'N'
);

-- Display names: a user's print name wins over its name (EurekaTasksDisplayNameService).
ALTER TABLE AD_User ADD COLUMN IF NOT EXISTS PrintName VARCHAR(255);

-- Help desk. Every row belongs to System (AD_Client_ID 0, AD_Org_ID 0); the requesting company is
-- in Source_AD_Client_ID and Source_AD_Org_ID. IDs come from the sequences <table>_seq.
CREATE SEQUENCE IF NOT EXISTS EKT_Board_Seq START 1000000;
CREATE TABLE IF NOT EXISTS EKT_Board (
	EKT_Board_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Value VARCHAR(40) NOT NULL,
	Name VARCHAR(120) NOT NULL,
	Description VARCHAR(255),
	BoardType VARCHAR(40),
	SeqNo NUMERIC(10) NOT NULL DEFAULT 0
);

CREATE SEQUENCE IF NOT EXISTS EKT_Status_Seq START 1000000;
CREATE TABLE IF NOT EXISTS EKT_Status (
	EKT_Status_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	EKT_Board_ID NUMERIC(10) NOT NULL,
	Value VARCHAR(40) NOT NULL,
	Name VARCHAR(120) NOT NULL,
	Color VARCHAR(20),
	SeqNo NUMERIC(10) NOT NULL DEFAULT 0,
	IsClosed CHAR(1) NOT NULL DEFAULT 'N'
);

-- Task roles that a ticket may come from (read only here).
CREATE SEQUENCE IF NOT EXISTS EKT_Role_Seq START 1000000;
CREATE TABLE IF NOT EXISTS EKT_Role (
	EKT_Role_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Role_ID NUMERIC(10) NOT NULL,
	TaskRole VARCHAR(20) NOT NULL
);

-- Tickets (requests and chats) with their lifecycle: OPEN, CLOSED (resolved) and FINISHED.
CREATE SEQUENCE IF NOT EXISTS EKT_Ticket_Seq START 1000000;
CREATE SEQUENCE IF NOT EXISTS EKT_CompactTicketNo_Seq START 1;
CREATE TABLE IF NOT EXISTS EKT_Ticket (
	EKT_Ticket_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Source_AD_Client_ID NUMERIC(10) NOT NULL,
	Source_AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	EKT_Board_ID NUMERIC(10) NOT NULL,
	EKT_Status_ID NUMERIC(10),
	TicketNo VARCHAR(30),
	Title VARCHAR(255) NOT NULL,
	Description TEXT,
	DescriptionFormat VARCHAR(20),
	Priority VARCHAR(20),
	Area VARCHAR(80),
	C_BPartner_ID NUMERIC(10),
	RequesterUser_ID NUMERIC(10),
	AssignedUser_ID NUMERIC(10),
	OwnerUser_ID NUMERIC(10),
	RequesterName VARCHAR(120),
	RequesterEmail VARCHAR(320),
	RequesterRoleType VARCHAR(1),
	StartDate TIMESTAMP,
	DueDate TIMESTAMP,
	TicketType VARCHAR(20),
	OriginChannel VARCHAR(20),
	Origin_EKT_Role_ID NUMERIC(10),
	OriginGroupValue VARCHAR(60),
	ResolutionState VARCHAR(20),
	ContextTitle VARCHAR(255),
	ContextSnapshot TEXT,
	IsRead CHAR(1) NOT NULL DEFAULT 'N',
	IsImportant CHAR(1) NOT NULL DEFAULT 'N',
	IsUrgent CHAR(1) NOT NULL DEFAULT 'N',
	CardColor VARCHAR(20),
	ClosedAt TIMESTAMP,
	ClosedBy NUMERIC(10),
	FinishedAt TIMESTAMP,
	FinishedBy NUMERIC(10),
	FinishReason VARCHAR(20),
	ReminderSentAt TIMESTAMP,
	ReminderStatus VARCHAR(20),
	AutoFinishAt TIMESTAMP,
	UnansweredAlertEligibleAt TIMESTAMP,
	UnansweredAlertSentAt TIMESTAMP,
	PIAOptOut CHAR(1) NOT NULL DEFAULT 'N',
	PIAFiveMinuteMessage_ID NUMERIC(10),
	Sales_C_Order_ID NUMERIC(10),
	IsNoSalesOrder CHAR(1) NOT NULL DEFAULT 'N'
);

CREATE SEQUENCE IF NOT EXISTS EKT_TicketEvent_Seq START 1000000;
CREATE TABLE IF NOT EXISTS EKT_TicketEvent (
	EKT_TicketEvent_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	EKT_Ticket_ID NUMERIC(10) NOT NULL,
	EventType VARCHAR(40) NOT NULL,
	OldValue VARCHAR(2000),
	NewValue VARCHAR(2000),
	Description TEXT
);

-- The document a ticket was opened from.
CREATE SEQUENCE IF NOT EXISTS EKT_TicketLink_Seq START 1000000;
CREATE TABLE IF NOT EXISTS EKT_TicketLink (
	EKT_TicketLink_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	EKT_Ticket_ID NUMERIC(10) NOT NULL,
	Source_AD_Client_ID NUMERIC(10) NOT NULL,
	Source_AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Table_ID NUMERIC(10),
	Record_ID NUMERIC(10),
	AD_Window_ID NUMERIC(10),
	LinkType VARCHAR(20)
);

-- Conversations of a ticket (CHAT, REQUEST or GMAIL), their messages, attachments and readers.
CREATE SEQUENCE IF NOT EXISTS EKT_Conversation_Seq START 1000000;
CREATE TABLE IF NOT EXISTS EKT_Conversation (
	EKT_Conversation_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	EKT_Ticket_ID NUMERIC(10) NOT NULL,
	Channel VARCHAR(20) NOT NULL,
	ConversationKey VARCHAR(255),
	GmailThreadId VARCHAR(255),
	Subject VARCHAR(500)
);

CREATE SEQUENCE IF NOT EXISTS EKT_ChatMessage_Seq START 1000000;
CREATE TABLE IF NOT EXISTS EKT_ChatMessage (
	EKT_ChatMessage_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	EKT_Conversation_ID NUMERIC(10) NOT NULL,
	Author_AD_User_ID NUMERIC(10),
	AuthorName VARCHAR(120),
	AuthorSide VARCHAR(20) NOT NULL,
	ClientMessageKey VARCHAR(80),
	BodyText TEXT,
	BodyFormat VARCHAR(20),
	IsAI CHAR(1) NOT NULL DEFAULT 'N',
	UNIQUE (EKT_Conversation_ID, ClientMessageKey)
);

CREATE SEQUENCE IF NOT EXISTS EKT_ChatAttachment_Seq START 1000000;
CREATE TABLE IF NOT EXISTS EKT_ChatAttachment (
	EKT_ChatAttachment_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	EKT_ChatMessage_ID NUMERIC(10) NOT NULL,
	FileName VARCHAR(255),
	ContentType VARCHAR(255),
	FileSize NUMERIC(10),
	RelativePath VARCHAR(1000),
	Content BYTEA
);

CREATE SEQUENCE IF NOT EXISTS EKT_ChatParticipant_Seq START 1000000;
CREATE TABLE IF NOT EXISTS EKT_ChatParticipant (
	EKT_ChatParticipant_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	EKT_Ticket_ID NUMERIC(10) NOT NULL,
	AD_User_ID NUMERIC(10) NOT NULL,
	LastReadMessage_ID NUMERIC(10),
	FirstParticipatedAt TIMESTAMP
);

-- Gmail copies of ticket mail, their attachments, and the inbox queue of unmatched messages.
CREATE SEQUENCE IF NOT EXISTS EKT_GmailMessage_Seq START 1000000;
CREATE TABLE IF NOT EXISTS EKT_GmailMessage (
	EKT_GmailMessage_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	EKT_Conversation_ID NUMERIC(10) NOT NULL,
	GmailMessageId VARCHAR(255),
	GmailThreadId VARCHAR(255),
	Direction VARCHAR(3) NOT NULL,
	FromAddress VARCHAR(320),
	ToAddress TEXT,
	CcAddress TEXT,
	Subject VARCHAR(500),
	BodyText TEXT,
	BodyHtml TEXT,
	BodyFormat VARCHAR(20),
	SourceState VARCHAR(20),
	MessageDate TIMESTAMP,
	IsRead CHAR(1) NOT NULL DEFAULT 'N'
);

CREATE SEQUENCE IF NOT EXISTS EKT_GmailAttachment_Seq START 1000000;
CREATE TABLE IF NOT EXISTS EKT_GmailAttachment (
	EKT_GmailAttachment_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	EKT_GmailMessage_ID NUMERIC(10) NOT NULL,
	OriginalPartKey VARCHAR(500),
	ContentID VARCHAR(500),
	Disposition VARCHAR(80),
	FileName VARCHAR(255),
	ContentType VARCHAR(255),
	FileSize NUMERIC(10),
	RelativePath VARCHAR(1000),
	RetrievalStatus VARCHAR(20),
	LastError VARCHAR(500)
);

CREATE SEQUENCE IF NOT EXISTS EKT_GmailInbox_Seq START 1000000;
CREATE TABLE IF NOT EXISTS EKT_GmailInbox (
	EKT_GmailInbox_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	EnvironmentKey VARCHAR(255) NOT NULL,
	GmailMessageId VARCHAR(255) NOT NULL,
	GmailThreadId VARCHAR(255),
	FromAddress VARCHAR(320),
	ToAddress TEXT,
	CcAddress TEXT,
	Subject VARCHAR(500),
	BodyText TEXT,
	MessageDate TIMESTAMP,
	Status VARCHAR(20) NOT NULL,
	LastError VARCHAR(2000),
	AttemptCount NUMERIC(10) NOT NULL DEFAULT 0,
	TicketCode VARCHAR(30),
	UNIQUE (EnvironmentKey, GmailMessageId)
);

-- The support mailbox of each environment (written by the Gmail connection, read by the desk).
CREATE SEQUENCE IF NOT EXISTS EKT_GoogleMailbox_Seq START 1000000;
CREATE TABLE IF NOT EXISTS EKT_GoogleMailbox (
	EKT_GoogleMailbox_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	EnvironmentKey VARCHAR(255) NOT NULL UNIQUE,
	MailboxAddress VARCHAR(320),
	Mode VARCHAR(20),
	GmailQuery VARCHAR(2000),
	MaxMessages NUMERIC(10),
	AJ_APIAuthentication_ID NUMERIC(10),
	SyncUser_ID NUMERIC(10),
	LastHistoryId VARCHAR(60),
	IsProcessing CHAR(1) NOT NULL DEFAULT 'N',
	ProcessingSince TIMESTAMP,
	LastSync TIMESTAMP,
	LastSuccess TIMESTAMP,
	LastStatus VARCHAR(20),
	LastError VARCHAR(2000),
	LastImported NUMERIC(10),
	LastUnmatched NUMERIC(10)
);

-- Rules that attribute incoming mail to a company, and what each scope hides from its pickers.
CREATE SEQUENCE IF NOT EXISTS EKT_EmailClientRule_Seq START 1000000;
CREATE TABLE IF NOT EXISTS EKT_EmailClientRule (
	EKT_EmailClientRule_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	MatchType VARCHAR(20) NOT NULL,
	MatchValue VARCHAR(320) NOT NULL,
	Target_AD_Client_ID NUMERIC(10) NOT NULL,
	ContactName VARCHAR(255),
	PrintName VARCHAR(255),
	Description VARCHAR(500)
);

CREATE SEQUENCE IF NOT EXISTS EKT_EntityVisibility_Seq START 1000000;
CREATE TABLE IF NOT EXISTS EKT_EntityVisibility (
	EKT_EntityVisibility_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Scope_AD_Client_ID NUMERIC(10) NOT NULL,
	Scope_AD_Org_ID NUMERIC(10) NOT NULL,
	EntityType VARCHAR(20) NOT NULL,
	Entity_ID NUMERIC(10) NOT NULL,
	IsVisible CHAR(1) NOT NULL DEFAULT 'Y',
	UNIQUE (Scope_AD_Client_ID, Scope_AD_Org_ID, EntityType, Entity_ID)
);

-- The technicians of a ticket.
CREATE TABLE IF NOT EXISTS EKT_TaskTechnician (
	EKT_Ticket_ID NUMERIC(10) NOT NULL,
	AD_User_ID NUMERIC(10) NOT NULL,
	PRIMARY KEY (EKT_Ticket_ID, AD_User_ID)
);

-- Mail replies drafted on a ticket, internal notes, and the composer's saved drafts.
CREATE SEQUENCE IF NOT EXISTS EKT_TaskDraft_Seq START 1000000;
CREATE TABLE IF NOT EXISTS EKT_TaskDraft (
	EKT_TaskDraft_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	EKT_Ticket_ID NUMERIC(10) NOT NULL,
	StageKey VARCHAR(40),
	Subject VARCHAR(500),
	BodyHTML TEXT,
	Status VARCHAR(20) NOT NULL DEFAULT 'PENDING',
	Revision NUMERIC(10) NOT NULL DEFAULT 1,
	DeliveryMode VARCHAR(20) NOT NULL DEFAULT 'DRAFT',
	PIAMode VARCHAR(20) NOT NULL DEFAULT 'NONE',
	PIAStatus VARCHAR(20) NOT NULL DEFAULT 'SKIPPED',
	PIAError VARCHAR(2000),
	PIAProcessedAt TIMESTAMP,
	ErrorMessage VARCHAR(2000),
	MessageID VARCHAR(500),
	SentAt TIMESTAMP
);

CREATE SEQUENCE IF NOT EXISTS EKT_TaskNote_Seq START 1000000;
CREATE TABLE IF NOT EXISTS EKT_TaskNote (
	EKT_TaskNote_ID NUMERIC(10) PRIMARY KEY DEFAULT nextval('ekt_tasknote_seq'),
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	EKT_Ticket_ID NUMERIC(10) NOT NULL,
	BodyHTML TEXT
);

CREATE SEQUENCE IF NOT EXISTS EKT_ComposerDraft_Seq START 1000000;
CREATE TABLE IF NOT EXISTS EKT_ComposerDraft (
	EKT_ComposerDraft_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	EKT_Ticket_ID NUMERIC(10) NOT NULL,
	AD_User_ID NUMERIC(10) NOT NULL,
	DraftMode VARCHAR(40) NOT NULL,
	Subject VARCHAR(500),
	DraftBody TEXT,
	Revision NUMERIC(10) NOT NULL DEFAULT 1
);

-- Whether a company's support mail goes out live and whether drafts may be sent automatically.
CREATE TABLE IF NOT EXISTS EKT_MailConfiguration (
	AD_Client_ID NUMERIC(10) PRIMARY KEY,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	IsLiveDeliveryEnabled CHAR(1) NOT NULL DEFAULT 'N',
	OverrideRecipients VARCHAR(2000),
	IsAutomaticEmailEnabled CHAR(1) NOT NULL DEFAULT 'N'
);

-- The audit of each outgoing support mail and its attachments, and the log of the Google connection.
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
	UUID VARCHAR(36),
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
	Status VARCHAR(20),
	AttemptCount NUMERIC(10) NOT NULL DEFAULT 0,
	SenderAddress VARCHAR(320),
	MessageID VARCHAR(500),
	ErrorMessage VARCHAR(2000),
	SentAt TIMESTAMP
);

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
	EnvironmentKey VARCHAR(255),
	AJ_APIAuthentication_ID NUMERIC(10),
	AccessType VARCHAR(20) NOT NULL,
	Detail VARCHAR(2000)
);

-- Recurring tasks: templates per company and the cycles generated from them.
CREATE SEQUENCE IF NOT EXISTS EKT_RecurringTemplate_Seq START 1000000;
CREATE TABLE IF NOT EXISTS EKT_RecurringTemplate (
	EKT_RecurringTemplate_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Source_AD_Client_ID NUMERIC(10) NOT NULL,
	Source_AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	Title VARCHAR(255) NOT NULL,
	Description TEXT,
	AssignedUser_ID NUMERIC(10),
	FrequencyType VARCHAR(1) NOT NULL,
	FrequencyInterval NUMERIC(10) NOT NULL,
	StartAt TIMESTAMP NOT NULL,
	TimeZone VARCHAR(60) NOT NULL,
	AnchorDay NUMERIC(10) NOT NULL,
	NextRunAt TIMESTAMP,
	LastRunAt TIMESTAMP,
	LastAttemptAt TIMESTAMP,
	LastError VARCHAR(2000)
);

CREATE SEQUENCE IF NOT EXISTS EKT_RecurringCycle_Seq START 1000000;
CREATE TABLE IF NOT EXISTS EKT_RecurringCycle (
	EKT_RecurringCycle_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	EKT_RecurringTemplate_ID NUMERIC(10) NOT NULL,
	CycleAt TIMESTAMP NOT NULL,
	Status VARCHAR(20) NOT NULL,
	AttemptCount NUMERIC(10) NOT NULL DEFAULT 0,
	LastAttemptAt TIMESTAMP,
	ErrorMessage VARCHAR(2000),
	EKT_Ticket_ID NUMERIC(10),
	UNIQUE (EKT_RecurringTemplate_ID, CycleAt)
);

-- The workbench queue: each ticket with its names, stage, last mail direction and activity, whether
-- a chat waits past its alert time, and its pending mail drafts.
CREATE OR REPLACE VIEW EKT_WorkQueue AS
SELECT t.EKT_Ticket_ID, t.AD_Client_ID, t.AD_Org_ID, t.IsActive, t.Created, t.CreatedBy, t.Updated, t.UpdatedBy,
	t.TicketNo, t.Title, t.Description, t.Area, t.EKT_Status_ID, t.EKT_Board_ID, t.StartDate, t.DueDate, t.IsRead,
	t.RequesterName, t.RequesterEmail, t.AssignedUser_ID,
	COALESCE(NULLIF(BTRIM(au.PrintName),''), au.Name) AS AssignedName, t.OwnerUser_ID,
	COALESCE(NULLIF(BTRIM(ou.PrintName),''), ou.Name) AS OwnerName, c.Name AS ClientName,
	t.Source_AD_Client_ID, t.Source_AD_Org_ID, t.ContextTitle, s.Name AS StageName, s.Value AS StageKey,
	b.Name AS BoardName, s.IsClosed AS StatusClosed, t.ResolutionState, t.TicketType, t.ReminderStatus,
	t.OriginChannel, t.OriginGroupValue, t.IsImportant, t.IsUrgent, t.CardColor,
	(SELECT g.Direction FROM EKT_Conversation cv JOIN EKT_GmailMessage g ON g.EKT_Conversation_ID=cv.EKT_Conversation_ID
		WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND cv.IsActive='Y' AND g.IsActive='Y'
		ORDER BY COALESCE(g.MessageDate,g.Created) DESC, g.EKT_GmailMessage_ID DESC LIMIT 1) AS LastDirection,
	GREATEST((SELECT MAX(m.Created) FROM EKT_Conversation cv JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=cv.EKT_Conversation_ID
			WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND cv.IsActive='Y' AND m.IsActive='Y'),
		(SELECT MAX(COALESCE(g.MessageDate,g.Created)) FROM EKT_Conversation cv JOIN EKT_GmailMessage g
			ON g.EKT_Conversation_ID=cv.EKT_Conversation_ID WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND cv.IsActive='Y'
			AND g.IsActive='Y')) AS LastMessageAt,
	(t.TicketType='CHAT' AND t.ResolutionState='OPEN' AND t.UnansweredAlertEligibleAt<=now()
		AND COALESCE((SELECT m.AuthorSide FROM EKT_Conversation cv JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=cv.EKT_Conversation_ID
			WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND cv.IsActive='Y' AND m.IsActive='Y' AND m.IsAI='N'
			ORDER BY m.Created DESC, m.EKT_ChatMessage_ID DESC LIMIT 1)='CLIENT', false)) IS TRUE AS ChatOverdue,
	(SELECT COUNT(*) FROM EKT_TaskDraft d WHERE d.EKT_Ticket_ID=t.EKT_Ticket_ID AND d.Status IN ('PENDING','FAILED'))
		AS PendingDrafts
FROM EKT_Ticket t
JOIN EKT_Status s ON s.EKT_Status_ID=t.EKT_Status_ID
JOIN EKT_Board b ON b.EKT_Board_ID=t.EKT_Board_ID
JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID
LEFT JOIN AD_User au ON au.AD_User_ID=t.AssignedUser_ID
LEFT JOIN AD_User ou ON ou.AD_User_ID=t.OwnerUser_ID;
