-- AI assistant, Ilwa, training and news: own tables, custom columns on ADempiere tables and the
-- currency-rate function of the Ilwa finance tools.

-- Training courses: guides (one row per published version), their chapters and steps.
CREATE TABLE IF NOT EXISTS AJ_AI_TrainingGuide (
	AJ_AI_TrainingGuide_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Value VARCHAR(60) NOT NULL,
	Name VARCHAR(120) NOT NULL,
	VersionNo NUMERIC(10) NOT NULL DEFAULT 1,
	IsPublished CHAR(1) NOT NULL DEFAULT 'N',
	IlwaReady CHAR(1) NOT NULL DEFAULT 'N',
	IlwaSourceHash VARCHAR(64),
	IlwaObjective TEXT,
	Introduction TEXT,
	AD_Window_ID NUMERIC(10),
	AD_Form_ID NUMERIC(10),
	AJ_AI_TrainingCatalogNode_ID NUMERIC(10)
);

CREATE TABLE IF NOT EXISTS AJ_AI_TrainingChapter (
	AJ_AI_TrainingChapter_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	AJ_AI_TrainingGuide_ID NUMERIC(10) NOT NULL,
	Value VARCHAR(60) NOT NULL,
	Name VARCHAR(120) NOT NULL,
	Objective TEXT,
	SeqNo NUMERIC(10) NOT NULL DEFAULT 0,
	PreparationType VARCHAR(40) NOT NULL DEFAULT 'NONE'
);

CREATE TABLE IF NOT EXISTS AJ_AI_TrainingStep (
	AJ_AI_TrainingStep_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	AJ_AI_TrainingGuide_ID NUMERIC(10) NOT NULL,
	AJ_AI_TrainingChapter_ID NUMERIC(10),
	AD_Tab_ID NUMERIC(10),
	Value VARCHAR(60) NOT NULL,
	SeqNo NUMERIC(10) NOT NULL DEFAULT 0,
	StepTitle VARCHAR(200),
	TargetKey VARCHAR(200),
	TargetName VARCHAR(200),
	TargetKind VARCHAR(20),
	Instruction TEXT,
	AIHelp TEXT,
	AIInstruction TEXT,
	ConditionType VARCHAR(40),
	ConditionExpression VARCHAR(2000),
	MascotPose VARCHAR(40),
	SceneType VARCHAR(20),
	Enforcement VARCHAR(20),
	AdvanceMode VARCHAR(20),
	PIAQuery TEXT,
	SuggestionSQL TEXT,
	IlwaInstruction TEXT,
	IlwaActionKey VARCHAR(60),
	IlwaSuggestionKey VARCHAR(60)
);

-- The school's catalog tree; a CHAPTER node points at a guide.
CREATE TABLE IF NOT EXISTS AJ_AI_TrainingCatalogNode (
	AJ_AI_TrainingCatalogNode_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Parent_ID NUMERIC(10),
	NodeType VARCHAR(20) NOT NULL,
	Value VARCHAR(60) NOT NULL,
	Name VARCHAR(120) NOT NULL,
	Description VARCHAR(255),
	SeqNo NUMERIC(10) NOT NULL DEFAULT 0,
	IsPublished CHAR(1) NOT NULL DEFAULT 'N',
	AJ_AI_TrainingGuide_ID NUMERIC(10)
);

-- A learner's run through a guide, and what happened in it (TrainingRepository).
CREATE SEQUENCE IF NOT EXISTS aj_ai_trainingsession_seq START 1000000;
CREATE TABLE IF NOT EXISTS AJ_AI_TrainingSession (
	AJ_AI_TrainingSession_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL,
	AD_User_ID NUMERIC(10) NOT NULL,
	AD_Role_ID NUMERIC(10),
	SourceUser_ID NUMERIC(10),
	SourceClient_ID NUMERIC(10),
	SourceRole_ID NUMERIC(10),
	SourceOrg_ID NUMERIC(10),
	AJ_AI_TrainingGuide_ID NUMERIC(10) NOT NULL,
	AJ_AI_TrainingChapter_ID NUMERIC(10),
	GuideVersionNo NUMERIC(10),
	SourceRecord_ID NUMERIC(10),
	CurrentStep VARCHAR(60),
	CurrentStep_ID NUMERIC(10),
	C_Order_ID NUMERIC(10),
	TrainingStatus VARCHAR(20),
	FinishedAt TIMESTAMP
);

CREATE SEQUENCE IF NOT EXISTS aj_ai_trainingevent_seq START 1000000;
CREATE TABLE IF NOT EXISTS AJ_AI_TrainingEvent (
	AJ_AI_TrainingEvent_ID NUMERIC(10) PRIMARY KEY DEFAULT nextval('aj_ai_trainingevent_seq'),
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL,
	AJ_AI_TrainingSession_ID NUMERIC(10) NOT NULL,
	AJ_AI_TrainingChapter_ID NUMERIC(10),
	AJ_AI_TrainingStep_ID NUMERIC(10),
	EventType VARCHAR(40) NOT NULL,
	Details VARCHAR(2000)
);

