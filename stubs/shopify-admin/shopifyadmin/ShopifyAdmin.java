/*
 * Stand-in for the Shopify Admin API of the stores in a JSON data file
 * (stubs/shopify-admin/orders.json: store domain -> its orders in the shape of the GraphQL order
 * node). It answers, by store (the Host header):
 * - POST /admin/oauth/access_token: a token for an app registered with app(): client credentials
 *   (form), an authorization code or a refresh token (JSON, with "expiring");
 * - GET /admin/oauth/authorize: the merchant's approval, a redirect to redirect_uri with a code and
 *   the app's HMAC over the query;
 * - POST /admin/api/<version>/graphql.json with X-Shopify-Access-Token: the shop and order probe,
 *   the orders page (variables first, cursor, query "created_at:>=… created_at:<=…" or "id:n"),
 *   and the webhook subscriptions list and create.
 * delivery() signs an orders/create webhook of a store's order with the store's app secret, as
 * Shopify sends it to the receiver. It listens on 127.0.0.1 only; the store names reach it through
 * stubs/https-standin.
 *
 * Start: java shopifyadmin.ShopifyAdmin [port, 0 for any] [data file] [clientId:secret:scopes]...
 */
package shopifyadmin;

import static httpsstandin.LocalHttp.form;
import static httpsstandin.LocalHttp.json;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ShopifyAdmin {
	/** A registered app: its secret and the scopes a token of it grants. */
	private record App(String secret, String scopes) {
	}

	/** A live token: its store, app and expiry. */
	private record Token(String shop, String clientId, Instant expires) {
	}

	/** A signed orders/create webhook as Shopify posts it. */
	public record Delivery(String id, String shop, String topic, String hmac, byte[] body) {
	}

	private final JsonObject stores;
	private final Map<String, App> apps = new ConcurrentHashMap<>();
	private final Map<String, Token> tokens = new ConcurrentHashMap<>();
	/** Refresh token or authorization code -> store and app. */
	private final Map<String, String[]> grants = new ConcurrentHashMap<>();
	private final Map<String, JsonArray> subscriptions = new ConcurrentHashMap<>();
	private final HttpServer server;

	public static void main(String[] args) throws IOException {
		ShopifyAdmin admin = new ShopifyAdmin(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				Path.of(args.length > 1 ? args[1] : "stubs/shopify-admin/orders.json"));
		for (int i = 2; i < args.length; i++) {
			String[] app = args[i].split(":", 3);
			admin.app(app[0], app[1], app[2]);
		}
		System.out.println("Shopify Admin de prueba en http://127.0.0.1:" + admin.port() + " para " + admin.stores.keySet()
				+ ". Ctrl-C para terminar.");
	}

	public ShopifyAdmin(int port, Path data) throws IOException {
		stores = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Registers an app with its client id, secret and granted scopes (comma separated). */
	public void app(String clientId, String secret, String scopes) {
		apps.put(clientId, new App(secret, scopes));
	}

	/** Expires every token issued so far, as when their lifetime ends. */
	public void expireTokens() {
		tokens.replaceAll((token, value) -> new Token(value.shop, value.clientId, Instant.EPOCH));
	}

	/** The orders/create webhook of one order of the store, signed with the app's secret. */
	public Delivery delivery(String shop, String clientId, long orderId) {
		String gid = "gid://shopify/Order/" + orderId;
		boolean found = false;
		for (JsonElement order : orders(shop))
			found |= gid.equals(order.getAsJsonObject().get("id").getAsString());
		if (!found)
			throw new IllegalArgumentException("La tienda " + shop + " no tiene la orden " + orderId);
		JsonObject payload = new JsonObject();
		payload.addProperty("id", orderId);
		payload.addProperty("admin_graphql_api_id", gid);
		byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
		return new Delivery(UUID.randomUUID().toString(), shop, "orders/create",
				Base64.getEncoder().encodeToString(hmac(apps.get(clientId).secret, body)), body);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String shop = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase();
			String path = exchange.getRequestURI().getPath();
			if (!stores.has(shop))
				json(exchange, 404, error("Unknown shop"));
			else if (path.equals("/admin/oauth/authorize") && exchange.getRequestMethod().equals("GET"))
				authorize(exchange, shop, form(exchange.getRequestURI().getRawQuery()));
			else if (path.equals("/admin/oauth/access_token") && exchange.getRequestMethod().equals("POST"))
				token(exchange, shop, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			else if (path.matches("/admin/api/\\d{4}-\\d{2}/graphql\\.json") && exchange.getRequestMethod().equals("POST"))
				graphql(exchange, shop);
			else
				json(exchange, 404, error("Not Found"));
		}
	}

	private void authorize(HttpExchange exchange, String shop, Map<String, String> query) throws IOException {
		App app = apps.get(query.getOrDefault("client_id", ""));
		if (app == null || query.get("redirect_uri") == null || query.get("state") == null) {
			json(exchange, 400, error("invalid_request"));
			return;
		}
		String code = UUID.randomUUID().toString().replace("-", "");
		grants.put(code, new String[] { shop, query.get("client_id") });
		TreeMap<String, String> callback = new TreeMap<>(Map.of("code", code, "shop", shop, "state", query.get("state"),
				"timestamp", String.valueOf(Instant.now().getEpochSecond())));
		StringBuilder signed = new StringBuilder(), location = new StringBuilder(query.get("redirect_uri")).append('?');
		callback.forEach((key, value) -> {
			signed.append(signed.length() == 0 ? "" : "&").append(key).append('=').append(value);
			location.append(key).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8)).append('&');
		});
		location.append("hmac=").append(HexFormat.of().formatHex(hmac(app.secret, signed.toString().getBytes(StandardCharsets.UTF_8))));
		exchange.getResponseHeaders().set("Location", location.toString());
		exchange.sendResponseHeaders(302, -1);
	}

	private void token(HttpExchange exchange, String shop, String body) throws IOException {
		boolean json = body.trim().startsWith("{");
		Map<String, String> request = new TreeMap<>();
		if (json)
			JsonParser.parseString(body).getAsJsonObject().entrySet()
					.forEach(entry -> request.put(entry.getKey(), entry.getValue().getAsString()));
		else
			request.putAll(form(body));
		String clientId = request.getOrDefault("client_id", "");
		App app = apps.get(clientId);
		if (app == null || !app.secret.equals(request.get("client_secret"))) {
			json(exchange, 400, error("invalid_client"));
			return;
		}
		String[] grant = request.containsKey("code") ? grants.remove(request.get("code"))
				: request.containsKey("refresh_token") ? grants.remove(request.get("refresh_token")) : null;
		boolean clientCredentials = "client_credentials".equals(request.get("grant_type"));
		if (!clientCredentials && (grant == null || !grant[0].equals(shop) || !grant[1].equals(clientId))) {
			json(exchange, 400, error("invalid_grant"));
			return;
		}
		long lifetime = clientCredentials ? 86_399 : 3_600;
		String access = "shpat_" + UUID.randomUUID().toString().replace("-", "");
		tokens.put(access, new Token(shop, clientId, Instant.now().plusSeconds(lifetime)));
		JsonObject answer = new JsonObject();
		answer.addProperty("access_token", access);
		answer.addProperty("scope", app.scopes);
		answer.addProperty("expires_in", lifetime);
		if (!clientCredentials && "1".equals(request.get("expiring"))) {
			String refresh = "shprt_" + UUID.randomUUID().toString().replace("-", "");
			grants.put(refresh, new String[] { shop, clientId });
			answer.addProperty("refresh_token", refresh);
		}
		json(exchange, 200, answer);
	}

	private void graphql(HttpExchange exchange, String shop) throws IOException {
		Token token = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-Shopify-Access-Token")));
		if (token == null || !token.shop.equals(shop) || token.expires.isBefore(Instant.now())) {
			json(exchange, 401, error("[API] Invalid API key or access token (unrecognized login or wrong password)"));
			return;
		}
		JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
				StandardCharsets.UTF_8)).getAsJsonObject();
		String query = request.get("query").getAsString();
		JsonObject variables = request.has("variables") && request.get("variables").isJsonObject()
				? request.getAsJsonObject("variables") : new JsonObject();
		JsonObject data = new JsonObject();
		JsonArray subscribed = subscriptions.computeIfAbsent(shop, key -> new JsonArray());
		if (query.contains("webhookSubscriptionCreate")) {
			JsonObject subscription = new JsonObject();
			subscription.addProperty("id", "gid://shopify/WebhookSubscription/" + (subscribed.size() + 1));
			subscription.addProperty("topic", variables.get("topic").getAsString());
			subscription.addProperty("uri", variables.getAsJsonObject("subscription").get("uri").getAsString());
			subscribed.add(subscription);
			JsonObject created = new JsonObject();
			created.add("webhookSubscription", subscription);
			created.add("userErrors", new JsonArray());
			data.add("webhookSubscriptionCreate", created);
		} else if (query.contains("webhookSubscriptions")) {
			data.add("webhookSubscriptions", page(subscribed, 100, variables, false));
		} else if (query.contains("orders(")) {
			if (query.matches("(?s).*\\bshop\\s*\\{.*")) {
				JsonObject shopNode = new JsonObject();
				shopNode.addProperty("id", "gid://shopify/Shop/" + Math.abs(shop.hashCode()));
				data.add("shop", shopNode);
			}
			int first = variables.has("first") ? variables.get("first").getAsInt() : 1;
			data.add("orders", page(matching(shop, variables.has("query") ? variables.get("query").getAsString() : ""),
					first, variables, query.contains("edges")));
		} else {
			json(exchange, 200, error("Unsupported query"));
			return;
		}
		JsonObject answer = new JsonObject();
		answer.add("data", data);
		json(exchange, 200, answer);
	}

	/** The store's orders that the search accepts: id:n, or created_at/updated_at bounds (inclusive). */
	private JsonArray matching(String shop, String search) {
		JsonArray result = new JsonArray();
		for (JsonElement element : orders(shop)) {
			JsonObject order = element.getAsJsonObject();
			boolean keep = true;
			for (String term : search.trim().split("\\s+")) {
				if (term.isEmpty())
					continue;
				if (term.startsWith("id:"))
					keep &= order.get("id").getAsString().equals("gid://shopify/Order/" + term.substring(3));
				else if (term.matches("(created_at|updated_at):[<>]=.+")) {
					String field = term.startsWith("created") ? "createdAt" : "updatedAt";
					Instant value = Instant.parse(order.get(field).getAsString()), bound = Instant.parse(term.substring(term.indexOf('=') + 1));
					keep &= term.contains(">=") ? !value.isBefore(bound) : !value.isAfter(bound);
				} else
					keep = false;
			}
			if (keep)
				result.add(order);
		}
		return result;
	}

	/** One page after the cursor (the index of the last element given), as edges or as nodes. */
	private static JsonObject page(JsonArray all, int first, JsonObject variables, boolean edges) {
		int start = variables.has("cursor") && !variables.get("cursor").isJsonNull()
				? Integer.parseInt(variables.get("cursor").getAsString()) : 0;
		JsonArray items = new JsonArray();
		for (int i = start; i < Math.min(all.size(), start + first); i++) {
			if (edges) {
				JsonObject edge = new JsonObject();
				edge.addProperty("cursor", String.valueOf(i + 1));
				edge.add("node", all.get(i));
				items.add(edge);
			} else
				items.add(all.get(i));
		}
		JsonObject pageInfo = new JsonObject();
		pageInfo.addProperty("hasNextPage", start + first < all.size());
		pageInfo.addProperty("endCursor", String.valueOf(Math.min(all.size(), start + first)));
		JsonObject page = new JsonObject();
		page.add(edges ? "edges" : "nodes", items);
		page.add("pageInfo", pageInfo);
		return page;
	}

	private JsonArray orders(String shop) {
		return stores.getAsJsonArray(shop);
	}

	private static byte[] hmac(String secret, byte[] body) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return mac.doFinal(body);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static JsonObject error(String message) {
		JsonObject error = new JsonObject();
		error.addProperty("errors", message);
		return error;
	}
}
