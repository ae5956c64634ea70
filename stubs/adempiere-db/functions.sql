-- Stand-in for the ADempiere seed database: the database functions of ADempiere that the host's and
-- the project's SQL call, in their plainest working form, and the host tables that have no I_
-- interface (applied after the host tables, before db/schema).
-- invoiceOpen: the open amount of an invoice (GrandTotal less its completed allocations, which are
-- negative on a vendor invoice), or of one of its installments (the allocations cover the
-- installments in due-date order).
CREATE OR REPLACE FUNCTION invoiceOpen(p_C_Invoice_ID NUMERIC, p_C_InvoicePaySchedule_ID NUMERIC)
RETURNS NUMERIC AS $$
DECLARE
	v_total NUMERIC;
	v_sign NUMERIC;
	v_paid NUMERIC;
	v_due NUMERIC;
	v_before NUMERIC;
BEGIN
	SELECT GrandTotal, CASE WHEN IsSOTrx = 'N' THEN -1 ELSE 1 END INTO v_total, v_sign FROM C_Invoice
	WHERE C_Invoice_ID = p_C_Invoice_ID;
	IF NOT FOUND THEN
		RETURN NULL;
	END IF;
	SELECT v_sign * COALESCE(SUM(al.Amount + COALESCE(al.DiscountAmt, 0) + COALESCE(al.WriteOffAmt, 0)), 0) INTO v_paid
	FROM C_AllocationLine al JOIN C_AllocationHdr ah ON ah.C_AllocationHdr_ID = al.C_AllocationHdr_ID
	WHERE al.C_Invoice_ID = p_C_Invoice_ID AND ah.IsActive = 'Y' AND ah.DocStatus IN ('CO', 'CL');
	IF COALESCE(p_C_InvoicePaySchedule_ID, 0) <= 0 THEN
		RETURN v_total - v_paid;
	END IF;
	SELECT s.DueAmt, (SELECT COALESCE(SUM(e.DueAmt), 0) FROM C_InvoicePaySchedule e
		WHERE e.C_Invoice_ID = s.C_Invoice_ID AND e.IsActive = 'Y'
		AND (e.DueDate, e.C_InvoicePaySchedule_ID) < (s.DueDate, s.C_InvoicePaySchedule_ID))
	INTO v_due, v_before FROM C_InvoicePaySchedule s WHERE s.C_InvoicePaySchedule_ID = p_C_InvoicePaySchedule_ID;
	RETURN LEAST(v_due, GREATEST(0, v_due + v_before - v_paid));
END;
$$ LANGUAGE plpgsql STABLE;

-- invoiceDiscount: the early payment discount of an invoice paid on a date (now when null): with
-- a valid payment schedule, the installment's DiscountAmt up to its DiscountDate; else the payment
-- term's Discount (or Discount2) percent of GrandTotal (TotalLines when the client discounts line
-- amounts) up to DiscountDays (DiscountDays2) plus GraceDays after the invoice date; else 0.
CREATE OR REPLACE FUNCTION invoiceDiscount(p_C_Invoice_ID NUMERIC, p_PayDate TIMESTAMP WITH TIME ZONE,
	p_C_InvoicePaySchedule_ID NUMERIC)
RETURNS NUMERIC AS $$
	SELECT CASE WHEN i.IsPayScheduleValid = 'Y' AND COALESCE(p_C_InvoicePaySchedule_ID, 0) > 0 THEN
		COALESCE((SELECT s.DiscountAmt FROM C_InvoicePaySchedule s WHERE s.C_InvoicePaySchedule_ID = p_C_InvoicePaySchedule_ID
			AND s.DiscountDate >= date_trunc('day', COALESCE(p_PayDate, now()))), 0)
	ELSE ROUND(CASE WHEN ci.IsDiscountLineAmt = 'Y' THEN i.TotalLines ELSE i.GrandTotal END
		* CASE WHEN date_trunc('day', COALESCE(p_PayDate, now())) <= date_trunc('day', i.DateInvoiced)
			+ (COALESCE(t.DiscountDays, 0) + COALESCE(t.GraceDays, 0)) * INTERVAL '1 day' THEN COALESCE(t.Discount, 0)
		WHEN date_trunc('day', COALESCE(p_PayDate, now())) <= date_trunc('day', i.DateInvoiced)
			+ (COALESCE(t.DiscountDays2, 0) + COALESCE(t.GraceDays, 0)) * INTERVAL '1 day' THEN COALESCE(t.Discount2, 0)
		ELSE 0 END / 100, COALESCE(c.StdPrecision, 2)::INTEGER) END
	FROM C_Invoice i JOIN AD_ClientInfo ci ON ci.AD_Client_ID = i.AD_Client_ID
	LEFT JOIN C_PaymentTerm t ON t.C_PaymentTerm_ID = i.C_PaymentTerm_ID
	LEFT JOIN C_Currency c ON c.C_Currency_ID = i.C_Currency_ID
	WHERE i.C_Invoice_ID = p_C_Invoice_ID
