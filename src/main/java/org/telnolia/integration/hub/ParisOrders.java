package org.telnolia.integration.hub;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paris sub-orders as the seller API gives them: subOrderNumber, originOrderNumber, sellerId,
 * createdAt (ISO with offset), dispatchCost and one item per unit (sellerSku, priceAfterDiscounts,
 * status).
 */
public final class ParisOrders {
	private static final Set<String> SOLD = Set.of("pending", "confirmed", "ready_to_ship", "shipped", "delivered");
	private static final Set<String> EXCLUDED = Set.of("cancelled", "refunded", "returned");

	private ParisOrders() {
	}

	/** One page: the total count of the range and its sub-orders (JSON objects). */
	public static final class Page {
		public int count;
		public final List<Object> orders = new ArrayList<>();
	}

	public static final class SubOrder {
		public String number;
		public String origin;
		public Timestamp orderedAt;
		public BigDecimal dispatchCost;
		public boolean shippingOmitted;
		public final List<Line> lines = new ArrayList<>();
	}

	public static final class Line {
		public String sellerSku;
		public int quantity;
		public BigDecimal unitPrice;
	}

	/**
	 * The sub-order of the seller with its sold units, one line per SKU and price. Cancelled,
	 * refunded and returned units are left out; when any is, the dispatch cost is left out too
	 * (shippingOmitted) for review. Any other status is refused.
	 */
	public static SubOrder parseOrder(final JSONObject raw, final String sellerId) {
		if (!sellerId.equals(raw.optString("sellerId")))
			throw new IllegalArgumentException("La suborden Paris no pertenece al seller de la conexión.");
		final SubOrder order = new SubOrder();
		order.number = raw.getString("subOrderNumber");
		order.origin = raw.optString("originOrderNumber");
		order.orderedAt = Timestamp.from(OffsetDateTime.parse(raw.getString("createdAt")).toInstant());
		order.dispatchCost = raw.optBigDecimal("dispatchCost", BigDecimal.ZERO);
		boolean excluded = false;
		final JSONArray items = raw.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			final JSONObject item = items.getJSONObject(i);
			final String status = item.getString("status");
			if (EXCLUDED.contains(status)) {
				excluded = true;
				continue;
			}
			if (!SOLD.contains(status))
				throw new IllegalArgumentException("Estado Paris no documentado: '"
						+ ShopifyImportErrors.reference(status) + "'.");
			final BigDecimal price = item.getBigDecimal("priceAfterDiscounts");
			final String sku = item.getString("sellerSku");
			final Line line = order.lines.stream().filter(l -> l.sellerSku.equals(sku) && l.unitPrice.compareTo(price) == 0)
					.findFirst().orElseGet(() -> {
						final Line added = new Line();
						added.sellerSku = sku;
						added.unitPrice = price;
						order.lines.add(added);
						return added;
					});
			line.quantity++;
		}
		if (excluded && order.dispatchCost.signum() > 0) {
			order.dispatchCost = BigDecimal.ZERO;
			order.shippingOmitted = true;
		}
		return order;
	}
}
