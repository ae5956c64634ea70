/*
 * Stand-in for the Walmart Marketplace API (https://marketplace.walmartapis.com), which
 * NewImportWalmartOrdersPOS reads through HubWalmart; it is reached through stubs/https-standin,
 * the real one cannot be had here. It listens on 127.0.0.1 only and holds the purchase orders of a
 * JSON data file (stubs/walmart/orders.json, orderDate as an ISO instant). Every call needs the
 * headers WM_SVC.NAME and WM_QOS.CORRELATION_ID. It answers:
 *   POST /v3/token with "Authorization: Basic <clientId:clientSecret>" and the form
 *   grant_type=client_credentials: an access token for 15 minutes (access_token, token_type,
 *   expires_in);
 *   GET /v3/orders?createdStartDate=&createdEndDate=&limit= with the token in WM_SEC.ACCESS_TOKEN:
 *   the orders created in that range (orderDate in epoch milliseconds), oldest first, limit (at
 *   most 200) at a time, in list.elements.order with list.meta.totalCount and, while more remain,
 *   list.meta.nextCursor (the query of the next page).
 *
 * Start: java walmartapi.WalmartMarketplace [port, 0 for a free one] [data file] [clientId:secret]...
 */
package walmartapi;

import static httpsstandin.LocalHttp.form;
import static httpsstandin.LocalHttp.json;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WalmartMarketplace {
	private final JsonArray orders;
	/** Client ID to its secret. */
	private final Map<String, String> clients = new ConcurrentHashMap<>();
	/** Access token to its expiry. */
	private final Map<String, Instant> tokens = new ConcurrentHashMap<>();
	private final HttpServer server;

	public static void main(String[] args) throws IOException {
		WalmartMarketplace walmart = new WalmartMarketplace(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				Path.of(args.length > 1 ? args[1] : "stubs/walmart/orders.json"));
		for (int i = 2; i < args.length; i++)
			walmart.client(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
		System.out.println("Walmart de prueba en http://127.0.0.1:" + walmart.port() + ". Ctrl-C para terminar.");
	}

	public WalmartMarketplace(int port, Path data) throws IOException {
		orders = JsonParser.parseString(Files.readString(data)).getAsJsonObject().getAsJsonArray("orders");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/v3/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Registers an API client with its secret. */
	public void client(String clientId, String secret) {
		clients.put(clientId, secret);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String path = exchange.getRequestURI().getPath();
			if (exchange.getRequestHeaders().getFirst("WM_SVC.NAME") == null
					|| exchange.getRequestHeaders().getFirst("WM_QOS.CORRELATION_ID") == null)
				json(exchange, 400, error("INVALID_REQUEST_HEADER.GMP_GATEWAY_API", "WM_SVC.NAME and WM_QOS.CORRELATION_ID are required"));
			else if (path.equals("/v3/token") && exchange.getRequestMethod().equals("POST"))
				token(exchange);
			else if (path.equals("/v3/orders") && exchange.getRequestMethod().equals("GET"))
				orders(exchange);
			else
				json(exchange, 404, error("NOT_FOUND.GMP_GATEWAY_API", "Not found"));
		}
	}

	private void token(HttpExchange exchange) throws IOException {
		String header = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		String pair = header.startsWith("Basic ")
				? new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8) : ":";
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (!pair.contains(":") || !pair.substring(pair.indexOf(':') + 1).equals(clients.get(pair.substring(0, pair.indexOf(':'))))
				|| !form.equals("grant_type=client_credentials")) {
			json(exchange, 401, error("UNAUTHORIZED.GMP_GATEWAY_API", "Invalid client credentials"));
			return;
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, Instant.now().plusSeconds(900));
		JsonObject answer = new JsonObject();
		answer.addProperty("access_token", token);
		answer.addProperty("token_type", "Bearer");
		answer.addProperty("expires_in", 900);
		json(exchange, 200, answer);
	}

	private void orders(HttpExchange exchange) throws IOException {
		Instant expires = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("WM_SEC.ACCESS_TOKEN")));
		if (expires == null || expires.isBefore(Instant.now())) {
			json(exchange, 401, error("UNAUTHORIZED.GMP_GATEWAY_API", "Invalid or expired access token"));
			return;
		}
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		Instant from = Instant.parse(query.getOrDefault("createdStartDate", "2000-01-01T00:00:00Z"));
		Instant to = Instant.parse(query.getOrDefault("createdEndDate", "2100-01-01T00:00:00Z"));
		int limit = Math.min(200, Integer.parseInt(query.getOrDefault("limit", "100")));
		int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
		List<JsonObject> found = orders.asList().stream().map(JsonElement::getAsJsonObject)
				.filter(o -> !date(o).isBefore(from) && !date(o).isAfter(to)).sorted(Comparator.comparing(WalmartMarketplace::date))
				.toList();
		JsonArray page = new JsonArray();
		found.stream().skip(offset).limit(limit).forEach(order -> {
			JsonObject copy = order.deepCopy();
			copy.addProperty("orderDate", date(order).toEpochMilli());
			page.add(copy);
		});
		JsonObject meta = new JsonObject();
		meta.addProperty("totalCount", found.size());
		meta.addProperty("limit", limit);
		if (offset + limit < found.size())
			meta.addProperty("nextCursor", "?createdStartDate=" + from + "&createdEndDate=" + to + "&limit=" + limit
					+ "&hasMoreElements=true&offset=" + (offset + limit));
		JsonObject elements = new JsonObject();
		elements.add("order", page);
		JsonObject list = new JsonObject();
		list.add("meta", meta);
		list.add("elements", elements);
		JsonObject answer = new JsonObject();
		answer.add("list", list);
		json(exchange, 200, answer);
	}

	private static Instant date(JsonObject order) {
		return Instant.parse(order.get("orderDate").getAsString());
	}

	private static JsonObject error(String code, String description) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("description", description);
		error.addProperty("severity", "ERROR");
		JsonArray errors = new JsonArray();
		errors.add(error);
		JsonObject answer = new JsonObject();
		answer.add("error", errors);
		return answer;
	}
}
