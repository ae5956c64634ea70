/*
 * Server process with no parameters that calls ExecutionSupervisionHub.pulse with its context and
 * returns a fixed message.
 */
package org.compiere.process;

/** Sends an execution-supervision pulse through ExecutionSupervisionHub. */
public final class ExecutionSupervisionProcess extends SvrProcess {
	@Override
	protected void prepare() {}

	@Override
	protected String doIt() {
		ExecutionSupervisionHub.pulse(getCtx());
		return "Pulso de supervisión enviado a los nodos propietarios.";
	}
}
