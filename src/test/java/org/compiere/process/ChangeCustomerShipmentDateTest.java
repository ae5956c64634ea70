/*
 * Checks the process that moves the movement and accounting dates of a completed customer
 * shipment. The first test posts a shipment with one line, a cost detail of 400, a stock
 * transaction and a single fact of 10. It then runs the process and expects the shipment and its
 * transaction to take the new dates and its accounting to be replaced by two 400 facts on the new
 * accounting date. It also expects the window's process menu to offer the process for the shipment
 * but not for a receipt. The second test expects four refusals that leave the dates untouched.
 * ledger() has to run first because it prepares the documents and turns on client accounting,
 * which noClientAccounting removes after each test.
 */
package org.compiere.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.Year;

import org.adempiere.apps.toolbar.AProcessActionModel;
import org.compiere.model.GridTab;
import org.compiere.model.MInOut;
import org.compiere.model.MQuery;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

class ChangeCustomerShipmentDateTest extends HostTestBase {
	/**
	 * Three distinct days, so the test can tell which column took the movement date and which the
	 * accounting date.
	 */
	private static final Timestamp SHIPPED = day(10), MOVED = day(20), BOOKED = day(21);

	/** A day of April of the current year, whose period prepareDocuments opens. */
	private static Timestamp day(int day) {
		// Built at the start of the day so values read back compare equal to these timestamps.
		return Timestamp.valueOf(Year.now().atMonth(4).atDay(day).atStartOfDay());
	}

	/**
	 * The test client's accounting (the test base's ledger), posted by the client itself for this test;
	 * returns the schema, its cost type, the combinations of the expense and asset accounts and the two
	 * accounts.
	 */
	private static int[] ledger() {
		// Documents are prepared before client accounting is switched on, and the cache reset
		// makes later lookups read the new setting from the database.
		prepareDocuments();
		setting("CLIENT_ACCOUNTING", "Q");
		CacheMgt.get().reset();
		String account = "SELECT Account_ID FROM C_ValidCombination WHERE C_ValidCombination_ID=?";
		// Layout: schema, cost type, expense combination, asset combination, then the Account_ID
		// behind each combination, because Fact_Acct rows hold accounts rather than combinations.
		return new int[] { acctSchema, costType, accounts[0], accounts[1], DB.getSQLValue(null, account, accounts[0]),
				DB.getSQLValue(null, account, accounts[1]) };
	}

	@AfterEach
	void noClientAccounting() {
		// Removes only the test client's setting; the second test also calls this midway to run
		// its last case without client accounting.
		DB.executeUpdateEx("DELETE FROM AD_SysConfig WHERE Name='CLIENT_ACCOUNTING' AND AD_Client_ID=?", new Object[] { CLIENT }, null);
		CacheMgt.get().reset();
	}

