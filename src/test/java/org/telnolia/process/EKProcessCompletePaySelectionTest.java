/*
 * Completes pay selections through EKProcessCompletePaySelection and checks the single payment
 * each one makes. The helpers share instance state: selection() sets the bank account, the reused
 * vendor and the current selection; line() numbers lines on that selection through the line
 * counter; invoice() bills that vendor. So selection() must run before the other two. One test
 * pays two invoices, then sees a second selection of an already paid invoice refused before any
 * payment. The other two put cash lines on open cash journals and check that each journal is
 * completed once.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.compiere.model.MPaySelection;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.Test;

class EKProcessCompletePaySelectionTest extends ProcessTestBase {
	private static final Timestamp TODAY = new Timestamp(System.currentTimeMillis());
	/**
	 * line counts lines across the whole test, so numbering continues on a later selection: 10 and
	 * 20 on the first, then 30 on the next.
	 */
	private int account, vendor, selection, line;

	/** A pay selection to the vendor from a bank account of the test organization. */
	private void selection(String code, int total) {
		// Registers document types of base types APP and CMA under names unique to the code.
		docType("Pago " + code, "APP", false);
		docType("Asignación " + code, "CMA", false);
		int bank = insert("C_Bank", "Name", "Banco " + code, "RoutingNo", code);
		account = insert("C_BankAccount", "AD_Org_ID", ORG, "C_Bank_ID", bank, "AccountNo", code, "C_Currency_ID",
				currency(), "BankAccountType", "C", "CurrentBalance", BigDecimal.ZERO);
		// The vendor is created on the first call only, so a later selection in the same test pays
		// the same vendor and its invoices.
		if (vendor == 0)
			vendor = partner(code);
		// TotalAmt is the caller's sum of the lines it will add, e.g. 160 for invoices of 100 and
		// 60.
		selection = insert("C_PaySelection", "AD_Org_ID", ORG, "Name", "Nómina " + code, "C_DocType_ID",
				docType("Nómina " + code, "APP", false), "C_BankAccount_ID", account, "C_BPartner_ID", vendor, "PayDate", TODAY,
				"DateDoc", TODAY, "TotalAmt", BigDecimal.valueOf(total), "DocStatus", "DR", "DocAction", "CO", "C_Currency_ID", currency());
	}

	private int invoice(String documentNo, int total) {
		return insert("C_Invoice", "AD_Org_ID", ORG, "DocumentNo", documentNo, "C_BPartner_ID", vendor, "IsSOTrx", false,
				"C_DocType_ID", docType("Factura " + documentNo, "API", false), "DocStatus", "CO", "Processed", true,
				"C_Currency_ID", currency(), "M_PriceList_ID", priceList(false), "DateInvoiced", TODAY, "DateAcct", TODAY,
				"GrandTotal", BigDecimal.valueOf(total));
	}

	private int line(Object... columnsAndValues) {
		// ++line runs before the multiply, giving 10 for the first line and 20 for the second.
		int id = insert("C_PaySelectionLine", "AD_Org_ID", ORG, "C_PaySelection_ID", selection, "Line", 10 * ++line,
				"IsSOTrx", false, "PaymentRule", "S", "DiscountAmt", BigDecimal.ZERO, "DifferenceAmt", BigDecimal.ZERO,
				"C_BPartner_ID", vendor);
		// The caller's columns are applied by an update after the insert, adding C_Invoice_ID or
		// C_Cash_ID and the amounts on top of the fixed defaults.
		update("C_PaySelectionLine", id, columnsAndValues);
		return id;
	}

	/** An open cash journal of a new cash book of the test organization. */
	private static int cashJournal(String name) {
		// The journal starts as a draft with DocAction CO, so a DocStatus of CO afterwards shows
		// the process completed it.
		docType(name, "CMC", false);
		int book = insert("C_CashBook", "AD_Org_ID", ORG, "Name", name, "C_Currency_ID", currency());
		return insert("C_Cash", "AD_Org_ID", ORG, "C_CashBook_ID", book, "Name", name, "StatementDate", TODAY,
				"DateAcct", TODAY, "DocStatus", "DR", "DocAction", "CO", "BeginningBalance", BigDecimal.ZERO);
	}

	@Test
	void paysTheSelectedInvoicesWithOnePaymentAllocatedToEachAndRefusesAnInvoiceAlreadyPaid() {
		selection("PSL-1", 160);
		int first = invoice("FP-PSL-1", 100), second = invoice("FP-PSL-2", 60);
		line("C_Invoice_ID", first, "PayAmt", BigDecimal.valueOf(100), "OpenAmt", BigDecimal.valueOf(100));
		line("C_Invoice_ID", second, "PayAmt", BigDecimal.valueOf(60), "OpenAmt", BigDecimal.valueOf(60));

		ProcessInfo info = runProcess("EKProcessCompletePaySelection", MPaySelection.Table_ID, selection);

		// The process writes its payment back onto the selection; the remaining checks start from
		// this id.
		int payment = DB.getSQLValue(null, "SELECT C_Payment_ID FROM C_PaySelection WHERE C_PaySelection_ID=?", selection);
		assertEquals("Se genera pago N°" + value("C_Payment", payment, "DocumentNo"), info.getSummary());
		assertEquals("CO", value("C_Payment", payment, "DocStatus"));
		assertEquals(selection, DB.getSQLValue(null, "SELECT C_PaySelection_ID FROM C_Payment WHERE C_Payment_ID=?", payment));
		// compareTo ignores scale, so a stored 160.00 still equals 160.
		assertEquals(0, amount("C_Payment", payment, "PayAmt").compareTo(BigDecimal.valueOf(160)));
		assertEquals("CO", value("C_PaySelection", selection, "DocStatus"));
		// Exactly one allocation row per invoice, two in all, under the one payment.
		for (int invoice : new int[] { first, second })
			assertEquals(1, DB.getSQLValue(null, "SELECT COUNT(*) FROM C_PaymentAllocate WHERE C_Payment_ID=? AND C_Invoice_ID=?",
					payment, invoice));

		// the first invoice is paid now: a new selection of it is refused before any payment
		int paid = selection;
		selection("PSL-2", 100);
		line("C_Invoice_ID", first, "PayAmt", BigDecimal.valueOf(100), "OpenAmt", BigDecimal.valueOf(100));
		ProcessInfo refused = runProcess("EKProcessCompletePaySelection", MPaySelection.Table_ID, selection);
		assertTrue(refused.isError() && refused.getSummary().contains("FP-PSL-1 no está completa o ya está pagada"),
				refused.getSummary());
		// No payment points to the refused selection, so the refusal came before any payment was
		// saved.
		assertEquals(0, DB.getSQLValue(null, "SELECT COUNT(*) FROM C_Payment WHERE C_PaySelection_ID=?", selection));
		assertTrue(paid != selection);
	}

	/**
	 * A cash line moves the payment's amount to its open cash journal. (This host refuses a payment
	 * whose allocations do not add up to its amount, so a selection mixing invoices and cash lines
	 * is refused when the payment completes.)
	 */
	@Test
	void aCashLinePutsThePaymentInItsOpenCashJournalWhichIsCompleted() {
		selection("PSL-3", 30);
		int cash = cashJournal("Caja PSL-3");
		// With OpenAmt 0 and no invoice, the line pays only into the cash journal.
		line("C_Cash_ID", cash, "PayAmt", BigDecimal.valueOf(30), "OpenAmt", BigDecimal.ZERO);

		ProcessInfo info = runProcess("EKProcessCompletePaySelection", MPaySelection.Table_ID, selection);

		int payment = DB.getSQLValue(null, "SELECT C_Payment_ID FROM C_PaySelection WHERE C_PaySelection_ID=?", selection);
		assertEquals("Se genera pago N°" + value("C_Payment", payment, "DocumentNo"), info.getSummary());
		assertEquals("CO", value("C_Cash", cash, "DocStatus"));
		// CashType 'T' picks the transfer line the payment adds; its 30 equals the line's PayAmt.
		assertEquals(0, DB.getSQLValueBD(null, "SELECT Amount FROM C_CashLine WHERE C_Cash_ID=? AND CashType='T'", cash)
				.compareTo(BigDecimal.valueOf(30)));
	}

	@Test
	void twoCashLinesOfOneJournalCompleteItOnce() {
		selection("PSL-4", 50);
		int cash = cashJournal("Caja PSL-4");
		// Two lines of 30 and 20 on one journal, totalling the selection's 50.
		line("C_Cash_ID", cash, "PayAmt", BigDecimal.valueOf(30), "OpenAmt", BigDecimal.ZERO);
		line("C_Cash_ID", cash, "PayAmt", BigDecimal.valueOf(20), "OpenAmt", BigDecimal.ZERO);

		ProcessInfo info = runProcess("EKProcessCompletePaySelection", MPaySelection.Table_ID, selection);

		assertEquals("CO", value("C_Cash", cash, "DocStatus"), info.getSummary());
		// completing the journal makes one transfer payment a line: completed twice, it would make four
		assertEquals(2, DB.getSQLValue(null, "SELECT COUNT(*) FROM C_Payment WHERE DocumentNo='Caja PSL-4'"));
	}
}
