-- Stand-in for the ADempiere seed database: the database functions of ADempiere that the host's SQL
-- calls. bomPriceStd/List/Limit(product, price list version) give the product's price in the
-- version (MProductPricing); this stand-in has no BOMs, so no components are summed.
CREATE OR REPLACE FUNCTION bomPriceStd(product NUMERIC, version NUMERIC) RETURNS NUMERIC AS $$
	SELECT PriceStd FROM M_ProductPrice WHERE M_Product_ID = product AND M_PriceList_Version_ID = version AND IsActive = 'Y'
$$ LANGUAGE sql STABLE;
CREATE OR REPLACE FUNCTION bomPriceList(product NUMERIC, version NUMERIC) RETURNS NUMERIC AS $$
	SELECT PriceList FROM M_ProductPrice WHERE M_Product_ID = product AND M_PriceList_Version_ID = version AND IsActive = 'Y'
$$ LANGUAGE sql STABLE;
CREATE OR REPLACE FUNCTION bomPriceLimit(product NUMERIC, version NUMERIC) RETURNS NUMERIC AS $$
	SELECT PriceLimit FROM M_ProductPrice WHERE M_Product_ID = product AND M_PriceList_Version_ID = version AND IsActive = 'Y'
$$ LANGUAGE sql STABLE;
