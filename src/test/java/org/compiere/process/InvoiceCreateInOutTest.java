/*
 * Checks the process that makes a shipment from a completed sales invoice. masters() runs before
 * each test and creates a warehouse with a default locator, an order type tied to a shipment type,
 * and a customer group. Customers get a credit limit of 1000. The first test expects a 500 invoice
 * to ship its two product lines, its transport dates and its asset, with links both ways, and a
 * 1500 invoice to be refused with no shipment. The second test expects a line tied to a voided
 * shipment to be shipped again, a line on a completed shipment to be kept, and a second run to be
 * refused.
 */
package org.compiere.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.compiere.model.MInvoice;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

class InvoiceCreateInOutTest extends HostTestBase {
	private static final Timestamp DAY = Timestamp.valueOf("2026-03-02 00:00:00");
	private static final Timestamp ARRIVAL = Timestamp.valueOf("2026-03-04 00:00:00");

	/** A completed sales invoice of the order's partner with a charge line, after two product lines if asked. */
	private static int invoice(String documentNo, int partner, int order, BigDecimal total, boolean products, int asset) {
		// The accounting currency of the test client, so the credit check needs no conversion rate.
		prepareDocuments();
		int currency = currency("CLP", 0);
		int tax = insert("C_Tax", "Name", "IVA", "Rate", BigDecimal.valueOf(19));
		int invoice = insert("C_Invoice", "AD_Org_ID", ORG, "DocumentNo", documentNo, "C_BPartner_ID", partner,
				"C_Order_ID", order, "IsSOTrx", true, "DocStatus", "CO", "Processed", true, "GrandTotal", total,
				"C_Currency_ID", currency, "DateInvoiced", DAY, "DateAcct", DAY, "AJ_TransportDateTime", DAY,
				"AJ_TransportArrivalDate", ARRIVAL);
		for (int line = 10; products && line <= 20; line += 10) {
			BigDecimal qty = BigDecimal.valueOf(line / 10 + 2);
			int product = insert("M_Product", "Value", documentNo + line, "Name", documentNo + line, "IsStocked", true);
			int orderLine = insert("C_OrderLine", "AD_Org_ID", ORG, "C_Order_ID", order, "Line", line, "M_Product_ID",
					product, "QtyOrdered", qty);
			insert("C_InvoiceLine", "AD_Org_ID", ORG, "C_Invoice_ID", invoice, "Line", line, "M_Product_ID", product,
					"C_OrderLine_ID", orderLine, "QtyInvoiced", qty, "QtyEntered", qty, "PriceActual", BigDecimal.TEN,
					"PriceEntered", BigDecimal.TEN, "PriceList", BigDecimal.TEN, "C_Tax_ID", tax,
					"A_Asset_ID", line == 10 ? asset : null);
		}
		// A charge line is always added; it is not expected to become a shipment line, which is
		// why shipments count only product lines.
		insert("C_InvoiceLine", "AD_Org_ID", ORG, "C_Invoice_ID", invoice, "Line", 30,
				"C_Charge_ID", insert("C_Charge", "Name", "Flete " + documentNo), "QtyInvoiced", BigDecimal.ONE);
		return invoice;
	}

	private int warehouse, shipmentType, orderType, group;

	@BeforeEach
	void masters() {
		warehouse = insert("M_Warehouse", "AD_Org_ID", ORG, "Value", "ICIO", "Name", "Bodega ICIO");
		insert("M_Locator", "AD_Org_ID", ORG, "M_Warehouse_ID", warehouse, "Value", "ICIO-1", "IsDefault", true,
				"X", "1", "Y", "1", "Z", "1");
		shipmentType = insert("C_DocType", "Name", "Despacho ICIO", "DocBaseType", "MMS", "IsSOTrx", true);
		// The order type names the shipment type, which the created shipment is expected to take.
		orderType = insert("C_DocType", "Name", "Venta ICIO", "DocBaseType", "SOO", "IsSOTrx", true,
				"C_DocTypeShipment_ID", shipmentType);
		group = insert("C_BP_Group", "Value", "ICIO", "Name", "Clientes ICIO");
	}

	private int customer(String value) {
		// A limit of 1000 lets the 500 invoice through and blocks the 1500 one.
		return insert("C_BPartner", "Value", value, "Name", value, "IsCustomer", true, "C_BP_Group_ID", group,
				"SO_CreditLimit", BigDecimal.valueOf(1000), "SOCreditStatus", "O");
	}

	private int order(int customer) {
		return insert("C_Order", "AD_Org_ID", ORG, "C_DocType_ID", orderType, "C_BPartner_ID", customer, "IsSOTrx", true,
				"DocStatus", "CO", "M_Warehouse_ID", warehouse);
	}

