package org.telnolia.process;

import org.telnolia.eurekatasks.EurekaTasksAttachmentRetentionService;
import org.compiere.process.SvrProcess;

/**
 * Proceso Server que ejecuta la retención programada de adjuntos Eureka Tasks.
 */
public final class EurekaTasksAttachmentRetentionProcess extends SvrProcess {

	@Override
	protected void prepare() {
		// Sin parámetros que leer.
	}

	@Override
	protected String doIt() {
		// Returns the summary of one scheduled retention run for this context.
		return new EurekaTasksAttachmentRetentionService().executeScheduled(getCtx()).summary();
	}
}
