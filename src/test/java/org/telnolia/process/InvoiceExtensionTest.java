/*
 * Checks the process that extends an invoice's due date. It changes the due date on the invoice's
 * C_InvoicePaySchedule, either by a number of extra days or to a final date. One test moves a
 * 30-day invoice to 45 days, then to 60, and expects a date of 50 to be refused with the due date
 * left alone. The other test checks that the process is offered on a C_Invoice tab only while the
 * sales invoice is unpaid.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.compiere.model.GridTab;
import org.compiere.model.MInvoice;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.compiere.util.TimeUtil;
import org.junit.jupiter.api.Test;

class InvoiceExtensionTest extends ProcessTestBase {
	/**
	 * The timestamp is cut to the start of the day so that equality with the stored DueDate holds.
	 */
	private static final Timestamp TODAY = TimeUtil.getDay(System.currentTimeMillis());

	private static Timestamp due(int invoice) {
		// The value is read from the first schedule row, and the first test asserts that only one
		// row exists.
		return DB.getSQLValueTS(null, "SELECT DueDate FROM C_InvoicePaySchedule WHERE C_Invoice_ID=?", invoice);
	}

	@Test
	void extendsTheDueDateByDaysThenToAFinalDateAndRefusesADateBeforeTheCurrentOne() {
		// NetDays 30 puts the first due date 30 days after the invoice date.
		int term = insert("C_PaymentTerm", "Value", "EXT-30", "Name", "30 días EXT", "NetDays", 30);
		int invoice = insert("C_Invoice", "AD_Org_ID", ORG, "DocumentNo", "F-EXT-1", "C_BPartner_ID", partner("EXT-1"),
				"IsSOTrx", true, "C_DocType_ID", docType("Factura EXT", "ARI", true), "DocStatus", "CO", "Processed", true,
				"C_Currency_ID", currency(), "M_PriceList_ID", priceList(true), "C_PaymentTerm_ID", term, "DateInvoiced", TODAY,
				"DateAcct", TODAY, "GrandTotal", BigDecimal.valueOf(100));

		// Adding 15 days to the 30 of the term gives a due date 45 days after today, with the full
		// 100 still due.
		ProcessInfo info = runProcess("InvoiceExtension", MInvoice.Table_ID, invoice, "AdditionalDays", BigDecimal.valueOf(15));

		// The date is formatted as a LocalDate, so the summary shows only the day, in ISO form.
		assertEquals("Factura F-EXT-1: vencimiento prorrogado al " + TimeUtil.addDays(TODAY, 45).toLocalDateTime().toLocalDate(),
				info.getSummary());
		assertEquals(TimeUtil.addDays(TODAY, 45), due(invoice));
		assertEquals(0, DB.getSQLValueBD(null, "SELECT DueAmt FROM C_InvoicePaySchedule WHERE C_Invoice_ID=?", invoice)
				.compareTo(BigDecimal.valueOf(100)));

		// FinalDueDate sets an absolute date instead of adding days: 60 days after today.
		ProcessInfo moved = runProcess("InvoiceExtension", MInvoice.Table_ID, invoice, "FinalDueDate", TimeUtil.addDays(TODAY, 60));
		assertFalse(moved.isError(), moved.getSummary());
		assertEquals(TimeUtil.addDays(TODAY, 60), due(invoice));
		// The schedule is replaced rather than added to, so one row remains.
		assertEquals(1, DB.getSQLValue(null, "SELECT COUNT(*) FROM C_InvoicePaySchedule WHERE C_Invoice_ID=?", invoice));

		// 50 days falls before the current 60-day due date, so it must be refused and the date
		// stays at 60.
		ProcessInfo earlier = runProcess("InvoiceExtension", MInvoice.Table_ID, invoice, "FinalDueDate", TimeUtil.addDays(TODAY, 50));
		assertTrue(earlier.isError() && earlier.getSummary().contains("debe ser posterior al vencimiento actual"),
				earlier.getSummary());
		assertEquals(TimeUtil.addDays(TODAY, 60), due(invoice));
	}

	@Test
	void theProcessIsOfferedForAnUnpaidSalesInvoiceAndHiddenOnceItIsPaid() {
		int invoice = insert("C_Invoice", "AD_Org_ID", ORG, "DocumentNo", "F-EXT-2", "C_BPartner_ID", partner("EXT-2"),
				"IsSOTrx", true, "C_DocType_ID", docType("Factura EXT-2", "ARI", true), "DocStatus", "CO", "Processed", true,
				"C_Currency_ID", currency(), "DateInvoiced", TODAY, "GrandTotal", BigDecimal.valueOf(100), "IsPaid", false);
		GridTab tab = openTab("C_Invoice", 1);
		InvoiceExtension process = new InvoiceExtension();

		assertTrue(process.isPreconditionApplicable(at(tab, invoice)));
		update("C_Invoice", invoice, "IsPaid", true);
		// Without the refresh, the tab's buffer would still hold IsPaid = false and the
		// precondition would not change.
		tab.dataRefreshAll();
		assertFalse(process.isPreconditionApplicable(at(tab, invoice)));
		update("C_Invoice", invoice, "IsActive", false);
	}

	/**
	 * Navigates row by row until the current record is the invoice and returns the tab positioned
	 * there; it fails the test if no row matches.
	 */
	private static GridTab at(GridTab tab, int record) {
		for (int row = 0; row < tab.getRowCount(); row++)
			if (tab.navigate(row) >= 0 && tab.getRecord_ID() == record)
				return tab;
		throw new AssertionError("La factura " + record + " no está en la pestaña");
	}
}
