/*
 * Checks the process that recalculates customers' used credit and open balance. Given one partner,
 * it updates that customer's SO_CreditUsed and TotalOpenBalance, and it refuses a partner that is
 * not a customer. Run from an AJ_CreditConfiguration record, it recalculates every customer, not
 * only the partner given, and sets the credit status.
 */
package org.telnolia.process.financial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.compiere.model.MTable;
import org.compiere.process.ProcessInfo;
import org.junit.jupiter.api.Test;
import org.telnolia.process.ProcessTestBase;

class EKProcessCreditUsedUpdateTest extends ProcessTestBase {

	private static void invoice(int partner, int docType, int total) {
		// The invoices are inserted inactive, yet the test expects their totals in the credit
		// used.
		insert("C_Invoice", "AD_Org_ID", ORG, "C_BPartner_ID", partner, "IsSOTrx", true, "DocStatus", "CO",
				"C_DocType_ID", docType, "GrandTotal", BigDecimal.valueOf(total), "C_Currency_ID", currency(), "IsActive", false);
	}

	@Test
	void recalculatesTheCreditUsedOfOneCustomerAndRefusesAPartnerThatIsNoCustomer() {
		int sales = docType("Factura CUU", "ARI", true);
		// Credit limit 1000 with status "O"; the invoices below stay within it.
		int customer = partner("CUU-1", "SO_CreditLimit", BigDecimal.valueOf(1000), "SOCreditStatus", "O");
		invoice(customer, sales, 700);
		invoice(customer, sales, 200);
		// A 300 receipt: the open balance is expected at 900 − 300 = 600, while the credit used
		// stays at 700 + 200 = 900.
		insert("C_Payment", "AD_Org_ID", ORG, "C_BPartner_ID", customer, "IsReceipt", true, "DocStatus", "CO",
				"PayAmt", BigDecimal.valueOf(300), "C_Currency_ID", currency());
		// Same masters as a customer, but with IsCustomer turned off, which triggers the refusal.
		int vendor = partner("CUU-2", "IsCustomer", false);

		ProcessInfo info = runProcess("EKProcessCreditUsedUpdate", 0, 0, "C_BPartner_ID", customer);

		assertEquals("Crédito actualizado de 1 socios de negocio.", info.getSummary());
		assertEquals(0, amount("C_BPartner", customer, "SO_CreditUsed").compareTo(BigDecimal.valueOf(900)));
		assertEquals(0, amount("C_BPartner", customer, "TotalOpenBalance").compareTo(BigDecimal.valueOf(600)));

		ProcessInfo refused = runProcess("EKProcessCreditUsedUpdate", 0, 0, "C_BPartner_ID", vendor);
		assertTrue(refused.isError() && refused.getSummary().contains("no es un cliente"), refused.getSummary());
	}

	@Test
	void fromACreditConfigurationEveryCustomerIsRecalculated() {
		int sales = docType("Factura CUU-C", "ARI", true);
		// A limit of 100 against a 150 invoice is why the status is expected to become "H".
		int customer = partner("CUU-3", "SO_CreditLimit", BigDecimal.valueOf(100), "SOCreditStatus", "O");
		invoice(customer, sales, 150);
		int configuration = insert("AJ_CreditConfiguration", "AD_Org_ID", ORG, "Name", "Crédito CUU");

		// The partner given is CUU-4, yet CUU-3 is recalculated, because a run from a
		// configuration record covers every customer.
		ProcessInfo info = runProcess("EKProcessCreditUsedUpdate", MTable.getTable_ID("AJ_CreditConfiguration"),
				configuration, "C_BPartner_ID", partner("CUU-4"));

		assertTrue(info.getSummary().startsWith("Crédito actualizado de "), info.getSummary());
		assertEquals(0, amount("C_BPartner", customer, "SO_CreditUsed").compareTo(BigDecimal.valueOf(150)));
		assertEquals("H", value("C_BPartner", customer, "SOCreditStatus"));
	}
}
