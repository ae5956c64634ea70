/*
 * Tests the cost detail rebuild process on rows made through the costing base class: openings,
 * receipts, landed costs, internal use issues and cost collectors. The work is committed, and then
 * the process runs over an accounting date range for one product category. Results are read back
 * as compact strings from M_CostDetail, M_Transaction and M_Cost. Each assertion compares one
 * ordered string of amounts, quantities and stock. The last two tests check that a closed period
 * or a posting in progress stops the run.
 */
package org.talneria.manufacturing.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.time.Year;
import java.util.Set;

import org.compiere.acct.DocumentAccountingBatch;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.junit.jupiter.api.Test;
import org.telnolia.model.CostingTestBase;

class GenerateCostDetailTest extends CostingTestBase {

	@Test
	void rebuildingFromADateGivesEachMovementItsDetailAndTheCostsTheirStock() {
		int year = Year.now().getValue();
		int category = insert("M_Product_Category", "Value", "REGEN", "Name", "Regeneración de costos");
		int flour = product("HARINA-REGEN", category, 0), sugar = product("AZUCAR-REGEN", category, 0);
		int use = docType("Uso interno", "MMI");
		// Received before the 20th: 10 of flour at 5 and 6 of sugar at 3; issued on the 21st and 22nd.
		opening(flour, day(year, 19), 10, "5");
		opening(sugar, day(year, 19), 6, "3");
		// Without their receipts' transactions the issues pass only without the historical stock check.
		withSetting("EKModelValidInventory.ValidInvStock", "N", () -> {
			issue(use, day(year, 21), flour, 4);
			issue(use, day(year, 22), sugar, 1);
		});
		trx.commit();

		// The costs of the issues are made by the rebuild, then made again after they were spoiled.
		ProcessInfo info = rebuild(category, day(year, 21), day(year, 22));
		assertTrue(info.getSummary().contains("Productos procesados: 2 de 2"), info.getSummary());
		// Flour's issue of 4 at the opening price of 5 gives 20.00 with quantity -4. Sugar's issue
		// of 1 at 3 gives 3.00 with -1. Only the issues appear, because the openings have no
		// M_Transaction rows.
		String costs = flour + ":-4=20.00/-4 " + sugar + ":-1=3.00/-1";
		assertEquals(costs, costs(flour, sugar));
		// Stock is the opening less the issue: 10 - 4 = 6 and 6 - 1 = 5.
		assertEquals("6|5", stock(flour) + "|" + stock(sugar));
		// Zeroing the amounts from the first day and setting stock to 99 spoils both tables, so
		// the second run has to remake them.
		DB.executeUpdateEx("UPDATE M_CostDetail SET Amt=0 WHERE M_Product_ID IN (?,?) AND DateAcct>=?",
				new Object[] { flour, sugar, day(year, 21) }, null);
		DB.executeUpdateEx("UPDATE M_Cost SET CurrentQty=99 WHERE M_Product_ID IN (?,?)", new Object[] { flour, sugar }, null);

		info = rebuild(category, day(year, 21), day(year, 22));

		assertTrue(info.getSummary().startsWith("Costeo finalizado."), info.getSummary());
		assertEquals(costs, costs(flour, sugar));
		assertEquals("6|5", stock(flour) + "|" + stock(sugar));

		// Asked to, the rebuild then posts the documents of the range again.
		info = runProcess("GenerateCostDetail", 0, 0, "C_AcctSchema_ID", acctSchema, "M_CostType_ID", costType,
				"M_CostElement_ID", costElement, "M_Product_Category_ID", category, "DateAcct",
				new Timestamp[] { day(year, 21), day(year, 22) }, "IsPostImmediate", "Y", "AD_Org_ID", ORG);
		// With IsPostImmediate set to Y and the organization given, the same rebuild also posts
		// the range's documents. Posting leaves the cost details unchanged.
		assertTrue(info.getSummary().contains("Documentos contabilizados: "), info.getSummary());
		assertEquals(costs, costs(flour, sugar));
	}

