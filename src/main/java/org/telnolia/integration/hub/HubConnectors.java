/*
 * Maps a provider code to its HubConnector implementation. Eight codes each get a dedicated
 * connector class. WOO, MELI and REST share RestConnector, and any other code is rejected.
 * RestConnector checks a connection's settings for its provider and tests the connection with a
 * single read request. Its output is a TestResult classified by HTTP status and response shape.
 * The public get reads through HubHttp.open and HubHttp.read, while the package-level overload
 * accepts any Request so that read can be replaced.
 */
package org.telnolia.integration.hub;

import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.telnolia.domains.models.MAJAPIAuthentication;
import org.telnolia.dte.BcnConnector;
import org.json.JSONArray;
import org.json.JSONObject;

public final class HubConnectors {

	private HubConnectors() {
	}

	public static HubConnector get(final String code) {
		// The default Request opens an HTTP connection through HubHttp for the given provider and
		// path and reads the reply.
		return get(code, new Request() {

			@Override
			public HubHttp.Reply read(final MAJAPIAuthentication authentication, final String provider, final String path)
					throws IOException {
				return HubHttp.read(HubHttp.open(authentication, provider, path));
			}
		});
	}

	static HubConnector get(final String code, final Request request) {
		if ("VENDOR".equals(code)) {
			return new HubDataWebhook.Connector();
		}
		if ("SHOPIFY".equals(code)) {
			return new HubShopify.Connector();
		}
		if ("PARIS".equals(code)) {
			return new HubParis.Connector();
		}
		if ("WALMART".equals(code)) {
			return new HubWalmart.Connector();
		}
		if ("LOKAL".equals(code)) {
			return new HubLokal.Connector();
		}
		if ("FALABELLA".equals(code)) {
			return new HubFalabella.Connector();
		}
		if ("FLAPP".equals(code)) {
			return new HubFlapp();
		}
		if ("BCN".equals(code)) {
			return new BcnConnector();
		}
		// Only the three generic codes reach RestConnector; any code not matched above fails here.
		if (!Set.of("WOO", "MELI", "REST").contains(code)) {
			throw new IllegalArgumentException("Selecciona un proveedor disponible.");
		}
		return new RestConnector(code, request);
	}

	/**
	 * The single point where RestConnector performs network reads, so test can run without a real
	 * endpoint when another Request is passed in.
	 */
	interface Request {
		HubHttp.Reply read(MAJAPIAuthentication authentication, String provider, String path) throws IOException;
	}

	/**
	 * One class serves WOO, MELI and REST; its behaviour branches on the stored provider code.
	 */
	private static final class RestConnector implements HubConnector {

		private final String provider;
		private final Request request;

		RestConnector(final String provider, final Request request) {
			this.provider = provider;
			this.request = request;
		}

