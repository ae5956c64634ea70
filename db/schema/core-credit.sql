-- Core credit, reservations, shipment dates and attribute lookups: own tables and custom columns
-- on ADempiere tables.

-- Reference attributes (AttributeValueType 'R'): the lookup reference (AD_Ref_Table) of the
-- attribute, the role it plays in a product identity (for example AUTHOR), and the record an
-- instance points at (AttributeLookupValidator, AttributeLookupService).
ALTER TABLE M_Attribute ADD COLUMN IF NOT EXISTS AJ_LookupReference_ID NUMERIC(10);
ALTER TABLE M_Attribute ADD COLUMN IF NOT EXISTS AJ_IdentityRole VARCHAR(20);
ALTER TABLE M_AttributeInstance ADD COLUMN IF NOT EXISTS AJ_ReferenceRecord_ID NUMERIC(10);

-- Fixed attribute values of the product master, one per product and attribute
-- (ProductFixedAttributeService).
CREATE SEQUENCE IF NOT EXISTS AJ_ProductAttributeValue_Seq START 1000000;
CREATE TABLE IF NOT EXISTS AJ_ProductAttributeValue (
	AJ_ProductAttributeValue_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	M_Product_ID NUMERIC(10) NOT NULL,
	M_Attribute_ID NUMERIC(10) NOT NULL,
	ValueNumber NUMERIC,
	AJ_ReferenceRecord_ID NUMERIC(10),
	UNIQUE (M_Product_ID, M_Attribute_ID)
);

-- Customer credit (CustomerCreditService): the credit configuration a recalculation may run from,
-- and protested cheques, which are owed again for their open amount.
CREATE SEQUENCE IF NOT EXISTS AJ_CreditConfiguration_Seq START 1000000;
CREATE TABLE IF NOT EXISTS AJ_CreditConfiguration (
	AJ_CreditConfiguration_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Name VARCHAR(60) NOT NULL
);
ALTER TABLE C_Payment ADD COLUMN IF NOT EXISTS AJF_IsProtested CHAR(1) DEFAULT 'N';
ALTER TABLE C_Payment ADD COLUMN IF NOT EXISTS OpenAmt NUMERIC;

-- Pending credit items of customers on credit stop or hold: Kind 'C' credit, Status 'P' pending or
-- 'R' resolved, with the credit limit that resolved them (CustomerCreditPendingService).
CREATE SEQUENCE IF NOT EXISTS AJ_CreditPending_Seq START 1000000;
CREATE TABLE IF NOT EXISTS AJ_CreditPending (
	AJ_CreditPending_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	C_BPartner_ID NUMERIC(10) NOT NULL,
	Kind VARCHAR(1) NOT NULL DEFAULT 'C',
	Status VARCHAR(1) NOT NULL DEFAULT 'P',
	SO_CreditLimit NUMERIC
);

-- Transport dates copied between a shipment and its invoice (ShipmentInvoiceTransportFields).
ALTER TABLE M_InOut ADD COLUMN IF NOT EXISTS AJ_TransportDateTime TIMESTAMP;
ALTER TABLE M_InOut ADD COLUMN IF NOT EXISTS AJ_TransportArrivalDate TIMESTAMP;
ALTER TABLE C_Invoice ADD COLUMN IF NOT EXISTS AJ_TransportDateTime TIMESTAMP;
ALTER TABLE C_Invoice ADD COLUMN IF NOT EXISTS AJ_TransportArrivalDate TIMESTAMP;
-- The asset of the invoice line a shipment line was made from (InvoiceCreateInOut).
ALTER TABLE M_InOutLine ADD COLUMN IF NOT EXISTS C_InvoiceLine_ID NUMERIC(10);
ALTER TABLE M_InOutLine ADD COLUMN IF NOT EXISTS A_Asset_ID NUMERIC(10);

-- Sales reservations (SalesReservationService): quantities cancelled by definitive returns, the
-- return disposition (D definitive, R replacement) and the documents that return material.
ALTER TABLE C_OrderLine ADD COLUMN IF NOT EXISTS EK_QtyReturnCancelled NUMERIC DEFAULT 0;
ALTER TABLE M_InOutLine ADD COLUMN IF NOT EXISTS EK_ReturnDisposition VARCHAR(1);
ALTER TABLE M_InOutLine ADD COLUMN IF NOT EXISTS EK_ReturnCancelledQty NUMERIC;
ALTER TABLE C_InvoiceLine ADD COLUMN IF NOT EXISTS EK_ReturnDisposition VARCHAR(1);
ALTER TABLE C_Invoice ADD COLUMN IF NOT EXISTS EK_ReturnMaterial CHAR(1) DEFAULT 'N';
ALTER TABLE C_Invoice ADD COLUMN IF NOT EXISTS AJ_RefDoc_ID NUMERIC(10);
ALTER TABLE C_DocType ADD COLUMN IF NOT EXISTS EK_ReturnMaterial CHAR(1) DEFAULT 'N';

-- Vendor invoices read from the DTE gateway, matched later against purchase invoices
-- (X_AJC_VendorInvoiceImport).
CREATE SEQUENCE IF NOT EXISTS AJC_VendorInvoiceImport_Seq START 1000000;
CREATE TABLE IF NOT EXISTS AJC_VendorInvoiceImport (
	AJC_VendorInvoiceImport_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	UUID VARCHAR(36),
	Value VARCHAR(40),
	Name VARCHAR(120),
	Address1 VARCHAR(120),
	Description VARCHAR(2000),
	EK_SIICode VARCHAR(10),
	AJ_DocNo VARCHAR(30),
	AJ_GDExpressCode VARCHAR(60),
	C_BPartner_ID NUMERIC(10),
	C_DocType_ID NUMERIC(10),
	C_Invoice_ID NUMERIC(10),
	DateInvoiced TIMESTAMP,
	DateAcct TIMESTAMP,
	DueDate TIMESTAMP,
	PaymentTerm VARCHAR(60),
	TotalLines NUMERIC,
	ExemptAmt NUMERIC,
	TaxAmt NUMERIC,
	GrandTotal NUMERIC,
	AJ_IsMatched CHAR(1) DEFAULT 'N',
	AJ_MatchType VARCHAR(2),
	IsReconciled CHAR(1) DEFAULT 'N',
	IsDisplayed CHAR(1) DEFAULT 'Y',
	AJ_VehicleData TEXT
);
