/*
 * Hub connector for BCN. validate checks a connection's settings. test validates first, then
 * requests the service root with the stored credential and turns the HTTP status into a result.
 * authorizationRequired returns false.
 */
package org.telnolia.dte;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Set;

import org.telnolia.domains.models.MAJAPIAuthentication;
import org.telnolia.dte.getone.GetOnePlusConfig;
import org.telnolia.integration.AJAPIAuthenticationService;
import org.telnolia.integration.hub.HubConnector;
import org.telnolia.integration.hub.HubHttp;
import org.telnolia.integration.hub.HubTypes;

/**
 * BCN, the DTE service of one issuing organization, reached over HTTPS or, on a private network,
 * HTTP.
 */
public class BcnConnector implements HubConnector {

	@Override
	public void validate(final HubTypes.Connection connection) {
		HubHttp.base(connection.baseUrl, "BCN");
		// The object is built only for its checks: GetOnePlusConfig throws
		// IllegalArgumentException unless SettingsJSON holds exactly one valid Domain.
		new GetOnePlusConfig(connection);
		// The timeout must be between 1000 and 30000 inclusive, so 30000 passes and 30001 fails. A
		// non-empty operations list is refused.
		if (!Set.of("NONE", "BASIC", "BEARER", "APIKEY").contains(connection.authType)
				|| !"PRIVATE".equals(connection.category) || !Set.of("PROD", "TEST").contains(connection.environment)
				|| connection.timeout < 1000 || connection.timeout > 30_000 || !connection.operations.isEmpty())
			throw new IllegalArgumentException("BCN utiliza categoría privada y un timeout de hasta 30 segundos.");
	}

	/** A GET of the service root with the stored credential; redirects are not followed. */
	@Override
	public HubTypes.TestResult test(final HubTypes.Connection connection, final MAJAPIAuthentication credential)
			throws IOException {
		validate(connection);
		final long started = System.currentTimeMillis();
		final HttpURLConnection request = AJAPIAuthenticationService.openConnection(credential, "/", "GET");
		request.setInstanceFollowRedirects(false);
		try {
			final int status = request.getResponseCode();
			if (status >= 200 && status < 300)
				return new HubTypes.TestResult("OK", "El servicio BCN aceptó la credencial.", started);
			// 401 and 403 give UNAUTHORIZED, and any other 3xx gives REDIRECT because redirects
			// are not followed. Every other status gives ERROR.
			return new HubTypes.TestResult(status == 401 || status == 403 ? "UNAUTHORIZED"
					: status >= 300 && status < 400 ? "REDIRECT" : "ERROR", "BCN respondió HTTP " + status + ".", started);
		} finally {
			// Runs in finally, so the connection is released after every result and after an
			// exception from getResponseCode.
			request.disconnect();
		}
	}

	@Override
	public boolean authorizationRequired() {
		return false;
	}
}