$$ LANGUAGE sql STABLE;

-- paymentTermDueDate: the document date (its day) plus the net days of the payment term.
CREATE OR REPLACE FUNCTION paymentTermDueDate(p_C_PaymentTerm_ID NUMERIC, p_DocDate TIMESTAMP WITH TIME ZONE)
RETURNS TIMESTAMP WITH TIME ZONE AS $$
	SELECT date_trunc('day', p_DocDate) + COALESCE((SELECT NetDays FROM C_PaymentTerm
		WHERE C_PaymentTerm_ID = p_C_PaymentTerm_ID), 0) * INTERVAL '1 day'
$$ LANGUAGE sql STABLE;

-- bomPriceStd/List/Limit(product, price list version) give the product's price in the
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

-- The Oracle-style TRUNC(date, format) that the host's SQL calls (periods, aging): the start of the
-- day, week (DY), month (MM), quarter (Q) or year (Y).
CREATE OR REPLACE FUNCTION trunc(value TIMESTAMP, format VARCHAR) RETURNS TIMESTAMP AS $$
	SELECT date_trunc(CASE upper(format) WHEN 'DY' THEN 'week' WHEN 'MM' THEN 'month' WHEN 'MONTH' THEN 'month'
		WHEN 'Q' THEN 'quarter' WHEN 'Y' THEN 'year' WHEN 'YEAR' THEN 'year' ELSE 'day' END, value)
$$ LANGUAGE sql IMMUTABLE;

-- currencyConvert(amount, from, to, date, conversion type, client, org): the amount itself in the
-- same currency, else times the client's (or System's) rate valid on the date; NULL without a rate.
CREATE OR REPLACE FUNCTION currencyConvert(p_Amount NUMERIC, p_CurFrom_ID NUMERIC, p_CurTo_ID NUMERIC,
	p_ConvDate TIMESTAMP WITH TIME ZONE, p_ConversionType_ID NUMERIC, p_Client_ID NUMERIC, p_Org_ID NUMERIC)
RETURNS NUMERIC AS $$
	SELECT CASE WHEN p_CurFrom_ID = p_CurTo_ID THEN p_Amount ELSE p_Amount * (SELECT MultiplyRate FROM C_Conversion_Rate
		WHERE C_Currency_ID = p_CurFrom_ID AND C_Currency_ID_To = p_CurTo_ID AND IsActive = 'Y'
		AND (COALESCE(p_ConversionType_ID, 0) = 0 OR C_ConversionType_ID = p_ConversionType_ID)
		AND p_ConvDate BETWEEN ValidFrom AND ValidTo AND AD_Client_ID IN (0, p_Client_ID)
		ORDER BY AD_Client_ID DESC, ValidFrom DESC LIMIT 1) END
$$ LANGUAGE sql STABLE;

-- currencyBase(amount, from, date, client, org): the amount converted into the currency of the
-- client's primary accounting schema (currencyConvert, any conversion type).
CREATE OR REPLACE FUNCTION currencyBase(p_Amount NUMERIC, p_CurFrom_ID NUMERIC, p_ConvDate TIMESTAMP WITH TIME ZONE,
	p_Client_ID NUMERIC, p_Org_ID NUMERIC)
RETURNS NUMERIC AS $$
	SELECT currencyConvert(p_Amount, p_CurFrom_ID, a.C_Currency_ID, p_ConvDate, 0, p_Client_ID, p_Org_ID)
	FROM AD_ClientInfo ci JOIN C_AcctSchema a ON a.C_AcctSchema_ID = ci.C_AcctSchema1_ID
	WHERE ci.AD_Client_ID = p_Client_ID
$$ LANGUAGE sql STABLE;

-- T_Selection: the records selected for a process run (ProcessInfo writes them by AD_PInstance_ID);
-- a host table without an I_ interface, so it is made here.
CREATE TABLE IF NOT EXISTS T_Selection (
	AD_PInstance_ID NUMERIC(10) NOT NULL,
	T_Selection_ID NUMERIC(10) NOT NULL,
	PRIMARY KEY (AD_PInstance_ID, T_Selection_ID)
);
