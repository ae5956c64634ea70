/*
 * Voids completed sales invoices in place through EKProcessVoidInvoice. The first test builds a
 * two-line invoice: one line is tied to an order line and a shipment line with an invoice match,
 * and there are tax and accounting rows for both the invoice and the match. It then checks that
 * every link and amount is undone and the document is renamed with a -VOID-0 suffix. The second
 * test closes the ARI period and expects a refusal that leaves the invoice completed, reopening
 * the period afterwards.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.compiere.model.MInvoice;
import org.compiere.process.ProcessInfo;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.junit.jupiter.api.Test;

class EKProcessVoidInvoiceTest extends ProcessTestBase {
	/**
	 * Taken once at class load, so every row the tests insert shares one date.
	 */
	private static final Timestamp TODAY = new Timestamp(System.currentTimeMillis());
	private static final BigDecimal FIVE = BigDecimal.valueOf(5);

	private static int invoice(String documentNo, int partner) {
		// Stored as completed, processed and posted, with totals of 150.
		return insert("C_Invoice", "AD_Org_ID", ORG, "DocumentNo", documentNo, "C_BPartner_ID", partner,
				"C_BPartner_Location_ID", location(partner), "IsSOTrx", true, "C_DocType_ID", docType("Factura " + documentNo,
						"ARI", true), "C_DocTypeTarget_ID", 0, "DocStatus", "CO", "DocAction", "CL", "Processed", true,
				"Posted", true, "C_Currency_ID", currency(), "M_PriceList_ID", priceList(true), "DateInvoiced", TODAY, "DateAcct", TODAY,
				"TotalLines", BigDecimal.valueOf(150), "GrandTotal", BigDecimal.valueOf(150), "IsActive", false);
	}

	private static int line(int invoice, int lineNo, int orderLine, int shipmentLine, int product) {
		// Each line bills 5 at 10, net 50. Passing 0 for the order or shipment line leaves that
		// link unset.
		return insert("C_InvoiceLine", "AD_Org_ID", ORG, "C_Tax_ID", tax("IVA VOI", 19), "C_Invoice_ID", invoice, "Line", lineNo, "C_OrderLine_ID", orderLine,
				"M_InOutLine_ID", shipmentLine, "M_Product_ID", product, "QtyInvoiced", FIVE, "QtyEntered", FIVE,
				"PriceActual", BigDecimal.TEN, "PriceEntered", BigDecimal.TEN, "PriceList", BigDecimal.TEN,
				"LineNetAmt", BigDecimal.valueOf(50), "Processed", true);
	}

	@Test
	void voidsACompletedInvoiceInPlaceReleasingItsShipmentOrderMatchesAndAccounting() {
		int customer = partner("VOI-1");
		int product = product("VOI-1");
		// QtyInvoiced 5 is the quantity the void must give back, bringing it to 0.
		int orderLine = insert("C_OrderLine", "AD_Org_ID", ORG, "M_Product_ID", product, "QtyOrdered", BigDecimal.TEN,
				"QtyInvoiced", FIVE);
		int locator = locator("VOI-1");
		int shipment = insert("M_InOut", "AD_Org_ID", ORG, "C_BPartner_ID", customer, "IsSOTrx", true, "DocStatus", "CO",
				"MovementDate", TODAY, "M_Warehouse_ID", warehouse(locator));
		// IsInvoiced is true, so the void must turn it back to N.
		int shipped = insert("M_InOutLine", "AD_Org_ID", ORG, "M_InOut_ID", shipment, "C_OrderLine_ID", orderLine,
				"M_Product_ID", product, "MovementQty", FIVE, "IsInvoiced", true, "M_Locator_ID", locator);
		int invoice = invoice("F-VOI-1", customer);
		int matched = line(invoice, 10, orderLine, shipped, product);
		int other = line(invoice, 20, 0, 0, product);
		// A processed match of 5 between the first line and the shipment line, which the void must
		// delete.
		int match = insert("M_MatchInv", "AD_Org_ID", ORG, "C_InvoiceLine_ID", matched, "M_InOutLine_ID", shipped,
				"M_Product_ID", product, "Qty", FIVE, "DateTrx", TODAY, "Processed", true);
		insert("C_InvoiceTax", "AD_Org_ID", ORG, "C_Invoice_ID", invoice, "C_Tax_ID", tax("IVA VOI", 19),
				"TaxBaseAmt", BigDecimal.valueOf(150), "TaxAmt", BigDecimal.valueOf(28));
		int matchTable = DB.getSQLValue(null, "SELECT AD_Table_ID FROM AD_Table WHERE TableName='M_MatchInv'");
		// One statement serves both accounting rows, each a 150 debit, differing only in table and
		// record.
		String fact = "INSERT INTO Fact_Acct (Fact_Acct_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated,"
				+ " UpdatedBy, AD_Table_ID, Record_ID, AmtAcctDr, AmtAcctCr, DateAcct, PostingType)"
				+ " VALUES (nextval('fact_acct_seq'), ?, ?, 'Y', now(), 100, now(), 100, ?, ?, 150, 0, ?, 'A')";
		DB.executeUpdateEx(fact, new Object[] { CLIENT, ORG, MInvoice.Table_ID, invoice, TODAY }, null);
		DB.executeUpdateEx(fact, new Object[] { CLIENT, ORG, matchTable, match, TODAY }, null);

		ProcessInfo info = runProcess("EKProcessVoidInvoice", MInvoice.Table_ID, invoice);

		assertEquals("Documento anulado", info.getSummary());
		assertEquals("VO", value("C_Invoice", invoice, "DocStatus"));
		// The void keeps the row and appends -VOID-0 to its number.
		assertEquals("F-VOI-1-VOID-0", value("C_Invoice", invoice, "DocumentNo"));
		assertEquals(0, amount("C_Invoice", invoice, "GrandTotal").signum());
		// Both lines are zeroed, not only the matched one.
		for (int line : new int[] { matched, other }) {
			assertEquals(0, amount("C_InvoiceLine", line, "QtyInvoiced").signum());
			assertEquals(0, amount("C_InvoiceLine", line, "LineNetAmt").signum());
		}
		assertEquals(0, DB.getSQLValue(null, "SELECT COALESCE(M_InOutLine_ID,0) FROM C_InvoiceLine WHERE C_InvoiceLine_ID=?",
				matched));
		assertEquals("N", value("M_InOutLine", shipped, "IsInvoiced"));
		assertEquals(0, amount("C_OrderLine", orderLine, "QtyInvoiced").signum());
		assertEquals(0, DB.getSQLValue(null, "SELECT COUNT(*) FROM M_MatchInv WHERE C_InvoiceLine_ID=?", matched));
		// No accounting remains for either the invoice or its match.
		assertEquals(0, DB.getSQLValue(null, "SELECT COUNT(*) FROM Fact_Acct WHERE (AD_Table_ID=? AND Record_ID=?)"
				+ " OR (AD_Table_ID=? AND Record_ID=?)", MInvoice.Table_ID, invoice, matchTable, match));
		assertEquals(0, DB.getSQLValueBD(null, "SELECT SUM(TaxAmt) FROM C_InvoiceTax WHERE C_Invoice_ID=?", invoice).signum());
	}

	@Test
	void refusesAnInvoiceWhosePeriodIsClosed() {
		int invoice = invoice("F-VOI-2", partner("VOI-2"));
		line(invoice, 10, 0, 0, product("VOI-2"));
		// Closes every ARI period control of the test client.
		String close = "UPDATE C_PeriodControl SET PeriodStatus=? WHERE AD_Client_ID=? AND DocBaseType='ARI'";
		DB.executeUpdateEx(close, new Object[] { "C", CLIENT }, null);
		// The cache is reset so the process reads the closed status rather than a cached open one.
		CacheMgt.get().reset();
		try {
			ProcessInfo info = runProcess("EKProcessVoidInvoice", MInvoice.Table_ID, invoice);

			assertTrue(info.isError() && info.getSummary().contains("No se puede anular el documento F-VOI-2 porque el período"),
					info.getSummary());
			// Refused before any change, so the invoice is still CO.
			assertEquals("CO", value("C_Invoice", invoice, "DocStatus"));
		} finally {
			// Reopened in finally, so later tests find the period open even if an assertion fails.
			DB.executeUpdateEx(close, new Object[] { "O", CLIENT }, null);
			CacheMgt.get().reset();
		}
	}
}
