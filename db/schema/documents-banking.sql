-- Documents and banking: bank movements from Fintoc, CAF folio ranges, vendor DTE imports and
-- collection follow-up; own tables and custom columns on ADempiere tables.
-- AD_Org.EK_Value: the organization's RUT (EKProcessImportDTECAF, EKProcessGDExpressVendorInvoice);
-- SeqNo picks one of several orgs with the same RUT.
ALTER TABLE AD_Org ADD COLUMN IF NOT EXISTS EK_Value VARCHAR(20);
ALTER TABLE AD_Org ADD COLUMN IF NOT EXISTS SeqNo NUMERIC(10);

-- CAF: the folio range the SII authorized for one document type (EKProcessImportDTECAF).
CREATE TABLE IF NOT EXISTS AJ_DTECAF (
	AJ_DTECAF_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Name VARCHAR(120),
	EK_SIICode VARCHAR(10),
	RUTEmisor VARCHAR(20),
	FolioDesde NUMERIC(10),
	FolioHasta NUMERIC(10),
	FechaAutorizacion TIMESTAMP,
	CAF_XML TEXT
);

-- Fintoc: C_Bank.AJ_FintocToken is the link token of the bank's Fintoc link; AJ_BankTransaction
-- holds one bank movement read from it (EKProcessImportFintocTransaction).
ALTER TABLE C_Bank ADD COLUMN IF NOT EXISTS AJ_FintocToken VARCHAR(255);
CREATE TABLE IF NOT EXISTS AJ_BankTransaction (
	AJ_BankTransaction_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	AJ_FintocID VARCHAR(60) NOT NULL,
	Amt NUMERIC,
	Description VARCHAR(255),
	Type VARCHAR(60),
	BankName VARCHAR(120),
	Account VARCHAR(60),
	AccountName VARCHAR(120),
	AJ_Country VARCHAR(10),
	ISO_Code VARCHAR(3),
	IsReceipt CHAR(1) NOT NULL DEFAULT 'N',
	DateTrx TIMESTAMP,
	DateAcct TIMESTAMP,
	ReferenceNo VARCHAR(60),
	Comments VARCHAR(2000),
	AJ_DocNo VARCHAR(20),
	C_BPartner_ID NUMERIC(10),
	C_BankAccount_ID NUMERIC(10),
	C_Bank_ID NUMERIC(10),
	C_Currency_ID NUMERIC(10)
);
CREATE INDEX IF NOT EXISTS AJ_BankTransaction_FintocID ON AJ_BankTransaction (AJ_FintocID);

-- Vendor DTEs from GDExpress (table in core-credit.sql): the commercial-claim state the gateway
-- reports, kept by VendorInvoiceStateService (action code ACD, RCD, ERM, RFP, RFT; its date).
ALTER TABLE AJC_VendorInvoiceImport ADD COLUMN IF NOT EXISTS AJ_ClaimAction VARCHAR(3);
ALTER TABLE AJC_VendorInvoiceImport ADD COLUMN IF NOT EXISTS AJ_ClaimDate TIMESTAMP;
-- C_DocType.SerNo: the SII code of the document type (33, 34, ...) an imported DTE takes;
-- PriorityNo picks one of several types with the same code.
ALTER TABLE C_DocType ADD COLUMN IF NOT EXISTS SerNo VARCHAR(20);
ALTER TABLE C_DocType ADD COLUMN IF NOT EXISTS PriorityNo NUMERIC(10);

-- Collection follow-up (CollectionFollowUpService, CollectionFollowUpQuery): one management of a
-- pending sales invoice, on track '02' (collection) with event 'MGT'; contact_type is a list
-- (01 email, 02 phone, 04 in person); AD_User.AJ_IsCollectionUser marks the partner's contacts
-- that collection may name.
CREATE TABLE IF NOT EXISTS AJC_BusinessFollowUp (
	AJC_BusinessFollowUp_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	AD_User_ID NUMERIC(10),
	C_Invoice_ID NUMERIC(10) NOT NULL,
	C_BPartner_ID NUMERIC(10) NOT NULL,
	track_type VARCHAR(2) NOT NULL,
	event_type VARCHAR(3) NOT NULL,
	contact_type VARCHAR(2),
	ContactDate TIMESTAMP,
	next_followup_at TIMESTAMP,
	observations VARCHAR(2000)
);
CREATE INDEX IF NOT EXISTS AJC_BusinessFollowUp_Invoice ON AJC_BusinessFollowUp (C_Invoice_ID, track_type);
ALTER TABLE AD_User ADD COLUMN IF NOT EXISTS AJ_IsCollectionUser CHAR(1) NOT NULL DEFAULT 'N';
