package org.telnolia.integration.hub;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Falabella orders as Seller Center gives them: GetOrders' Order (OrderId, OrderNumber, CreatedAt
 * in UTC as "yyyy-MM-dd HH:mm:ss") and GetMultipleOrderItems' OrderItems, one item per unit (Sku,
 * PaidPrice, ShippingAmount, Status).
 */
public final class FalabellaOrders {
	private static final Set<String> SOLD = Set.of("pending", "ready_to_ship", "shipped", "delivered");
	private static final Set<String> EXCLUDED = Set.of("canceled", "returned", "failed");

	private FalabellaOrders() {
	}

	public static final class Page {
		public int count;
		public final List<JSONObject> orders = new ArrayList<>();
	}

	public static final class Order {
		public String id;
		public String number;
		public Timestamp createdAt;
		public final List<Line> lines = new ArrayList<>();
		public BigDecimal freight = BigDecimal.ZERO;
		public BigDecimal expectedTotal = BigDecimal.ZERO;
	}

	public static final class Line {
		public String sku;
		public int quantity;
		public BigDecimal price;
	}

	/**
	 * The order with its sold units, one line per SKU and paid price; cancelled, returned and failed
	 * units are left out. The freight is the shipping of the sold units, the expected total what was
	 * paid for them with it. An order without its items, or with items of another order, is refused,
	 * as is an undocumented status.
	 */
	public static Order order(final JSONObject raw, final JSONObject items) {
		final Order order = new Order();
		order.id = raw.getString("OrderId");
		order.number = raw.getString("OrderNumber");
		order.createdAt = Timestamp.from(LocalDateTime.parse(raw.getString("CreatedAt"),
				DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toInstant(ZoneOffset.UTC));
		if (items == null || !order.id.equals(items.optString("OrderId")))
			throw new IllegalArgumentException("Pedido Falabella sin el detalle de sus productos.");
		for (final JSONObject item : HubMarketplaces.elements(items.optJSONObject("OrderItems"), "OrderItem")) {
			final String status = item.getString("Status");
			if (EXCLUDED.contains(status))
				continue;
			if (!SOLD.contains(status))
				throw new IllegalArgumentException("Estado Falabella no documentado: '"
						+ ShopifyImportErrors.reference(status) + "'.");
			final BigDecimal price = new BigDecimal(item.get("PaidPrice").toString());
			final BigDecimal shipping = new BigDecimal(item.get("ShippingAmount").toString());
			final String sku = item.getString("Sku");
			final Line line = order.lines.stream().filter(l -> l.sku.equals(sku) && l.price.compareTo(price) == 0)
					.findFirst().orElseGet(() -> {
						final Line added = new Line();
						added.sku = sku;
						added.price = price;
						order.lines.add(added);
						return added;
					});
			line.quantity++;
			order.freight = order.freight.add(shipping);
			order.expectedTotal = order.expectedTotal.add(price).add(shipping);
		}
		return order;
	}
}
