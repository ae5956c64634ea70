package org.compiere.process;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Resources of the supervised process run on the current thread: the progress and the cancellation
 * detail it publishes to its supervisor, the supervisor's cancellation request, and the connection
 * of the run, which check() verifies. A run that no supervisor started has none: current() is null,
 * and the processes then fall back to the thread's interruption alone. The host's process runner and
 * the native scheduler start runs without supervision.
 */
public final class ExecutionResources {
	private static final ThreadLocal<ExecutionResources> CURRENT = new ThreadLocal<>();

	private final Connection connection;
	private volatile String progressMessage;
	private volatile String cancellationDetail;
	private volatile boolean cancellationRequested;

	private ExecutionResources(Connection connection) {
		this.connection = connection;
	}

	/** The resources of the run on this thread, or null when the run is not supervised. */
	public static ExecutionResources current() {
		return CURRENT.get();
	}

	/** What the run is doing now, as the supervisor shows it. */
	public void setProgressMessage(String message) {
		progressMessage = message;
	}

	/** What a cancellation at this point leaves confirmed, as the supervisor reports it. */
	public void setCancellationDetail(String detail) {
		cancellationDetail = detail;
	}

	public boolean isCancellationRequested() {
		return cancellationRequested;
	}

	/** Fails when the run's connection is closed or no longer answers. */
	public void check() throws SQLException {
		if (connection.isClosed() || !connection.isValid(5))
			throw new SQLException("La conexión de la ejecución ya no está disponible.");
	}
}
