-- Documents: invoicing, credit, payment, reservation and accounting processes: the custom columns
-- they read and write on ADempiere tables.
-- The internal consumption made from a sales order line, both ways, and the unit of its lines
-- (EKProcessCreateInventoryFromOrderline).
ALTER TABLE C_OrderLine ADD COLUMN IF NOT EXISTS M_Inventory_ID NUMERIC(10);
ALTER TABLE M_Inventory ADD COLUMN IF NOT EXISTS C_OrderLine_ID NUMERIC(10);
ALTER TABLE M_InventoryLine ADD COLUMN IF NOT EXISTS C_UOM_ID NUMERIC(10);
-- The pay selection a payment was generated from (EKProcessCompletePaySelection).
ALTER TABLE C_Payment ADD COLUMN IF NOT EXISTS C_PaySelection_ID NUMERIC(10);
-- Text of a sales invoice sent to the SII, which may no longer be voided (EKProcessVoidInvoice).
ALTER TABLE C_Invoice ADD COLUMN IF NOT EXISTS EK_DescriptionFEL VARCHAR(2000);
-- The percentage invoiced of a line and its original quantity (EKProcessPercentInvoiceQty).
ALTER TABLE C_InvoiceLine ADD COLUMN IF NOT EXISTS Percent NUMERIC;
ALTER TABLE C_InvoiceLine ADD COLUMN IF NOT EXISTS AJ_PercentBase VARCHAR(40);
