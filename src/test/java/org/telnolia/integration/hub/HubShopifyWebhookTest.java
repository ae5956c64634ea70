/*
 * Tests the Shopify order webhook of a hub connection. Saving a connection with AutoImport and a
 * WebhookBaseUrl adds a WebhookKey to its settings, which forms the public address;
 * registerWebhook registers it once. receive checks the delivery's HMAC and stores each delivery
 * id once, processNext imports pending events in turn, and retry puts failed or held events back
 * to PENDING. A single local Shopify admin server serves both tests.
 */
package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import httpsstandin.HttpsStandin;
import shopifyadmin.ShopifyAdmin;

class HubShopifyWebhookTest extends HubTestBase {
	private static ShopifyAdmin shopify;

	@BeforeAll
	static void standIn() throws Exception {
		shopify = new ShopifyAdmin(0, Path.of("stubs/shopify-admin/orders.json"));
		// The app's scopes include read_all_orders besides the order, customer and product scopes.
		shopify.app("avisos-app", "avisos-secret", "read_orders,read_customers,read_products,read_all_orders");
		HttpsStandin.route("tienda-avisos.myshopify.com", shopify.port());
	}

	@AfterAll
	static void stop() {
		shopify.stop();
	}

	@Test
	void registersTheOrderWebhookStoresASignedDeliveryOnceAndImportsItsOrder() throws Exception {
		// Supplies the import profile that becomes the connection's settings.
		ShopifyImportTest.Sales sales = new ShopifyImportTest.Sales("W");
		HubTypes.Connection store = HubConnectionsTest.shopify("Tienda avisos", "https://tienda-avisos.myshopify.com", "BASIC");
		store.username = "avisos-app";
		store.settings = new JSONObject(sales.profile()).put("AutoImport", true)
				.put("WebhookBaseUrl", "https://erp.ejemplo.test/eureka/").toString();
		HubService hub = new HubService();
		int id = hub.save(Env.getCtx(), store, HubConnectionsTest.secrets("avisos-secret", ""));
		HubTypes.Connection saved = hub.get(Env.getCtx(), id, false);
		// Save generates the WebhookKey; the public address is the base URL, the fixed orders
		// webhook path and this key.
		String key = new JSONObject(saved.settings).getString("WebhookKey");
		assertEquals("https://erp.ejemplo.test/eureka/integrations/webhooks/shopify/orders/" + key,
				HubShopifyWebhook.publicAddress(saved));

		// A second registration reports the webhook as already registered.
		assertTrue(HubShopify.registerWebhook(Env.getCtx(), id).message.startsWith("Webhook de órdenes registrado."));
		assertTrue(HubShopify.registerWebhook(Env.getCtx(), id).message.startsWith("Webhook de órdenes ya registrado"));

		ShopifyAdmin.Delivery delivery = shopify.delivery("tienda-avisos.myshopify.com", "avisos-app", 3001);
		// A signature taken from another order's delivery is refused with SecurityException.
		assertThrows(SecurityException.class, () -> HubShopifyWebhook.receive(key, delivery.id(), delivery.shop(),
				delivery.topic(), shopify.delivery("tienda-avisos.myshopify.com", "avisos-app", 3002).hmac(), delivery.body()));
		HubShopifyWebhook.receive(key, delivery.id(), delivery.shop(), delivery.topic(), delivery.hmac(), delivery.body());
		// The same delivery id in upper case counts as the same delivery, so one row is stored.
		HubShopifyWebhook.receive(key, delivery.id().toUpperCase(), delivery.shop(), delivery.topic(), delivery.hmac(),
				delivery.body());
		assertEquals(1, DB.getSQLValue(null, "SELECT count(*) FROM AJ_HubWebhook WHERE AJ_HubConnection_ID=?", id));

		// The scheduler's run: each call imports the oldest pending event of any store.
		int processed = 0;
		// Pending events of other stores may be imported too, so the loop runs until none remains
		// and the count is only checked to be at least one.
		while (HubShopifyWebhook.processNext())
			processed++;
		assertTrue(processed >= 1);
		assertEquals("DONE", DB.getSQLValueString(null, "SELECT Result FROM AJ_HubWebhook WHERE AJ_HubConnection_ID=?", id));
		HubTypes.WebhookEvent event = HubShopifyWebhook.eventRows(Env.getCtx(), id).get(0);
		assertEquals("gid://shopify/Order/3001", event.orderGid);
		// The event links the order gid to the C_Order the import created, found by its
		// description.
		assertEquals(DB.getSQLValue(null, "SELECT C_Order_ID FROM C_Order WHERE Description='Shopify: gid://shopify/Order/3001'"),
				event.orderId);
	}

	@Test
	void retryRequeuesTheFailedAndHeldEventsOfAStoreAndNotTheDoneOnes() {
		ShopifyImportTest.Sales sales = new ShopifyImportTest.Sales("R");
		HubTypes.Connection store = HubConnectionsTest.shopify("Tienda reintentos", "https://tienda-reintentos.myshopify.com",
				"BASIC");
		store.username = "avisos-app";
		store.settings = new JSONObject(sales.profile()).put("AutoImport", true)
				.put("WebhookBaseUrl", "https://erp.ejemplo.test/eureka").toString();
		HubService hub = new HubService();
		int id = hub.save(Env.getCtx(), store, HubConnectionsTest.secrets("avisos-secret", ""));
		int revision = hub.get(Env.getCtx(), id, false).revision;
		// Three events with the connection's current revision: a failed one, one held with
		// FLAPP_CHANGED, and a done one.
		for (String result : new String[] { "ERROR", ShopifyFlappRouting.Issue.FLAPP_CHANGED.name(), "DONE" })
			insert("AJ_HubWebhook", "AJ_HubConnection_ID", id, "DeliveryID", java.util.UUID.randomUUID().toString(),
					"OrderGID", "gid://shopify/Order/3002", "Revision", revision, "Result", result);
		// retry returns how many events it requeued: the failed and the held one, 2 here.
		assertEquals(2, HubShopifyWebhook.retry(Env.getCtx(), id));
		// Sorted by Result, the rows read DONE,PENDING,PENDING: the done event is left as it was.
		assertEquals("DONE,PENDING,PENDING", DB.getSQLValueString(null, "SELECT string_agg(Result, ',' ORDER BY Result) "
				+ "FROM AJ_HubWebhook WHERE AJ_HubConnection_ID=?", id));
	}
}
