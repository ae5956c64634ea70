package org.telnolia.process;

import org.telnolia.eurekatasks.google.EurekaTasksGmailSyncService;
import org.compiere.process.SvrProcess;

/**
 * Proceso Server que ejecuta la sincronización programada de la casilla Gmail de soporte.
 */
public final class EurekaTasksGmailSyncProcess extends SvrProcess {

	@Override
	protected void prepare() {
		// EnvironmentKey lo lee la sincronización desde su agenda.
	}

	@Override
	protected String doIt() {
		return new EurekaTasksGmailSyncService().synchronizeScheduled(getCtx()).toString();
	}
}
