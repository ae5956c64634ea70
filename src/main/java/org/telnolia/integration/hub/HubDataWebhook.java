/*
 * Validates and tests webhook destinations that each deliver one data definition's events, and
 * reports when each destination last received a delivery answered OK. configure reduces a
 * destination's settings to the single DefinitionID and checks that definition through
 * HubDataDefinitions.get. Connector checks the connection's fields, then posts a ping event
 * through HubHttp to test it. loadLastSuccessfulDeliveries queries the audit table only when the
 * role has access to it, passing each query through HubPolicy.access.
 */
package org.telnolia.integration.hub;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.telnolia.domains.models.MAJAPIAuthentication;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.json.JSONObject;

/**
 * Webhook destinations of data views (provider VENDOR): a customer's HTTPS endpoint that receives
 * the events of one data definition (SettingsJSON {"DefinitionID": n}). Deliveries are audited as
 * action DELIVERY.
 */
final class HubDataWebhook {

	private HubDataWebhook() {
	}

	/**
	 * Sets each destination's last delivery answered OK and whether the role may read the
	 * delivery history at all.
	 */
	static void loadLastSuccessfulDeliveries(final Properties ctx, final List<HubTypes.Connection> rows) {
		final MRole role = HubPolicy.require(ctx, false);
		// Access is checked once for all rows; when it is refused, each row only gets the flag and
		// its lastSuccessfulDelivery is not queried.
		final boolean readable = role.isTableAccess(HubPolicy.table("AJ_HubAudit"), true);
		for (final HubTypes.Connection row : rows) {
			row.deliveryHistoryReadable = readable;
			if (!readable)
				continue;
			try (PreparedStatement ps = DB.prepareStatement(HubPolicy.access(role, "SELECT max(Created) FROM "
					+ "adempiere.AJ_HubAudit WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? AND Action='DELIVERY' "
					+ "AND Result='OK'", "AJ_HubAudit"), null)) {
				ps.setInt(1, row.id);
				ps.setInt(2, row.clientId);
				try (ResultSet rs = ps.executeQuery()) {
					// max() returns one row even when nothing matches, with a null value, so a
					// destination with no OK delivery gets null.
					row.lastSuccessfulDelivery = rs.next() ? rs.getTimestamp(1) : null;
				}
			} catch (final SQLException e) {
				throw new IllegalStateException("No se pudo consultar el historial de entregas.", e);
			}
		}
	}

	/**
	 * Keeps only the definition of the destination, which must be an accessible active definition
	 * and, for an existing destination, the one it already delivers.
	 */
	static void configure(final Properties ctx, final HubTypes.Connection input, final HubTypes.Connection old) {
		final int definition;
		try {
			final JSONObject settings = new JSONObject(input.settings);
			definition = settings.getInt("DefinitionID");
			// A missing or non-numeric DefinitionID, an extra key such as
			// {"DefinitionID":5,"x":1}, or a value of 0 or less all end in the catch below, which
			// turns them into one message.
			if (settings.length() != 1 || definition <= 0)
				throw new IllegalArgumentException();
		} catch (final RuntimeException e) {
			throw new IllegalArgumentException("Selecciona la definición de datos del webhook.");
		}
		// Old settings without DefinitionID give 0 here, which never equals a positive definition,
		// so such a destination cannot be saved.
		if (old != null && new JSONObject(old.settings).optInt("DefinitionID") != definition)
			throw new IllegalArgumentException("Crea otro destino para entregar otra definición de datos.");
		// Called only for its checks: it throws when the definition is inactive, belongs to
		// another client or cannot be read by the role.
		HubDataDefinitions.get(ctx, definition);
		// Rewriting the settings stores the number in one form, so {"DefinitionID":"5"} is saved
		// as {"DefinitionID":5}.
		input.settings = new JSONObject().put("DefinitionID", definition).toString();
	}

	static final class Connector implements HubConnector {

		@Override
		public void validate(final HubTypes.Connection connection) {
			HubHttp.base(connection.baseUrl, "VENDOR");
			// The timeout is in milliseconds, from 1000 to 30000 inclusive, and a webhook takes no
			// operations.
			if (!Set.of("NONE", "BEARER", "APIKEY").contains(connection.authType)
					|| !"PRIVATE".equals(connection.category) || !Set.of("PROD", "TEST").contains(connection.environment)
					|| connection.timeout < 1000 || connection.timeout > 30_000 || !connection.operations.isEmpty())
				throw new IllegalArgumentException("El webhook usa categoría privada, sin autenticación, Bearer o "
						+ "API Key, con timeout de hasta 30 segundos.");
			// The API key name becomes a header name, so it is limited to 1 to 80 letters, digits
			// and hyphens.
			if ("APIKEY".equals(connection.authType) && !connection.apiKeyName.matches("[A-Za-z0-9-]{1,80}"))
				throw new IllegalArgumentException("El nombre del header API Key no es válido.");
		}

		/** Posts a ping event, which the destination must answer with 2xx. */
		@Override
		public HubTypes.TestResult test(final HubTypes.Connection connection, final MAJAPIAuthentication credential)
				throws IOException {
			validate(connection);
			final long started = System.currentTimeMillis();
			final var request = HubHttp.open(credential, "VENDOR", "/", "POST");
			// The ping carries the destination's definition, or 0 when the settings have none.
			final byte[] body = new JSONObject().put("event", "ping").put("definitionId",
					new JSONObject(connection.settings).optInt("DefinitionID")).toString().getBytes(StandardCharsets.UTF_8);
			request.setDoOutput(true);
			request.setFixedLengthStreamingMode(body.length);
			request.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = request.getOutputStream()) {
				out.write(body);
			}
			final HubHttp.Reply reply = HubHttp.read(request);
			// For example, 401 or 403 gives UNAUTHORIZED, 302 gives REDIRECT and 500 gives ERROR.
			if (reply.status < 200 || reply.status >= 300)
				return new HubTypes.TestResult(reply.status == 401 || reply.status == 403 ? "UNAUTHORIZED"
						: reply.status >= 300 && reply.status < 400 ? "REDIRECT" : "ERROR",
						"El destino respondió HTTP " + reply.status + ".", started);
			return new HubTypes.TestResult("OK", "El destino aceptó el evento de prueba.", started);
		}

		@Override
		public boolean authorizationRequired() {
			return false;
		}
	}
}
