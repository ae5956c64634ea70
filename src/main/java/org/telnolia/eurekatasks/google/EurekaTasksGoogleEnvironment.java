package org.telnolia.eurekatasks.google;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Key of this installation for the Gmail rows (EKT_GoogleMailbox, EKT_GmailInbox,
 * EKT_GoogleAccessLog) and the EnvironmentKey of the Gmail schedule: the environment variable
 * EUREKA_ENVIRONMENT_KEY, else this machine's host name. It belongs to the server, not to the
 * database, so a copy of the database on another server does not take the production mailbox.
 */
public final class EurekaTasksGoogleEnvironment {

	/** The key of the production server. */
	public static final String PRODUCTION = "PROD";
	private static volatile String key;

	private EurekaTasksGoogleEnvironment() {
	}

	public static String environmentKey() {
		var current = key;
		if (current == null) {
			var configured = System.getenv("EUREKA_ENVIRONMENT_KEY");
			current = configured != null && !configured.isBlank() ? configured.trim() : hostName();
			key = current;
		}
		return current;
	}

	/** Resolves the key once ahead of time; the host name lookup may be slow. */
	public static void warmupEnvironmentKey() {
		environmentKey();
	}

	public static boolean isProductionServer() {
		return PRODUCTION.equals(environmentKey());
	}

	private static String hostName() {
		try {
			return InetAddress.getLocalHost().getHostName().toLowerCase(Locale.ROOT);
		} catch (UnknownHostException exception) {
			throw new IllegalStateException("No fue posible determinar el ambiente Gmail de este servidor", exception);
		}
	}
}