	@Test
	void aCompletedCustomerShipmentAndItsAccountingTakeTheNewDatesAndTheMenuOffersItOnlyForCustomerShipments() {
		int[] ledger = ledger();
		int product = insert("M_Product", "Value", "CCSD-P", "Name", "Producto CCSD", "IsStocked", true, "ProductType", "I");
		// Maps COGS to the expense combination and the product asset to the asset combination, the
		// two accounts the reposted facts are checked on.
		insert("M_Product_Acct", "M_Product_ID", product, "C_AcctSchema_ID", ledger[0], "P_COGS_Acct", ledger[2],
				"P_Asset_Acct", ledger[3]);
		int warehouse = insert("M_Warehouse", "AD_Org_ID", ORG, "Value", "CCSD", "Name", "Bodega CCSD");
		int locator = insert("M_Locator", "AD_Org_ID", ORG, "M_Warehouse_ID", warehouse, "Value", "CCSD-1", "IsDefault", true);
		int customer = insert("C_BPartner", "Value", "CCSD", "Name", "Cliente CCSD", "IsCustomer", true);
		int shipmentType = insert("C_DocType", "Name", "Despacho CCSD", "DocBaseType", "MMS", "IsSOTrx", true);
		int order = insert("C_Order", "AD_Org_ID", ORG, "C_BPartner_ID", customer, "IsSOTrx", true, "DocStatus", "CO");
		int shipment = insert("M_InOut", "AD_Org_ID", ORG, "DocumentNo", "E-CCSD", "C_DocType_ID", shipmentType, "C_Order_ID", order,
				"C_BPartner_ID", customer, "IsSOTrx", true, "MovementType", "C-", "DocStatus", "CO", "DocAction", "CL",
				"Processed", true, "Posted", true, "MovementDate", SHIPPED, "DateAcct", SHIPPED, "M_Warehouse_ID", warehouse);
		int line = insert("M_InOutLine", "AD_Org_ID", ORG, "M_InOut_ID", shipment, "Line", 10, "M_Product_ID", product,
				"M_Locator_ID", locator, "MovementQty", BigDecimal.valueOf(4), "QtyEntered", BigDecimal.valueOf(4),
				"Processed", true);
		// The cost detail of 400 for 4 units shipped is the amount the reposted facts must carry,
		// unlike the old fact of 10.
		insert("M_CostDetail", "AD_Org_ID", ORG, "C_AcctSchema_ID", ledger[0], "M_Product_ID", product, "M_CostType_ID",
				ledger[1], "M_CostElement_ID", costElement, "M_InOutLine_ID", line, "Qty", BigDecimal.valueOf(-4),
				"CostAmt", BigDecimal.valueOf(400), "Amt", BigDecimal.valueOf(400), "DateAcct", SHIPPED, "Processed", true);
		insert("M_Transaction", "AD_Org_ID", ORG, "M_InOutLine_ID", line, "M_Product_ID", product, "M_Locator_ID", locator,
				"MovementType", "C-", "MovementQty", BigDecimal.valueOf(-4), "MovementDate", SHIPPED);
		// A stale fact of 10 on the old date; after the run only two facts may remain for the
		// shipment, so this one has to be gone.
		insert("Fact_Acct", "AD_Org_ID", ORG, "C_AcctSchema_ID", ledger[0], "AD_Table_ID", MInOut.Table_ID, "Record_ID",
				shipment, "Account_ID", ledger[4], "DateAcct", SHIPPED, "DateTrx", SHIPPED, "AmtSourceDr", BigDecimal.TEN,
				"AmtAcctDr", BigDecimal.TEN, "PostingType", "A");

		ProcessInfo info = runProcess(ChangeCustomerShipmentDate.PROCESS_VALUE, MInOut.Table_ID, shipment,
				"MovementDate", MOVED, "DateAcct", BOOKED);

		assertFalse(info.isError(), info.getSummary());
		assertEquals(MOVED, DB.getSQLValueTS(null, "SELECT MovementDate FROM M_InOut WHERE M_InOut_ID=?", shipment));
		assertEquals(BOOKED, DB.getSQLValueTS(null, "SELECT DateAcct FROM M_InOut WHERE M_InOut_ID=?", shipment));
		assertEquals(MOVED, DB.getSQLValueTS(null, "SELECT MovementDate FROM M_Transaction WHERE M_InOutLine_ID=?", line));
		// Adding debit and credit lets one query match a fact on either side.
		String facts = "SELECT COUNT(*) FROM Fact_Acct WHERE AD_Table_ID=? AND Record_ID=? AND DateAcct=? AND Account_ID=?"
				+ " AND AmtAcctDr+AmtAcctCr=400";
		assertEquals(1, DB.getSQLValue(null, facts, MInOut.Table_ID, shipment, BOOKED, ledger[4]));
		assertEquals(1, DB.getSQLValue(null, facts, MInOut.Table_ID, shipment, BOOKED, ledger[5]));
		assertEquals(2, DB.getSQLValue(null, "SELECT COUNT(*) FROM Fact_Acct WHERE AD_Table_ID=? AND Record_ID=?",
				MInOut.Table_ID, shipment));
		// The shipment is still marked posted after reposting.
		assertEquals("Y", DB.getSQLValueString(null, "SELECT Posted FROM M_InOut WHERE M_InOut_ID=?", shipment));

		// A vendor receipt (not sales, movement V+) that the menu must not offer the process for.
		int receipt = insert("M_InOut", "AD_Org_ID", ORG, "DocumentNo", "R-CCSD", "C_BPartner_ID", customer, "IsSOTrx", false,
				"MovementType", "V+", "DocStatus", "CO", "Processed", true, "MovementDate", SHIPPED, "DateAcct", SHIPPED,
				"M_Warehouse_ID", warehouse);
		// A role with accounting shown and access to all orgs, given to the test user with access
		// to the process, and made current so the menu is built for it.
		int admin = insert("AD_Role", "Name", "Administrador CCSD", "UserLevel", " CO", "Type", "1", "IsShowAcct", true,
				"IsAccessAllOrgs", true, "IsManual", false, "PreferenceType", "C");
		insert("AD_User_Roles", "AD_User_ID", USER, "AD_Role_ID", admin);
		insert("AD_Process_Access", "AD_Process_ID", info.getAD_Process_ID(), "AD_Role_ID", admin, "IsReadWrite", true);
		Env.setContext(Env.getCtx(), "#AD_Role_ID", admin);
		GridTab tab = openTab("M_InOut", 3);
		// Points the shipment table at the window just opened and clears the cache so later
		// lookups see that link.
		DB.executeUpdateEx("UPDATE AD_Table SET AD_Window_ID=? WHERE AD_Table_ID=?", new Object[] { tab.getAD_Window_ID(),
				MInOut.Table_ID }, null);
		CacheMgt.get().reset();
		assertTrue(offered(tab, shipment));
		assertFalse(offered(tab, receipt));
	}

