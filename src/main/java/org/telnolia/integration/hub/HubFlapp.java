package org.telnolia.integration.hub;

import java.io.IOException;
import java.util.Set;

import org.telnolia.domains.models.MAJAPIAuthentication;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Flapp, the logistics operator that fulfils orders from its warehouses. Calls carry the API key
 * in header X-Api-Key (the credential's APIKey) and the secret in X-Api-Secret (its Password).
 */
public final class HubFlapp implements HubConnector {

	/** Flapp always needs both halves of its key pair. */
	static void requirePair(final MAJAPIAuthentication credential) {
		if (credential.getAPIKey() == null || credential.getAPIKey().isBlank() || credential.getPassword() == null
				|| credential.getPassword().isBlank())
			throw new IllegalArgumentException("Ingresa la API Key y el API Secret de Flapp.");
	}

	@Override
	public void validate(final HubTypes.Connection connection) {
		HubHttp.base(connection.baseUrl, "FLAPP");
		if (!"APIKEY".equals(connection.authType) || !"PRIVATE".equals(connection.category)
				|| !Set.of("PROD", "TEST").contains(connection.environment) || connection.timeout < 1000
				|| connection.timeout > 30_000 || !connection.operations.isEmpty())
			throw new IllegalArgumentException("Flapp utiliza categoría privada, API Key y API Secret, "
					+ "con timeout de hasta 30 segundos.");
	}

	/** Lists the account's warehouses, a read that needs a valid key pair. */
	@Override
	public HubTypes.TestResult test(final HubTypes.Connection connection, final MAJAPIAuthentication credential)
			throws IOException {
		validate(connection);
		requirePair(credential);
		final long started = System.currentTimeMillis();
		final var request = HubHttp.open(credential, "FLAPP", "/v1/warehouses");
		request.setRequestProperty("X-Api-Secret", credential.getPassword());
		final HubHttp.Reply reply = HubHttp.read(request);
		if (reply.status < 200 || reply.status >= 300)
			return new HubTypes.TestResult(reply.status == 401 || reply.status == 403 ? "UNAUTHORIZED"
					: reply.status >= 300 && reply.status < 400 ? "REDIRECT" : "ERROR",
					"Flapp respondió HTTP " + reply.status + ".", started);
		try {
			new JSONArray(reply.body());
		} catch (final JSONException e) {
			return new HubTypes.TestResult("INVALID_RESPONSE", "La respuesta no corresponde a Flapp.", started);
		}
		return new HubTypes.TestResult("OK", "Credenciales Flapp verificadas con la lista de bodegas.", started);
	}

	@Override
	public boolean authorizationRequired() {
		return false;
	}
}