	@Test
	void theCompletedCostCollectorsOfADayGetTheirUsageVariance() {
		int year = Year.now().getValue();
		int category = insert("M_Product_Category", "Value", "COLECTOR", "Name", "Colectores de costo");
		insert("M_Product_Category_Acct", "M_Product_Category_ID", category, "C_AcctSchema_ID", acctSchema,
				"CostingLevel", "C", "CostingMethod", "A");
		int resin = product("RESINA-COLECTOR", category, 0);
		// Seeds one M_Cost row for the product at current price 2 and stock 0. Each variance below
		// comes to its quantity times this price.
		DB.executeUpdateEx("INSERT INTO M_Cost (AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,"
				+ " M_Product_ID, C_AcctSchema_ID, M_CostType_ID, M_CostElement_ID, M_AttributeSetInstance_ID, M_Warehouse_ID,"
				+ " CurrentCostPrice, CurrentCostPriceLL, CurrentQty, CumulatedAmt, CumulatedQty)"
				+ " VALUES (?, 0, 'Y', now(), 100, now(), 100, ?, ?, ?, ?, 0, 0, 2, 0, 0, 0, 0)",
				new Object[] { CLIENT, resin, acctSchema, costType, costElement }, null);
		// Two completed collectors on the same day, of 3 and 2, give 3 x 2 = 6.00 and 2 x 2 =
		// 4.00.
		int first = collector(resin, day(year, 30), "CO", 3), second = collector(resin, day(year, 30), "CO", 2);
		// A collector still in draft has no variance.
		int draft = collector(resin, day(year, 30), "DR", 7);
		// Less used than planned is a saving.
		int saving = collector(resin, day(year, 30), "CO", -1);

		ProcessInfo info = rebuild(category, day(year, 30), day(year, 30));

		assertTrue(info.getSummary().contains("Productos procesados: 1 de 1"), info.getSummary());
		// The draft collector gets no detail, so only three entries appear. Each has quantity 0,
		// because a variance carries an amount and no stock. The saving of -1 gives -2.00.
		assertEquals(first + ":6.00/0 " + second + ":4.00/0 " + saving + ":-2.00/0", DB.getSQLValueString(null,
				"SELECT string_agg(PP_Cost_Collector_ID || ':' || round(Amt, 2) || '/' || Qty, ' ' ORDER BY PP_Cost_Collector_ID)"
				+ " FROM M_CostDetail WHERE PP_Cost_Collector_ID IN (?,?,?,?) AND C_AcctSchema_ID=? AND M_CostType_ID=?"
				+ " AND M_CostElement_ID=?", first, second, draft, saving, acctSchema, costType, costElement));
	}

	@Test
	void aUsageVarianceTakesItsAmountWithoutChangingTheStockOrBalanceOfTheMovementsAfterIt() {
		int year = Year.now().getValue();
		int category = insert("M_Product_Category", "Value", "VARIANZA", "Name", "Varianza de uso");
		insert("M_Product_Category_Acct", "M_Product_Category_ID", category, "C_AcctSchema_ID", acctSchema,
				"CostingLevel", "C", "CostingMethod", "A");
		int product = product("A-VARIANZA", category, 0);
		int use = docType("Despacho interno", "MMI");
		// 10 at 100 before the range, 10 at 130 on its first day with a freight of 200: 20 at 125.
		opening(product, day(year, 70), 10, "100");
		// The receipt of 10 at 130 makes 1300. The freight of 200 is allocated to it on the same
		// day.
		landedCost(receipt(day(year, 71), product, 10, "130"), product, day(year, 71), null, "200", 1);
		withSetting("EKModelValidInventory.ValidInvStock", "N", () -> {
			issue(use, day(year, 72), product, 5);
			issue(use, day(year, 73), product, 3);
		});
		trx.commit();
		// The collector is made after the commit, on the day of the second issue.
		collector(product, day(year, 73), "CO", 2);

		rebuild(category, day(year, 71), day(year, 73));

		// The variance of 2 at 125 stands before the day's issue, which takes the balance before it.
		String expected = "1300.00/10@10 200.00/0@20 625.00/-5@20 250.00/0@15 375.00/-3@15";
		// The receipt is 1300.00 for 10, with 10 in stock before it. The freight is 200.00 for 0,
		// with 20 before it. The average is (1000 + 1300 + 200) / 20 = 125, so the issue of 5
		// takes 625.00 with 20 before it. The variance of 2 x 125 = 250.00 leaves stock at 15. The
		// issue of 3 then takes 375.00 with 15 before it.
		assertEquals(expected, details(product, day(year, 71)));
		// Stock is 20 - 5 - 3 = 12 at the unchanged average of 125, since the variance moved no
		// quantity.
		assertEquals("12 @ 125.00", cost(product));

		// A cost review's correction rebuilds the product the same way.
		Trx correction = Trx.get(Trx.createTrxName("CostReviewFix"), true);
		try {
			GenerateCostDetail.rebuildExternal(Env.getCtx(), CLIENT, correction.getTrxName(), Set.of(product), day(year, 71));
			correction.commit();
		} finally {
			correction.close();
		}
		assertEquals(expected, details(product, day(year, 71)));
		assertEquals("12 @ 125.00", cost(product));
	}

