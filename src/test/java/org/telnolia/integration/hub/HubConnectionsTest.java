/*
 * Exercises HubService on connection records: saving, reading, copying, listing, testing, auditing
 * and deactivating them. Before the class, standIns starts local HTTPS servers for a Shopify admin
 * store, a REST API and a Flapp API and routes their host names through HttpsStandin, so the
 * service's requests reach them; stop shuts them down after all tests. The rest, shopify and
 * secrets helpers build the two inputs that save takes: the connection description and its
 * secrets, kept apart.
 */
package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.domains.models.MAJAPIAuthentication;

import httpsstandin.HttpsStandin;
import restendpoint.RestEndpoint;
import shopifyadmin.ShopifyAdmin;

class HubConnectionsTest extends HubTestBase {
	private static ShopifyAdmin shopify;
	/**
	 * The REST server accepts only the bearer token that the passing tests supply, and the Flapp
	 * server only its key and secret headers, so a connection saved with other credentials fails
	 * its test.
	 */
	private static RestEndpoint rest, flapp;
	private final HubService hub = new HubService();

	@BeforeAll
	static void standIns() throws Exception {
		shopify = new ShopifyAdmin(0, Path.of("stubs/shopify-admin/orders.json"));
		// The app's name and secret are the username and password that the BASIC Shopify
		// connection in the first test saves.
		shopify.app("conexion-app", "conexion-secret", "read_orders,read_customers,read_products");
		HttpsStandin.route("tienda-conexion.myshopify.com", shopify.port());
		rest = new RestEndpoint(0, Path.of("stubs/rest-endpoint/resources.json")).require("Authorization", "Bearer token-rest-1");
		HttpsStandin.route("api.erp-cliente.test", rest.port());
		flapp = new RestEndpoint(0, Path.of("stubs/flapp/flapp.json")).require("X-Api-Key", "flapp-key")
				.require("X-Api-Secret", "flapp-secret");
		HttpsStandin.route("api.flapp.test", flapp.port());
	}

	@AfterAll
	static void stop() {
		shopify.stop();
		rest.stop();
		flapp.stop();
	}

	/**
	 * A REST connection with two operations, of which only the first is flagged as the test
	 * operation; flagging the second as well makes save refuse it.
	 */
	static HubTypes.Connection rest(String name) {
		HubTypes.Connection connection = new HubTypes.Connection();
		connection.name = name;
		connection.baseUrl = "https://api.erp-cliente.test/";
		connection.authType = "BEARER";
		connection.timeout = 5000;
		connection.operations.add(new HubTypes.Operation("Estado", "GET", "/v1/status", true));
		connection.operations.add(new HubTypes.Operation("Clientes", "GET", "/v1/clientes", false));
		return connection;
	}

	/**
	 * A Shopify connection with no operations whose baseUrl is the store address; callers set the
	 * username themselves when the auth type is BASIC.
	 */
	static HubTypes.Connection shopify(String name, String store, String authType) {
		HubTypes.Connection connection = new HubTypes.Connection();
		connection.name = name;
		connection.provider = "SHOPIFY";
		connection.category = "ECOMMERCE";
		connection.environment = "PROD";
		connection.baseUrl = store;
		connection.authType = authType;
		connection.timeout = 5000;
		return connection;
	}

	/**
	 * Wraps a password and an access token into the secrets object that save takes beside the
	 * connection; callers fill in whichever one the auth type uses.
	 */
	static HubTypes.Secrets secrets(String password, String accessToken) {
		HubTypes.Secrets secrets = new HubTypes.Secrets();
		secrets.password = password;
		secrets.accessToken = accessToken;
		return secrets;
	}

