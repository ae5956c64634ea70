package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** What the marketplace imports make of the orders the APIs give, before any order is written. */
class MarketplaceRulesTest {

	/**
	 * One unit of a sub-order; each entry stands for a single item, so units with the same SKU and
	 * price add up to a quantity.
	 */
	private static String unit(String sku, int price, String status) {
		return "{\"sellerSku\":\"" + sku + "\",\"priceAfterDiscounts\":" + price + ",\"status\":\"" + status + "\"}";
	}

	/**
	 * Wraps the units in one sub-order of the given seller with a dispatchCost of 2990; parseOrder
	 * receives the expected seller id separately.
	 */
	private static JSONObject subOrder(String seller, String... units) {
		return new JSONObject("{\"subOrderNumber\":\"S-1\",\"originOrderNumber\":\"9\",\"sellerId\":\"" + seller
				+ "\",\"createdAt\":\"2026-11-03T10:00:00-03:00\",\"dispatchCost\":2990,\"items\":["
				+ String.join(",", units) + "]}");
	}

	@Test
	void aParisSubOrderCountsItsSoldUnitsBySkuAndPriceDropsTheFreightWhenAUnitIsExcludedAndRefusesAnUnknownStatusOrSeller() {
		// The delivered and shipped A units at 5000 merge into one line of 2. The pending A at
		// 4500 forms its own line because its price differs. The returned B is excluded, and that
		// exclusion drops the freight: shippingOmitted is true and dispatchCost is 0.
		ParisOrders.SubOrder order = ParisOrders.parseOrder(subOrder("P1", unit("A", 5000, "delivered"),
				unit("A", 5000, "shipped"), unit("A", 4500, "pending"), unit("B", 8000, "returned")), "P1");
		assertEquals(2, order.lines.size());
		assertEquals(2, order.lines.get(0).quantity);
		assertEquals(0, new BigDecimal(4500).compareTo(order.lines.get(1).unitPrice));
		assertTrue(order.shippingOmitted);
		assertEquals(0, order.dispatchCost.signum());
		// When every unit is sold, the freight is kept.
		assertFalse(ParisOrders.parseOrder(subOrder("P1", unit("A", 5000, "delivered")), "P1").shippingOmitted);

		IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class,
				() -> ParisOrders.parseOrder(subOrder("P1", unit("A", 5000, "lost")), "P1"));
		assertEquals("Estado Paris no documentado: 'lost'.", unknown.getMessage());
		// A sub-order of seller P2 read for seller P1 is refused.
		assertThrows(IllegalArgumentException.class,
				() -> ParisOrders.parseOrder(subOrder("P2", unit("A", 5000, "delivered")), "P1"));
	}

	/**
	 * Two items: A with the given status, paying 1000 plus 500 of shipping, and a canceled B
	 * paying 2000 plus 700.
	 */
	private static JSONObject items(String orderId, String status) {
		return new JSONObject("{\"OrderId\":\"" + orderId + "\",\"OrderItems\":{\"OrderItem\":[{\"Sku\":\"A\",\"PaidPrice\":"
				+ "\"1000.00\",\"ShippingAmount\":\"500.00\",\"Status\":\"" + status + "\"},{\"Sku\":\"B\",\"PaidPrice\":"
				+ "\"2000.00\",\"ShippingAmount\":\"700.00\",\"Status\":\"canceled\"}]}}");
	}

	@Test
	void aFalabellaOrderIsPaidForItsSoldItemsWithTheirShippingAndNeedsItsOwnItemsWithDocumentedStatuses() {
		JSONObject raw = new JSONObject("{\"OrderId\":\"7\",\"OrderNumber\":\"70\",\"CreatedAt\":\"2026-11-04 23:30:00\"}");
		// Only A counts, giving one line, freight 500 and an expected total of 1000 + 500 = 1500;
		// B's amounts are left out. CreatedAt has no zone and is expected back as the same wall
		// time in UTC.
		FalabellaOrders.Order order = FalabellaOrders.order(raw, items("7", "shipped"));
		assertEquals(1, order.lines.size());
		assertEquals(0, new BigDecimal(500).compareTo(order.freight));
		assertEquals(0, new BigDecimal(1500).compareTo(order.expectedTotal));
		assertEquals("2026-11-04T23:30:00Z", order.createdAt.toInstant().toString());

		// Missing items, or items that belong to another OrderId, are refused before any line is
		// read.
		assertTrue(assertThrows(IllegalArgumentException.class, () -> FalabellaOrders.order(raw, null)).getMessage()
				.startsWith("Pedido Falabella"));
		assertTrue(assertThrows(IllegalArgumentException.class, () -> FalabellaOrders.order(raw, items("8", "shipped")))
				.getMessage().startsWith("Pedido Falabella"));
		assertEquals("Estado Falabella no documentado: 'lost'.", assertThrows(IllegalArgumentException.class,
				() -> FalabellaOrders.order(raw, items("7", "lost"))).getMessage());
	}

	/**
	 * One order line of two units of SKU A, with a PRODUCT charge of 100 taxed 8 and a SHIPPING
	 * charge of 10. tax can add the included flag, statuses give the quantity in each status, and
	 * extraCharge appends one more charge.
	 */
	private static WalmartOrders.Order purchaseOrder(int total, String tax, String statuses, String extraCharge) {
		return WalmartOrders.order(new JSONObject("{\"purchaseOrderId\":\"1\",\"orderDate\":1793000000000,"
				+ "\"orderSummary\":{\"totalAmount\":{\"currencyAmount\":" + total + "}},\"orderLines\":{\"orderLine\":"
				+ "{\"item\":{\"sku\":\"A\"},\"orderLineQuantity\":{\"amount\":\"2\"},\"charges\":{\"charge\":["
				+ "{\"chargeType\":\"PRODUCT\",\"chargeAmount\":{\"amount\":100},\"tax\":{\"taxAmount\":{\"amount\":8}" + tax
				+ "}},{\"chargeType\":\"SHIPPING\",\"chargeAmount\":{\"amount\":10}}" + extraCharge + "]},"
				+ "\"orderLineStatuses\":{\"orderLineStatus\":[" + statuses + "]}}}}"));
	}

	/**
	 * Both units of the line in status Created.
	 */
	private static final String CREATED = "{\"status\":\"Created\",\"statusQuantity\":{\"amount\":\"2\"}}";

	@Test
	void aWalmartOrderIsReconciledWhenItsLinesAddUpToItsTotalWithTaxAddedOnlyWhenNotIncludedAndNoUnitPartlyCancelled() {
		// 118 = 100 + 8 + 10, since the tax is added when it is not marked included; with included
		// set, 110 = 100 + 10 reconciles, and 110 without the flag does not.
		assertTrue(purchaseOrder(118, "", CREATED, "").reconciled());
		assertTrue(purchaseOrder(110, ",\"included\":true", CREATED, "").reconciled());
		assertFalse(purchaseOrder(110, "", CREATED, "").reconciled());
		// One of the two units is cancelled, so the order is not reconciled even though the total
		// is still 118.
		assertFalse(purchaseOrder(118, "", "{\"status\":\"Created\",\"statusQuantity\":{\"amount\":\"1\"}},"
				+ "{\"status\":\"Cancelled\",\"statusQuantity\":{\"amount\":\"1\"}}", "").reconciled());
		// An extra charge of an unhandled type blocks reconciliation even when its amount is 0.
		assertFalse(purchaseOrder(118, "", CREATED, ",{\"chargeType\":\"GIFTWRAP\",\"chargeAmount\":{\"amount\":0}}")
				.reconciled());
		// With both units cancelled, the line itself reports cancelled.
		assertTrue(purchaseOrder(0, "", "{\"status\":\"Cancelled\",\"statusQuantity\":{\"amount\":\"2\"}}", "")
				.lines.get(0).cancelled());
	}
}
