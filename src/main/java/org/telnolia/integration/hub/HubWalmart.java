package org.telnolia.integration.hub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONObject;
import org.telnolia.domains.models.MAJAPIAuthentication;

/**
 * Walmart Marketplace connections: their settings and profile, the checks before the purchase
 * order import (NewImportWalmartOrdersPOS) runs, and the Marketplace API's reads. The Client ID and
 * Client Secret (Basic) get an access token (POST /v3/token, client_credentials); the purchase
 * orders are read with it (GET /v3/orders, WM_SEC.ACCESS_TOKEN), following list.meta.nextCursor.
 */
public final class HubWalmart {
	static final String PROCESS = "org.telnolia.process.commercial.NewImportWalmartOrdersPOS";

	private HubWalmart() {
	}

	static void validateProfile(final Properties ctx, final HubTypes.Connection connection, final boolean run) {
		HubMarketplaces.validateProfile(ctx, connection, run);
	}

	public static JSONObject profile(final String settings) {
		return HubMarketplaces.profile(settings);
	}

	/** The connection a purchase order import runs with (see HubMarketplaces.execution). */
	public static HubTypes.Connection execution(final Properties ctx, final int id) {
		return HubMarketplaces.execution(ctx, id, "WALMART", "Walmart", PROCESS,
				value -> validateProfile(ctx, value, true));
	}

	/** Every purchase order created in [from, to], all pages (at most 1,000). */
	public static WalmartOrders.Page read(final Properties ctx, final int connectionId, final Instant from,
			final Instant to) throws IOException {
		final MAJAPIAuthentication credential = HubService.requireCredential(ctx, execution(ctx, connectionId), false);
		final String token = token(credential);
		final WalmartOrders.Page page = new WalmartOrders.Page();
		String next = "?createdStartDate=" + from + "&createdEndDate=" + to + "&limit=100";
		for (int read = 0; !next.isEmpty(); read++) {
			if (read == 1000)
				throw new IllegalStateException("Walmart devolvió demasiadas páginas de pedidos.");
			final JSONObject list = get(credential, token, "/v3/orders" + next).getJSONObject("list");
			for (final JSONObject order : HubMarketplaces.elements(list.optJSONObject("elements"), "order"))
				page.orders.add(WalmartOrders.order(order));
			next = list.getJSONObject("meta").optString("nextCursor");
		}
		return page;
	}

	private static String token(final MAJAPIAuthentication credential) throws IOException {
		final HttpURLConnection request = headers(HubHttp.open(credential, "WALMART", "/v3/token", "POST"));
		request.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		request.setDoOutput(true);
		try (OutputStream body = request.getOutputStream()) {
			body.write("grant_type=client_credentials".getBytes(StandardCharsets.UTF_8));
		}
		return HubMarketplaces.json(HubHttp.read(request)).getString("access_token");
	}

	private static JSONObject get(final MAJAPIAuthentication credential, final String token, final String path)
			throws IOException {
		final HttpURLConnection request = headers(HubHttp.open(credential, "WALMART", path));
		request.setRequestProperty("WM_SEC.ACCESS_TOKEN", token);
		return HubMarketplaces.json(HubHttp.read(request, HubMarketplaces.PAGE_BYTES));
	}

	private static HttpURLConnection headers(final HttpURLConnection request) {
		request.setRequestProperty("WM_SVC.NAME", "Walmart Marketplace");
		request.setRequestProperty("WM_QOS.CORRELATION_ID", UUID.randomUUID().toString());
		return request;
	}

	static final class Connector implements HubConnector {

		@Override
		public void validate(final HubTypes.Connection connection) {
			HubMarketplaces.validate(connection, "WALMART", "BASIC");
		}

		/** Gets a token and reads the first purchase order of the last day. */
		@Override
		public HubTypes.TestResult test(final HubTypes.Connection connection, final MAJAPIAuthentication credential)
				throws IOException {
			validate(connection);
			return HubMarketplaces.test(() -> get(credential, token(credential), "/v3/orders?createdStartDate="
					+ Instant.now().minus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS) + "&limit=1")
					.getJSONObject("list").getJSONObject("meta"));
		}

		@Override
		public boolean authorizationRequired() {
			return false;
		}
	}
}
