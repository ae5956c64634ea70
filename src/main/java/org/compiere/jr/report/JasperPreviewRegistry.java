/*
 * Holds generated report previews (a PDF file, an optional JasperPrint and resources) in a static
 * map keyed by process instance id until a caller takes or discards them, next to authorizations
 * recorded for the same ids. Storing a preview with defer moves any authorization for that id into
 * the preview, so authorize must come before defer for the preview to carry it. Expired previews
 * are removed on each defer and by a daemon cleanup thread that the first defer starts, which runs
 * every minute; removing a preview closes its resources. After shutdown stops the thread and
 * clears both maps, defer fails.
 */
package org.compiere.jr.report;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.sf.jasperreports.engine.JasperPrint;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.CLogger;

/**
 * Holds deferred Jasper previews and the authorizations captured for them, keyed by process instance.
 */
public final class JasperPreviewRegistry {

	/**
	 * 30 minutes, 1,800,000 ms, counted from when the Authorization was constructed.
	 */
	private static final long AUTHORIZATION_TTL_MILLIS = 30L * 60L * 1000L;
	/**
	 * 15 minutes, 900,000 ms, counted from when the preview was deferred.
	 */
	static final long PREVIEW_TTL_MILLIS = 15L * 60L * 1000L;
	/**
	 * Limits how many distinct ids can wait at once; replacing an id already present is allowed
	 * even at the limit.
	 */
	static final int MAX_PENDING_PREVIEWS = 128;
	private static final CLogger LOG = CLogger.getCLogger(JasperPreviewRegistry.class);
	/**
	 * Both fields are read and written only while holding the PREVIEWS lock; stopping is never
	 * reset once shutdown sets it.
	 */
	private static ScheduledExecutorService cleanupExecutor;
	private static boolean stopping;

	private JasperPreviewRegistry() {
	}

	public static void defer(int pInstanceId, File pdf, JasperPrint jasperPrint, String title) {
		defer(pInstanceId, pdf, jasperPrint, title, 0, Instant.now());
	}

	public static void defer(int pInstanceId, File pdf, JasperPrint jasperPrint, String title,
							int processId, Instant executedAt) {
		defer(pInstanceId, pdf, jasperPrint, title, processId, executedAt, null, null);
	}

	public static boolean defer(int pInstanceId, File pdf, JasperPrint jasperPrint, String title,
							int processId, Instant executedAt,
							JasperReportResources resources) {
		return defer(pInstanceId, pdf, jasperPrint, title, processId, executedAt, resources, null);
	}

	/**
	 * Returns false and stores nothing for a non-positive id or a null pdf; throws when the
	 * registry is stopping or when a new id would exceed the limit.
	 */
	public static boolean defer(int pInstanceId, File pdf, JasperPrint jasperPrint, String title,
							int processId, Instant executedAt,
							JasperReportResources resources,
							String initialOutput) {
		if (pInstanceId <= 0 || pdf == null)
			return false;
		final long now = System.currentTimeMillis();
		// Runs before the capacity check so expired previews do not count toward the limit.
		cleanupExpired(now);
		final Preview previous;
		synchronized (PREVIEWS) {
			ensureCleanup();
			// With 128 entries, a new id throws, while an id already stored is replaced.
			if (!PREVIEWS.containsKey(pInstanceId) && PREVIEWS.size() >= MAX_PENDING_PREVIEWS)
				throw new AdempiereException("Hay demasiados reportes pendientes de abrir. Cierra o abre los pendientes y vuelve a solicitar el reporte.");
			// Removing the authorization moves it into the preview, so a second defer for the same
			// id gets null unless authorize is called again.
			previous = PREVIEWS.put(pInstanceId, new Preview(pdf, jasperPrint, title, processId, executedAt,
							AUTHORIZATIONS.remove(pInstanceId), resources, System.currentTimeMillis(),
							normalizeOutput(initialOutput)));
		}
		// The replaced preview is closed outside the lock so releasing its resources does not
		// block other callers.
		if (previous != null)
			previous.close();
		return true;
	}

	/**
	 * Null or blank gives null; "xlsx" gives "XLSX"; any other value, including " html" with
	 * spaces, since only the null check trims, gives "PDF".
	 */
	private static String normalizeOutput(String output) {
		if (output == null || output.trim().isEmpty())
			return null;
		switch (output.toUpperCase(Locale.ROOT)) {
			case "HTML":
			case "XLSX":
			case "XLS":
			case "CSV":
			case "RTF":
				return output.toUpperCase(Locale.ROOT);
			default:
				return "PDF";
		}
	}