		@Override
		public void validate(final HubTypes.Connection connection) {
			HubHttp.base(connection.baseUrl, provider);
			// Both bounds are inclusive: 1000 and 30000 pass, while 999 or 30001 fail.
			if (connection.timeout < 1000 || connection.timeout > 30000) {
				throw new IllegalArgumentException("El timeout debe estar entre 1.000 y 30.000 ms.");
			}
			if (!Set.of("PROD", "TEST").contains(connection.environment)
					|| !Set.of("ECOMMERCE", "MARKETPLACE", "PRIVATE").contains(connection.category)) {
				throw new IllegalArgumentException("Selecciona categoría y ambiente válidos.");
			}
			// WooCommerce must use BASIC auth and the ECOMMERCE category.
			if ("WOO".equals(provider)
					&& (!"BASIC".equals(connection.authType) || !"ECOMMERCE".equals(connection.category))) {
				throw new IllegalArgumentException("WooCommerce utiliza categoría e-commerce y Consumer Key/Secret.");
			}
			if ("MELI".equals(provider)) {
				if (!Set.of("OAUTH", "BEARER").contains(connection.authType)
						|| !"MARKETPLACE".equals(connection.category)) {
					throw new IllegalArgumentException("Mercado Libre utiliza categoría marketplace y OAuth o Bearer "
							+ "con un access token vigente.");
				}
				if (!Set.of("CL", "AR", "BR", "MX", "CO", "UY", "PE").contains(connection.country)) {
					throw new IllegalArgumentException("Selecciona un país soportado.");
				}
				// The callback is checked under OAuth unless a refresh token is in use and the
				// callback is blank. So a blank callback is accepted only together with a refresh
				// token.
				if ("OAUTH".equals(connection.authType) && (!HubMercadoLibre.usesRefreshToken(connection)
						|| !connection.callbackUrl.isBlank())) {
					// The callback URL is parsed with the REST rules, and only the end of its path
					// is then compared.
					final URI callback = HubHttp.base(connection.callbackUrl, "REST");
					if (!callback.getPath().endsWith("/integrations/oauth/meli/callback")) {
						throw new IllegalArgumentException(
								"El callback debe terminar en /integrations/oauth/meli/callback.");
					}
				}
			}
			if ("REST".equals(provider)
					&& !Set.of("NONE", "BASIC", "BEARER", "APIKEY").contains(connection.authType)) {
				throw new IllegalArgumentException("La API privada admite None, Basic, Bearer o API Key.");
			}
			// Duplicate names are compared after trimming, so "Orders" and " Orders " collide, but
			// the 120-character limit applies to the untrimmed name.
			int testCount = 0;
			final Set<String> names = new HashSet<String>();
			for (HubTypes.Operation operation : connection.operations) {
				if (operation.name == null || operation.name.isBlank() || operation.name.length() > 120
						|| !names.add(operation.name.trim())) {
					throw new IllegalArgumentException("Las operaciones deben tener nombres distintos y no vacíos.");
				}
				if (!Set.of("GET", "POST", "PUT", "PATCH", "DELETE", "HEAD").contains(operation.method)) {
					throw new IllegalArgumentException("Método HTTP inválido.");
				}
				HubHttp.path(operation.path);
				// Every operation marked as a test must be GET for all three providers, not only
				// REST.
				if (operation.test) {
					testCount++;
					if (!"GET".equals(operation.method)) {
						throw new IllegalArgumentException("La prueba solo puede usar GET.");
					}
				}
			}
			// Only REST needs exactly one test operation, because WOO and MELI test against fixed
			// paths.
			if ("REST".equals(provider) && testCount != 1) {
				throw new IllegalArgumentException("Selecciona exactamente una operación GET para probar conexión.");
			}
			// The count limit is checked after the loop, so a list of more than 30 operations may
			// first fail on a per-operation rule.
			if (connection.operations.size() > 30) {
				throw new IllegalArgumentException("Se permiten hasta 30 operaciones por conexión.");
			}
			// The header name must be 1 to 80 letters, digits or hyphens and must not be host,
			// content-length, connection or cookie, compared case-insensitively.
			if ("APIKEY".equals(connection.authType)
					&& (!connection.apiKeyName.matches("[A-Za-z0-9-]{1,80}")
							|| Set.of("host", "content-length", "connection", "cookie")
							.contains(connection.apiKeyName.toLowerCase(Locale.ROOT)))) {
				throw new IllegalArgumentException("El nombre del header API Key no es válido.");
			}
		}

		@Override
		public HubTypes.TestResult test(final HubTypes.Connection connection, final MAJAPIAuthentication authentication)
				throws IOException {
			// test checks the settings again, so an invalid connection never reaches the network.
			validate(connection);
			final long start = System.currentTimeMillis();
			// REST reads the path of the first operation marked as a test, which validate has just
			// guaranteed exists.
			final String path = "WOO".equals(provider) ? "/wp-json/wc/v3/products?per_page=1&_fields=id"
					: "MELI".equals(provider) ? "/users/me"
							: connection.operations.stream().filter(op -> op.test).findFirst().orElseThrow().path;
			if ("WOO".equals(provider)) {
				// This changes the authentication object passed in, putting the API key in the
				// user name for WooCommerce's Basic credentials.
				authentication.setUserName(authentication.getAPIKey());
			}
			final HubHttp.Reply reply = request.read(authentication, provider, path);
			// Any status outside 200 to 299 is classified: 401 or 403 gives UNAUTHORIZED, 302
			// gives REDIRECT, and 500 or 404 gives ERROR.
			if (reply.status < 200 || reply.status >= 300) {
				final String result = reply.status == 401 || reply.status == 403 ? "UNAUTHORIZED"
						: reply.status >= 300 && reply.status < 400 ? "REDIRECT" : "ERROR";
				return new HubTypes.TestResult(result, "La plataforma respondió HTTP " + reply.status + ".", start);
			}
			// WooCommerce must return a JSON array, and Mercado Libre an object with a positive
			// id. REST bodies are not inspected. Any runtime failure during parsing gives
			// INVALID_RESPONSE.
			try {
				if ("WOO".equals(provider)) {
					new JSONArray(reply.body());
				}
				if ("MELI".equals(provider) && new JSONObject(reply.body()).optLong("id", 0) <= 0) {
					throw new IllegalArgumentException();
				}
			} catch (final RuntimeException unexpected) {
				return new HubTypes.TestResult("INVALID_RESPONSE",
						"La respuesta no corresponde al proveedor configurado.", start);
			}
			return new HubTypes.TestResult("OK", "Conexión verificada mediante una consulta de lectura.", start);
		}

		@Override
		public boolean authorizationRequired() {
			// Only Mercado Libre connections report that authorization is required.
			return "MELI".equals(provider);
		}
	}
}
