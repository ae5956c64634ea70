/*
 * Checks the credit-limit reset process before and after a client is named in setting
 * EK_RESET_CREDITLIMIT_CLIENT_ID. While the setting is unset, the run only reports that it is
 * missing. Once it names the test client, customers' limits drop to 0 with credit status X, a
 * partner that is not a customer keeps its 300, and the held customer's pending item is resolved
 * with a limit of 0.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.compiere.process.ProcessInfo;
import org.junit.jupiter.api.Test;

class EKProcessResetCreditLimitTest extends ProcessTestBase {

	@Test
	void resetsTheLimitsOfTheConfiguredClientsCustomersAndResolvesTheirPendingItemsOnlyOnceAClientIsConfigured() {
		int held = partner("RCL-1", "SO_CreditLimit", BigDecimal.valueOf(500), "SOCreditStatus", "H");
		int open = partner("RCL-2", "SO_CreditLimit", BigDecimal.valueOf(800), "SOCreditStatus", "O");
		// IsCustomer false makes this partner one the reset must leave alone.
		int vendor = partner("RCL-3", "SO_CreditLimit", BigDecimal.valueOf(300), "IsCustomer", false);
		// Starts with Status P on the held customer and is expected to become R after the
		// configured run.
		int pending = insert("AJ_CreditPending", "C_BPartner_ID", held, "Kind", "C", "Status", "P");

		// the shipped setting names no client yet: nothing changes
		ProcessInfo unconfigured = runProcess("EKProcessResetCreditLimit");
		assertTrue(unconfigured.getSummary().contains("EK_RESET_CREDITLIMIT_CLIENT_ID"), unconfigured.getSummary());
		// The unchanged 800 shows the unconfigured run touched nothing.
		assertEquals(0, amount("C_BPartner", open, "SO_CreditLimit").compareTo(BigDecimal.valueOf(800)));

		setting("EK_RESET_CREDITLIMIT_CLIENT_ID", String.valueOf(CLIENT));
		ProcessInfo info = runProcess("EKProcessResetCreditLimit");

		assertTrue(info.getSummary().endsWith("(Cliente: " + CLIENT + ")"), info.getSummary());
		for (int customer : new int[] { held, open }) {
			assertEquals(0, amount("C_BPartner", customer, "SO_CreditLimit").signum());
			assertEquals("X", value("C_BPartner", customer, "SOCreditStatus"));
		}
		assertEquals(0, amount("C_BPartner", vendor, "SO_CreditLimit").compareTo(BigDecimal.valueOf(300)));
		assertEquals("R", value("AJ_CreditPending", pending, "Status"));
		assertEquals(0, amount("AJ_CreditPending", pending, "SO_CreditLimit").signum());
	}
}
