-- Costing: own tables, views and functions, and custom columns on ADempiere tables (after
-- production.sql, whose tables it may alter).

-- Target product of an internal-use inventory whose consumed cost is distributed to it
-- (InventoryCostDistribution); project line of a consumption; transport dates filled on completion
-- (EKModelValidInventory, EKModelMovementValidator).
ALTER TABLE M_Inventory ADD COLUMN IF NOT EXISTS M_Product_ID NUMERIC(10);
ALTER TABLE M_Inventory ADD COLUMN IF NOT EXISTS C_ProjectLine_ID NUMERIC(10);
ALTER TABLE M_Inventory ADD COLUMN IF NOT EXISTS AJ_TransportDateTime TIMESTAMP;
ALTER TABLE M_Inventory ADD COLUMN IF NOT EXISTS AJ_TransportArrivalDate TIMESTAMP;
ALTER TABLE M_Movement ADD COLUMN IF NOT EXISTS AJ_TransportDateTime TIMESTAMP;
ALTER TABLE M_Movement ADD COLUMN IF NOT EXISTS AJ_TransportArrivalDate TIMESTAMP;
-- The production a movement line was made for: such a movement cannot be voided.
ALTER TABLE M_MovementLine ADD COLUMN IF NOT EXISTS M_Production_ID NUMERIC(10);
-- Costing level of a product (higher levels are costed first within a day) and the instance a
-- cost collector's product goes to.
ALTER TABLE M_Product ADD COLUMN IF NOT EXISTS LevelNo NUMERIC(10) DEFAULT 0;
ALTER TABLE PP_Cost_Collector ADD COLUMN IF NOT EXISTS M_AttributeSetInstanceTo_ID NUMERIC(10);
-- The date a landed cost allocation is applied at, when it is not the invoice's (LandedCostDatePolicy).
ALTER TABLE C_LandedCostAllocation ADD COLUMN IF NOT EXISTS DateAcct TIMESTAMP;

-- Cost of a consumed line charged to the target product of its inventory.
CREATE TABLE IF NOT EXISTS AJ_InvCostDist (
	AJ_InvCostDist_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL,
	M_Inventory_ID NUMERIC(10) NOT NULL,
	M_InventoryLine_ID NUMERIC(10),
	M_Product_ID NUMERIC(10) NOT NULL,
	M_AttributeSetInstance_ID NUMERIC(10),
	Amt NUMERIC NOT NULL DEFAULT 0,
	Qty NUMERIC NOT NULL DEFAULT 0,
	Processed CHAR(1) NOT NULL DEFAULT 'N',
	Description VARCHAR(2000),
	C_AcctSchema_ID NUMERIC(10),
	M_CostType_ID NUMERIC(10),
	M_CostElement_ID NUMERIC(10),
	Source_Product_ID NUMERIC(10),
	Source_Qty NUMERIC,
	Source_CurrentCostPrice NUMERIC
);

-- A cost review of one company (CostReviewService): its mode (D diagnosis, C correction, A
-- scheduled analysis, S scheduled correction) and outcome; its findings, one per product and cost
-- dimension, pending (P) until a correction rebuilds them (C) or fails (F).
CREATE TABLE IF NOT EXISTS AJ_CostReview (
	AJ_CostReview_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL,
	ReviewMode VARCHAR(1) NOT NULL,
	Summary VARCHAR(2000)
);
CREATE TABLE IF NOT EXISTS AJ_CostReviewLine (
	AJ_CostReviewLine_ID NUMERIC(10) PRIMARY KEY,
	AD_Client_ID NUMERIC(10) NOT NULL,
	AD_Org_ID NUMERIC(10) NOT NULL DEFAULT 0,
	IsActive CHAR(1) NOT NULL DEFAULT 'Y',
	Created TIMESTAMP NOT NULL DEFAULT now(),
	CreatedBy NUMERIC(10) NOT NULL,
	Updated TIMESTAMP NOT NULL DEFAULT now(),
	UpdatedBy NUMERIC(10) NOT NULL,
	AJ_CostReview_ID NUMERIC(10) NOT NULL,
	M_Product_ID NUMERIC(10) NOT NULL,
	C_AcctSchema_ID NUMERIC(10) NOT NULL,
	M_CostType_ID NUMERIC(10) NOT NULL,
	M_CostElement_ID NUMERIC(10) NOT NULL,
	DateAcct TIMESTAMP NOT NULL,
	QtyBook NUMERIC,
	CurrentQty NUMERIC,
	Status VARCHAR(1) NOT NULL DEFAULT 'P',
	Description VARCHAR(2000)
);

