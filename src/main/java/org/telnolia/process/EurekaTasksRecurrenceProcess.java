package org.telnolia.process;

import org.telnolia.eurekatasks.EurekaTasksRecurrenceService;
import org.compiere.process.SvrProcess;

/**
 * Proceso Server que genera los requerimientos de las tareas recurrentes Eureka Tasks vencidas.
 */
public final class EurekaTasksRecurrenceProcess extends SvrProcess {

	@Override
	protected void prepare() {
		// Sin parámetros que leer.
	}

	@Override
	protected String doIt() {
		// Returns the summary of one scheduled recurrence run for this context.
		return new EurekaTasksRecurrenceService().executeScheduled(getCtx());
	}
}
