package org.telnolia.integration.hub;

import java.io.IOException;
import java.util.Properties;

import org.telnolia.domains.models.MAJAPIAuthentication;

/** Paris (Cencosud) connections: their settings, profile and connection test. */
public final class HubParis {

	private HubParis() {
	}

	static void validateProfile(final Properties ctx, final HubTypes.Connection connection, final boolean run) {
		HubMarketplaces.validateProfile(ctx, connection, run, "SellerId");
	}

	static final class Connector implements HubConnector {

		@Override
		public void validate(final HubTypes.Connection connection) {
			HubMarketplaces.validate(connection, "PARIS", "APIKEY");
		}

		@Override
		public HubTypes.TestResult test(final HubTypes.Connection connection, final MAJAPIAuthentication credential)
				throws IOException {
			validate(connection);
			return HubMarketplaces.test(connection, credential, "PARIS");
		}

		@Override
		public boolean authorizationRequired() {
			return false;
		}
	}
}
