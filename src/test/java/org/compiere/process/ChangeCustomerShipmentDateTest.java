package org.compiere.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;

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
	private static final Timestamp SHIPPED = Timestamp.valueOf("2026-04-10 00:00:00");
	private static final Timestamp MOVED = Timestamp.valueOf("2026-04-20 00:00:00");
	private static final Timestamp BOOKED = Timestamp.valueOf("2026-04-21 00:00:00");

	/** The test client's accounting: one schema with automatic period control, a 2026 calendar, two accounts. */
	private static int[] ledger(int currency) {
		int costType = insert("M_CostType", "Name", "CCSD", "CostingMethod", "A");
		int schema = insert("C_AcctSchema", "Name", "Contabilidad CCSD", "C_Currency_ID", currency, "GAAP", "XX",
				"CostingMethod", "A", "CostingLevel", "C", "M_CostType_ID", costType, "AutoPeriodControl", true,
				"Period_OpenHistory", 36500, "Period_OpenFuture", 36500, "IsAccrual", true, "CommitmentType", "N",
				"TaxCorrectionType", "N", "Separator", "-", "IsAllowNegativePosting", true, "IsPostIfClearingEqual", true);
		int element = insert("C_Element", "Name", "Cuentas CCSD", "ElementType", "A", "IsNaturalAccount", true);
		insert("C_AcctSchema_Element", "C_AcctSchema_ID", schema, "Name", "Organización", "ElementType", "OO", "SeqNo", 10,
				"IsMandatory", true, "IsBalanced", false, "Org_ID", ORG);
		int[] accounts = new int[2];
		String[] values = { "5101", "1301" };
		for (int i = 0; i < 2; i++) {
			int value = insert("C_ElementValue", "C_Element_ID", element, "Value", values[i], "Name", "Cuenta " + values[i],
					"AccountType", i == 0 ? "E" : "A", "AccountSign", "N", "PostActual", true);
			if (i == 0)
				insert("C_AcctSchema_Element", "C_AcctSchema_ID", schema, "Name", "Cuenta", "ElementType", "AC", "SeqNo", 20,
						"IsMandatory", true, "IsBalanced", false, "C_Element_ID", element, "C_ElementValue_ID", value);
			accounts[i] = insert("C_ValidCombination", "C_AcctSchema_ID", schema, "AD_Org_ID", ORG, "Account_ID", value,
					"Combination", "HQ-" + values[i], "IsFullyQualified", true);
		}
		insert("C_AcctSchema_GL", "C_AcctSchema_ID", schema, "UseSuspenseBalancing", false, "UseSuspenseError", false,
				"UseCurrencyBalancing", false);
		insert("GL_Category", "Name", "Inventario CCSD", "CategoryType", "D", "IsDefault", true);
		int calendar = insert("C_Calendar", "Name", "Calendario CCSD");
		int year = insert("C_Year", "C_Calendar_ID", calendar, "FiscalYear", "2026");
		insert("C_Period", "C_Year_ID", year, "Name", "2026", "PeriodNo", 1, "PeriodType", "S",
				"StartDate", Timestamp.valueOf("2026-01-01 00:00:00"), "EndDate", Timestamp.valueOf("2026-12-31 00:00:00"));
		DB.executeUpdateEx("UPDATE AD_ClientInfo SET C_AcctSchema1_ID=?, C_Calendar_ID=? WHERE AD_Client_ID=?",
				new Object[] { schema, calendar, CLIENT }, null);
		insert("AD_SysConfig", "AD_Org_ID", 0, "Name", "CLIENT_ACCOUNTING", "Value", "Q", "ConfigurationLevel", "C", "EntityType", "U");
		CacheMgt.get().reset();
		return new int[] { schema, costType, accounts[0], accounts[1] };
	}

	@AfterEach
	void noLedger() {
		DB.executeUpdateEx("UPDATE AD_ClientInfo SET C_AcctSchema1_ID=NULL, C_Calendar_ID=NULL WHERE AD_Client_ID=?",
				new Object[] { CLIENT }, null);
		DB.executeUpdateEx("DELETE FROM AD_SysConfig WHERE Name='CLIENT_ACCOUNTING' AND AD_Client_ID=?", new Object[] { CLIENT }, null);
		CacheMgt.get().reset();
	}

	@Test
	void aCompletedCustomerShipmentAndItsAccountingTakeTheNewDatesAndTheMenuOffersItOnlyForCustomerShipments() {
		int currency = insert("C_Currency", "ISO_Code", "XCS", "StdPrecision", 0, "CostingPrecision", 0);
		int[] ledger = ledger(currency);
		int product = insert("M_Product", "Value", "CCSD-P", "Name", "Producto CCSD", "IsStocked", true, "ProductType", "I");
		insert("M_Product_Acct", "M_Product_ID", product, "C_AcctSchema_ID", ledger[0], "P_COGS_Acct", ledger[2],
				"P_Asset_Acct", ledger[3]);
		int costElement = insert("M_CostElement", "Name", "Promedio CCSD", "CostingMethod", "A", "CostElementType", "M");
		int warehouse = insert("M_Warehouse", "AD_Org_ID", ORG, "Value", "CCSD", "Name", "Bodega CCSD");
		int locator = insert("M_Locator", "AD_Org_ID", ORG, "M_Warehouse_ID", warehouse, "Value", "CCSD-1", "IsDefault", true);
		int customer = insert("C_BPartner", "Value", "CCSD", "Name", "Cliente CCSD", "IsCustomer", true);
		int shipmentType = insert("C_DocType", "Name", "Despacho CCSD", "DocBaseType", "MMS", "IsSOTrx", true);
		int order = insert("C_Order", "AD_Org_ID", ORG, "C_BPartner_ID", customer, "IsSOTrx", true, "DocStatus", "CO");
		int shipment = insert("M_InOut", "AD_Org_ID", ORG, "DocumentNo", "E-CCSD", "C_DocType_ID", shipmentType, "C_Order_ID", order,
				"C_BPartner_ID", customer, "IsSOTrx", true, "MovementType", "C-", "DocStatus", "CO", "DocAction", "CL",
				"Processed", true, "Posted", true, "MovementDate", SHIPPED, "DateAcct", SHIPPED, "M_Warehouse_ID", warehouse,
				"C_Currency_ID", currency);
		int line = insert("M_InOutLine", "AD_Org_ID", ORG, "M_InOut_ID", shipment, "Line", 10, "M_Product_ID", product,
				"M_Locator_ID", locator, "MovementQty", BigDecimal.valueOf(4), "QtyEntered", BigDecimal.valueOf(4),
				"Processed", true);
		insert("M_CostDetail", "AD_Org_ID", ORG, "C_AcctSchema_ID", ledger[0], "M_Product_ID", product, "M_CostType_ID",
				ledger[1], "M_CostElement_ID", costElement, "M_InOutLine_ID", line, "Qty", BigDecimal.valueOf(-4),
				"CostAmt", BigDecimal.valueOf(400), "Amt", BigDecimal.valueOf(400), "DateAcct", SHIPPED, "Processed", true);
		insert("M_Transaction", "AD_Org_ID", ORG, "M_InOutLine_ID", line, "M_Product_ID", product, "M_Locator_ID", locator,
				"MovementType", "C-", "MovementQty", BigDecimal.valueOf(-4), "MovementDate", SHIPPED);
		insert("Fact_Acct", "AD_Org_ID", ORG, "C_AcctSchema_ID", ledger[0], "AD_Table_ID", MInOut.Table_ID, "Record_ID",
				shipment, "Account_ID", ledger[2], "DateAcct", SHIPPED, "DateTrx", SHIPPED, "AmtSourceDr", BigDecimal.TEN,
				"AmtAcctDr", BigDecimal.TEN, "PostingType", "A");

		ProcessInfo info = runProcess(ChangeCustomerShipmentDate.PROCESS_VALUE, MInOut.Table_ID, shipment,
				"MovementDate", MOVED, "DateAcct", BOOKED);

		assertFalse(info.isError(), info.getSummary());
		assertEquals(MOVED, DB.getSQLValueTS(null, "SELECT MovementDate FROM M_InOut WHERE M_InOut_ID=?", shipment));
		assertEquals(BOOKED, DB.getSQLValueTS(null, "SELECT DateAcct FROM M_InOut WHERE M_InOut_ID=?", shipment));
		assertEquals(MOVED, DB.getSQLValueTS(null, "SELECT MovementDate FROM M_Transaction WHERE M_InOutLine_ID=?", line));
		String facts = "SELECT COUNT(*) FROM Fact_Acct WHERE AD_Table_ID=? AND Record_ID=? AND DateAcct=? AND Account_ID=?"
				+ " AND AmtAcctDr+AmtAcctCr=400";
		assertEquals(1, DB.getSQLValue(null, facts, MInOut.Table_ID, shipment, BOOKED, ledger[2]));
		assertEquals(1, DB.getSQLValue(null, facts, MInOut.Table_ID, shipment, BOOKED, ledger[3]));
		assertEquals(2, DB.getSQLValue(null, "SELECT COUNT(*) FROM Fact_Acct WHERE AD_Table_ID=? AND Record_ID=?",
				MInOut.Table_ID, shipment));
		assertEquals("Y", DB.getSQLValueString(null, "SELECT Posted FROM M_InOut WHERE M_InOut_ID=?", shipment));

		int receipt = insert("M_InOut", "AD_Org_ID", ORG, "DocumentNo", "R-CCSD", "C_BPartner_ID", customer, "IsSOTrx", false,
				"MovementType", "V+", "DocStatus", "CO", "Processed", true, "MovementDate", SHIPPED, "DateAcct", SHIPPED,
				"M_Warehouse_ID", warehouse);
		int admin = insert("AD_Role", "Name", "Administrador CCSD", "UserLevel", " CO", "Type", "1", "IsShowAcct", true,
				"IsAccessAllOrgs", true, "IsManual", false, "PreferenceType", "C");
		insert("AD_User_Roles", "AD_User_ID", USER, "AD_Role_ID", admin);
		insert("AD_Process_Access", "AD_Process_ID", info.getAD_Process_ID(), "AD_Role_ID", admin, "IsReadWrite", true);
		Env.setContext(Env.getCtx(), "#AD_Role_ID", admin);
		GridTab tab = openTab("M_InOut", 3);
		DB.executeUpdateEx("UPDATE AD_Table SET AD_Window_ID=? WHERE AD_Table_ID=?", new Object[] { tab.getAD_Window_ID(),
				MInOut.Table_ID }, null);
		CacheMgt.get().reset();
		assertTrue(offered(tab, shipment));
		assertFalse(offered(tab, receipt));
	}

	/** Whether the window's process menu on the record offers the date change. */
	private static boolean offered(GridTab tab, int record) {
		MQuery query = new MQuery(MInOut.Table_Name);
		query.addRestriction("M_InOut_ID", MQuery.EQUAL, record);
		tab.setQuery(query);
		tab.query(false);
		return new AProcessActionModel().fetchProcesses(Env.getCtx(), tab).stream()
				.anyMatch(process -> ChangeCustomerShipmentDate.PROCESS_VALUE.equals(process.getValue()));
	}
}
