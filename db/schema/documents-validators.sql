-- Document validators and the business partner doc type callout: the custom columns they read on
-- ADempiere tables, the designs table and the cost and commission functions of sales order lines.

-- Designs of a sales order line, appended to the invoice line (EKModelAddDesignToInvoiceLine).
CREATE SEQUENCE IF NOT EXISTS AJC_Designs_Seq START 1000000;
CREATE TABLE IF NOT EXISTS AJC_Designs (
	AJC_Designs_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL DEFAULT 0,
	Value VARCHAR(40) NOT NULL,
	Name VARCHAR(120) NOT NULL
);
ALTER TABLE C_OrderLine ADD COLUMN IF NOT EXISTS AJC_Designs_ID NUMERIC(10);

-- Adjustment added to the line net amount (EKModelAdjustmentAmt).
ALTER TABLE C_OrderLine ADD COLUMN IF NOT EXISTS AJ_AdjustmentAmt NUMERIC;
ALTER TABLE C_InvoiceLine ADD COLUMN IF NOT EXISTS AJ_AdjustmentAmt NUMERIC;

-- Sales order line cost, commission and production text (EKModelValidOrderline); the asset a
-- project line takes from it (EKModelProyectOrderGenerate).
ALTER TABLE C_OrderLine ADD COLUMN IF NOT EXISTS CurrentCostPrice NUMERIC;
ALTER TABLE C_OrderLine ADD COLUMN IF NOT EXISTS aj_percentagefrom NUMERIC;
ALTER TABLE C_OrderLine ADD COLUMN IF NOT EXISTS comision NUMERIC;
ALTER TABLE C_OrderLine ADD COLUMN IF NOT EXISTS Help VARCHAR(2000);
ALTER TABLE C_OrderLine ADD COLUMN IF NOT EXISTS A_Asset_ID NUMERIC(10);
ALTER TABLE M_ProductionLine ADD COLUMN IF NOT EXISTS Help VARCHAR(2000);

-- Invoice reference to its source document (1 cancels, 2 corrects text, 3 corrects amounts) and the
-- document type rules checked on completion (EKModelValidInvoice, ModelValidInvoiceNC).
ALTER TABLE C_Invoice ADD COLUMN IF NOT EXISTS AJ_CodRef VARCHAR(1);
ALTER TABLE C_Invoice ADD COLUMN IF NOT EXISTS AJ_RefDoc_ID NUMERIC(10);
ALTER TABLE C_DocType ADD COLUMN IF NOT EXISTS AJ_AllowNegativeQty CHAR(1) DEFAULT 'N';
ALTER TABLE C_DocType ADD COLUMN IF NOT EXISTS AJ_AllowNegativeAmt CHAR(1) DEFAULT 'N';
ALTER TABLE C_DocType ADD COLUMN IF NOT EXISTS IsTaxExempt CHAR(1) DEFAULT 'N';
-- A affected, E exempt, M mixed.
ALTER TABLE C_DocType ADD COLUMN IF NOT EXISTS Type VARCHAR(1);

-- Projects of high priority sales orders (EKModelProyectOrderGenerate).
ALTER TABLE C_Project ADD COLUMN IF NOT EXISTS Rate NUMERIC;
ALTER TABLE C_Project ADD COLUMN IF NOT EXISTS C_ProjectStatusCategory_ID NUMERIC(10);
ALTER TABLE C_ProjectLine ADD COLUMN IF NOT EXISTS C_OrderLine_ID NUMERIC(10);
ALTER TABLE C_ProjectLine ADD COLUMN IF NOT EXISTS C_Charge_ID NUMERIC(10);
ALTER TABLE C_ProjectLine ADD COLUMN IF NOT EXISTS A_Asset_ID NUMERIC(10);
ALTER TABLE C_Order ADD COLUMN IF NOT EXISTS C_ProjectLine_ID NUMERIC(10);
ALTER TABLE C_Invoice ADD COLUMN IF NOT EXISTS C_ProjectLine_ID NUMERIC(10);
ALTER TABLE M_Inventory ADD COLUMN IF NOT EXISTS C_ProjectLine_ID NUMERIC(10);

