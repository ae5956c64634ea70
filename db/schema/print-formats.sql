-- Print formats: custom columns on the host's print format tables, the es_CL labels the host reads,
-- and the company customization and filter tables. Idempotent.
-- IsEkCopy: a company format that EKProcess_CopyPrintFormat may overwrite; on a variant, copied.
ALTER TABLE AD_PrintFormat ADD COLUMN IF NOT EXISTS IsEkCopy CHAR(1);
-- Header background and value range colours of a report column.
ALTER TABLE AD_PrintFormatItem ADD COLUMN IF NOT EXISTS AJ_HeaderBG_PrintColor_ID NUMERIC(10);
ALTER TABLE AD_PrintFormatItem ADD COLUMN IF NOT EXISTS AJ_RangeColor1_ID NUMERIC(10);
ALTER TABLE AD_PrintFormatItem ADD COLUMN IF NOT EXISTS AJ_RangeColor2_ID NUMERIC(10);
ALTER TABLE AD_PrintFormatItem ADD COLUMN IF NOT EXISTS AJ_RangeMin1 NUMERIC;
ALTER TABLE AD_PrintFormatItem ADD COLUMN IF NOT EXISTS AJ_RangeMax1 NUMERIC;
ALTER TABLE AD_PrintFormatItem ADD COLUMN IF NOT EXISTS AJ_RangeMin2 NUMERIC;
ALTER TABLE AD_PrintFormatItem ADD COLUMN IF NOT EXISTS AJ_RangeMax2 NUMERIC;
-- The print format a role uses for a process (PrintFormatResolver.resolveRoleFormat).
ALTER TABLE AD_Process_Access ADD COLUMN IF NOT EXISTS AJ_PrintFormat_ID NUMERIC(10);

-- Translations of the host's dictionary that the print format code reads (es_CL).
CREATE TABLE IF NOT EXISTS AD_PrintFormatItem_Trl (AD_PrintFormatItem_ID NUMERIC(10), AD_Language VARCHAR(6),
	AD_Client_ID NUMERIC(10), AD_Org_ID NUMERIC(10) DEFAULT 0, IsActive CHAR(1) DEFAULT 'Y',
	Created TIMESTAMP DEFAULT now(), CreatedBy NUMERIC(10) DEFAULT 0, Updated TIMESTAMP DEFAULT now(),
	UpdatedBy NUMERIC(10) DEFAULT 0, PrintName VARCHAR(60), PrintNameSuffix VARCHAR(60), IsTranslated CHAR(1),
	UUID VARCHAR(36), PRIMARY KEY (AD_PrintFormatItem_ID, AD_Language));
CREATE TABLE IF NOT EXISTS AD_Process_Para_Trl (AD_Process_Para_ID NUMERIC(10), AD_Language VARCHAR(6),
	AD_Client_ID NUMERIC(10), AD_Org_ID NUMERIC(10) DEFAULT 0, IsActive CHAR(1) DEFAULT 'Y',
	Created TIMESTAMP DEFAULT now(), CreatedBy NUMERIC(10) DEFAULT 0, Updated TIMESTAMP DEFAULT now(),
	UpdatedBy NUMERIC(10) DEFAULT 0, Name VARCHAR(60), Description VARCHAR(255), Help VARCHAR(2000),
	IsTranslated CHAR(1), PRIMARY KEY (AD_Process_Para_ID, AD_Language));
CREATE TABLE IF NOT EXISTS AD_Table_Trl (AD_Table_ID NUMERIC(10), AD_Language VARCHAR(6),
	AD_Client_ID NUMERIC(10), AD_Org_ID NUMERIC(10) DEFAULT 0, IsActive CHAR(1) DEFAULT 'Y',
	Created TIMESTAMP DEFAULT now(), CreatedBy NUMERIC(10) DEFAULT 0, Updated TIMESTAMP DEFAULT now(),
	UpdatedBy NUMERIC(10) DEFAULT 0, Name VARCHAR(60), IsTranslated CHAR(1), PRIMARY KEY (AD_Table_ID, AD_Language));
CREATE TABLE IF NOT EXISTS AD_Column_Trl (AD_Column_ID NUMERIC(10), AD_Language VARCHAR(6),
	AD_Client_ID NUMERIC(10), AD_Org_ID NUMERIC(10) DEFAULT 0, IsActive CHAR(1) DEFAULT 'Y',
	Created TIMESTAMP DEFAULT now(), CreatedBy NUMERIC(10) DEFAULT 0, Updated TIMESTAMP DEFAULT now(),
	UpdatedBy NUMERIC(10) DEFAULT 0, Name VARCHAR(60), IsTranslated CHAR(1), PRIMARY KEY (AD_Column_ID, AD_Language));
CREATE TABLE IF NOT EXISTS AD_Element_Trl (AD_Element_ID NUMERIC(10), AD_Language VARCHAR(6),
	AD_Client_ID NUMERIC(10), AD_Org_ID NUMERIC(10) DEFAULT 0, IsActive CHAR(1) DEFAULT 'Y',
	Created TIMESTAMP DEFAULT now(), CreatedBy NUMERIC(10) DEFAULT 0, Updated TIMESTAMP DEFAULT now(),
	UpdatedBy NUMERIC(10) DEFAULT 0, Name VARCHAR(60), PrintName VARCHAR(60), Description VARCHAR(255),
	Help VARCHAR(2000), PO_Name VARCHAR(60), PO_PrintName VARCHAR(60), PO_Description VARCHAR(255),
	PO_Help VARCHAR(2000), IsTranslated CHAR(1), PRIMARY KEY (AD_Element_ID, AD_Language));

