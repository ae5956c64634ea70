/*
 * Tests how landed-cost allocations get their costing date against one completed vendor receipt
 * dated on day 100 of the current year. An allocation takes its invoice's date. One dated before
 * the receipt is flagged with a message, and the case created with 2 as its last argument resolves
 * as ambiguous with no landed-cost id.
 */
package org.adempiere.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.Year;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.telnolia.model.CostingTestBase;

class LandedCostDatePolicyTest extends CostingTestBase {

	@Test
	void anAllocationIsCostedAtItsInvoiceUnlessItsReceiptIsLaterOrItsLandedCostIsNotOne() {
		int year = Year.now().getValue();
		int product = product("FLETE-COSTO", 0, 0);
		int receipt = row("M_InOut", "DocumentNo", "REC-FLETE", "MovementType", "V+", "IsSOTrx", false, "DocStatus", "CO",
				"MovementDate", day(year, 100), "DateAcct", day(year, 100));
		int line = row("M_InOutLine", "M_InOut_ID", receipt, "Line", 10, "M_Product_ID", product, "MovementQty", BigDecimal.TEN);
		// The three cases differ only in the invoice day and the last argument; only the one given
		// 2 is resolved as ambiguous.
		int later = landedCost(line, product, day(year, 105), null, "10", 1);
		int earlier = landedCost(line, product, day(year, 95), null, "10", 1);
		int twice = landedCost(line, product, day(year, 107), null, "10", 2);

		Map<Integer, LandedCostDatePolicy.ResolvedDate> dates = LandedCostDatePolicy.resolveAll(Set.of(later, earlier, twice), trxName);
		assertResolved(dates.get(later), day(year, 105), false, false, null);
		// The invoice on day 95 falls before the receipt on day 100, so it keeps its own date but
		// is flagged with the message.
		assertResolved(dates.get(earlier), day(year, 95), true, false, "La factura es anterior a la recepción.");
		assertTrue(dates.get(twice).ambiguous);
		assertEquals(0, dates.get(twice).landedCostId);

		// The receipt's missing dates are stored: the invoice's, or the receipt's when the invoice is earlier.
		LandedCostDatePolicy.completeMissingDatesForReceiptLines(Set.of(line), Set.of(costElement), trxName);
		// Resolving again reads the stored dates, so both come back as forced, and the day-95
		// allocation now takes day 100 without the before-receipt flag.
		dates = LandedCostDatePolicy.resolveAll(Set.of(later, earlier), trxName);
		assertResolved(dates.get(later), day(year, 105), false, true, null);
		assertResolved(dates.get(earlier), day(year, 100), false, true, null);
	}

	private static void assertResolved(LandedCostDatePolicy.ResolvedDate date, Timestamp expected, boolean beforeReceipt,
			boolean forced, String message) {
		assertEquals(expected, date.date);
		assertEquals(beforeReceipt, date.beforeReceipt);
		assertEquals(forced, date.forced);
		assertEquals(message, date.message);
		assertFalse(date.ambiguous);
		assertTrue(date.landedCostId > 0);
	}
}
