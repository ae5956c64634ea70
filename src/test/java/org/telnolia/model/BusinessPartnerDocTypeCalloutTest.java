/*
 * Checks that the business partner callout on the order window's C_BPartner_ID field sets
 * C_DocTypeTarget_ID. It takes the partner's C_DocType_ID when the window's IsSOTrx context is Y
 * and C_DocTypePO when it is N. A partner with neither type leaves the current target unchanged.
 */
package org.telnolia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.compiere.model.GridTab;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

class BusinessPartnerDocTypeCalloutTest extends HostTestBase {
	/**
	 * The window number under which the tab is opened and under which IsSOTrx is set in the
	 * context; the callout reads it from there.
	 */
	private static final int WINDOW = 9;

	private static void change(GridTab tab, int partner) {
		tab.setValue("C_BPartner_ID", partner);
		// processFieldChange returns the callout's error text, so an empty string means the
		// callout ran without failing.
		assertEquals("", tab.processFieldChange(tab.getField("C_BPartner_ID")));
	}

	@Test
	void theBusinessPartnerSetsTheSalesOrPurchaseTargetDocTypeOfTheWindow() {
		int sales = insert("C_DocType", "Name", "Factura afecta", "DocBaseType", "ARI", "IsSOTrx", true);
		int purchase = insert("C_DocType", "Name", "Factura de compra", "DocBaseType", "API");
		int partner = insert("C_BPartner", "Value", "CALL-1", "Name", "Cliente callout", "C_DocType_ID", sales,
				"C_DocTypePO", purchase);
		GridTab order = openTab("C_Order", WINDOW);
		assertTrue(order.getField("C_BPartner_ID").getCallout().contains(
				"org.telnolia.model.BusinessPartnerDocTypeCallout.bPartner"));
		order.dataNew(false);

		// The same partner gives different results only because this context flag is switched
		// between calls.
		Env.setContext(Env.getCtx(), WINDOW, "IsSOTrx", "Y");
		change(order, partner);
		assertEquals(sales, order.getValue("C_DocTypeTarget_ID"));
		Env.setContext(Env.getCtx(), WINDOW, "IsSOTrx", "N");
		change(order, partner);
		assertEquals(purchase, order.getValue("C_DocTypeTarget_ID"));

		// A partner without document types leaves the window's one as it is.
		change(order, insert("C_BPartner", "Value", "CALL-2", "Name", "Sin tipos"));
		assertEquals(purchase, order.getValue("C_DocTypeTarget_ID"));
	}
}