-- Ending balance of the last completed cash journal (ModelUpdateCashBookOnCashComplete).
ALTER TABLE C_CashBook ADD COLUMN IF NOT EXISTS EndingBalance NUMERIC;

-- Pay selections of one partner, the payment made from them and their cash lines
-- (PaySelectionTypeValidator, EKProcessCompletePaySelection).
ALTER TABLE C_PaySelection ADD COLUMN IF NOT EXISTS C_BPartner_ID NUMERIC(10);
ALTER TABLE C_PaySelection ADD COLUMN IF NOT EXISTS C_Payment_ID NUMERIC(10);
ALTER TABLE C_PaySelectionLine ADD COLUMN IF NOT EXISTS C_Cash_ID NUMERIC(10);

-- Document types of a partner's sales and purchases (BusinessPartnerDocTypeCallout).
ALTER TABLE C_BPartner ADD COLUMN IF NOT EXISTS C_DocType_ID NUMERIC(10);
ALTER TABLE C_BPartner ADD COLUMN IF NOT EXISTS C_DocTypePO NUMERIC(10);

-- Logic of a role, in the context at login as #AJ_RoleLogic (LoginRoleContextValidator).
ALTER TABLE AD_Role ADD COLUMN IF NOT EXISTS AJ_RoleLogic VARCHAR(20);

-- Current cost of a product in its client's primary accounting schema, cost type and costing method.
CREATE OR REPLACE FUNCTION aj_product_currentcost(p_product NUMERIC) RETURNS NUMERIC AS $$
	SELECT COALESCE((SELECT c.CurrentCostPrice FROM M_Cost c
		JOIN AD_ClientInfo ci ON ci.AD_Client_ID=c.AD_Client_ID AND ci.C_AcctSchema1_ID=c.C_AcctSchema_ID
		JOIN C_AcctSchema a ON a.C_AcctSchema_ID=c.C_AcctSchema_ID AND a.M_CostType_ID=c.M_CostType_ID
		JOIN M_CostElement e ON e.M_CostElement_ID=c.M_CostElement_ID AND e.CostingMethod=a.CostingMethod
		WHERE c.M_Product_ID=p_product AND c.IsActive='Y'
		ORDER BY c.AD_Org_ID DESC, c.M_AttributeSetInstance_ID LIMIT 1), 0)
$$ LANGUAGE sql STABLE;

-- Unit cost of a label sales order line: the current cost of its product.
CREATE OR REPLACE FUNCTION getlabelcostfromorderline(p_orderline NUMERIC) RETURNS NUMERIC AS $$
	SELECT aj_product_currentcost(M_Product_ID) FROM C_OrderLine WHERE C_OrderLine_ID=p_orderline
$$ LANGUAGE sql STABLE;

-- Unit cost of a sales order line on which its commission is reckoned: the current cost of the product.
CREATE OR REPLACE FUNCTION getcommissioncost_order(p_product NUMERIC, p_orderline NUMERIC) RETURNS NUMERIC AS $$
	SELECT aj_product_currentcost(p_product)
$$ LANGUAGE sql STABLE;

-- Commission of a sales order line: its percentage, and that share of the line net amount.
CREATE OR REPLACE FUNCTION ajc_commission_from_orderline(p_orderline NUMERIC, OUT comision_pct NUMERIC,
	OUT comision_monto_total NUMERIC) AS $$
	SELECT COALESCE(aj_percentagefrom, 0), ROUND(COALESCE(LineNetAmt, 0) * COALESCE(aj_percentagefrom, 0) / 100, 2)
	FROM C_OrderLine WHERE C_OrderLine_ID=p_orderline
$$ LANGUAGE sql STABLE;
