package org.telnolia.integration.hub;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One Mercado Libre sale to turn into a sales order: an order, or the orders of a pack. The key is
 * "order:<id>" or "pack:<id>"; each line's reference is "<orderId>:<item>".
 */
final class MercadoLibreSale {
	String key;
	String currency;
	Timestamp date;
	BigDecimal total;
	final List<Line> lines = new ArrayList<>();
	/** The shipments of the sale's orders, once each. */
	final Set<Long> shipments = new LinkedHashSet<>();

	MercadoLibreSale(final String key) {
		this.key = key;
		total = BigDecimal.ZERO;
	}

	/**
	 * Adds an order of the sale (GET /orders/search result): its items, its amount, its shipment,
	 * and its date when it is the earliest. The currency is the first order's.
	 */
	void add(final JSONObject order) {
		final Timestamp created = Timestamp.from(OffsetDateTime.parse(order.getString("date_created")).toInstant());
		if (date == null || created.before(date))
			date = created;
		if (currency == null)
			currency = order.getString("currency_id");
		total = total.add(order.getBigDecimal("total_amount"));
		final JSONObject shipping = order.optJSONObject("shipping");
		if (shipping != null && !shipping.isNull("id"))
			shipments.add(shipping.getLong("id"));
		final JSONArray items = order.getJSONArray("order_items");
		for (int i = 0; i < items.length(); i++) {
			final JSONObject item = items.getJSONObject(i);
			final Line line = new Line();
			line.sku = item.getJSONObject("item").optString("seller_sku", null);
			line.quantity = item.getBigDecimal("quantity");
			line.price = item.getBigDecimal("unit_price");
			line.reference = order.get("id") + ":" + item.getJSONObject("item").getString("id");
			lines.add(line);
		}
	}

	/** Adds what the buyer paid for a shipment of the sale, as a freight line, when it is not free. */
	void freight(final long shipment, final BigDecimal cost) {
		if (cost.signum() <= 0)
			return;
		final Line line = new Line();
		line.shipping = true;
		line.quantity = BigDecimal.ONE;
		line.price = cost;
		line.reference = shipment + ":envío";
		lines.add(line);
		total = total.add(cost);
	}

	static final class Line {
		boolean shipping;
		String sku;
		BigDecimal quantity;
		BigDecimal price;
		String reference;
	}
}
