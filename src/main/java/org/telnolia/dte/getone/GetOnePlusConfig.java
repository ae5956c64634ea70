package org.telnolia.dte.getone;

import org.telnolia.integration.hub.HubTypes;
import org.json.JSONObject;

/**
 * Settings of a BCN connection to the GetOne Plus DTE service: the service domain of the issuing
 * organization, SettingsJSON {"Domain":"<name>"}.
 */
public final class GetOnePlusConfig {
	public final String domain;

	/** Refuses settings that are not exactly one Domain of 1 to 63 lower-case letters, digits or '-'. */
	public GetOnePlusConfig(final HubTypes.Connection connection) {
		try {
			final JSONObject settings = new JSONObject(connection.settings);
			domain = settings.getString("Domain");
			if (settings.length() != 1 || !domain.matches("[a-z0-9][a-z0-9-]{0,62}"))
				throw new IllegalArgumentException();
		} catch (final RuntimeException e) {
			throw new IllegalArgumentException("Indica el dominio BCN de la organización emisora.");
		}
	}
}