	@Test
	void aDateInAClosedPeriodAReceiptNoRecordOrNoClientAccountingIsRefusedAndTheShipmentAndItsAccountingStayAsTheyWere() {
		int[] ledger = ledger();
		int customer = insert("C_BPartner", "Value", "CCSD-R", "Name", "Cliente CCSD-R", "IsCustomer", true);
		int order = insert("C_Order", "AD_Org_ID", ORG, "C_BPartner_ID", customer, "IsSOTrx", true, "DocStatus", "CO");
		int[] documents = new int[2];
		// Document 0 is a customer shipment (sales, movement C-); document 1 is a vendor receipt
		// (V+).
		for (int i = 0; i < 2; i++)
			documents[i] = insert("M_InOut", "AD_Org_ID", ORG, "C_Order_ID", order, "C_BPartner_ID", customer,
					"IsSOTrx", i == 0, "MovementType", i == 0 ? "C-" : "V+", "DocStatus", "CO", "Processed", true,
					"Posted", true, "MovementDate", SHIPPED, "DateAcct", SHIPPED);
		// A fact on the shipment whose date must survive every refusal.
		int fact = insert("Fact_Acct", "AD_Org_ID", ORG, "C_AcctSchema_ID", ledger[0], "AD_Table_ID", MInOut.Table_ID,
				"Record_ID", documents[0], "Account_ID", ledger[4], "DateAcct", SHIPPED, "PostingType", "A");
		// A date three years back, whose period the test expects to be closed.
		Timestamp closed = Timestamp.valueOf(Year.now().minusYears(3).atMonth(4).atDay(10).atStartOfDay());

		// The cases, in order: closed period, a receipt, no table or record, and a fourth slot
		// filled once client accounting is off.
		ProcessInfo[] refused = {
				runProcess(ChangeCustomerShipmentDate.PROCESS_VALUE, MInOut.Table_ID, documents[0], "MovementDate", closed,
						"DateAcct", closed),
				runProcess(ChangeCustomerShipmentDate.PROCESS_VALUE, MInOut.Table_ID, documents[1], "MovementDate", MOVED,
						"DateAcct", BOOKED),
				runProcess(ChangeCustomerShipmentDate.PROCESS_VALUE, 0, 0, "MovementDate", MOVED, "DateAcct", BOOKED), null };
		// Without client accounting the host posts nothing, so the change is refused before the dates move.
		noClientAccounting();
		refused[3] = runProcess(ChangeCustomerShipmentDate.PROCESS_VALUE, MInOut.Table_ID, documents[0], "MovementDate", MOVED,
				"DateAcct", BOOKED);

		// The expected message fragments, paired by index with the refused runs.
		String[] messages = { "período contable de la fecha actual o de la nueva fecha está cerrado",
				"Solo se cambian las fechas de entregas de cliente", "Ejecuta este proceso desde una entrega de cliente",
				"requiere la contabilidad del cliente" };
		for (int i = 0; i < 4; i++)
			assertTrue(refused[i].isError() && refused[i].getSummary().contains(messages[i]), refused[i].getSummary());
		// Both documents keep the original movement date, and the fact keeps its accounting date.
		for (int document : documents)
			assertEquals(SHIPPED, DB.getSQLValueTS(null, "SELECT MovementDate FROM M_InOut WHERE M_InOut_ID=?", document));
		assertEquals(SHIPPED, DB.getSQLValueTS(null, "SELECT DateAcct FROM Fact_Acct WHERE Fact_Acct_ID=?", fact));
	}

	/** Whether the window's process menu on the record offers the date change. */
	private static boolean offered(GridTab tab, int record) {
		// Narrows the tab to the single record before asking which processes its menu offers, then
		// matches them by process value.
		MQuery query = new MQuery(MInOut.Table_Name);
		query.addRestriction("M_InOut_ID", MQuery.EQUAL, record);
		tab.setQuery(query);
		tab.query(false);
		return new AProcessActionModel().fetchProcesses(Env.getCtx(), tab).stream()
				.anyMatch(process -> ChangeCustomerShipmentDate.PROCESS_VALUE.equals(process.getValue()));
	}
}
