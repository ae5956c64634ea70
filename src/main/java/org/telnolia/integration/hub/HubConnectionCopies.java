package org.telnolia.integration.hub;

import java.sql.SQLException;
import java.util.Locale;

/** Recognizes a connection saved under a name that another live connection of the client uses. */
final class HubConnectionCopies {

	private HubConnectionCopies() {
	}

	/**
	 * True when the failure's cause chain holds a unique violation (SQLState 23505) of the index on
	 * the connection name, AJ_HubConnection_Name.
	 */
	static boolean nameConflict(final Exception failure) {
		for (Throwable cause = failure; cause != null; cause = cause.getCause())
			if (cause instanceof SQLException sql && "23505".equals(sql.getSQLState()) && sql.getMessage() != null
					&& sql.getMessage().toLowerCase(Locale.ROOT).contains("aj_hubconnection_name"))
				return true;
		return false;
	}
}
