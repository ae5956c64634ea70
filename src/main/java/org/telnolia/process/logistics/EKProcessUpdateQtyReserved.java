/*
 * Reconciles reserved product quantities through SalesReservationReconciliation. A regular client
 * is reconciled inside the process transaction, and the result is its product count. The System
 * client, whose ID is 0, loops over the active clients returned for this process. Each of those
 * clients gets its own transaction, committed or rolled back alone, so one client's failure does
 * not undo another's. Failures are collected and reported together once the loop ends.
 */
package org.telnolia.process.logistics;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.SalesReservationReconciliation;
import org.compiere.process.SvrProcess;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/**
 * Reconciles reserved quantities for the current company, or for every active
 * company, each in its own transaction, when run from the System client.
 */
public class EKProcessUpdateQtyReserved extends SvrProcess {
	@Override
	protected void prepare() {
	}

	@Override
	protected String doIt() {
		// A non-zero client ID means a regular client, whose changes commit with the process
		// transaction.
		if (Env.getAD_Client_ID(getCtx()) != 0) {
			int count = SalesReservationReconciliation.reconcile(getCtx(), get_TrxName());
			return count == 1 ? "Se actualizó 1 producto." : "Se actualizaron " + count + " productos.";
		}
		int processId = getProcessInfo().getAD_Process_ID();
		List<Integer> clients = SalesReservationReconciliation.activeClients(getCtx(), processId);
		int completed = 0, products = 0;
		List<String> failures = new ArrayList<String>();
		for (int client : clients) {
			// Interruption is checked only between clients, and clients already committed keep
			// their changes. The remaining count subtracts both successes and failures: 5 clients
			// with 2 committed and 1 failed gives 2 remaining.
			if (Thread.currentThread().isInterrupted()) {
				throw new AdempiereException("Conciliación interrumpida. Compañías confirmadas: " + completed + ". Compañías restantes: " + (clients.size() - completed - failures.size()) + ".");
			}
			try {
				int count = reconcileCompany(processId, client);
				completed++;
				products += count;
				addLog("Compañía ID " + client + ": confirmada; productos actualizados: " + count + ".");
			} catch (Exception failure) {
				log.log(Level.SEVERE, "No se pudo conciliar la compañía ID " + client, failure);
				String detail = "Compañía ID " + client + ": " + (failure.getMessage() != null ? failure.getMessage() : failure.getClass().getSimpleName());
				failures.add(detail);
				addLog(detail);
			}
		}
		String summary = "Conciliación global. Compañías confirmadas: " + completed + "; compañías fallidas: " + failures.size() + "; productos actualizados: " + products + ".";
		// Throwing after the loop marks the run as failed, while the summary still says how many
		// clients committed.
		if (!failures.isEmpty())
			throw new AdempiereException(summary + " Las compañías confirmadas conservan sus cambios. " + String.join(" | ", failures));
		return summary;
	}

	private int reconcileCompany(int processId, int client) throws Exception {
		Trx trx = Trx.get(Trx.createTrxName("GlobalReservation_" + client), false);
		try {
			int count = SalesReservationReconciliation.reconcileSystemClient(getCtx(), processId, client, trx.getTrxName());
			// A false commit result becomes an exception so the same rollback path below handles
			// it.
			if (!trx.commit(true))
				throw new AdempiereException("No se pudo confirmar la compañía ID " + client + ".");
			return count;
		} catch (Exception | Error failure) {
			try {
				trx.rollback(true);
			} catch (Exception rollbackFailure) {
				failure.addSuppressed(rollbackFailure);
			}
			throw failure;
		} finally {
			// Runs on every path, after the commit or the rollback.
			trx.close();
		}
	}
}
