/*
 * Tests the process that sets each product line of an invoice to a percentage of its original
 * quantity, and its refusal when the role has lost access. The draft invoice has two product lines
 * and one charge line. Runs at 50 and then 25 percent show that the base is kept from the first
 * run, not taken from the reduced quantity. The access check prepares an instance before
 * deactivating the role's process access, runs it, and restores the access in finally so later
 * tests keep it.
 */
package org.telnolia.processInvoiceAdvance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.compiere.model.MInvoice;
import org.compiere.model.MPInstance;
import org.compiere.model.MProcess;
import org.compiere.model.MRole;
import org.compiere.process.ProcessInfo;
import org.compiere.process.ServerProcessCtl;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;
import org.telnolia.process.ProcessTestBase;

class EKProcessPercentInvoiceQtyTest extends ProcessTestBase {
	private static final Timestamp TODAY = new Timestamp(System.currentTimeMillis());

	/**
	 * A product line priced at 10 with net amount 10 × quantity, using the product's own UOM.
	 */
	private static int line(int invoice, int lineNo, int product, int quantity) {
		int uom = DB.getSQLValue(null, "SELECT C_UOM_ID FROM M_Product WHERE M_Product_ID=?", product);
		return insert("C_InvoiceLine", "AD_Org_ID", ORG, "C_Invoice_ID", invoice, "Line", lineNo, "M_Product_ID", product,
				"C_UOM_ID", uom, "QtyEntered", BigDecimal.valueOf(quantity), "QtyInvoiced", BigDecimal.valueOf(quantity),
				"PriceEntered", BigDecimal.TEN, "PriceActual", BigDecimal.TEN, "PriceList", BigDecimal.TEN,
				"C_Tax_ID", tax("IVA PIQ", 19), "LineNetAmt", BigDecimal.valueOf(10 * quantity), "TaxAmt", BigDecimal.ZERO);
	}

	/**
	 * Reads QtyInvoiced back with SQL, so it reflects what the process wrote.
	 */
	private static BigDecimal quantity(int line) {
		return DB.getSQLValueBD(null, "SELECT QtyInvoiced FROM C_InvoiceLine WHERE C_InvoiceLine_ID=?", line);
	}

	private static ProcessInfo percent(int invoice, int percent) {
		return runProcess("EKProcessPercentInvoiceQty", MInvoice.Table_ID, invoice, "Percent", BigDecimal.valueOf(percent));
	}

	@Test
	void invoicesAPercentageOfEachLinesOriginalQuantityAndRefusesARoleWithoutTheProcess() {
		int invoice = insert("C_Invoice", "AD_Org_ID", ORG, "DocumentNo", "F-PIQ-1", "C_BPartner_ID", partner("PIQ-1"),
				"IsSOTrx", true, "C_DocType_ID", docType("Factura PIQ", "ARI", true), "DocStatus", "DR", "DocAction", "CO",
				"C_Currency_ID", currency(), "M_PriceList_ID", priceList(true), "DateInvoiced", TODAY, "DateAcct", TODAY);
		int eight = line(invoice, 10, product("PIQ-1"), 8), four = line(invoice, 20, product("PIQ-2"), 4);
		// A charge line without product; it is expected to stay at quantity 1 and is not among the
		// 2 lines the summary counts.
		int charge = insert("C_InvoiceLine", "AD_Org_ID", ORG, "C_Invoice_ID", invoice, "Line", 30, "C_Charge_ID",
				insert("C_Charge", "Name", "Flete PIQ"), "QtyEntered", BigDecimal.ONE, "QtyInvoiced", BigDecimal.ONE,
				"C_Tax_ID", tax("IVA PIQ-C", 19), "LineNetAmt", BigDecimal.ZERO, "TaxAmt", BigDecimal.ZERO);

		ProcessInfo half = percent(invoice, 50);
		// The second run must apply 25% to the original 8 and 4, not to the halved 4 and 2.
		ProcessInfo quarter = percent(invoice, 25);

		assertEquals("Porcentaje 50% aplicado sobre la base original de 2 líneas.", half.getSummary());
		assertEquals("Porcentaje 25% aplicado sobre la base original de 2 líneas.", quarter.getSummary());
		// 25% of 8 is 2 and 25% of 4 is 1.
		assertEquals(0, quantity(eight).compareTo(BigDecimal.valueOf(2)));
		assertEquals(0, quantity(four).compareTo(BigDecimal.ONE));
		// The original quantity 8 is kept in AJ_PercentBase, while Percent holds the last
		// percentage applied.
		assertEquals("8", DB.getSQLValueString(null, "SELECT AJ_PercentBase FROM C_InvoiceLine WHERE C_InvoiceLine_ID=?", eight));
		assertEquals(0, DB.getSQLValueBD(null, "SELECT Percent FROM C_InvoiceLine WHERE C_InvoiceLine_ID=?", four)
				.compareTo(BigDecimal.valueOf(25)));
		assertEquals(0, quantity(charge).compareTo(BigDecimal.ONE));

		// the role loses the process once the run was prepared (the host refuses preparing it without access)
		int process = MProcess.getProcess_ID("EKProcessPercentInvoiceQty", null);
		MPInstance instance = new MPInstance(Env.getCtx(), process, invoice);
		instance.saveEx();
		// 100 percent would bring the lines back to 8 and 4 if the run were allowed.
		instance.createParameter(1, "Percent", BigDecimal.valueOf(100));
		String access = "UPDATE AD_Process_Access SET IsActive=? WHERE AD_Role_ID=? AND AD_Process_ID=?";
		DB.executeUpdateEx(access, new Object[] { "N", ROLE, process }, null);
		ProcessInfo refused = new ProcessInfo("EKProcessPercentInvoiceQty", process, MInvoice.Table_ID, invoice);
		refused.setAD_PInstance_ID(instance.getAD_PInstance_ID());
		refused.setAD_Client_ID(CLIENT);
		refused.setAD_User_ID(USER);
		try {
			// Reloads the role so the deactivated access is in force for this run.
			MRole.getDefault(Env.getCtx(), true);
			new ServerProcessCtl(null, refused, null).run();
		} finally {
			// Restores the access and reloads the role even when the run throws.
			DB.executeUpdateEx(access, new Object[] { "Y", ROLE, process }, null);
			MRole.getDefault(Env.getCtx(), true);
		}

		assertTrue(refused.isError() && refused.getSummary().contains("No tienes permiso para ejecutar el proceso de porcentaje."),
				refused.getSummary());
		// Quantity still 2, so the refused run changed nothing.
		assertEquals(0, quantity(eight).compareTo(BigDecimal.valueOf(2)));
	}
}
