package org.telnolia.integration.hub;

import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.util.DB;
import org.json.JSONArray;
import org.json.JSONObject;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Routes each Shopify order to the warehouse that fulfils it. Profile key FlappWarehouseRouting:
 * {"Rules":[{"Tag":"flapp","M_Warehouse_ID":n}, {"ShippingCode":…}, {"ShippingSource":…}]}. An order
 * that matches no rule stays in the profile's warehouse; one that needs a person's decision raises
 * ReviewRequired.
 */
public final class ShopifyFlappRouting {
	static final String KEY = "FlappWarehouseRouting";
	private static final Set<String> MATCHES = Set.of("Tag", "ShippingCode", "ShippingSource");

	private ShopifyFlappRouting() {
	}

	/** Why an order was held for review. Every name starts with FLAPP_, which retry selects by. */
	public enum Issue {
		/** The routed warehouse differs from the one of the order already imported. */
		FLAPP_CHANGED,
		/** The order matches rules of different warehouses. */
		FLAPP_AMBIGUOUS,
		/** The routed warehouse is missing, inactive, of another organization or not accessible. */
		FLAPP_WAREHOUSE
	}

	public static final class ReviewRequired extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public final Issue issue;

		public ReviewRequired(final Issue issue) {
			super(switch (issue) {
			case FLAPP_CHANGED -> "La bodega asignada al pedido cambió desde su importación. Revisa la orden en Eureka.";
			case FLAPP_AMBIGUOUS -> "El pedido cumple reglas de bodegas distintas. Revisa las reglas de bodega Flapp.";
			case FLAPP_WAREHOUSE -> "La bodega de la regla Flapp no existe, está inactiva o no es accesible.";
			});
			this.issue = issue;
		}
	}

	public static boolean enabled(final JSONObject profile) {
		return profile.optJSONObject(KEY) != null;
	}

	/** Checks the routing rules, when present: 1 to 20 rules, each one match and a warehouse. */
	public static void validateFormat(final JSONObject profile) {
		if (!profile.has(KEY))
			return;
		final JSONObject routing = profile.getJSONObject(KEY);
		final JSONArray rules = routing.getJSONArray("Rules");
		if (routing.length() != 1 || rules.length() < 1 || rules.length() > 20)
			throw new IllegalArgumentException();
		for (int i = 0; i < rules.length(); i++) {
			final JSONObject rule = rules.getJSONObject(i);
			final Object warehouse = rule.opt("M_Warehouse_ID");
			if (rule.length() != 2 || !(warehouse instanceof Integer) || (Integer) warehouse <= 0)
				throw new IllegalArgumentException();
			for (final String key : rule.keySet())
				if (!"M_Warehouse_ID".equals(key) && (!MATCHES.contains(key) || rule.getString(key).isBlank()
						|| rule.getString(key).length() > 100))
					throw new IllegalArgumentException();
		}
	}

	/**
	 * Routing holds orders for review by storing the issue as the webhook's result, so it needs the
	 * webhook table installed.
	 */
	public static void requireWebhookSchema(final JSONObject profile, final String trx) {
		if (enabled(profile) && DB.getSQLValueEx(trx, "SELECT count(*) FROM information_schema.columns "
				+ "WHERE table_schema='adempiere' AND table_name='aj_hubwebhook' AND column_name='result'") != 1)
			throw new IllegalStateException("Instala el esquema de avisos Shopify antes de activar las reglas de bodega Flapp.");
	}

	/**
	 * The warehouse of the order: the default one without routing or without a matching rule,
	 * otherwise the one warehouse its matching rules name, which must be active, of the organization
	 * and readable.
	 */
	public static int warehouse(final Properties ctx, final JSONObject profile, final JsonObject order, final int orgId,
			final int defaultWarehouse, final String trx) {
		if (profile == null)
			return defaultWarehouse;
		final Set<String> tags = new TreeSet<>(String.CASE_INSENSITIVE_ORDER), codes = new TreeSet<>(String.CASE_INSENSITIVE_ORDER),
				sources = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		if (order.has("tags") && order.get("tags").isJsonArray())
			for (final JsonElement tag : order.getAsJsonArray("tags"))
				tags.add(tag.getAsString().trim());
		final JsonObject shipping = order.has("shippingLines") && order.get("shippingLines").isJsonObject()
				? order.getAsJsonObject("shippingLines") : null;
		final JsonArray edges = shipping != null && shipping.has("edges") ? shipping.getAsJsonArray("edges") : new JsonArray();
		for (final JsonElement edge : edges) {
			final JsonObject node = edge.getAsJsonObject().getAsJsonObject("node");
			if (node.has("code") && !node.get("code").isJsonNull())
				codes.add(node.get("code").getAsString().trim());
			if (node.has("source") && !node.get("source").isJsonNull())
				sources.add(node.get("source").getAsString().trim());
		}
		final Set<Integer> routed = new TreeSet<>();
		final JSONArray rules = profile.getJSONObject(KEY).getJSONArray("Rules");
		for (int i = 0; i < rules.length(); i++) {
			final JSONObject rule = rules.getJSONObject(i);
			if (rule.has("Tag") && tags.contains(rule.getString("Tag").trim())
					|| rule.has("ShippingCode") && codes.contains(rule.getString("ShippingCode").trim())
					|| rule.has("ShippingSource") && sources.contains(rule.getString("ShippingSource").trim()))
				routed.add(rule.getInt("M_Warehouse_ID"));
		}
		if (routed.isEmpty())
			return defaultWarehouse;
		if (routed.size() > 1)
			throw new ReviewRequired(Issue.FLAPP_AMBIGUOUS);
		final int warehouse = routed.iterator().next();
		if (DB.getSQLValueEx(trx, "SELECT count(*) FROM adempiere.M_Warehouse WHERE M_Warehouse_ID=? AND AD_Org_ID=? "
				+ "AND IsActive='Y'", warehouse, orgId) != 1)
			throw new ReviewRequired(Issue.FLAPP_WAREHOUSE);
		try {
			AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("M_Warehouse"), warehouse, trx);
		} catch (final SecurityException denied) {
			throw new ReviewRequired(Issue.FLAPP_WAREHOUSE);
		}
		return warehouse;
	}
}