	@Test
	void aLandedCostIsCostedAtTheDateStoredOnItsAllocation() {
		int year = Year.now().getValue();
		int category = insert("M_Product_Category", "Value", "FLETE-FECHA", "Name", "Flete con fecha");
		int product = product("B-FLETE", category, 0);
		opening(product, day(year, 80), 10, "100");
		// The allocation's date is a day after the receipt, and the detail must take that date
		// rather than the receipt's.
		int allocation = landedCost(receipt(day(year, 81), product, 10, "130"), product, day(year, 81), day(year, 82), "200", 1);
		trx.commit();

		rebuild(category, day(year, 81), day(year, 82));

		// Reads the single detail of the allocation for this schema, cost type and element.
		assertEquals(day(year, 82), DB.getSQLValueTS(null, "SELECT DateAcct FROM M_CostDetail WHERE C_LandedCostAllocation_ID=?"
				+ " AND C_AcctSchema_ID=? AND M_CostType_ID=? AND M_CostElement_ID=?", allocation, acctSchema, costType,
				costElement));
	}

	/** A usage variance collector of a manufacturing order's component line. */
	private int collector(int product, Timestamp date, String status, int qty) {
		// The DocumentNo joins product and quantity, so each collector of a test gets its own
		// number. Processed is true only for status CO.
		return insert("PP_Cost_Collector", "DocumentNo", "CC-" + product + "-" + qty, "CostCollectorType", "120",
				"C_DocType_ID", docType("Colector de costos", "MCC"), "C_DocTypeTarget_ID", 0, "M_Product_ID", product,
				"M_Warehouse_ID", warehouse(), "M_Locator_ID", locator, "MovementQty", BigDecimal.valueOf(qty),
				"DateAcct", date, "MovementDate", date, "DocStatus", status, "Processed", "CO".equals(status),
				"PP_Order_ID", 1, "PP_Order_BOMLine_ID", 1, "S_Resource_ID", 0);
	}

	@Test
	void aDateInAClosedPeriodIsRefusedBeforeAnyCostChanges() {
		int calendar = DB.getSQLValue(null, "SELECT C_Calendar_ID FROM AD_ClientInfo WHERE AD_Client_ID=?", CLIENT);
		// A year in the client's calendar with one period spanning all of it. Its MMI period
		// control is closed, so any date inside is refused.
		int closedYear = insert("C_Year", "C_Calendar_ID", calendar, "FiscalYear", "1991");
		int period = insert("C_Period", "C_Year_ID", closedYear, "PeriodNo", 1, "Name", "Año 1991", "PeriodType", "S",
				"StartDate", day(1991, 1), "EndDate", day(1991, 365));
		insert("C_PeriodControl", "C_Period_ID", period, "DocBaseType", "MMI", "PeriodStatus", "C", "PeriodAction", "N");
		int category = insert("M_Product_Category", "Value", "REGEN-CERRADO", "Name", "Regeneración en período cerrado");

		// The category has no products, so the error comes from the period check alone, before any
		// cost is touched.
		ProcessInfo info = rebuild(category, day(1991, 40), day(1991, 50));

		assertTrue(info.isError());
		assertTrue(info.getSummary().contains("El período Año 1991 (MMI) está cerrado"), info.getSummary());
		// The exception itself is handed back through the process info's transient object.
		assertInstanceOf(DocumentAccountingBatch.ClosedPeriodException.class, info.getTransientObject());
	}