-- A company's variant of a native template: its own name, the template and its default flag.
CREATE TABLE IF NOT EXISTS AD_PrintFormatCustomization (AD_PrintFormatCustomization_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10), AD_Org_ID NUMERIC(10) DEFAULT 0, IsActive CHAR(1) DEFAULT 'Y',
	Created TIMESTAMP DEFAULT now(), CreatedBy NUMERIC(10), Updated TIMESTAMP DEFAULT now(), UpdatedBy NUMERIC(10),
	Name VARCHAR(120), Description VARCHAR(255), AD_PrintFormat_ID NUMERIC(10), AD_Table_ID NUMERIC(10),
	AD_ReportView_ID NUMERIC(10), IsDefault CHAR(1) DEFAULT 'N', IsEkCopy CHAR(1) DEFAULT 'Y');
CREATE SEQUENCE IF NOT EXISTS ad_printformatcustomization_seq START 1000000;
-- One template item's overrides in a variant; a NULL column keeps the template's value.
CREATE TABLE IF NOT EXISTS AD_PrintFormatItemCustomization (AD_PFItemCustomization_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10), AD_Org_ID NUMERIC(10) DEFAULT 0, IsActive CHAR(1) DEFAULT 'Y',
	Created TIMESTAMP DEFAULT now(), CreatedBy NUMERIC(10), Updated TIMESTAMP DEFAULT now(), UpdatedBy NUMERIC(10),
	AD_PrintFormatCustomization_ID NUMERIC(10), AD_PrintFormatItem_ID NUMERIC(10), AD_Column_ID NUMERIC(10),
	ItemIsActive CHAR(1), IsPrinted CHAR(1), SeqNo NUMERIC(10), IsRelativePosition CHAR(1), IsNextLine CHAR(1),
	IsNextPage CHAR(1), XPosition NUMERIC(10), YPosition NUMERIC(10), XSpace NUMERIC(10), YSpace NUMERIC(10),
	MaxWidth NUMERIC(10), MaxHeight NUMERIC(10), IsFixedWidth CHAR(1), IsHeightOneLine CHAR(1),
	FieldAlignmentType VARCHAR(1), LineAlignmentType VARCHAR(1), AD_PrintColor_ID NUMERIC(10),
	AD_PrintFont_ID NUMERIC(10), FormatPattern VARCHAR(22), PrintName VARCHAR(60), PrintNameSuffix VARCHAR(60),
	BelowColumn NUMERIC(10), LineWidth NUMERIC(10), ArcDiameter NUMERIC(10), ShapeType VARCHAR(1),
	IsFilledRectangle CHAR(1), BarcodeType VARCHAR(3), IsOrderBy CHAR(1), SortNo NUMERIC(10), IsDesc CHAR(1),
	IsGroupBy CHAR(1), IsSummarized CHAR(1), IsCounted CHAR(1), IsMinCalc CHAR(1), IsMaxCalc CHAR(1),
	IsAveraged CHAR(1), AJ_HeaderBG_PrintColor_ID NUMERIC(10), AJ_RangeColor1_ID NUMERIC(10),
	AJ_RangeColor2_ID NUMERIC(10), AJ_RangeMax1 NUMERIC, AJ_RangeMin2 NUMERIC, AJ_RangeMin1 NUMERIC,
	AJ_RangeMax2 NUMERIC);
CREATE SEQUENCE IF NOT EXISTS ad_printformatitemcustomization_seq START 1000000;
-- A report filter bound to a process parameter: a template row (no customization) or a variant's row,
-- which may override a template row (Template_AD_PrintFormatFilter_ID).
CREATE TABLE IF NOT EXISTS AD_PrintFormatFilter (AD_PrintFormatFilter_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10), AD_Org_ID NUMERIC(10) DEFAULT 0, IsActive CHAR(1) DEFAULT 'Y',
	Created TIMESTAMP DEFAULT now(), CreatedBy NUMERIC(10), Updated TIMESTAMP DEFAULT now(), UpdatedBy NUMERIC(10),
	AD_PrintFormat_ID NUMERIC(10), AD_PrintFormatCustomization_ID NUMERIC(10),
	Template_AD_PrintFormatFilter_ID NUMERIC(10), AD_Process_Para_ID NUMERIC(10), AD_Column_ID NUMERIC(10),
	Name VARCHAR(60), Description VARCHAR(255), FilterType VARCHAR(20), SeqNo NUMERIC(10),
	DefaultValue VARCHAR(255), DefaultValue2 VARCHAR(255), IsRequired CHAR(1) DEFAULT 'N',
	IsVisible CHAR(1) DEFAULT 'Y');
CREATE SEQUENCE IF NOT EXISTS ad_printformatfilter_seq START 1000000;
