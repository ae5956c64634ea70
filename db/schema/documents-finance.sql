-- Documents and finance: custom columns on ADempiere tables.
-- EKProcessAssociateShipmentToInvoice: the invoice line that bills a shipment line.
ALTER TABLE M_InOutLine ADD COLUMN IF NOT EXISTS C_InvoiceLine_ID NUMERIC(10);