	@Test
	void aRebuildWaitsForTheCompanysAccountingToEnd() throws Exception {
		int year = Year.now().getValue();
		int category = insert("M_Product_Category", "Value", "REGEN-CONTAB", "Name", "Regeneración durante contabilidad");
		try (Connection accounting = DB.createConnection(true, Connection.TRANSACTION_READ_COMMITTED)) {
			// While a separate connection holds this two-key advisory lock for the client, the
			// rebuild returns an error rather than blocking.
			accounting.createStatement().execute("SELECT pg_advisory_lock(" + CLIENT + ", -53223)");
			ProcessInfo info = rebuild(category, day(year, 60), day(year, 61));
			// Unlocked before the assertions, because a session advisory lock otherwise lasts
			// until its connection closes.
			accounting.createStatement().execute("SELECT pg_advisory_unlock(" + CLIENT + ", -53223)");
			assertTrue(info.isError());
			assertTrue(info.getSummary().contains("Hay una contabilización en curso para esta compañía."), info.getSummary());
		}
	}

	/**
	 * The DateAcct parameter takes a from-to pair, and no posting is asked for.
	 */
	private static ProcessInfo rebuild(int category, Timestamp from, Timestamp to) {
		return runProcess("GenerateCostDetail", 0, 0, "C_AcctSchema_ID", acctSchema, "M_CostType_ID", costType,
				"M_CostElement_ID", costElement, "M_Product_Category_ID", category, "DateAcct", new Timestamp[] { from, to });
	}

	/** Each transaction of the products with the amount and quantity of its detail, in order. */
	private static String costs(int... products) {
		// Reads only the first two product IDs and gives one entry per transaction, in ID order. A
		// transaction with no detail for the schema, type and element shows '-'. Several details
		// are joined with ';'.
		return DB.getSQLValueString(null, "SELECT string_agg(t.M_Product_ID || ':' || t.MovementQty || '=' ||"
				+ " COALESCE((SELECT string_agg(round(d.Amt, 2) || '/' || d.Qty, ';') FROM M_CostDetail d"
				+ " WHERE d.M_Transaction_ID=t.M_Transaction_ID AND d.C_AcctSchema_ID=? AND d.M_CostType_ID=?"
				+ " AND d.M_CostElement_ID=?), '-'), ' ' ORDER BY t.M_Transaction_ID) FROM M_Transaction t"
				+ " WHERE t.M_Product_ID IN (?,?)", acctSchema, costType, costElement, products[0], products[1]);
	}

	/** Amount, quantity and the stock before each detail of the product from the date, in their sequence. */
	private static String details(int product, Timestamp from) {
		// CumulatedQty shows the stock before each detail. SeqNo sets the order and the detail ID
		// breaks ties.
		return DB.getSQLValueString(null, "SELECT string_agg(round(Amt, 2) || '/' || Qty || '@' || CumulatedQty, ' '"
				+ " ORDER BY SeqNo, M_CostDetail_ID) FROM M_CostDetail WHERE M_Product_ID=? AND DateAcct>=? AND C_AcctSchema_ID=?"
				+ " AND M_CostType_ID=? AND M_CostElement_ID=?", product, from, acctSchema, costType, costElement);
	}

	/** Stock and price of the product's costs. */
	private static String cost(int product) {
		// Gives one 'qty @ price' entry per M_Cost row, joined by spaces.
		return DB.getSQLValueString(null, "SELECT string_agg(round(CurrentQty) || ' @ ' || round(CurrentCostPrice, 2), ' ')"
				+ " FROM M_Cost WHERE M_Product_ID=? AND C_AcctSchema_ID=? AND M_CostType_ID=? AND M_CostElement_ID=?",
				product, acctSchema, costType, costElement);
	}

	/** The stock of the product's costs. */
	private static String stock(int product) {
		// Sums the stock over every M_Cost row of the product and rounds it to a whole number.
		return DB.getSQLValueString(null, "SELECT round(SUM(CurrentQty)) FROM M_Cost"
				+ " WHERE M_Product_ID=? AND C_AcctSchema_ID=? AND M_CostType_ID=? AND M_CostElement_ID=?",
				product, acctSchema, costType, costElement);
	}
}