	/**
	 * Non-positive ids and null authorizations are ignored; a later call for the same id replaces
	 * the earlier one.
	 */
	public static void authorize(int pInstanceId, Authorization authorization) {
		cleanupAuthorizations();
		if (pInstanceId > 0 && authorization != null)
			AUTHORIZATIONS.put(pInstanceId, authorization);
	}

	/**
	 * Expired entries are purged first, so an authorization older than the TTL is never returned;
	 * unlike defer, this leaves the entry in place.
	 */
	public static Authorization getAuthorization(int pInstanceId) {
		cleanupAuthorizations();
		return AUTHORIZATIONS.get(pInstanceId);
	}

	private static void cleanupAuthorizations() {
		final long cutoff = System.currentTimeMillis() - AUTHORIZATION_TTL_MILLIS;
		for (Map.Entry<Integer, Authorization> entry : AUTHORIZATIONS.entrySet()) {
			// The two-argument remove deletes only the entry just read, so an authorization stored
			// for the same id during the loop survives.
			if (entry.getValue().getCapturedAtMillis() < cutoff)
				AUTHORIZATIONS.remove(entry.getKey(), entry.getValue());
		}
	}

	public static void defer(int pInstanceId, File pdf, String title) {
		defer(pInstanceId, pdf, null, title);
	}

	/**
	 * The entry is removed even when expired; an expired preview is closed here and null returned,
	 * otherwise the caller owns the preview and its close.
	 */
	public static Preview take(int pInstanceId) {
		Preview preview;
		synchronized (PREVIEWS) {
			preview = PREVIEWS.remove(pInstanceId);
		}
		if (preview != null && preview.isExpired(System.currentTimeMillis())) {
			preview.close();
			return null;
		}
		return preview;
	}

	/**
	 * Callers must hold the PREVIEWS lock, since the fields are checked and set without further
	 * guarding.
	 */
	private static void ensureCleanup() {
		if (stopping)
			throw new IllegalStateException("El registro de reportes se está cerrando.");
		if (cleanupExecutor != null)
			return;
		final ScheduledExecutorService created = Executors.newSingleThreadScheduledExecutor(runnable -> {
			final Thread thread = new Thread(
					null, runnable, "JasperPreviewCleanup", 0, false);
			// A daemon thread does not keep the JVM alive if shutdown is never called.
			thread.setDaemon(true);
			return thread;
		});
		try {
			created.scheduleWithFixedDelay(() -> {
				// Catching here keeps the fixed-delay schedule alive, as a task that throws would
				// stop its later runs.
				try {
					cleanupExpired(System.currentTimeMillis());
					cleanupAuthorizations();
				} catch (RuntimeException e) {
					LOG.log(Level.WARNING, "No fue posible retirar una vista previa Jasper vencida.", e);
				}
			}, 1, 1, TimeUnit.MINUTES);
			cleanupExecutor = created;
		} catch (RuntimeException | Error e) {
			// Scheduling failed, so the unused executor is stopped and the field stays null,
			// letting the next defer try again.
			created.shutdownNow();
			throw e;
		}
	}

	/**
	 * Runs without the lock; the conditional remove skips a preview replaced during the loop, and
	 * only the thread that removed a preview closes it.
	 */
	static void cleanupExpired(long nowMillis) {
		for (Map.Entry<Integer, Preview> entry : PREVIEWS.entrySet()) {
			Preview preview = entry.getValue();
			if (preview.isExpired(nowMillis) && PREVIEWS.remove(entry.getKey(), preview))
				preview.close();
		}
	}

