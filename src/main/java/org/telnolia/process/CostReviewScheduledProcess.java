/*
 * Runs one scheduled cost-review stage, A for analysis or C for corrections, for each company
 * enabled for that stage. Each company runs under its own context. When one company fails, the
 * failure is logged and counted and the loop moves to the next company, so one failure does not
 * stop the others.
 */
package org.telnolia.process;

import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;

import org.telnolia.costreview.CostReviewScheduling;
import org.telnolia.costreview.CostReviewSecurity;
import org.telnolia.costreview.CostReviewService;
import org.compiere.process.SvrProcess;
import org.compiere.util.CLogger;

public final class CostReviewScheduledProcess extends SvrProcess {
	private String stage;

	@Override protected void prepare() { stage = getParameterAsString("Stage"); }

	@Override protected String doIt() {
		// Blank or missing input becomes an empty string and is then rejected. Case and
		// surrounding spaces are ignored, so " a " selects stage A.
		var selected = stage == null ? "" : stage.trim().toUpperCase(Locale.ROOT);
		if (!"A".equals(selected) && !"C".equals(selected)) {
			throw new IllegalArgumentException("La agenda requiere etapa A o C.");
		}
		// The scheduler check runs before any company work starts, and the company contexts come
		// from a system scheduler context built from it.
		CostReviewScheduling.requireSchedulerInvocation(getCtx(), selected);
		Properties system = CostReviewScheduling.systemSchedulerContext(getCtx());
		int completed = 0;
		int failed = 0;
		for (Properties company : CostReviewScheduling.enabledCompanyContexts(system, selected)) {
			try {
				CostReviewSecurity.requireProcess(company);
				if ("A".equals(selected)) CostReviewScheduling.executeAnalysis(company, this::addLog);
				else CostReviewService.executeScheduledCorrections(company, this::addLog);
				completed++;
			} catch (CancellationException cancelled) {
				throw cancelled;
			} catch (RuntimeException failure) {
				CLogger.getCLogger(CostReviewScheduledProcess.class)
						.log(Level.WARNING, "No se completó la agenda de costos de la compañía "
										+ company.getProperty("#AD_Client_ID"), failure);
				failed++;
				addLog("Compañía " + company.getProperty("#AD_Client_ID")
						+ " omitida por una validación o un fallo controlado.");
			}
		}
		return "Agenda de costos: " + completed + " completadas, " + failed + " fallidas.";
	}
}