-- Cost of a product at a date: the cost price after its last material cost detail up to that day in
-- the client's primary schema and cost type, else its current cost. A detail holds the balance before
-- it (CumulatedQty, CumulatedAmt) and its own quantity and cost, which add to it, or take from it when
-- the quantity, or the stock after a detail without quantity, is negative; its CurrentCostPrice is a
-- receipt's own price.
CREATE OR REPLACE FUNCTION getcost(p_product NUMERIC, p_date TIMESTAMP) RETURNS NUMERIC AS $$
	SELECT COALESCE((SELECT COALESCE((d.CumulatedAmt + SIGN(CASE WHEN d.Qty <> 0 THEN d.Qty ELSE d.CumulatedQty END)
		* (d.CostAmt + COALESCE(d.CostAdjustment, 0))) / NULLIF(d.CumulatedQty + d.Qty, 0), d.CurrentCostPrice)
		FROM M_CostDetail d
		JOIN AD_ClientInfo ci ON ci.AD_Client_ID = d.AD_Client_ID AND ci.C_AcctSchema1_ID = d.C_AcctSchema_ID
		JOIN C_AcctSchema a ON a.C_AcctSchema_ID = d.C_AcctSchema_ID AND a.M_CostType_ID = d.M_CostType_ID
		JOIN M_CostElement e ON e.M_CostElement_ID = d.M_CostElement_ID AND e.CostElementType = 'M'
		WHERE d.M_Product_ID = p_product AND d.DateAcct < date_trunc('day', p_date) + interval '1 day'
		ORDER BY d.DateAcct DESC, d.SeqNo DESC, d.M_CostDetail_ID DESC LIMIT 1),
		(SELECT c.CurrentCostPrice FROM M_Cost c JOIN M_Product p ON p.M_Product_ID = c.M_Product_ID
		JOIN AD_ClientInfo ci ON ci.AD_Client_ID = p.AD_Client_ID AND ci.C_AcctSchema1_ID = c.C_AcctSchema_ID
		JOIN C_AcctSchema a ON a.C_AcctSchema_ID = c.C_AcctSchema_ID AND a.M_CostType_ID = c.M_CostType_ID
		JOIN M_CostElement e ON e.M_CostElement_ID = c.M_CostElement_ID AND e.CostElementType = 'M'
		WHERE c.M_Product_ID = p_product ORDER BY c.AD_Org_ID, c.M_AttributeSetInstance_ID LIMIT 1), 0)
$$ LANGUAGE sql STABLE;

-- Stock transactions with their document's accounting date and status, the product's category and
-- costing level, and their order within a day: receipts and inventories first (DocumentOrder 10,
-- 20), then productions (30), movements (40) and shipments (50); outgoing lines of a document
-- before incoming ones (SortPhase). GenerateCostDetail replays them in this order.
CREATE OR REPLACE VIEW RV_Transaction AS
SELECT t.AD_Client_ID, t.AD_Org_ID, t.IsActive, t.M_Transaction_ID, t.MovementType, t.M_Locator_ID,
	t.M_Product_ID, t.M_AttributeSetInstance_ID, t.MovementDate, t.MovementQty, t.M_InOutLine_ID,
	t.M_InventoryLine_ID, t.M_MovementLine_ID, t.M_ProductionLine_ID, t.C_ProjectIssue_ID,
	p.M_Product_Category_ID, COALESCE(p.LevelNo, 0) AS LevelNo,
	COALESCE(io.DateAcct, i.MovementDate, m.MovementDate, pr.MovementDate, t.MovementDate) AS DateAcct,
	COALESCE(io.DocStatus, i.DocStatus, m.DocStatus, pr.DocStatus) AS DocStatus,
	CASE WHEN io.MovementType LIKE 'V%' THEN 10 WHEN i.M_Inventory_ID IS NOT NULL THEN 20
		WHEN pr.M_Production_ID IS NOT NULL THEN 30 WHEN m.M_Movement_ID IS NOT NULL THEN 40
		WHEN io.M_InOut_ID IS NOT NULL THEN 50 ELSE 60 END::numeric AS DocumentOrder,
	CASE WHEN t.MovementQty < 0 THEN 1 ELSE 2 END AS SortPhase
FROM M_Transaction t
JOIN M_Product p ON p.M_Product_ID = t.M_Product_ID
LEFT JOIN M_InOutLine iol ON iol.M_InOutLine_ID = t.M_InOutLine_ID
LEFT JOIN M_InOut io ON io.M_InOut_ID = iol.M_InOut_ID
LEFT JOIN M_InventoryLine il ON il.M_InventoryLine_ID = t.M_InventoryLine_ID
LEFT JOIN M_Inventory i ON i.M_Inventory_ID = il.M_Inventory_ID
LEFT JOIN M_MovementLine ml ON ml.M_MovementLine_ID = t.M_MovementLine_ID
LEFT JOIN M_Movement m ON m.M_Movement_ID = ml.M_Movement_ID
LEFT JOIN M_ProductionLine pl ON pl.M_ProductionLine_ID = t.M_ProductionLine_ID
LEFT JOIN M_Production pr ON pr.M_Production_ID = pl.M_Production_ID;
