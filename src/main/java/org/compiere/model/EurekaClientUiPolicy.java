package org.compiere.model;

import java.net.URI;
import java.util.Locale;

/** Cliente web ZK10 al que se fuerza a las compañías con IsForceZK10. */
public final class EurekaClientUiPolicy {

	private EurekaClientUiPolicy() {
	}

	/**
	 * URL absoluta (http o https) del cliente ZK10, de la variable de entorno EUREKA_ZK10_URL; null si
	 * falta o no es válida.
	 */
	public static String zk10Url() {
		String value = System.getenv("EUREKA_ZK10_URL");
		if (value == null || value.trim().isEmpty())
			return null;
		try {
			URI uri = new URI(value.trim());
			String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
			return ("http".equals(scheme) || "https".equals(scheme)) && uri.getHost() != null ? uri.toString() : null;
		} catch (java.net.URISyntaxException invalid) {
			return null;
		}
	}
}
