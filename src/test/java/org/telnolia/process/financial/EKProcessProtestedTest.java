/*
 * Checks the cheque-protest process end to end inside the host. The test inserts completed,
 * reconciled receipt cheques and an open draft bank statement on one account, then runs the
 * process on each payment through the shared process runner. It reads the payment, statement and
 * partner rows back with SQL. The second protest of the first cheque must come after the first one
 * for the refusal to be checked.
 */
package org.telnolia.process.financial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.compiere.model.MPayment;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.Test;
import org.telnolia.process.ProcessTestBase;

class EKProcessProtestedTest extends ProcessTestBase {
	private static final Timestamp TODAY = new Timestamp(System.currentTimeMillis());

	/**
	 * Inserts a completed, processed and reconciled cheque receipt (tender type K) dated today in
	 * the test org and returns its ID; each call makes its own ARR document type named after the
	 * document number.
	 */
	private static int cheque(int account, int partner, String documentNo, int amount) {
		return insert("C_Payment", "AD_Org_ID", ORG, "DocumentNo", documentNo, "C_DocType_ID", docType("Cobro " + documentNo,
				"ARR", true), "C_BankAccount_ID", account, "C_BPartner_ID", partner, "IsReceipt", true, "TenderType", "K",
				"DocStatus", "CO", "Processed", true, "IsReconciled", true, "PayAmt", BigDecimal.valueOf(amount),
				"C_Currency_ID", currency(), "DateTrx", TODAY, "DateAcct", TODAY);
	}

	/**
	 * Runs the process with the payment as its record on the C_Payment table; no parameters are
	 * passed.
	 */
	private static ProcessInfo protest(int payment) {
		return runProcess("EKProcessProtested", MPayment.Table_ID, payment);
	}

	/**
	 * The statement line has no payment, which this host refuses to complete (MBankStatement.completeIt
	 * wants a payment on every line), so the protest is registered on the account's open statement.
	 */
	@Test
	void protestsAChequeOnTheOpenStatementOfItsAccountAndRefusesAChequeAlreadyProtested() {
		int bank = insert("C_Bank", "Name", "Banco PRT", "RoutingNo", "PRT");
		int account = insert("C_BankAccount", "AD_Org_ID", ORG, "C_Bank_ID", bank, "AccountNo", "PRT-1", "C_Currency_ID",
				currency(), "BankAccountType", "C", "CurrentBalance", BigDecimal.ZERO);
		int charge = insert("C_Charge", "AD_Org_ID", 0, "Name", "Cheque protestado PRT", "ChargeAmt", BigDecimal.ZERO);
		int customer = partner("PRT-1");
		int first = cheque(account, customer, "CH-PRT-1", 250), second = cheque(account, customer, "CH-PRT-2", 40);
		// A draft, unprocessed statement of the same account, which is where both protest lines
		// are expected to land.
		int open = insert("C_BankStatement", "AD_Org_ID", ORG, "C_BankAccount_ID", account, "Name", "Abierto PRT",
				"StatementDate", TODAY, "DocStatus", "DR", "DocAction", "CO", "Processed", false, "C_DocType_ID",
				docType("Extracto PRT", "CMB", false));

		ProcessInfo info = protest(first);
		protest(second);

		assertTrue(info.getSummary().startsWith("Se agregó línea de protesto en estado de cuenta existente"), info.getSummary());
		assertEquals("Y", value("C_Payment", first, "AJF_IsProtested"));
		assertEquals(0, amount("C_Payment", first, "OpenAmt").compareTo(BigDecimal.valueOf(250)));
		// Each protest adds a negative line with the charge, so the two cheques sum to -250 + -40
		// = -290.
		assertEquals(0, DB.getSQLValueBD(null, "SELECT SUM(StmtAmt) FROM C_BankStatementLine WHERE C_BankStatement_ID=?"
				+ " AND C_Charge_ID=?", open, charge).compareTo(BigDecimal.valueOf(-290)));
		// Each protest appends its text to the statement description, joined with "-" in the order
		// the cheques were protested.
		assertEquals("Protesto del pago N°CH-PRT-1-Protesto del pago N°CH-PRT-2", value("C_BankStatement", open, "Description"));
		// the protested cheques are owed again: they count in the customer's credit used
		assertEquals(0, amount("C_BPartner", customer, "SO_CreditUsed").compareTo(BigDecimal.valueOf(290)));

		// Running the process again on the already protested cheque must end as an error rather
		// than add another line.
		ProcessInfo again = protest(first);
		assertTrue(again.isError() && again.getSummary().contains("Pago ya está protestado"), again.getSummary());
	}
}
