/*
 * Hands the process context to the collection mail automation and returns its message as the
 * summary.
 */
package org.telnolia.process;

import org.telnolia.collection.CollectionMailAutomation;
import org.compiere.process.SvrProcess;

public final class CollectionMailAutomationProcess extends SvrProcess {
	@Override protected void prepare() {}
	@Override protected String doIt() {
		return CollectionMailAutomation.execute(getCtx());
	}
}