	public static void shutdown() {
		final ScheduledExecutorService executor;
		final List<Preview> pending;
		synchronized (PREVIEWS) {
			stopping = true;
			executor = cleanupExecutor;
			cleanupExecutor = null;
			// Entries are copied and cleared under the lock, then closed outside it.
			pending = new ArrayList<>(PREVIEWS.values());
			PREVIEWS.clear();
			AUTHORIZATIONS.clear();
		}
		if (executor != null)
			executor.shutdownNow();
		for (Preview preview : pending) {
			preview.close();
		}
		try {
			// Waits at most one second for the cleanup thread and only logs if it is still
			// running.
			if (executor != null && !executor.awaitTermination(1L, TimeUnit.SECONDS))
				LOG.warning("El cierre del limpiador Jasper sigue pendiente.");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void discard(int pInstanceId) {
		// Drops the authorization too, whether or not a preview was stored.
		final Preview preview = PREVIEWS.remove(pInstanceId);
		if (preview != null)
			preview.close();
		AUTHORIZATIONS.remove(pInstanceId);
	}

	/**
	 * This map also serves as the lock guarding the cleanup executor and stopping flags.
	 */
	private static final ConcurrentMap<Integer, Preview> PREVIEWS = new ConcurrentHashMap<>();
	private static final ConcurrentMap<Integer, Authorization> AUTHORIZATIONS = new ConcurrentHashMap<>();

	/**
	 * Closing a preview releases only its resources; the pdf file and the JasperPrint are left as
	 * they are.
	 */
	public static final class Preview implements AutoCloseable {
		private final File pdf;
		private final JasperPrint jasperPrint;
		private final String title;
		private final int processId;
		private final Instant executedAt;
		private final Authorization authorization;
		private final JasperReportResources resources;
		private final long deferredAtMillis;
		private final String initialOutput;

		private Preview(File pdf, JasperPrint jasperPrint, String title, int processId,
				Instant executedAt, Authorization authorization,
				JasperReportResources resources, long deferredAtMillis,
				String initialOutput) {
			this.pdf = pdf;
			this.jasperPrint = jasperPrint;
			this.title = title;
			this.processId = processId;
			// A null execution time becomes the moment the preview is built.
			this.executedAt = executedAt == null ? Instant.now() : executedAt;
			this.authorization = authorization;
			this.resources = resources;
			this.deferredAtMillis = deferredAtMillis;
			this.initialOutput = initialOutput;
		}

		public File getPdf() {
			return pdf;
		}

		public JasperPrint getJasperPrint() {
			return jasperPrint;
		}

		public String getTitle() {
			return title;
		}

		public int getProcessId() {
			return processId;
		}

		public Instant getExecutedAt() {
			return executedAt;
		}

		public Authorization getAuthorization() {
			return authorization;
		}

		public JasperReportResources getResources() {
			return resources;
		}

		public String getInitialOutput() {
			return initialOutput;
		}

		private boolean isExpired(long nowMillis) {
			// Inclusive: a preview deferred at 0 ms has expired at 900,000 ms.
			return nowMillis - deferredAtMillis >= PREVIEW_TTL_MILLIS;
		}

		@Override
		public void close() {
			if (resources != null)
				resources.close();
		}
	}

	public static final class Authorization {
		private final int userId;
		private final int clientId;
		private final int roleId;
		private final int orgId;
		private final int processId;
		private final int tableId;
		private final int recordId;
		private final int windowId;
		private final String stamp;
		private final String sessionId;
		private final String salesTransaction;
		private final long capturedAtMillis;

		public Authorization(int userId, int clientId, int roleId, int orgId,
				String stamp, String sessionId,
				int processId, int tableId, int recordId, int windowId, String salesTransaction) {
			this.userId = userId;
			this.clientId = clientId;
			this.roleId = roleId;
			this.orgId = orgId;
			this.stamp = stamp;
			this.sessionId = sessionId;
			this.processId = processId;
			this.tableId = tableId;
			this.recordId = recordId;
			this.windowId = windowId;
			this.salesTransaction = salesTransaction;
			// The authorization TTL is measured from this moment, not from when authorize stores
			// it.
			this.capturedAtMillis = System.currentTimeMillis();
		}

		public int getUserId() {
			return userId;
		}

		public int getClientId() {
			return clientId;
		}

		public int getRoleId() {
			return roleId;
		}

		public int getOrgId() {
			return orgId;
		}

		public String getStamp() {
			return stamp;
		}

		public String getSessionId() {
			return sessionId;
		}

		public int getProcessId() {
			return processId;
		}

		public int getTableId() {
			return tableId;
		}

		public int getRecordId() {
			return recordId;
		}

		public int getWindowId() {
			return windowId;
		}

		public String getSalesTransaction() {
			return salesTransaction;
		}

		public long getCapturedAtMillis() {
			return capturedAtMillis;
		}
	}
}
