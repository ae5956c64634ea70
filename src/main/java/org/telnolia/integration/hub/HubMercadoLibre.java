package org.telnolia.integration.hub;

import java.io.IOException;
import java.sql.Timestamp;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telnolia.domains.models.MAJAPIAuthentication;

/**
 * Mercado Libre connections: their profile and how they are authorized. OAuth connections get
 * their tokens from HubOAuth (PKCE), unless the profile says the connection adopts a refresh token
 * obtained elsewhere (ExistingRefreshToken); such a connection stays pending until its renewal is
 * switched on (RenewalEnabled). The import (ImportMercadoLibreOrders) reads the seller's paid orders
 * of a date range (GET /orders/search) and makes one sales order per pack, or per order outside a
 * pack, with the freight the buyer paid for its shipment (GET /shipments/{id}).
 */
public final class HubMercadoLibre {
	private static final Set<String> IDS = Set.of("M_PriceList_ID", "C_DocTypeTarget_ID", "M_Warehouse_ID",
			"SalesRep_ID", "ShippingProduct_ID");
	private static final Set<String> FLAGS = Set.of("AutoAddToPriceList", "IsComplete", "ExistingRefreshToken",
			"RenewalEnabled");

	static final String PROCESS = "org.telnolia.process.commercial.ImportMercadoLibreOrders";
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'-00:00'")
			.withZone(ZoneOffset.UTC);

	private HubMercadoLibre() {
	}

	static boolean usesRefreshToken(final HubTypes.Connection connection) {
		return "MELI".equals(connection.provider) && "OAUTH".equals(connection.authType)
				&& profile(connection.settings).optBoolean("ExistingRefreshToken");
	}

	static boolean authorizationPending(final HubTypes.Connection connection) {
		return usesRefreshToken(connection) && !profile(connection.settings).optBoolean("RenewalEnabled");
	}

	/**
	 * The profile: record ids as whole non-negative numbers and the options as booleans; any other
	 * key is refused.
	 */
	static JSONObject profile(final String settings) {
		try {
			final JSONObject profile = new JSONObject(settings);
			for (final String key : profile.keySet()) {
				final Object value = profile.get(key);
				if (IDS.contains(key) ? !(value instanceof Integer) || (Integer) value < 0
						: !FLAGS.contains(key) || !(value instanceof Boolean))
					throw new IllegalArgumentException();
			}
			return profile;
		} catch (final RuntimeException e) {
			throw new IllegalArgumentException("Revisa los parámetros fijos de Mercado Libre.");
		}
	}

	/** Records set must be active and readable; a run needs document type, price list, warehouse and seller. */
	static void validateProfile(final Properties ctx, final HubTypes.Connection connection, final boolean run) {
		HubSalesProfile.requireRecords(ctx, profile(connection.settings), run, "C_DocTypeTarget_ID", "M_PriceList_ID",
				"M_Warehouse_ID", "SalesRep_ID");
	}

	/** Imports the seller's sales of the range (see HubMarketplaces.run), "Mercado Libre: <key>" each. */
	public static HubTypes.TestResult run(final Properties ctx, final int id, final Timestamp from, final Timestamp to,
			final Consumer<HubTypes.ImportProgress> progress) {
		return HubMarketplaces.run(ctx, id, from, to, progress, "MELI", "Mercado Libre", PROCESS,
				value -> validateProfile(ctx, value, true), value -> sales(ctx, value, from, to));
	}

	private static List<HubMarketplaces.Sale> sales(final Properties ctx, final HubTypes.Connection value,
			final Timestamp from, final Timestamp to) throws IOException {
		final MAJAPIAuthentication credential = HubOAuth.refresh(ctx, value);
		final long seller = HubMarketplaces.json(HubHttp.read(HubHttp.open(credential, "MELI", "/users/me"))).getLong("id");
		final Map<String, MercadoLibreSale> sales = new LinkedHashMap<>();
		int offset = 0, total;
		do {
			final JSONObject page = HubMarketplaces.json(HubHttp.read(HubHttp.open(credential, "MELI", "/orders/search?seller="
					+ seller + "&order.date_created.from=" + DATE.format(from.toInstant()) + "&order.date_created.to="
					+ DATE.format(to.toInstant()) + "&sort=date_asc&offset=" + offset + "&limit=50"),
					HubMarketplaces.PAGE_BYTES));
			total = page.getJSONObject("paging").getInt("total");
			final JSONArray results = page.getJSONArray("results");
			if (results.isEmpty())
				break;
			for (int i = 0; i < results.length(); i++) {
				final JSONObject order = results.getJSONObject(i);
				if (!"paid".equals(order.optString("status")))
					continue;
				final String key = order.isNull("pack_id") ? "order:" + order.get("id") : "pack:" + order.get("pack_id");
				sales.computeIfAbsent(key, MercadoLibreSale::new).add(order);
			}
			offset += results.length();
		} while (offset < total);
		final List<HubMarketplaces.Sale> result = new ArrayList<>();
		for (final MercadoLibreSale sale : sales.values()) {
			for (final long shipment : sale.shipments)
				sale.freight(shipment, HubMarketplaces.json(HubHttp.read(HubHttp.open(credential, "MELI", "/shipments/"
						+ shipment))).getJSONObject("shipping_option").getBigDecimal("cost"));
			final String description = "Mercado Libre: " + sale.key;
			result.add(new HubMarketplaces.Sale(sale.key, description,
					trx -> HubSalesDocuments.create(ctx, value, sale, description, trx)));
		}
		return result;
	}
}
