/*
 * Runs the shipment-to-invoice association process once over two completed sales invoices of one
 * partner. The first invoice's line carries an order line that a completed shipment line also
 * carries; the second invoice's line has no order line. The checks read the link in both
 * directions: the invoice line's M_InOutLine_ID and the shipment line's C_InvoiceLine_ID. The line
 * without an order line must keep no shipment and be named in the log for review.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

class EKProcessAssociateShipmentToInvoiceTest extends HostTestBase {
	private static final BigDecimal FIVE = BigDecimal.valueOf(5);
	/**
	 * Taken once when the class loads, so every row the test inserts shares one date.
	 */
	private static final Timestamp TODAY = new Timestamp(System.currentTimeMillis());

	/** A completed sales invoice with one line of 5 units; returns the line. */
	private static int invoiceLine(String documentNo, int partner, int orderLine, int product) {
		// Each call inserts its own tax row. The invoice goes in already completed and processed,
		// with 5 units at 10 to match the shipment line's 5.
		int currency = currency("CLP", 0);
		int tax = insert("C_Tax", "Name", "IVA", "Rate", BigDecimal.valueOf(19));
		int invoice = insert("C_Invoice", "DocumentNo", documentNo, "C_BPartner_ID", partner, "IsSOTrx", true,
				"DocStatus", "CO", "Processed", true, "C_Currency_ID", currency, "DateInvoiced", TODAY);
		return insert("C_InvoiceLine", "C_Invoice_ID", invoice, "Line", 10, "C_OrderLine_ID", orderLine,
				"M_Product_ID", product, "QtyInvoiced", FIVE, "QtyEntered", FIVE, "PriceActual", BigDecimal.TEN,
				"PriceEntered", BigDecimal.TEN, "PriceList", BigDecimal.TEN, "C_Tax_ID", tax);
	}

	@Test
	void linksTheInvoiceLineToTheShipmentOfItsOrderLineAndLeavesALineWithoutOrderLineForReview() {
		int partner = insert("C_BPartner", "Value", "CLI", "Name", "Cliente");
		int product = insert("M_Product", "Value", "P1", "Name", "Producto");
		int orderLine = insert("C_OrderLine", "M_Product_ID", product, "QtyOrdered", FIVE);
		int billed = invoiceLine("F-1", partner, orderLine, product);
		int unordered = invoiceLine("F-2", partner, 0, product);
		int shipment = insert("M_InOut", "DocumentNo", "E-1", "C_BPartner_ID", partner, "IsSOTrx", true,
				"DocStatus", "CO", "MovementDate", TODAY);
		// The only thing tying this shipment line to the billed line is the shared order line and
		// product.
		int shipped = insert("M_InOutLine", "M_InOut_ID", shipment, "Line", 10, "C_OrderLine_ID", orderLine,
				"M_Product_ID", product, "MovementQty", FIVE);

		ProcessInfo info = runProcess("EKProcessAssociateShipmentToInvoice");

		assertFalse(info.isError(), info.getSummary());
		String sql = "SELECT COALESCE(M_InOutLine_ID,0) FROM C_InvoiceLine WHERE C_InvoiceLine_ID=?";
		assertEquals(shipped, DB.getSQLValue(null, sql, billed));
		// COALESCE turns a null link into 0, so an untouched line reads 0.
		assertEquals(0, DB.getSQLValue(null, sql, unordered));
		assertEquals(billed, DB.getSQLValue(null, "SELECT C_InvoiceLine_ID FROM M_InOutLine WHERE M_InOutLine_ID=?", shipped));
		String summary = info.getSummary(), log = info.getLogInfo();
		// the run reviews every open sales invoice of the client, other tests' too: only ours changes
		assertTrue(summary.contains(" | Con cambios: 1 | "), summary);
		assertTrue(summary.contains("Sin línea de orden: "), summary);
		assertTrue(log.contains("Factura F-2 (ID ") && log.contains("REQUIERE REVISIÓN"), log);
	}
}
