/*
 * Reads the review mode, using D when it is blank, and the recalculate flag. It then passes both,
 * with the context and process log, to the cost review service.
 */
package org.telnolia.process;

import org.telnolia.costreview.CostReviewService;
import org.compiere.process.SvrProcess;

public final class CostReviewProcess extends SvrProcess {
	private String mode;
	private boolean rebuild;

	@Override protected void prepare() {
		mode = getParameterAsString("ReviewMode");
		if (mode == null || mode.isEmpty()) mode = "D";
		rebuild = getParameterAsBoolean("IsRecalculate");
	}

	@Override protected String doIt() {
		return CostReviewService.execute(getCtx(), mode, rebuild, this::addLog);
	}
}
