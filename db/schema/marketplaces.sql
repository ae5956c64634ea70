-- Marketplace order imports: the sub-orders and orders already imported from Paris, Falabella and
-- Walmart, one row a marketplace order with its sales order, written with it in one transaction.
-- (Mercado Libre and Somos Lokal sales are found by their sales order's description.)

CREATE SEQUENCE IF NOT EXISTS aj_parisimportedorder_seq START 1000000;
CREATE TABLE IF NOT EXISTS AJ_ParisImportedOrder (
	AJ_ParisImportedOrder_ID NUMERIC(10) PRIMARY KEY DEFAULT nextval('aj_parisimportedorder_seq'),
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	AJ_HubConnection_ID NUMERIC(10) NOT NULL REFERENCES AJ_HubConnection,
	SellerId VARCHAR(60) NOT NULL,
	SubOrderNumber VARCHAR(80) NOT NULL,
	C_Order_ID NUMERIC(10) NOT NULL,
	UNIQUE (AD_Client_ID, SellerId, SubOrderNumber)
);

CREATE SEQUENCE IF NOT EXISTS aj_falabellaimportedorder_seq START 1000000;
CREATE TABLE IF NOT EXISTS AJ_FalabellaImportedOrder (
	AJ_FalabellaImportedOrder_ID NUMERIC(10) PRIMARY KEY DEFAULT nextval('aj_falabellaimportedorder_seq'),
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	AJ_HubConnection_ID NUMERIC(10) NOT NULL REFERENCES AJ_HubConnection,
	OrderId VARCHAR(40) NOT NULL,
	OrderNumber VARCHAR(80) NOT NULL,
	C_Order_ID NUMERIC(10) NOT NULL,
	UNIQUE (AD_Client_ID, OrderId)
);

CREATE TABLE IF NOT EXISTS AJ_WalmartImportedOrder (
	AJ_WalmartImportedOrder_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL,
	AJ_HubConnection_ID NUMERIC(10) NOT NULL REFERENCES AJ_HubConnection,
	PurchaseOrderId VARCHAR(60) NOT NULL,
	C_Order_ID NUMERIC(10) NOT NULL,
	UNIQUE (AD_Client_ID, PurchaseOrderId)
);
