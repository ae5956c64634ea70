/*
 * Runs the EKInvoiceGenerateGrouped process the way the generation dialog does: a process instance
 * with numbered parameters, the selected order IDs as selection keys, and an optional reviewed
 * ConsolidatedInvoicePlan passed as the transient object. Orders are inserted already completed,
 * with one line each, on masters that each test creates under a distinct code so tests do not
 * share rows. The tests cover grouping by customer with a partial monthly quantity, refusal of a
 * plan whose order changed after review, refusal to complete in a foreign currency unless
 * converted at a rate, and invoicing shipped quantities for after-delivery orders.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

import org.compiere.model.MPInstance;
import org.compiere.model.MProcess;
import org.compiere.process.DocumentGenerationResult;
import org.compiere.process.ProcessInfo;
import org.compiere.process.ServerProcessCtl;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.TimeUtil;
import org.junit.jupiter.api.Test;

class EKInvoiceGenerateGroupedTest extends ProcessTestBase {
	private static final Timestamp TODAY = TimeUtil.getDay(System.currentTimeMillis());
	/**
	 * Set by masters, which each test calls first; both order overloads read them.
	 */
	private int orderType, list, tax, term, product;

	private void masters(String code) {
		// The order document type points at an AR invoice type through C_DocTypeInvoice_ID.
		orderType = docType("Nota de venta " + code, "SOO", true, "DocSubTypeSO", "SO", "C_DocTypeInvoice_ID",
				docType("Factura " + code, "ARI", true));
		list = priceList(true);
		tax = tax("IVA " + code, 19);
		term = insert("C_PaymentTerm", "Value", code, "Name", "Contado " + code, "NetDays", 0);
		product = product(code);
	}

	/** A completed sales order, invoiced at once, of one line. */
	private int order(String documentNo, int customer, int quantity, int price) {
		return order(documentNo, customer, quantity, price, list, currency());
	}

	private int order(String documentNo, int customer, int quantity, int price, int list, int currency) {
		int order = insert("C_Order", "AD_Org_ID", ORG, "DocumentNo", documentNo, "IsSOTrx", true, "C_DocType_ID", orderType,
				"C_DocTypeTarget_ID", orderType, "C_BPartner_ID", customer, "C_BPartner_Location_ID", location(customer),
				"Bill_BPartner_ID", customer, "Bill_Location_ID", location(customer), "M_PriceList_ID", list,
				"C_Currency_ID", currency, "C_PaymentTerm_ID", term, "PaymentRule", "P", "InvoiceRule", "I",
				"DocStatus", "CO", "Processed", true, "DateOrdered", TODAY, "DateAcct", TODAY, "IsTaxIncluded", false);
		insert("C_OrderLine", "AD_Org_ID", ORG, "C_Order_ID", order, "Line", 10, "M_Product_ID", product, "C_UOM_ID",
				DB.getSQLValue(null, "SELECT C_UOM_ID FROM M_Product WHERE M_Product_ID=?", product), "C_Tax_ID", tax,
				"QtyOrdered", BigDecimal.valueOf(quantity), "QtyEntered", BigDecimal.valueOf(quantity), "QtyInvoiced", BigDecimal.ZERO,
				"PriceActual", BigDecimal.valueOf(price), "PriceEntered", BigDecimal.valueOf(price), "PriceList", BigDecimal.valueOf(price),
				"LineNetAmt", BigDecimal.valueOf(quantity * price));
		return order;
	}

	/** Runs the process on the selected orders as the generation dialog does, with the plan it reviewed (or none). */
	private static ProcessInfo generate(List<Integer> orders, ConsolidatedInvoicePlan.Plan reviewed, Object... namesAndValues) {
		MProcess process = MProcess.get(Env.getCtx(), MProcess.getProcess_ID("EKInvoiceGenerateGrouped", null));
		MPInstance instance = new MPInstance(Env.getCtx(), process.getAD_Process_ID(), 0);
		instance.saveEx();
		for (int i = 0; i < namesAndValues.length; i += 2)
			instance.createParameter(i / 2 + 1, (String) namesAndValues[i], namesAndValues[i + 1]);
		ProcessInfo info = new ProcessInfo(process.getName(), process.getAD_Process_ID());
		info.setAD_PInstance_ID(instance.getAD_PInstance_ID());
		info.setAD_Client_ID(CLIENT);
		info.setAD_User_ID(USER);
		info.setIsSelection(true);
		info.setSelectionKeys(orders);
		// A null plan means none was reviewed. A plan set here is checked by the process against
		// the orders, as the refusal test shows.
		info.setTransientObject(reviewed);
		// Calling run directly executes the process in this thread, so the caller can read the
		// summary, error flag and result from info once it returns.
		new ServerProcessCtl(null, info, null).run();
		return info;
	}

	private static int invoices(int order) {
		// Counts distinct invoices reached through the order's lines, so several lines on one
		// invoice count once.
		return DB.getSQLValue(null, "SELECT COUNT(DISTINCT il.C_Invoice_ID) FROM C_InvoiceLine il JOIN C_OrderLine ol"
				+ " ON ol.C_OrderLine_ID=il.C_OrderLine_ID WHERE ol.C_Order_ID=?", order);
	}

	@Test
	void groupsTheSelectedOrdersIntoOneInvoicePerCustomerWithTheMonthlyQuantity() {
		masters("IGG-1");
		int customer = partner("IGG-1"), other = partner("IGG-2");
		int monthly = order("NV-IGG-1", customer, 10, 100), whole = order("NV-IGG-2", customer, 3, 50);
		int single = order("NV-IGG-3", other, 5, 20);

		// MonthlyQuantities takes an order ID = quantity pair, here invoicing 4 of the monthly
		// order's 10 units; ConsolidateDocument Y puts both orders of the first customer on one
		// invoice.
		ProcessInfo info = generate(List.of(monthly, whole, single), null, "DocAction", "PR", "ConsolidateDocument", "Y",
				"DateInvoiced", TODAY, "MonthlyQuantities", monthly + "=4");

		assertFalse(info.isError(), info.getSummary());
		// MAX picks the invoice reached from the monthly order, and the next assertion expects the
		// customer's other order on that same invoice.
		int invoice = DB.getSQLValue(null, "SELECT MAX(il.C_Invoice_ID) FROM C_InvoiceLine il JOIN C_OrderLine ol"
				+ " ON ol.C_OrderLine_ID=il.C_OrderLine_ID WHERE ol.C_Order_ID=?", monthly);
		assertEquals(invoice, DB.getSQLValue(null, "SELECT MAX(il.C_Invoice_ID) FROM C_InvoiceLine il JOIN C_OrderLine ol"
				+ " ON ol.C_OrderLine_ID=il.C_OrderLine_ID WHERE ol.C_Order_ID=?", whole));
		// The 4 monthly units plus the 3 units of the second order make 7.
		assertEquals(0, DB.getSQLValueBD(null, "SELECT SUM(QtyInvoiced) FROM C_InvoiceLine WHERE C_Invoice_ID=?", invoice)
				.compareTo(BigDecimal.valueOf(7)));
		// 4 × 100 + 3 × 50 = 550, and 19% of it rounded to the currency: 105
		assertEquals(0, amount("C_Invoice", invoice, "GrandTotal").compareTo(BigDecimal.valueOf(655)));
		// DocAction PR leaves the invoice in progress rather than completed.
		assertEquals("IP", value("C_Invoice", invoice, "DocStatus"));
		assertEquals(1, invoices(single));
		DocumentGenerationResult result = (DocumentGenerationResult) info.getSerializableObject();
		// The monthly order keeps 10 − 4 = 6 units pending, while the other two orders were
		// invoiced whole.
		assertTrue(result.hasLines(monthly) && result.hasPending(monthly), "6 of the monthly order are left");
		assertTrue(result.hasLines(whole) && !result.hasPending(whole));
		assertTrue(result.hasLines(single) && !result.hasPending(single));
	}

	@Test
	void refusesAReviewedPlanWhoseOrderChangedSinceTheReview() {
		masters("IGG-3");
		int order = order("NV-IGG-4", partner("IGG-3"), 6, 10);
		ConsolidatedInvoicePlan.Options options = new ConsolidatedInvoicePlan.Options();
		options.dateInvoiced = TODAY;
		options.separateInvoices = true;
		// The plan is built for separate invoices from the order as it stands, with nothing
		// invoiced yet.
		ConsolidatedInvoicePlan.Plan reviewed = ConsolidatedInvoicePlan.buildForGeneration(Env.getCtx(), List.of(order), options,
				null);
		// 2 were invoiced from another screen after the review
		DB.executeUpdateEx("UPDATE C_OrderLine SET QtyInvoiced=2 WHERE C_Order_ID=?", new Object[] { order }, null);

		ProcessInfo info = generate(List.of(order), reviewed, "DocAction", "PR", "DateInvoiced", TODAY);

		assertTrue(info.isError() && info.getSummary().contains("La nota de venta NV-IGG-4 cambió después de la previsualización"),
				info.getSummary());
		// The refusal leaves the order without any invoice line.
		assertEquals(0, invoices(order));
	}

	@Test
	void aGroupInAnotherCurrencyIsNotCompletedUnlessItIsConvertedToPesos() {
		masters("IGG-5");
		int dollars = currency("USD", 2);
		int order = order("NV-IGG-5", partner("IGG-5"), 2, 10, insert("M_PriceList", "Name", "Ventas USD IGG-5",
				"IsSOPriceList", true, "C_Currency_ID", dollars, "PricePrecision", 2, "IsTaxIncluded", false), dollars);

		// With DocAction CO on a dollar order and no conversion, the run is an error and no
		// invoice is created.
		ProcessInfo refused = generate(List.of(order), null, "DocAction", "CO", "DateInvoiced", TODAY);
		assertTrue(refused.isError() && refused.getSummary().contains("No es posible completar una factura en moneda extranjera"),
				refused.getSummary());
		assertEquals(0, invoices(order));

		// ConvertToCLP with a rate of 950 puts the invoice in the currency returned by currency(),
		// and PR keeps it from being completed.
		ProcessInfo converted = generate(List.of(order), null, "DocAction", "PR", "DateInvoiced", TODAY, "ConvertToCLP", "Y",
				"ConversionRate", BigDecimal.valueOf(950));
		assertFalse(converted.isError(), converted.getSummary());
		int invoice = DB.getSQLValue(null, "SELECT MAX(il.C_Invoice_ID) FROM C_InvoiceLine il JOIN C_OrderLine ol"
				+ " ON ol.C_OrderLine_ID=il.C_OrderLine_ID WHERE ol.C_Order_ID=?", order);
		assertEquals(currency(), DB.getSQLValue(null, "SELECT C_Currency_ID FROM C_Invoice WHERE C_Invoice_ID=?", invoice));
		// 2 × 10 × 950 = 19000, and 19% of it: 3610
		assertEquals(0, amount("C_Invoice", invoice, "GrandTotal").compareTo(BigDecimal.valueOf(22610)));
	}

	/** Orders invoiced after delivery take their shipped quantities, under the shipment's comment unless it is omitted. */
	@Test
	void anOrderInvoicedAfterDeliveryTakesItsShipmentLinesUnderTheirComment() {
		masters("IGG-6");
		int locator = locator("IGG-6"), shipmentType = docType("Despacho IGG-6", "MMS", true);
		int[] orders = new int[2];
		for (int i = 0; i < 2; i++) {
			int customer = partner("IGG-6" + i);
			orders[i] = order("NV-IGG-6" + i, customer, 5, 10);
			// InvoiceRule D ties invoicing to delivery, and each shipment carries 3 of the 5 units
			// ordered.
			update("C_Order", orders[i], "InvoiceRule", "D");
			int shipment = insert("M_InOut", "AD_Org_ID", ORG, "DocumentNo", "DES-IGG-6" + i, "IsSOTrx", true, "MovementType",
					"C-", "C_DocType_ID", shipmentType, "C_BPartner_ID", customer, "C_BPartner_Location_ID", location(customer),
					"M_Warehouse_ID", warehouse(locator), "DocStatus", "CO", "Processed", true, "MovementDate", TODAY,
					"DateAcct", TODAY);
			// The shipment line points at the order's only line, found with MIN, so the invoice
			// line can link back to both.
			insert("M_InOutLine", "AD_Org_ID", ORG, "M_InOut_ID", shipment, "Line", 10, "C_OrderLine_ID",
					DB.getSQLValue(null, "SELECT MIN(C_OrderLine_ID) FROM C_OrderLine WHERE C_Order_ID=?", orders[i]),
					"M_Product_ID", product, "C_UOM_ID", DB.getSQLValue(null, "SELECT C_UOM_ID FROM M_Product WHERE M_Product_ID=?",
							product), "M_Locator_ID", locator, "MovementQty", BigDecimal.valueOf(3), "QtyEntered", BigDecimal.valueOf(3));
		}

		generate(List.of(orders[0]), null, "DocAction", "PR", "DateInvoiced", TODAY);
		// The second order sets OmitShipmentComment Y, so its lines carry no shipment description.
		generate(List.of(orders[1]), null, "DocAction", "PR", "DateInvoiced", TODAY, "OmitShipmentComment", "Y");

		String lines = "SELECT COUNT(*) FROM C_InvoiceLine WHERE C_Invoice_ID=(SELECT MAX(il.C_Invoice_ID) FROM C_InvoiceLine il"
				+ " JOIN C_OrderLine ol ON ol.C_OrderLine_ID=il.C_OrderLine_ID WHERE ol.C_Order_ID=?) AND ";
		// The comment is the shipment document type name, a colon and the shipment number,
		// followed by more text.
		assertEquals(1, DB.getSQLValue(null, lines + "Description LIKE 'Despacho IGG-6: DES-IGG-60 - %'", orders[0]));
		// Three shipped units are invoiced rather than the five ordered, and the line records its
		// shipment line.
		assertEquals(1, DB.getSQLValue(null, lines + "QtyInvoiced=3 AND M_InOutLine_ID>0", orders[0]));
		assertEquals(0, DB.getSQLValue(null, lines + "Description LIKE 'Despacho%'", orders[1]));
		assertEquals(1, DB.getSQLValue(null, lines + "QtyInvoiced=3", orders[1]));
	}
}