-- Eureka news (window "Novedades de Eureka"); AD_Session remembers the news opened in it.
CREATE TABLE IF NOT EXISTS AJ_AI_TrainingNews (
	AJ_AI_TrainingNews_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Title VARCHAR(100),
	Subtitle VARCHAR(180),
	BodyText TEXT,
	Description VARCHAR(255),
	LaunchDate TIMESTAMP,
	EndDate TIMESTAMP,
	IsPublished CHAR(1) NOT NULL DEFAULT 'N',
	AJ_AI_TrainingCatalogNode_ID NUMERIC(10),
	AJ_BannerTop VARCHAR(40),
	AJ_BannerBottom VARCHAR(40)
);
ALTER TABLE AD_Session ADD COLUMN IF NOT EXISTS AJ_AI_TrainingNews_ID NUMERIC(10);

-- Public current sources (weather, news) refreshed by the process FAWZI_REFRESH_CURRENT.
CREATE TABLE IF NOT EXISTS AJ_AI_TrainingCurrent (
	AJ_AI_TrainingCurrent_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Category VARCHAR(20) NOT NULL,
	Title VARCHAR(500) NOT NULL,
	SourceURL VARCHAR(2000) NOT NULL,
	PublishedAt TIMESTAMP NOT NULL,
	ValidUntil TIMESTAMP NOT NULL,
	IsPublished CHAR(1) NOT NULL DEFAULT 'Y'
);

-- Pía's model catalog: the models seen on each Ollama endpoint (OllamaModelCatalog).
CREATE TABLE IF NOT EXISTS AJ_PIA_Model (
	AJ_PIA_Model_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL DEFAULT 0,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'N',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Endpoint VARCHAR(255) NOT NULL,
	TechnicalName VARCHAR(255) NOT NULL,
	Alias VARCHAR(255),
	IlwaEscalationOrder NUMERIC(10),
	ThinkingEnabled CHAR(1) NOT NULL DEFAULT 'N',
	IsDefault CHAR(1) NOT NULL DEFAULT 'N',
	LastSeen TIMESTAMP,
	InstalledSizeGB NUMERIC,
	UNIQUE (AD_Client_ID, AD_Org_ID, Endpoint, TechnicalName)
);

-- The rate that ADempiere's currencyRate() would apply from one currency to another on a day,
-- with the C_Conversion_Rate row it comes from: the most specific client and org, then the latest
-- ValidFrom. Conversion type 0 means the default type. p_DirectOnly leaves out the inverse pair;
-- p_ActiveOnly leaves out inactive rates. Days are compared, not times; an open ValidTo is valid.
CREATE OR REPLACE FUNCTION currencyrate_record(p_CurFrom_ID NUMERIC, p_CurTo_ID NUMERIC,
	p_ConvDate TIMESTAMP, p_ConversionType_ID NUMERIC, p_Client_ID NUMERIC, p_Org_ID NUMERIC,
	p_DirectOnly BOOLEAN, p_ActiveOnly BOOLEAN)
RETURNS TABLE (multiplier NUMERIC, rate_id NUMERIC) LANGUAGE sql STABLE AS $$
	SELECT CASE WHEN r.C_Currency_ID = p_CurFrom_ID THEN r.MultiplyRate ELSE r.DivideRate END,
		r.C_Conversion_Rate_ID
	FROM C_Conversion_Rate r
	WHERE r.C_ConversionType_ID = COALESCE(NULLIF(p_ConversionType_ID, 0), (SELECT t.C_ConversionType_ID
			FROM C_ConversionType t WHERE t.IsDefault = 'Y' AND t.IsActive = 'Y' AND t.AD_Client_ID IN (0, p_Client_ID)
			ORDER BY t.AD_Client_ID DESC LIMIT 1))
		AND ((r.C_Currency_ID = p_CurFrom_ID AND r.C_Currency_ID_To = p_CurTo_ID)
			OR (NOT p_DirectOnly AND r.C_Currency_ID = p_CurTo_ID AND r.C_Currency_ID_To = p_CurFrom_ID))
		AND (r.IsActive = 'Y' OR NOT p_ActiveOnly)
		AND r.AD_Client_ID IN (0, p_Client_ID) AND r.AD_Org_ID IN (0, p_Org_ID)
		AND date_trunc('day', r.ValidFrom) <= date_trunc('day', p_ConvDate)
		AND (r.ValidTo IS NULL OR date_trunc('day', r.ValidTo) >= date_trunc('day', p_ConvDate))
	ORDER BY r.AD_Client_ID DESC, r.AD_Org_ID DESC, r.ValidFrom DESC, (r.C_Currency_ID = p_CurFrom_ID) DESC,
		r.C_Conversion_Rate_ID DESC
	LIMIT 1
$$;
