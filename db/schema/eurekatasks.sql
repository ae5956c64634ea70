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
