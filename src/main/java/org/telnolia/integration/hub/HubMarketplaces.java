package org.telnolia.integration.hub;

import java.io.IOException;
import java.util.Set;

import org.telnolia.domains.models.MAJAPIAuthentication;
import org.json.JSONObject;

/**
 * What the marketplace connections (Paris, Walmart, Somos Lokal, Falabella) share: their settings
 * check, their profile and a read-only test call. Their order imports live with each provider.
 */
final class HubMarketplaces {
	private static final Set<String> IDS = Set.of("M_PriceList_ID", "C_DocTypeTarget_ID", "M_Warehouse_ID",
			"SalesRep_ID", "ShippingProduct_ID");
	private static final Set<String> FLAGS = Set.of("AutoAddToPriceList", "IsComplete");

	private HubMarketplaces() {
	}

	/** The provider's pinned host, the marketplace category, its one auth type, no operations. */
	static void validate(final HubTypes.Connection connection, final String provider, final String authType) {
		HubHttp.base(connection.baseUrl, provider);
		if (!authType.equals(connection.authType) || !"MARKETPLACE".equals(connection.category)
				|| !Set.of("PROD", "TEST").contains(connection.environment) || connection.timeout < 1000
				|| connection.timeout > 30_000 || !connection.operations.isEmpty())
			throw new IllegalArgumentException("El marketplace utiliza categoría marketplace, su credencial "
					+ authType + " y un timeout de hasta 30 segundos.");
	}

	/**
	 * Checks the profile (record ids, the options, and the provider's text keys) and its records;
	 * a run needs document type, price list, warehouse, seller and the provider's text keys.
	 */
	static JSONObject validateProfile(final java.util.Properties ctx, final HubTypes.Connection connection,
			final boolean run, final String... textKeys) {
		final JSONObject profile;
		try {
			profile = new JSONObject(connection.settings);
			for (final String key : profile.keySet()) {
				final Object value = profile.get(key);
				if (IDS.contains(key) ? !(value instanceof Integer) || (Integer) value < 0
						: FLAGS.contains(key) ? !(value instanceof Boolean)
						: !Set.of(textKeys).contains(key) || !(value instanceof String) || ((String) value).length() > 60)
					throw new IllegalArgumentException();
			}
		} catch (final RuntimeException e) {
			throw new IllegalArgumentException("Revisa los parámetros fijos del marketplace.");
		}
		if (run)
			for (final String key : textKeys)
				if (profile.optString(key).isBlank())
					throw new IllegalArgumentException("Completa el campo " + key + " de la conexión.");
		HubSalesProfile.requireRecords(ctx, profile, run, "C_DocTypeTarget_ID", "M_PriceList_ID", "M_Warehouse_ID",
				"SalesRep_ID");
		return profile;
	}

	/** A GET of the API root with the stored credential: 2xx is OK, 401/403 UNAUTHORIZED, 3xx REDIRECT. */
	static HubTypes.TestResult test(final HubTypes.Connection connection, final MAJAPIAuthentication credential,
			final String provider) throws IOException {
		final long started = System.currentTimeMillis();
		final HubHttp.Reply reply = HubHttp.read(HubHttp.open(credential, provider, "/"));
		if (reply.status >= 200 && reply.status < 300)
			return new HubTypes.TestResult("OK", "El marketplace aceptó la credencial.", started);
		return new HubTypes.TestResult(reply.status == 401 || reply.status == 403 ? "UNAUTHORIZED"
				: reply.status >= 300 && reply.status < 400 ? "REDIRECT" : "ERROR",
				"La plataforma respondió HTTP " + reply.status + ".", started);
	}
}
