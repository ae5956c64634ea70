/*
 * Checks and verifies the stock publishing of a Shopify connection. validateSettings checks the
 * shape of the settings JSON, validateProfile checks the warehouse against the database and the
 * role's access, and stockGranted and test ask the store's GraphQL Admin API through query. Each
 * method parses connection.settings again, so no state is kept between calls.
 */
package org.telnolia.integration.hub;

import java.io.IOException;
import java.util.Properties;
import java.util.Set;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.domains.models.MAJAPIAuthentication;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stock publishing of a Shopify store: the warehouse whose stock is published and the Shopify
 * location that receives it. A stock-only connection has IntegrationType STOCK and a StockProfile;
 * an orders connection may add a StockProfile too.
 */
final class HubShopifyStock {
	/**
	 * The only top-level keys a stock-only profile may have; any other key is refused.
	 */
	private static final Set<String> STOCK_KEYS = Set.of("IntegrationType", "ApiVersion", "StockProfile");

	private HubShopifyStock() {
	}

	/**
	 * Checks a stock-only profile (IntegrationType STOCK, optional ApiVersion, its StockProfile) or
	 * a StockProfile alone: a positive M_Warehouse_ID and a LocationGID gid://shopify/Location/n.
	 */
	static void validateSettings(final JSONObject settings) {
		// A profile with IntegrationType is the outer stock-only profile, so its StockProfile must
		// be present and is checked by the recursive call.
		if (settings.has("IntegrationType")) {
			for (final String key : settings.keySet())
				if (!STOCK_KEYS.contains(key))
					throw new IllegalArgumentException();
			// ApiVersion must be a quarterly version from 2025 to 2029: "2026-04" passes,
			// "2026-03" and "2030-01" do not.
			if (settings.has("ApiVersion") && !settings.getString("ApiVersion").matches("202[5-9]-(01|04|07|10)"))
				throw new IllegalArgumentException();
			validateSettings(settings.getJSONObject("StockProfile"));
			return;
		}
		final Object warehouse = settings.opt("M_Warehouse_ID");
		// The inner profile must have exactly M_Warehouse_ID and LocationGID. The warehouse must
		// be a JSON integer, so "5" fails. The location number has 1 to 20 digits and no leading
		// zero.
		if (settings.length() != 2 || !(warehouse instanceof Integer) || (Integer) warehouse <= 0
				|| !settings.optString("LocationGID").matches("gid://shopify/Location/[1-9][0-9]{0,19}"))
			throw new IllegalArgumentException();
	}

	static boolean isStock(final HubTypes.Connection connection) {
		return "STOCK".equals(new JSONObject(connection.settings).optString("IntegrationType"));
	}

	/**
	 * Needs provider SHOPIFY, plus either a stock-only profile or an orders profile that carries a
	 * StockProfile.
	 */
	static boolean enabled(final HubTypes.Connection connection) {
		return "SHOPIFY".equals(connection.provider)
				&& (isStock(connection) || new JSONObject(connection.settings).optJSONObject("StockProfile") != null);
	}

