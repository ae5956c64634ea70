/*
 * Runs the CostReview process and its scheduled counterpart against a costing fixture. The first
 * test records opening stock and two internal-use issues, then commits them. It expects a
 * diagnosis to report, per product, the quantity mismatch and the issues lacking cost details. A
 * correction then rebuilds those details at the opening cost, and an unknown mode is an error. The
 * second test checks that scheduled analysis follows a setting, that the correction stage runs for
 * no company without its switch, and that the scheduled process refuses direct runs and unknown
 * stages.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Year;

import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.Test;
import org.telnolia.model.CostingTestBase;

class CostReviewProcessTest extends CostingTestBase {

	@Test
	void aDiagnosisFindsTheMovementsWithoutCostAndACorrectionRebuildsThem() {
		int year = Year.now().getValue();
		int category = insert("M_Product_Category", "Value", "REVISION", "Name", "Revisión de costos");
		int oil = product("ACEITE-REVISION", category, 0), salt = product("SAL-REVISION", category, 0);
		int use = docType("Uso interno de revisión", "MMI");
		opening(oil, day(year, 40), 8, "7");
		opening(salt, day(year, 40), 5, "2");
		// The stock validation setting is N only around the two issues, so that they can be
		// recorded.
		withSetting("EKModelValidInventory.ValidInvStock", "N", () -> {
			issue(use, day(year, 41), oil, 3);
			issue(use, day(year, 42), salt, 2);
		});
		// Committed before the process runs so that what they read includes the opening stock and
		// the issues.
		trx.commit();

		ProcessInfo diagnosis = runProcess("CostReview", 0, 0, "ReviewMode", "D", "IsRecalculate", "N");

		assertTrue(diagnosis.getSummary().startsWith("Diagnóstico de costos: "), diagnosis.getSummary());
		// Their opening stock has no transactions, so the costs' stock differs too.
		assertEquals("P Cantidad en costos 0 distinta de la cantidad de los movimientos -3. 1 movimientos sin detalle"
				+ " de costo desde el 10/02/" + year + ". Recalcular desde el 10/02/" + year + ". | P Cantidad en costos 0"
				+ " distinta de la cantidad de los movimientos -2. 1 movimientos sin detalle de costo desde el 11/02/" + year
				+ ". Recalcular desde el 11/02/" + year + ".", findings(oil, salt));

		ProcessInfo correction = runProcess("CostReview", 0, 0, "ReviewMode", "C");

		assertTrue(correction.getSummary().startsWith("Corrección de costos: "), correction.getSummary());
		assertTrue(findings(oil, salt).matches("C .* \\| C .*"), findings(oil, salt));
		// Each rebuilt detail is the issued quantity at the opening cost: oil 3 × 7 = 21.00 out as
		// -3, and salt 2 × 2 = 4.00 out as -2, listed in product order.
		assertEquals("21.00/-3 4.00/-2", DB.getSQLValueString(null, "SELECT string_agg(round(Amt, 2) || '/' || Qty, ' '"
				+ " ORDER BY M_Product_ID) FROM M_CostDetail WHERE M_Product_ID IN (?,?) AND M_Transaction_ID>0"
				+ " AND C_AcctSchema_ID=? AND M_CostType_ID=? AND M_CostElement_ID=?", oil, salt, acctSchema, costType,
				costElement));

		ProcessInfo wrongMode = runProcess("CostReview", 0, 0, "ReviewMode", "X");
		assertTrue(wrongMode.isError());
		assertTrue(wrongMode.getSummary().contains("Modo de revisión no válido: X. Use D (diagnóstico) o C (corrección)."),
				wrongMode.getSummary());
	}

	@Test
	void theScheduledAnalysisCoversTheCompaniesThatEnabledItAndRunsOnlyFromItsSchedule() {
		int schedule = DB.getSQLValue(null, "SELECT AD_Scheduler_ID FROM AD_Scheduler WHERE AD_Client_ID=0 AND Name=?",
				"Análisis de costos");
		int reviews = reviews();
		// With the scheduled analysis setting Y, one company completes and none fail, and one more
		// review of mode A is stored for the test client.
		withSetting("COST_REVIEW_SCHEDULED_ANALYSIS", "Y", () -> {
			ProcessInfo run = runScheduler(schedule);
			assertEquals("Agenda de costos: 1 completadas, 0 fallidas.", run.getSummary());
		});
		assertEquals(reviews + 1, reviews());
		// Without the company's switch the correction stage runs for nobody.
		ProcessInfo corrections = runScheduler(DB.getSQLValue(null, "SELECT AD_Scheduler_ID FROM AD_Scheduler"
				+ " WHERE AD_Client_ID=0 AND Name=?", "Corrección de costos"));
		assertEquals("Agenda de costos: 0 completadas, 0 fallidas.", corrections.getSummary());

		// Run outside the scheduler, the stage-A request is an error, because the process needs
		// the scheduler's context.
		ProcessInfo byHand = runProcess("CostReviewScheduled", 0, 0, "Stage", "a");
		assertTrue(byHand.isError());
		assertTrue(byHand.getSummary().contains("La agenda de costos requiere el contexto del scheduler nativo."),
				byHand.getSummary());
		// Stages other than A and C are refused; only the message is checked here, not isError.
		ProcessInfo wrongStage = runProcess("CostReviewScheduled", 0, 0, "Stage", "B");
		assertTrue(wrongStage.getSummary().contains("La agenda requiere etapa A o C."), wrongStage.getSummary());
	}

	/** The scheduled analyses of the test client. */
	private static int reviews() {
		return DB.getSQLValue(null, "SELECT COUNT(*) FROM AJ_CostReview WHERE AD_Client_ID=? AND ReviewMode='A'", CLIENT);
	}

	/** Status and description of each product's findings. */
	private static String findings(int... products) {
		return DB.getSQLValueString(null, "SELECT string_agg(Status || ' ' || Description, ' | ' ORDER BY M_Product_ID)"
				+ " FROM AJ_CostReviewLine WHERE M_Product_ID IN (?,?) AND C_AcctSchema_ID=? AND M_CostType_ID=?"
				+ " AND M_CostElement_ID=?", products[0], products[1], acctSchema, costType, costElement);
	}
}
