package org.telnolia.integration.hub;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.HexFormat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A Shopify order as it stands now (current sales): its current lines and quantities after edits,
 * refunds and discounts, its current total and when it last changed. The description identifies
 * the sale's content, so an unchanged sale only refreshes its draft and a changed one rebuilds it.
 */
public final class ShopifyOrderSnapshot {
	public final String id;
	public final String name;
	public final String status;
	public final String description;
	public final Timestamp updatedAt;
	public final Timestamp saleDate;
	public final BigDecimal total;
	private final JsonObject remote;

	/** A current sale that cannot be applied to its order without a person's review. */
	public static final class ReconciliationRequired extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public ReconciliationRequired(final String message) {
			super(message);
		}
	}

	public ShopifyOrderSnapshot(final JsonObject remote) {
		this.remote = remote;
		id = text(remote, "id");
		name = text(remote, "name");
		status = text(remote, "displayFinancialStatus");
		updatedAt = Timestamp.from(Instant.parse(text(remote, "updatedAt")));
		saleDate = Timestamp.from(Instant.parse(text(remote, "processedAt") != null ? text(remote, "processedAt")
				: text(remote, "createdAt")));
		total = new BigDecimal(remote.getAsJsonObject("currentTotalPriceSet").getAsJsonObject("shopMoney")
				.get("amount").getAsString());
		description = prefix(id) + "Venta vigente " + identity();
	}

	/**
	 * The page query of current sales, with variables first, cursor and query. Tags and the
	 * shipping code and source are read only when Flapp routing needs them.
	 */
	public static String query(final boolean flapp) {
		return "query CurrentSales($first:Int!,$cursor:String,$query:String){"
				+ "orders(first:$first,after:$cursor,query:$query,sortKey:UPDATED_AT){"
				+ "edges{cursor node{id name createdAt processedAt updatedAt cancelledAt displayFinancialStatus"
				+ (flapp ? " tags" : "") + " paymentGatewayNames customer{displayName email}"
				+ " shippingAddress{name company address1 address2 city province zip country phone}"
				+ " billingAddress{name company address1 address2 city province zip country phone}"
				+ " currentTotalPriceSet{shopMoney{amount currencyCode}}"
				+ " lineItems(first:100){pageInfo{hasNextPage} edges{node{name sku variant{sku} currentQuantity"
				+ " discountedUnitPriceAfterAllDiscountsSet{shopMoney{amount}}}}}"
				+ " shippingLines(first:100){pageInfo{hasNextPage} edges{node{title" + (flapp ? " code source" : "")
				+ " discountedPriceSet{shopMoney{amount}}}}}"
				+ " transactions{paymentId}}}"
				+ "pageInfo{hasNextPage endCursor}}}";
	}

	/** Orders changed within the range, whenever they were created. */
	public static String search(final Timestamp from, final Timestamp to) {
		return "updated_at:>=" + from.toInstant() + " updated_at:<=" + to.toInstant();
	}

	/**
	 * The first line of the description of an order imported as a current sale: unlike the
	 * "Shopify: <gid>" of the other imports, and ended by a line break, so no other order's id can
	 * be its prefix.
	 */
	public static String prefix(final String gid) {
		return "Shopify vigente: " + gid + "\n";
	}

	/** A sale to keep: paid (fully or after partial refunds), not cancelled, with units left. */
	public static boolean eligible(final JsonObject remote) {
		final String status = text(remote, "displayFinancialStatus");
		if (text(remote, "cancelledAt") != null || !("PAID".equals(status) || "PARTIALLY_REFUNDED".equals(status)))
			return false;
		for (final JsonObject line : nodes(remote, "lineItems"))
			if (line.get("currentQuantity").getAsInt() > 0)
				return true;
		return false;
	}

	/**
	 * The sale in the shape of an order of the legacy import: current quantities at their final unit
	 * price (after every discount, so no discount line), the lines' names as descriptions, and the
	 * pagination flags as Shopify gave them.
	 */
	public JsonObject nativeOrder() {
		final JsonObject order = new JsonObject();
		order.addProperty("id", id);
		order.addProperty("name", name);
		order.addProperty("createdAt", saleDate.toInstant().toString());
		order.addProperty("displayFinancialStatus", status);
		for (final String key : new String[] { "tags", "customer", "shippingAddress", "billingAddress", "transactions" })
			if (remote.has(key))
				order.add(key, remote.get(key));
		final JsonArray lines = new JsonArray();
		for (final JsonObject line : nodes(remote, "lineItems")) {
			final int quantity = line.get("currentQuantity").getAsInt();
			if (quantity <= 0)
				continue;
			final JsonObject node = new JsonObject();
			node.addProperty("quantity", quantity);
			node.add("originalUnitPriceSet", line.get("discountedUnitPriceAfterAllDiscountsSet"));
			node.add("sku", line.get("sku"));
			node.add("variant", line.get("variant"));
			node.add("eurekaDescription", line.get("name"));
			lines.add(edge(node));
		}
		order.add("lineItems", connection(remote, "lineItems", lines));
		final JsonArray shipping = new JsonArray();
		for (final JsonObject line : nodes(remote, "shippingLines"))
			shipping.add(edge(line));
		order.add("shippingLines", connection(remote, "shippingLines", shipping));
		return order;
	}

	/** 16 hex digits of SHA-256 over the current lines, freight, total and customer. */
	private String identity() {
		final JsonArray content = new JsonArray();
		content.add(total.stripTrailingZeros().toPlainString());
		content.add(String.valueOf(remote.get("customer")));
		for (final JsonObject line : nodes(remote, "lineItems"))
			content.add(String.valueOf(line.get("sku")) + "|" + String.valueOf(line.get("variant")) + "|"
					+ line.get("currentQuantity") + "|" + line.get("discountedUnitPriceAfterAllDiscountsSet"));
		for (final JsonObject line : nodes(remote, "shippingLines"))
			content.add(String.valueOf(line.get("discountedPriceSet")));
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
					.digest(content.toString().getBytes(StandardCharsets.UTF_8))).substring(0, 16);
		} catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JsonObject edge(final JsonObject node) {
		final JsonObject edge = new JsonObject();
		edge.add("node", node);
		return edge;
	}

	/** A nested connection with its edges and the remote's hasNextPage (true when Shopify gave none). */
	private static JsonObject connection(final JsonObject remote, final String key, final JsonArray edges) {
		final JsonObject source = remote.has(key) ? remote.getAsJsonObject(key) : new JsonObject();
		final JsonObject page = new JsonObject();
		page.addProperty("hasNextPage", !source.has("pageInfo")
				|| source.getAsJsonObject("pageInfo").get("hasNextPage").getAsBoolean());
		final JsonObject result = new JsonObject();
		result.add("pageInfo", page);
		result.add("edges", edges);
		return result;
	}

	private static Iterable<JsonObject> nodes(final JsonObject remote, final String key) {
		final java.util.List<JsonObject> nodes = new java.util.ArrayList<>();
		if (remote.has(key) && remote.get(key).isJsonObject() && remote.getAsJsonObject(key).has("edges"))
			for (final JsonElement edge : remote.getAsJsonObject(key).getAsJsonArray("edges"))
				nodes.add(edge.getAsJsonObject().getAsJsonObject("node"));
		return nodes;
	}

	private static String text(final JsonObject object, final String key) {
		return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
	}
}
