package org.telnolia.integration.hub;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telnolia.domains.models.MAJAPIAuthentication;

/**
 * Paris (Cencosud marketplace) connections: their settings and profile (with the seller's id,
 * SellerId), the checks before the sub-order import (NewImportParisOrdersPOS) runs, and the seller
 * API's reads. The stored API key, sent in the Authorization header, is exchanged for an access
 * token (POST /v1/auth/apiKey); the sub-orders of a creation date range are read a page at a time
 * (GET /v1/sub-orders, count and data).
 */
public final class HubParis {
	static final String PROCESS = "org.telnolia.process.commercial.NewImportParisOrdersPOS";

	private HubParis() {
	}

	static void validateProfile(final Properties ctx, final HubTypes.Connection connection, final boolean run) {
		HubMarketplaces.validateProfile(ctx, connection, run, "SellerId");
	}

	public static JSONObject profile(final String settings) {
		return HubMarketplaces.profile(settings, "SellerId");
	}

	/** The connection a sub-order import runs with (see HubMarketplaces.execution). */
	public static HubTypes.Connection execution(final Properties ctx, final int id) {
		return HubMarketplaces.execution(ctx, id, "PARIS", "Paris", PROCESS, value -> validateProfile(ctx, value, true));
	}

	/** One page of the seller's sub-orders created from one day to another, both included. */
	public static ParisOrders.Page fetchOrders(final Properties ctx, final HubTypes.Connection connection,
			final LocalDate from, final LocalDate to, final int limit, final int offset) throws IOException {
		return page(connection, HubService.requireCredential(ctx, connection, false),
				profile(connection.settings).getString("SellerId"), from, to, limit, offset);
	}

	private static ParisOrders.Page page(final HubTypes.Connection connection, final MAJAPIAuthentication credential,
			final String seller, final LocalDate from, final LocalDate to, final int limit, final int offset)
			throws IOException {
		final String token = HubMarketplaces.json(HubHttp.read(HubHttp.open(credential, "PARIS", "/v1/auth/apiKey",
				"POST"))).getString("accessToken");
		final HttpURLConnection request = HubHttp.open(credential, "PARIS", "/v1/sub-orders?sellerId="
				+ HubHttp.encode(seller) + "&gteCreatedAt=" + from + "&lteCreatedAt=" + to + "&limit=" + limit
				+ "&offset=" + offset);
		request.setRequestProperty("Authorization", "Bearer " + token);
		final JSONObject body = HubMarketplaces.json(HubHttp.read(request, HubMarketplaces.PAGE_BYTES));
		final ParisOrders.Page page = new ParisOrders.Page();
		page.count = body.getInt("count");
		final JSONArray data = body.getJSONArray("data");
		for (int i = 0; i < data.length(); i++)
			page.orders.add(data.get(i));
		return page;
	}

	static final class Connector implements HubConnector {

		@Override
		public void validate(final HubTypes.Connection connection) {
			HubMarketplaces.validate(connection, "PARIS", "APIKEY");
		}

		/** Reads today's first sub-order of the seller. */
		@Override
		public HubTypes.TestResult test(final HubTypes.Connection connection, final MAJAPIAuthentication credential)
				throws IOException {
			validate(connection);
			final LocalDate today = LocalDate.now(ZoneOffset.UTC);
			return HubMarketplaces.test(() -> page(connection, credential,
					profile(connection.settings).optString("SellerId"), today, today, 1, 0));
		}

		@Override
		public boolean authorizationRequired() {
			return false;
		}
	}
}
