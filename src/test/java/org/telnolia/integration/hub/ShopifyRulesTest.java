/*
 * Checks the Shopify import rules that run without a database: warehouse routing driven by a
 * profile, marking and parsing of order numbers, and snapshots of orders still on sale. Every
 * fixture comes from the stub file stubs/shopify-admin/orders.json, which holds one array of
 * orders per store domain. Tests change the fixtures in place to reach each case. This is harmless
 * because each fixture is read and parsed again on every call.
 */
package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The rules of the Shopify import that need no database: routing, order numbers and current sales. */
class ShopifyRulesTest {

	/**
	 * Reads and parses the whole stub file on every call, then returns the order at the index in
	 * the store's array, so each caller gets its own object to change.
	 */
	private static JsonObject order(String store, int index) throws Exception {
		return JsonParser.parseString(Files.readString(Path.of("stubs/shopify-admin/orders.json"))).getAsJsonObject()
				.getAsJsonArray(store).get(index).getAsJsonObject();
	}

	@Test
	void routingKeepsTheDefaultWarehouseWithoutAMatchAndHoldsAnOrderMatchingTwoWarehouses() throws Exception {
		// Two rules route by different keys: an order tagged flapp goes to warehouse 7, and
		// shipping code DESPACHO goes to warehouse 8.
		JSONObject profile = new JSONObject("{\"FlappWarehouseRouting\":{\"Rules\":[{\"Tag\":\"flapp\",\"M_Warehouse_ID\":7},"
				+ "{\"ShippingCode\":\"DESPACHO\",\"M_Warehouse_ID\":8}]}}");
		ShopifyFlappRouting.validateFormat(profile);
		// A single rule that sets both Tag and ShippingCode is refused by the format check.
		assertThrows(IllegalArgumentException.class, () -> ShopifyFlappRouting.validateFormat(new JSONObject(
				"{\"FlappWarehouseRouting\":{\"Rules\":[{\"Tag\":\"a\",\"ShippingCode\":\"b\",\"M_Warehouse_ID\":7}]}}")));
		JsonObject plain = order("tienda-hub.myshopify.com", 0), shipped = order("tienda-hub.myshopify.com", 1);
		// With no profile, the fifth argument, 5, comes back unchanged; with the profile, the
		// plain order matches no rule and also stays at 5.
		assertEquals(5, ShopifyFlappRouting.warehouse(null, null, shipped, 11, 5, null));
		assertEquals(5, ShopifyFlappRouting.warehouse(null, profile, plain, 11, 5, null));
		// The upper-case tag still matches the rule's lower-case "flapp", so the shipped order now
		// matches two rules and routing raises ReviewRequired instead of picking one.
		shipped.getAsJsonArray("tags").add("FLAPP");
		ShopifyFlappRouting.ReviewRequired review = assertThrows(ShopifyFlappRouting.ReviewRequired.class,
				() -> ShopifyFlappRouting.warehouse(null, profile, shipped, 11, 5, null));
		assertEquals(ShopifyFlappRouting.Issue.FLAPP_AMBIGUOUS, review.issue);
		// Every issue constant carries the FLAPP_ prefix.
		for (ShopifyFlappRouting.Issue issue : ShopifyFlappRouting.Issue.values())
			assertTrue(issue.name().startsWith("FLAPP_"), issue.name());
	}

	@Test
	void aShopifyNumberKeepsTheOrderReferenceAsFirstLineAndRefusesAnUnusableName() {
		// Marking appends to the reference and keeps it as the first line; the bare reference
		// counts as unmarked.
		String marked = ShopifyOrderNumber.mark("Shopify: gid://shopify/Order/1001");
		assertEquals("Shopify: gid://shopify/Order/1001", marked.lines().findFirst().orElseThrow());
		assertTrue(ShopifyOrderNumber.isMarked(marked));
		assertFalse(ShopifyOrderNumber.isMarked("Shopify: gid://shopify/Order/1001"));
		// The leading "#" is stripped; a name with an inner space is refused with a Functional
		// error instead of being cleaned up.
		assertEquals("1001", ShopifyOrderNumber.requireNumber("#1001"));
		assertThrows(ShopifyImportErrors.Functional.class, () -> ShopifyOrderNumber.requireNumber("#10 01"));
		assertEquals("Pedido web de prueba", ShopifyOrderNumber.purchaseOrderReference("Pedido web de prueba largo"));
		// The shop domain is trimmed and lower-cased, and the scheme and the /admin path are
		// dropped.
		assertEquals("mi-tienda.myshopify.com", HubShopifyInstall.shop(" https://Mi-Tienda.myshopify.com/admin "));
	}

	@Test
	void aCurrentSaleKeepsItsUnitsLeftAndItsPaginationAndNoOtherOrderSharesItsPrefix() throws Exception {
		JsonObject remote = order("tienda-vigente.myshopify.com", 0);
		ShopifyOrderSnapshot snapshot = new ShopifyOrderSnapshot(remote);
		// The prefix of order 400 must not match the description of order 4001, so a prefix check
		// cannot mix up orders whose ids start alike.
		assertTrue(snapshot.description.startsWith(ShopifyOrderSnapshot.prefix("gid://shopify/Order/4001")));
		assertFalse(snapshot.description.startsWith(ShopifyOrderSnapshot.prefix("gid://shopify/Order/400")));
		assertTrue(ShopifyOrderSnapshot.eligible(remote));

		// Setting the first line's currentQuantity to 0 drops that line from the native order,
		// leaving one edge. The line-items hasNextPage flag, set to true here, is carried over as
		// is.
		JsonObject refunded = remote.getAsJsonObject("lineItems").getAsJsonArray("edges").get(0).getAsJsonObject()
				.getAsJsonObject("node");
		refunded.addProperty("currentQuantity", 0);
		remote.getAsJsonObject("lineItems").getAsJsonObject("pageInfo").addProperty("hasNextPage", true);
		JsonObject legacy = new ShopifyOrderSnapshot(remote).nativeOrder();
		assertEquals(1, legacy.getAsJsonObject("lineItems").getAsJsonArray("edges").size());
		assertTrue(legacy.getAsJsonObject("lineItems").getAsJsonObject("pageInfo").get("hasNextPage").getAsBoolean());
		assertFalse(legacy.getAsJsonObject("shippingLines").getAsJsonObject("pageInfo").get("hasNextPage").getAsBoolean());
		// The description changes with the order's content, so a refund shows up as a different
		// snapshot.
		assertFalse(new ShopifyOrderSnapshot(remote).description.equals(snapshot.description));

		// Once the order has a cancellation time, it is no longer eligible.
		remote.addProperty("cancelledAt", "2026-11-08T10:00:00Z");
		assertFalse(ShopifyOrderSnapshot.eligible(remote));
	}
}
