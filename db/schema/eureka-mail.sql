-- Eureka mail and Gmail: the collection mail settings. The mail audit (EKT_MailDelivery,
-- EKT_MailDeliveryAttachment), the Google access log and the Gmail mailbox and inbox tables are with the
-- rest of the EKT_* set in eurekatasks.sql.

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
