/*
 * Starts a background refresh of the public current sources on one daemon worker thread when a
 * database check finds them missing or stale. A running flag and a next-check time, both guarded
 * by the class lock, keep at most one task in flight and space out checks: one minute after a
 * start, ten minutes after a refresh attempt or a failure. The refresh itself runs through runNow
 * under a client-0 context.
 */
package org.telnolia.ai.training;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.telnolia.ai.process.RefreshTrainingCurrent;
import org.compiere.model.MPInstance;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Refreshes the cached public current sources in the background when they are
 * missing or stale, checking at most once a minute.
 */
public final class TrainingCurrentRefresh {
	private static final Logger LOG = Logger.getLogger(TrainingCurrentRefresh.class.getName());
	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "EurekaCurrentRefresh");
		thread.setDaemon(true);
		return thread;
	});
	private static boolean running;
	/**
	 * Epoch millis before which requestIfMissing returns without doing anything.
	 */
	private static long nextCheck;

	private TrainingCurrentRefresh() {
	}

	public static synchronized void requestIfMissing() {
		long now = System.currentTimeMillis();
		// Checking isShutdown under the class lock, which shutdown also takes, keeps a task from
		// being submitted to a stopped executor.
		if (WORKER.isShutdown() || running || now < nextCheck)
			return;
		running = true;
		nextCheck = now + 60_000L;
		WORKER.execute(() -> {
			try {
				// Fresh sources leave the one-minute delay set above in place.
				if (hasCurrentSources())
					return;
				synchronized (TrainingCurrentRefresh.class) {
					// Pushed back before the run so a slow or failing refresh is not retried for
					// ten minutes.
					nextCheck = System.currentTimeMillis() + 600_000L;
				}
				// Client 0 here satisfies the check in runNow.
				Properties ctx = new Properties();
				Env.setContext(ctx, "#AD_Client_ID", 0);
				Env.setContext(ctx, "#AD_Org_ID", 0);
				Env.setContext(ctx, "#AD_User_ID", 0);
				Env.setContext(ctx, "#AD_Role_ID", 0);
				int processId = DB.getSQLValueEx(null,
						"SELECT AD_Process_ID FROM adempiere.AD_Process WHERE Value='FAWZI_REFRESH_CURRENT' AND IsActive='Y'");
				if (processId <= 0)
					throw new IllegalStateException("Proceso de actualidad no instalado o inactivo");
				// shutdownNow interrupts the worker, so an interrupted thread skips the refresh.
				if (Thread.currentThread().isInterrupted())
					return;
				ProcessInfo result = runNow(ctx, processId);
				if (result.isError())
					throw new IllegalStateException(result.getSummary());
				LOG.info("[FAWZI-CURRENT] " + result.getSummary());
			} catch (Exception ex) {
				synchronized (TrainingCurrentRefresh.class) {
					nextCheck = System.currentTimeMillis() + 600_000L;
				}
				// Errors raised after shutdown are not logged.
				if (!WORKER.isShutdown())
					LOG.log(Level.WARNING, "No fue posible actualizar las fuentes públicas de Pía", ex);
			} finally {
				// Clears running even on early return or error, so a later request can start a new
				// task.
				finish();
			}
		});
	}

	public static void shutdown() {
		synchronized (TrainingCurrentRefresh.class) {
			WORKER.shutdownNow();
		}
		try {
			// Waits up to 16 seconds for the current task; if it is still running, only a warning
			// is logged.
			if (!WORKER.awaitTermination(16, TimeUnit.SECONDS))
				LOG.warning("La actualización de actualidad sigue activa después del plazo de cierre.");
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	private static void finish() {
		synchronized (TrainingCurrentRefresh.class) {
			running = false;
		}
	}

	public static ProcessInfo runNow(Properties ctx, int processId) {
		// Only a client-0 context with a positive process ID may run the refresh.
		if (Env.getAD_Client_ID(ctx) != 0 || processId <= 0)
			throw new SecurityException("La actualización requiere el proceso System instalado.");
		MPInstance instance = new MPInstance(ctx, processId, 0);
		instance.saveEx();
		ProcessInfo info = new ProcessInfo("Actualizar actualidad de Fawzi", processId);
		info.setAD_PInstance_ID(instance.getAD_PInstance_ID());
		info.setAD_Client_ID(0);
		info.setAD_User_ID(Env.getAD_User_ID(ctx));
		// A false return without the error flag set is turned into an error so callers can rely on
		// isError.
		if (!new RefreshTrainingCurrent().startProcess(ctx, info, null) && !info.isError())
			info.setError(true);
		return info;
	}

	private static boolean hasCurrentSources() throws Exception {
		String sql = "SELECT COUNT(*) FILTER (WHERE Category='WEATHER'"
				+ " AND SourceURL='https://aviationweather.gov/api/data/metar?ids=SCEL&format=json'"
				+ " AND PublishedAt>CURRENT_TIMESTAMP-interval '3 hours'),"
				+ " COUNT(*) FILTER (WHERE Category IN ('CHILE','INTERNATIONAL','TECHNOLOGY','OTHER')"
				+ " AND PublishedAt>CURRENT_TIMESTAMP-interval '5 days'"
				+ " AND (Category IN ('CHILE','INTERNATIONAL') OR IsPublished='Y'))"
				+ " FROM adempiere.AJ_AI_TrainingCurrent WHERE AD_Client_ID=0 AND AD_Org_ID=0"
				+ " AND IsActive='Y' AND ValidUntil>CURRENT_TIMESTAMP AND PublishedAt<=CURRENT_TIMESTAMP";
		try (PreparedStatement stmt = DB.prepareStatement(sql, null)) {
			stmt.setQueryTimeout(3);
			try (ResultSet rs = stmt.executeQuery()) {
				// Both the weather count (within three hours) and the news count (within five
				// days) must be positive.
				return rs.next() && rs.getInt(1) > 0 && rs.getInt(2) > 0;
			}
		}
	}
}