	@Test
	void theShipmentOfACompletedSalesInvoiceCarriesItsLinesTransportAndLinksAndACustomerOverItsLimitIsRefused() {
		int customer = customer("ICIO-OK");
		int order = order(customer);
		int invoice = invoice("F-ICIO-1", customer, order, BigDecimal.valueOf(500), true, 777);

		ProcessInfo info = runProcess("C_Invoice_CreateInOut", MInvoice.Table_ID, invoice, "M_Warehouse_ID", warehouse);

		assertFalse(info.isError(), info.getSummary());
		int shipment = DB.getSQLValue(null, "SELECT M_InOut_ID FROM M_InOut WHERE C_Order_ID=?", order);
		assertEquals(shipmentType, DB.getSQLValue(null, "SELECT C_DocType_ID FROM M_InOut WHERE M_InOut_ID=?", shipment));
		assertEquals(ARRIVAL, DB.getSQLValueTS(null, "SELECT AJ_TransportArrivalDate FROM M_InOut WHERE M_InOut_ID=?", shipment));
		assertEquals(DAY, DB.getSQLValueTS(null, "SELECT AJ_TransportDateTime FROM M_InOut WHERE M_InOut_ID=?", shipment));
		// A line counts only when the invoice and shipment lines point at each other with the same
		// product and quantity.
		String links = "SELECT COUNT(*) FROM M_InOutLine sl JOIN C_InvoiceLine il ON il.C_InvoiceLine_ID=sl.C_InvoiceLine_ID"
				+ " AND il.M_InOutLine_ID=sl.M_InOutLine_ID AND il.M_Product_ID=sl.M_Product_ID AND il.QtyInvoiced=sl.MovementQty"
				+ " WHERE sl.M_InOut_ID=?";
		assertEquals(2, DB.getSQLValue(null, links, shipment));
		assertEquals(2, DB.getSQLValue(null, "SELECT COUNT(*) FROM M_InOutLine WHERE M_InOut_ID=?", shipment));
		assertEquals(777, DB.getSQLValue(null, "SELECT MAX(A_Asset_ID) FROM M_InOutLine WHERE M_InOut_ID=?", shipment));

		int debtor = customer("ICIO-MOROSO");
		int debtorOrder = order(debtor);
		// No product lines, so the refusal comes from the credit check rather than from having
		// nothing to ship.
		int overLimit = invoice("F-ICIO-2", debtor, debtorOrder, BigDecimal.valueOf(1500), false, 0);

		ProcessInfo refused = runProcess("C_Invoice_CreateInOut", MInvoice.Table_ID, overLimit, "M_Warehouse_ID", warehouse);

		assertTrue(refused.isError());
		assertTrue(refused.getSummary().contains("bloqueado por crédito"), refused.getSummary());
		// Refusal leaves no shipment at all for the debtor's order.
		assertEquals(0, DB.getSQLValue(null, "SELECT COUNT(*) FROM M_InOut WHERE C_Order_ID=?", debtorOrder));
	}

	/** A shipment of the given status with one line of the product; returns the line. */
	private int shipped(int customer, int order, String status, int product) {
		int shipment = insert("M_InOut", "AD_Org_ID", ORG, "C_BPartner_ID", customer, "C_Order_ID", order, "IsSOTrx", true,
				"MovementType", "C-", "DocStatus", status, "MovementDate", DAY, "M_Warehouse_ID", warehouse);
		return insert("M_InOutLine", "AD_Org_ID", ORG, "M_InOut_ID", shipment, "M_Product_ID", product, "MovementQty",
				BigDecimal.valueOf(3));
	}

	@Test
	void aLineShippedByAVoidedShipmentIsShippedAgainOneShippedByACompletedOneIsKeptAndAnInvoiceAllShippedIsRefused() {
		int customer = customer("ICIO-RELINK");
		int order = order(customer);
		int invoice = invoice("F-ICIO-3", customer, order, BigDecimal.valueOf(70), true, 0);
		int[] lines = new int[2], products = new int[2];
		for (int i = 0; i < 2; i++) {
			lines[i] = DB.getSQLValue(null, "SELECT C_InvoiceLine_ID FROM C_InvoiceLine WHERE C_Invoice_ID=? AND Line=?",
					invoice, 10 * i + 10);
			products[i] = DB.getSQLValue(null, "SELECT M_Product_ID FROM C_InvoiceLine WHERE C_InvoiceLine_ID=?", lines[i]);
		}
		int voided = shipped(customer, order, "VO", products[0]), kept = shipped(customer, order, "CO", products[1]);
		int[] shipmentLines = { voided, kept };
		// Links each invoice line and its shipment line in both directions, as a shipment made by
		// the process would be.
		for (int i = 0; i < 2; i++) {
			DB.executeUpdateEx("UPDATE C_InvoiceLine SET M_InOutLine_ID=? WHERE C_InvoiceLine_ID=?",
					new Object[] { shipmentLines[i], lines[i] }, null);
			DB.executeUpdateEx("UPDATE M_InOutLine SET C_InvoiceLine_ID=? WHERE M_InOutLine_ID=?",
					new Object[] { lines[i], shipmentLines[i] }, null);
		}

		ProcessInfo info = runProcess("C_Invoice_CreateInOut", MInvoice.Table_ID, invoice, "M_Warehouse_ID", warehouse);

		assertFalse(info.isError(), info.getSummary());
		String shipmentOf = "SELECT sl.M_InOut_ID FROM C_InvoiceLine il JOIN M_InOutLine sl ON sl.M_InOutLine_ID=il.M_InOutLine_ID"
				+ " WHERE il.C_InvoiceLine_ID=?";
		int created = DB.getSQLValue(null, shipmentOf, lines[0]);
		assertEquals(info.getSummary(), DB.getSQLValueString(null, "SELECT DocumentNo FROM M_InOut WHERE M_InOut_ID=?", created));
		assertEquals(1, DB.getSQLValue(null, "SELECT COUNT(*) FROM M_InOutLine WHERE M_InOut_ID=?", created));
		assertEquals(kept, DB.getSQLValue(null, "SELECT M_InOutLine_ID FROM C_InvoiceLine WHERE C_InvoiceLine_ID=?", lines[1]));

		ProcessInfo again = runProcess("C_Invoice_CreateInOut", MInvoice.Table_ID, invoice, "M_Warehouse_ID", warehouse);
		assertTrue(again.isError());
		assertEquals(created, DB.getSQLValue(null, shipmentOf, lines[0]));
	}
}
