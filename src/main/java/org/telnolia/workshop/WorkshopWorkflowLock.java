package org.telnolia.workshop;

import org.compiere.util.DB;

/** Serializes the changes of one client's workshop workflow until the transaction ends. */
public final class WorkshopWorkflowLock {
	private WorkshopWorkflowLock() {
	}

	/** Waits for the client's transaction-scoped lock; commit or rollback releases it. */
	public static void exclusive(int clientId, String trxName) {
		DB.getSQLValueStringEx(trxName, "SELECT pg_advisory_xact_lock(hashtextextended(?,0))::text",
				"workshop-workflow:" + clientId);
	}
}
