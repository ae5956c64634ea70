package org.telnolia.integration.hub;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.telnolia.domains.models.MAJAPIAuthentication;

/**
 * Falabella Seller Center connections: their settings and profile, the checks before the order
 * import (NewImportFalabellaOrdersPOS) runs, and the Seller Center reads. Every call is a GET of
 * the API root with Action, Format=JSON, Timestamp, UserID (the credential's user name) and
 * Version=1.0 in the query, signed with HMAC-SHA256 under the API key: the hex signature goes in
 * the query as Signature, where the credential keeps its key (APIKeyName Signature, location Q).
 */
public final class HubFalabella {
	static final String PROCESS = "org.telnolia.process.commercial.NewImportFalabellaOrdersPOS";
	private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

	private HubFalabella() {
	}

	static void validateProfile(final Properties ctx, final HubTypes.Connection connection, final boolean run) {
		HubMarketplaces.validateProfile(ctx, connection, run);
	}

	public static JSONObject profile(final String settings) {
		return HubMarketplaces.profile(settings);
	}

	/** The connection an order import runs with (see HubMarketplaces.execution). */
	public static HubTypes.Connection execution(final Properties ctx, final int id) {
		return HubMarketplaces.execution(ctx, id, "FALABELLA", "Falabella", PROCESS,
				value -> validateProfile(ctx, value, true));
	}

	/** One page of the orders created from the start of one UTC day to the end of another (GetOrders). */
	public static FalabellaOrders.Page fetchOrders(final Properties ctx, final HubTypes.Connection connection,
			final LocalDate from, final LocalDate to, final int limit, final int offset) throws IOException {
		final Map<String, String> parameters = new LinkedHashMap<>();
		parameters.put("CreatedAfter", TIMESTAMP.format(from.atStartOfDay().atOffset(ZoneOffset.UTC)));
		parameters.put("CreatedBefore", TIMESTAMP.format(to.plusDays(1).atStartOfDay().atOffset(ZoneOffset.UTC)));
		parameters.put("Limit", String.valueOf(limit));
		parameters.put("Offset", String.valueOf(offset));
		parameters.put("SortBy", "created_at");
		parameters.put("SortDirection", "ASC");
		final JSONObject reply = call(HubService.requireCredential(ctx, connection, false), "GetOrders", parameters);
		final FalabellaOrders.Page page = new FalabellaOrders.Page();
		page.count = Integer.parseInt(reply.getJSONObject("Head").get("TotalCount").toString());
		page.orders.addAll(HubMarketplaces.elements(reply.getJSONObject("Body").optJSONObject("Orders"), "Order"));
		return page;
	}

	/** The items of these orders (GetMultipleOrderItems), each order's object by OrderId. */
	public static Map<String, JSONObject> fetchItems(final Properties ctx, final HubTypes.Connection connection,
			final List<String> orderIds) throws IOException {
		final JSONObject reply = call(HubService.requireCredential(ctx, connection, false), "GetMultipleOrderItems",
				Map.of("OrderIdList", "[" + String.join(",", orderIds) + "]"));
		final Map<String, JSONObject> items = new LinkedHashMap<>();
		for (final JSONObject order : HubMarketplaces.elements(reply.getJSONObject("Body").optJSONObject("Orders"), "Order"))
			items.put(order.getString("OrderId"), order);
		return items;
	}

	/** The SuccessResponse of a signed call. */
	private static JSONObject call(final MAJAPIAuthentication credential, final String action,
			final Map<String, String> parameters) throws IOException {
		final Map<String, String> query = new TreeMap<>(parameters);
		query.put("Action", action);
		query.put("Format", "JSON");
		query.put("Timestamp", TIMESTAMP.format(OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS)));
		query.put("UserID", credential.getUserName());
		query.put("Version", "1.0");
		final String text = query.entrySet().stream().map(e -> encode(e.getKey()) + "=" + encode(e.getValue()))
				.collect(Collectors.joining("&"));
		final MAJAPIAuthentication signed = new MAJAPIAuthentication(credential.getCtx(), 0, null);
		signed.setBaseURL(credential.getBaseURL());
		signed.setTimeout(credential.getTimeout());
		signed.setContentType(credential.getContentType());
		signed.setAuthType("APIKEY");
		signed.setAPIKeyName("Signature");
		signed.setAPIKeyLocation("Q");
		try {
			final Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(credential.getAPIKey().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			signed.setAPIKey(HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8))));
		} catch (final GeneralSecurityException e) {
			throw new IllegalStateException("No se pudo firmar la consulta a Falabella.", e);
		}
		return HubMarketplaces.json(HubHttp.read(HubHttp.open(signed, "FALABELLA", "/?" + text),
				HubMarketplaces.PAGE_BYTES)).getJSONObject("SuccessResponse");
	}

	/** RFC 3986 encoding, as the signature is computed over it. */
	private static String encode(final String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A")
				.replace("%7E", "~");
	}

	static final class Connector implements HubConnector {

		@Override
		public void validate(final HubTypes.Connection connection) {
			HubMarketplaces.validate(connection, "FALABELLA", "APIKEY");
		}

		/** Reads the seller's latest order (GetOrders, Limit 1). */
		@Override
		public HubTypes.TestResult test(final HubTypes.Connection connection, final MAJAPIAuthentication credential)
				throws IOException {
			validate(connection);
			return HubMarketplaces.test(() -> call(credential, "GetOrders", Map.of("Limit", "1")).getJSONObject("Head"));
		}

		@Override
		public boolean authorizationRequired() {
			return false;
		}
	}
}
