-- Production, workshop and costing: own tables and custom columns on ADempiere tables.
-- AD_User.Type: 'OPE' marks a workshop operator (WorkshopStageValidator).
ALTER TABLE AD_User ADD COLUMN IF NOT EXISTS Type VARCHAR(3);

-- Workshop stages of a client, in SeqNo order; R, W and L are mandatory (WorkshopStageValidator).
CREATE TABLE IF NOT EXISTS AJ_WorkshopStage (
	AJ_WorkshopStage_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL,
	Value VARCHAR(20) NOT NULL,
	Name VARCHAR(60) NOT NULL,
	Description VARCHAR(255),
	SeqNo NUMERIC(10) NOT NULL,
	AD_User_ID NUMERIC(10)
);

-- Workshop orders: WorkshopStatus holds the Value of the order's stage.
CREATE TABLE IF NOT EXISTS AJ_WorkshopOrder (
	AJ_WorkshopOrder_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL,
	WorkshopStatus VARCHAR(20) NOT NULL
);