	@Test
	void savesListsCopiesAndTestsAShopifyAndARestConnectionAndRefusesAStoreThatIsNotAShopDomain() {
		int erp = hub.save(Env.getCtx(), rest("ERP cliente"), secrets("", "token-rest-1"));
		HubTypes.Connection store = shopify("Tienda conexión", "https://tienda-conexion.myshopify.com/", "BASIC");
		store.username = "conexion-app";
		int shop = hub.save(Env.getCtx(), store, secrets("conexion-secret", ""));

		// The copy is made by clearing the id to 0 and giving a new name, so save inserts a new
		// record; the name must change because names must be unique, and the secrets are passed
		// again.
		HubTypes.Connection copy = hub.get(Env.getCtx(), erp, false);
		copy.id = 0;
		copy.name = "ERP cliente (copia)";
		int copied = hub.save(Env.getCtx(), copy, secrets("", "token-rest-1"));

		// With every text filter blank, list returns all three connections, among any others
		// already saved.
		List<String> names = hub.list(Env.getCtx(), "", "", "", "", "", "", 0).stream().map(c -> c.name).toList();
		assertTrue(names.containsAll(List.of("ERP cliente", "ERP cliente (copia)", "Tienda conexión")), names.toString());
		// The store address was saved without its trailing slash.
		assertEquals("https://tienda-conexion.myshopify.com", hub.get(Env.getCtx(), shop, false).baseUrl);
		// The copy kept both operations of the connection it came from.
		assertEquals(2, hub.get(Env.getCtx(), copied, false).operations.size());
		for (int id : new int[] { erp, copied, shop })
			assertEquals("OK", hub.test(Env.getCtx(), id).status, "connection " + id);
		// Each test is audited; the store's first audit row records the TEST action with result
		// OK.
		assertTrue(hub.auditRows(Env.getCtx(), shop).get(0).contains(" · TEST · OK · "));

		// A Shopify store whose host is not a shop domain is refused at save, before anything is
		// stored.
		IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> hub.save(Env.getCtx(),
				shopify("Tienda falsa", "https://tienda-conexion.example.com", "BASIC"), secrets("x", "")));
		assertTrue(refused.getMessage().startsWith("Configura una URL HTTPS"), refused.getMessage());
	}

	@Test
	void refusesANameInUseAStaleRevisionAndTwoTestOperationsAndTellsAWrongTokenFromADeactivatedConnection() {
		// Saved with a token the REST server refuses, so its first test fails.
		int erp = hub.save(Env.getCtx(), rest("ERP reglas"), secrets("", "token-antiguo"));
		// The name check ignores surrounding spaces and letter case: " erp REGLAS " collides with
		// "ERP reglas".
		IllegalArgumentException taken = assertThrows(IllegalArgumentException.class,
				() -> hub.save(Env.getCtx(), rest(" erp REGLAS "), secrets("", "token-rest-1")));
		assertTrue(taken.getMessage().startsWith("Ya existe una conexión con ese nombre"), taken.getMessage());
		HubTypes.Connection twoTests = rest("ERP dos pruebas");
		twoTests.operations.get(1).test = true;
		assertThrows(IllegalArgumentException.class, () -> hub.save(Env.getCtx(), twoTests, secrets("", "token-rest-1")));

		// A 401 does not throw: test returns status UNAUTHORIZED with the message, and list can
		// then filter on that status together with the text "reglas" and REST.
		HubTypes.TestResult denied = hub.test(Env.getCtx(), erp);
		assertEquals("UNAUTHORIZED", denied.status);
		assertEquals("La plataforma respondió HTTP 401.", denied.message);
		assertTrue(hub.list(Env.getCtx(), "reglas", "REST", "", "", "UNAUTHORIZED", "", 0).stream().anyMatch(c -> c.id == erp));

		// stale holds the revision read before the next save; that save, with the accepted token,
		// moves the revision on, so saving stale is refused as changed.
		HubTypes.Connection stale = hub.get(Env.getCtx(), erp, false);
		hub.save(Env.getCtx(), hub.get(Env.getCtx(), erp, false), secrets("", "token-rest-1"));
		IllegalArgumentException changed = assertThrows(IllegalArgumentException.class,
				() -> hub.save(Env.getCtx(), stale, secrets("", "")));
		assertEquals("La conexión cambió. Actualiza antes de guardar.", changed.getMessage());
		// The test now passes, so the accepted token from the intermediate save is kept and the
		// refused stale save changed nothing.
		assertEquals("OK", hub.test(Env.getCtx(), erp).status);

		// deactivate takes the current revision; a test on a deactivated connection throws instead
		// of returning a status.
		hub.deactivate(Env.getCtx(), erp, hub.get(Env.getCtx(), erp, false).revision);
		assertEquals("La conexión está desactivada.",
				assertThrows(IllegalArgumentException.class, () -> hub.test(Env.getCtx(), erp)).getMessage());
	}

	@Test
	void aFlappConnectionReusesTheKeyPairKeptBeforeTheHubStoresItEncryptedAndTestsIt() {
		// A key pair kept earlier in AJ_APIAuthentication for the FLAPP provider is what the
		// connection later reuses.
		int provider = insert("AJ_APIProvider", "Value", "FLAPP", "Name", "Flapp");
		MAJAPIAuthentication legacy = new MAJAPIAuthentication(Env.getCtx(), 0, null);
		legacy.setAJ_APIProvider_ID(provider);
		legacy.setEnvironment("TEST");
		legacy.setAuthType("APIKEY");
		legacy.setAPIKey("flapp-key");
		legacy.setPassword("flapp-secret");
		legacy.saveEx();
		HubTypes.Connection connection = new HubTypes.Connection();
		connection.name = "Flapp pruebas";
		connection.provider = "FLAPP";
		connection.baseUrl = "https://api.flapp.test";
		connection.authType = "APIKEY";
		connection.timeout = 5000;
		// Flapp with APIKEY auth refuses a bearer-style access token.
		assertEquals("Flapp usa API Key y API Secret.", assertThrows(IllegalArgumentException.class,
				() -> hub.save(Env.getCtx(), connection, secrets("", "un-token"))).getMessage());
		HubTypes.Secrets reuse = new HubTypes.Secrets();
		// The secrets carry no values at all, only the flag telling save to take the earlier key
		// pair.
		reuse.useLegacyFlapp = true;
		int id = hub.save(Env.getCtx(), connection, reuse);

		int credential = hub.get(Env.getCtx(), id, false).credentialId;
		assertEquals("flapp-key", new MAJAPIAuthentication(Env.getCtx(), credential, null).getAPIKey());
		// The API key reads back as written, while the raw Password column no longer equals the
		// plain secret.
		assertNotEquals("flapp-secret", DB.getSQLValueString(null,
				"SELECT Password FROM AJ_APIAuthentication WHERE AJ_APIAuthentication_ID=?", credential));
		// The test succeeds, so the service recovers the stored secret and sends the header pair
		// the Flapp server requires.
		assertEquals("OK", hub.test(Env.getCtx(), id).status);
	}
}