	/** The published warehouse must be an active warehouse of the client that the role may read. */
	static void validateProfile(final Properties ctx, final HubTypes.Connection connection) {
		final int warehouse = stockProfile(connection).getInt("M_Warehouse_ID");
		// The warehouse must belong to the current client exactly, so a System (client 0)
		// warehouse is refused. This runs before the role check, so a missing warehouse gets this
		// message.
		if (DB.getSQLValueEx(null, "SELECT count(*) FROM adempiere.M_Warehouse WHERE M_Warehouse_ID=? AND AD_Client_ID=? "
				+ "AND IsActive='Y'", warehouse, Env.getAD_Client_ID(ctx)) != 1)
			throw new IllegalArgumentException("Selecciona una bodega activa para publicar stock.");
		AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("M_Warehouse"), warehouse);
	}

	/** Whether the store granted the app the inventory scopes publishing needs. */
	static boolean stockGranted(final HubTypes.Connection connection, final MAJAPIAuthentication credential,
			final HubShopify.Transport transport) throws IOException {
		final HubHttp.Reply reply = query(connection, credential, transport,
				"{ currentAppInstallation { accessScopes { handle } } }");
		// Any non-200 reply counts as not granted instead of an error; IOException from the
		// transport still propagates.
		if (reply.status != 200)
			return false;
		try {
			final JSONArray scopes = new JSONObject(reply.body()).getJSONObject("data")
					.getJSONObject("currentAppInstallation").getJSONArray("accessScopes");
			// Both scopes must be listed. A reply with only read_inventory gives false, and so
			// does a body missing any expected object.
			boolean read = false, write = false;
			for (int i = 0; i < scopes.length(); i++) {
				read |= "read_inventory".equals(scopes.getJSONObject(i).optString("handle"));
				write |= "write_inventory".equals(scopes.getJSONObject(i).optString("handle"));
			}
			return read && write;
		} catch (final JSONException e) {
			return false;
		}
	}

	/** Reads the configured location: it must exist and be active. */
	static HubTypes.TestResult test(final HubTypes.Connection connection, final MAJAPIAuthentication credential,
			final HubShopify.Transport transport) throws IOException {
		final long started = System.currentTimeMillis();
		final String location = stockProfile(connection).getString("LocationGID");
		// The query sits inside a JSON string, so the quotes around the GID are sent as \".
		final HubHttp.Reply reply = query(connection, credential, transport,
				"{ location(id: \\\"" + location + "\\\") { id isActive } }");
		// 401 or 403 gives UNAUTHORIZED, any 3xx gives REDIRECT, and other codes give ERROR.
		if (reply.status != 200)
			return new HubTypes.TestResult(reply.status == 401 || reply.status == 403 ? "UNAUTHORIZED"
					: reply.status >= 300 && reply.status < 400 ? "REDIRECT" : "ERROR",
					"Shopify respondió HTTP " + reply.status + ".", started);
		try {
			final JSONObject json = new JSONObject(reply.body());
			// GraphQL reports errors inside a 200 reply, and these are taken as a missing
			// inventory permission.
			if (json.has("errors"))
				return new HubTypes.TestResult("UNAUTHORIZED", "La aplicación no permite consultar inventario.", started);
			final JSONObject found = json.getJSONObject("data").optJSONObject("location");
			// A null location means Shopify found no such id. A missing isActive throws
			// JSONException, which gives INVALID_RESPONSE.
			if (found == null || !found.getBoolean("isActive"))
				return new HubTypes.TestResult("ERROR", "La ubicación Shopify configurada no existe o está inactiva.", started);
		} catch (final JSONException e) {
			return new HubTypes.TestResult("INVALID_RESPONSE", "Shopify devolvió una respuesta inválida.", started);
		}
		return new HubTypes.TestResult("OK", "Tienda y ubicación de inventario verificadas.", started);
	}

	private static HubHttp.Reply query(final HubTypes.Connection connection, final MAJAPIAuthentication credential,
			final HubShopify.Transport transport, final String query) throws IOException {
		final String token = credential.getAccessToken();
		// Fails before any request is sent when the credential has no token.
		if (token == null || token.isBlank())
			throw new IllegalStateException("Configura el token de inventario de la tienda.");
		// Uses the connection's ApiVersion, or HubShopify.VERSION when it is not set.
		return transport.post(connection, "/admin/api/" + new JSONObject(connection.settings).optString("ApiVersion",
				HubShopify.VERSION) + "/graphql.json", "{\"query\":\"" + query + "\"}", "application/json", token, 64 * 1024);
	}

	private static JSONObject stockProfile(final HubTypes.Connection connection) {
		// Throws JSONException when the settings have no StockProfile.
		return new JSONObject(connection.settings).getJSONObject("StockProfile");
	}
}
