/*
 * Stand-in for the Paris (Cencosud) marketplace seller API (https://api-developers.ecomm.cencosud.com),
 * which NewImportParisOrdersPOS reads through HubParis; it is reached through stubs/https-standin,
 * the real one cannot be had here. It listens on 127.0.0.1 only and holds the sub-orders of a JSON
 * data file (stubs/paris/suborders.json). It answers:
 *   POST /v1/auth/apiKey with the seller's API key as the Authorization header: an access token
 *   (accessToken, expiresIn), valid for four hours;
 *   GET /v1/sub-orders?sellerId=&gteCreatedAt=&lteCreatedAt=&limit=&offset= with "Authorization:
 *   Bearer <token>": the seller's sub-orders created on those days (UTC, both included), oldest
 *   first, limit (at most 100) from offset, with the count of the whole range.
 *
 * Start: java parisapi.ParisApi [port, 0 for a free one] [API key, default YOUR_PARIS_API_KEY] [data file]
 */
package parisapi;

import static httpsstandin.LocalHttp.form;
import static httpsstandin.LocalHttp.json;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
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

public class ParisApi {
	private final String key;
	private final JsonArray subOrders;
	/** Access token to its expiry. */
	private final Map<String, Instant> tokens = new ConcurrentHashMap<>();
	private final HttpServer server;

	public static void main(String[] args) throws IOException {
		ParisApi paris = new ParisApi(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				args.length > 1 ? args[1] : "YOUR_PARIS_API_KEY",
				Path.of(args.length > 2 ? args[2] : "stubs/paris/suborders.json"));
		System.out.println("Paris de prueba en http://127.0.0.1:" + paris.port() + ". Ctrl-C para terminar.");
	}

	public ParisApi(int port, String key, Path data) throws IOException {
		this.key = key;
		subOrders = JsonParser.parseString(Files.readString(data)).getAsJsonObject().getAsJsonArray("subOrders");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/v1/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String path = exchange.getRequestURI().getPath();
			String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
			if (path.equals("/v1/auth/apiKey") && exchange.getRequestMethod().equals("POST")) {
				if (!key.equals(authorization)) {
					json(exchange, 401, message("Invalid API key"));
					return;
				}
				String token = UUID.randomUUID().toString();
				tokens.put(token, Instant.now().plusSeconds(14_400));
				JsonObject answer = new JsonObject();
				answer.addProperty("accessToken", token);
				answer.addProperty("expiresIn", 14_400);
				json(exchange, 200, answer);
			} else if (path.equals("/v1/sub-orders") && exchange.getRequestMethod().equals("GET")) {
				Instant expires = authorization.startsWith("Bearer ") ? tokens.get(authorization.substring(7)) : null;
				if (expires == null || expires.isBefore(Instant.now())) {
					json(exchange, 401, message("Unauthorized"));
					return;
				}
				Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
				LocalDate from = LocalDate.parse(query.get("gteCreatedAt")), to = LocalDate.parse(query.get("lteCreatedAt"));
				List<JsonObject> found = subOrders.asList().stream().map(JsonElement::getAsJsonObject)
						.filter(s -> s.get("sellerId").getAsString().equals(query.get("sellerId")))
						.filter(s -> !day(s).isBefore(from) && !day(s).isAfter(to))
						.sorted(Comparator.comparing(s -> s.get("createdAt").getAsString())).toList();
				JsonArray data = new JsonArray();
				found.stream().skip(Long.parseLong(query.getOrDefault("offset", "0")))
						.limit(Math.min(100, Long.parseLong(query.getOrDefault("limit", "50")))).forEach(data::add);
				JsonObject answer = new JsonObject();
				answer.addProperty("count", found.size());
				answer.add("data", data);
				json(exchange, 200, answer);
			} else
				json(exchange, 404, message("Not found"));
		}
	}

	private static LocalDate day(JsonObject subOrder) {
		return OffsetDateTime.parse(subOrder.get("createdAt").getAsString()).atZoneSameInstant(ZoneOffset.UTC).toLocalDate();
	}

	private static JsonObject message(String text) {
		JsonObject body = new JsonObject();
		body.addProperty("message", text);
		return body;
	}
}
