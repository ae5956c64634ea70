package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.compiere.util.Env;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import httpsstandin.HttpsStandin;
import restendpoint.RestEndpoint;
import shopifyadmin.ShopifyAdmin;

class HubConnectionsTest extends HubTestBase {
	private static ShopifyAdmin shopify;
	private static RestEndpoint rest;
	private final HubService hub = new HubService();

	@BeforeAll
	static void standIns() throws Exception {
		shopify = new ShopifyAdmin(0, Path.of("stubs/shopify-admin/orders.json"));
		shopify.app("conexion-app", "conexion-secret", "read_orders,read_customers,read_products");
		HttpsStandin.route("tienda-conexion.myshopify.com", shopify.port());
		rest = new RestEndpoint(0, Path.of("stubs/rest-endpoint/resources.json")).require("Authorization", "Bearer token-rest-1");
		HttpsStandin.route("api.erp-cliente.test", rest.port());
	}

	@AfterAll
	static void stop() {
		shopify.stop();
		rest.stop();
	}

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

		HubTypes.Connection copy = hub.get(Env.getCtx(), erp, false);
		copy.id = 0;
		copy.name = "ERP cliente (copia)";
		int copied = hub.save(Env.getCtx(), copy, secrets("", "token-rest-1"));

		List<String> names = hub.list(Env.getCtx(), "", "", "", "", "", "", 0).stream().map(c -> c.name).toList();
		assertTrue(names.containsAll(List.of("ERP cliente", "ERP cliente (copia)", "Tienda conexión")), names.toString());
		assertEquals("https://tienda-conexion.myshopify.com", hub.get(Env.getCtx(), shop, false).baseUrl);
		assertEquals(2, hub.get(Env.getCtx(), copied, false).operations.size());
		for (int id : new int[] { erp, copied, shop })
			assertEquals("OK", hub.test(Env.getCtx(), id).status, "connection " + id);
		assertTrue(hub.auditRows(Env.getCtx(), shop).get(0).contains(" · TEST · OK · "));

		IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> hub.save(Env.getCtx(),
				shopify("Tienda falsa", "https://tienda-conexion.example.com", "BASIC"), secrets("x", "")));
		assertTrue(refused.getMessage().startsWith("Configura una URL HTTPS"), refused.getMessage());
	}
}
