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
