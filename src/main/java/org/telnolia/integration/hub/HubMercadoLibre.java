package org.telnolia.integration.hub;

import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

/**
 * Mercado Libre connections: their profile and how they are authorized. OAuth connections get
 * their tokens from HubOAuth (PKCE), unless the profile says the connection adopts a refresh token
 * obtained elsewhere (ExistingRefreshToken); such a connection stays pending until its renewal is
 * switched on (RenewalEnabled).
 */
public final class HubMercadoLibre {
	private static final Set<String> IDS = Set.of("M_PriceList_ID", "C_DocTypeTarget_ID", "M_Warehouse_ID",
			"SalesRep_ID", "ShippingProduct_ID");
	private static final Set<String> FLAGS = Set.of("AutoAddToPriceList", "IsComplete", "ExistingRefreshToken",
			"RenewalEnabled");

	private HubMercadoLibre() {
	}

	static boolean usesRefreshToken(final HubTypes.Connection connection) {
		return "MELI".equals(connection.provider) && "OAUTH".equals(connection.authType)
				&& profile(connection.settings).optBoolean("ExistingRefreshToken");
	}

	static boolean authorizationPending(final HubTypes.Connection connection) {
		return usesRefreshToken(connection) && !profile(connection.settings).optBoolean("RenewalEnabled");
	}

	/**
	 * The profile: record ids as whole non-negative numbers and the options as booleans; any other
	 * key is refused.
	 */
	static JSONObject profile(final String settings) {
		try {
			final JSONObject profile = new JSONObject(settings);
			for (final String key : profile.keySet()) {
				final Object value = profile.get(key);
				if (IDS.contains(key) ? !(value instanceof Integer) || (Integer) value < 0
						: !FLAGS.contains(key) || !(value instanceof Boolean))
					throw new IllegalArgumentException();
			}
			return profile;
		} catch (final RuntimeException e) {
			throw new IllegalArgumentException("Revisa los parámetros fijos de Mercado Libre.");
		}
	}

	/** Records set must be active and readable; a run needs document type, price list, warehouse and seller. */
	static void validateProfile(final Properties ctx, final HubTypes.Connection connection, final boolean run) {
		HubSalesProfile.requireRecords(ctx, profile(connection.settings), run, "C_DocTypeTarget_ID", "M_PriceList_ID",
				"M_Warehouse_ID", "SalesRep_ID");
	}
}
