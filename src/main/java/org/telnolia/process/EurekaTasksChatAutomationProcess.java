package org.telnolia.process;

import org.telnolia.eurekatasks.EurekaTasksChatAutomationService;
import org.compiere.process.SvrProcess;

/**
 * Proceso Server que ejecuta la revisión programada de chats Eureka Tasks.
 */
public final class EurekaTasksChatAutomationProcess extends SvrProcess {

	@Override
	protected void prepare() {
		// Sin parámetros que leer.
	}

	@Override
	protected String doIt() {
		// Returns the summary of one scheduled chat review for this context.
		return EurekaTasksChatAutomationService.executeScheduled(getCtx());
	}
}
