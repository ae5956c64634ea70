/*
 * Stand-in for Falabella Seller Center (https://sellercenter-api.falabella.com), which
 * NewImportFalabellaOrdersPOS reads through HubFalabella; it is reached through stubs/https-standin,
 * the real one cannot be had here. It listens on 127.0.0.1 only and holds the orders and their
 * items of a JSON data file (stubs/falabella/orders.json). Every call is a GET of / whose query has
 * Action, Format=JSON, Timestamp (ISO 8601), UserID, Version=1.0 and Signature: the hex HMAC-SHA256,
 * under the user's API key, of the other parameters sorted by name and joined as name=value with
 * '&' (RFC 3986 encoding). A user or signature it does not know is answered 401 (E007). Actions:
 *   GetOrders (CreatedAfter, CreatedBefore, Limit of at most 100, Offset): the orders created in
 *   [CreatedAfter, CreatedBefore), oldest first, without their items, and Head.TotalCount;
 *   GetMultipleOrderItems (OrderIdList=[id,...]): the items of those orders.
 * As in Seller Center, a list of one element is given as the element itself.
 *
 * Start: java falabellaapi.SellerCenter [port, 0 for a free one] [data file] [userId:apiKey]...
 */
package falabellaapi;

import static httpsstandin.LocalHttp.form;
import static httpsstandin.LocalHttp.json;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SellerCenter {
	private static final DateTimeFormatter CREATED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private final JsonArray orders;
	/** User ID to its API key. */
	private final Map<String, String> users = new ConcurrentHashMap<>();
	private final HttpServer server;

	public static void main(String[] args) throws IOException {
		SellerCenter center = new SellerCenter(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				Path.of(args.length > 1 ? args[1] : "stubs/falabella/orders.json"));
		for (int i = 2; i < args.length; i++)
			center.user(args[i].substring(0, args[i].lastIndexOf(':')), args[i].substring(args[i].lastIndexOf(':') + 1));
		System.out.println("Seller Center de prueba en http://127.0.0.1:" + center.port() + ". Ctrl-C para terminar.");
	}

	public SellerCenter(int port, Path data) throws IOException {
		orders = JsonParser.parseString(Files.readString(data)).getAsJsonObject().getAsJsonArray("orders");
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

	/** Registers a seller user with its API key. */
	public void user(String userId, String apiKey) {
		users.put(userId, apiKey);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
			String signature = query.remove("Signature");
			String key = users.get(query.getOrDefault("UserID", ""));
			if (key == null || signature == null || !signature.equals(sign(key, query))) {
				json(exchange, 401, error("7", "E007: Login failed. Signature mismatch"));
				return;
			}
			OffsetDateTime.parse(query.get("Timestamp"));
			if (!"1.0".equals(query.get("Version")) || !"JSON".equals(query.get("Format"))) {
				json(exchange, 400, error("2", "E002: Invalid Version or Format"));
				return;
			}
			JsonObject body = new JsonObject();
			JsonObject head = new JsonObject();
			head.addProperty("RequestAction", query.get("Action"));
			head.addProperty("Timestamp", OffsetDateTime.now(ZoneOffset.UTC).toString());
			if ("GetOrders".equals(query.get("Action"))) {
				OffsetDateTime after = OffsetDateTime.parse(query.getOrDefault("CreatedAfter", "2000-01-01T00:00:00+00:00"));
				OffsetDateTime before = OffsetDateTime.parse(query.getOrDefault("CreatedBefore", "2100-01-01T00:00:00+00:00"));
				List<JsonObject> found = orders.asList().stream().map(JsonElement::getAsJsonObject)
						.filter(o -> !created(o).isBefore(after) && created(o).isBefore(before))
						.sorted((a, b) -> created(a).compareTo(created(b))).toList();
				JsonArray page = new JsonArray();
				found.stream().skip(Long.parseLong(query.getOrDefault("Offset", "0")))
						.limit(Math.min(100, Long.parseLong(query.getOrDefault("Limit", "100")))).forEach(order -> {
							JsonObject copy = order.deepCopy();
							copy.remove("OrderItems");
							page.add(copy);
						});
				head.addProperty("ResponseType", "Orders");
				head.addProperty("TotalCount", String.valueOf(found.size()));
				body.add("Orders", container("Order", page));
			} else if ("GetMultipleOrderItems".equals(query.get("Action"))) {
				List<String> ids = Arrays.asList(query.getOrDefault("OrderIdList", "[]").replaceAll("[\\[\\] ]", "").split(","));
				JsonArray found = new JsonArray();
				for (JsonElement order : orders)
					if (ids.contains(order.getAsJsonObject().get("OrderId").getAsString())) {
						JsonObject items = new JsonObject();
						items.add("OrderId", order.getAsJsonObject().get("OrderId"));
						items.add("OrderNumber", order.getAsJsonObject().get("OrderNumber"));
						items.add("OrderItems", container("OrderItem", order.getAsJsonObject().getAsJsonArray("OrderItems")));
						found.add(items);
					}
				head.addProperty("ResponseType", "Orders");
				body.add("Orders", container("Order", found));
			} else {
				json(exchange, 400, error("8", "E008: Invalid Action"));
				return;
			}
			JsonObject success = new JsonObject();
			success.add("Head", head);
			success.add("Body", body);
			JsonObject answer = new JsonObject();
			answer.add("SuccessResponse", success);
			json(exchange, 200, answer);
		}
	}

	private static OffsetDateTime created(JsonObject order) {
		return LocalDateTime.parse(order.get("CreatedAt").getAsString(), CREATED).atOffset(ZoneOffset.UTC);
	}

	/** {name: elements}, with one element as itself and none as an empty container. */
	private static JsonObject container(String name, JsonArray elements) {
		JsonObject container = new JsonObject();
		if (elements.size() == 1)
			container.add(name, elements.get(0));
		else if (!elements.isEmpty())
			container.add(name, elements);
		return container;
	}

	private static String sign(String key, Map<String, String> parameters) {
		String text = parameters.entrySet().stream().map(e -> encode(e.getKey()) + "=" + encode(e.getValue()))
				.collect(Collectors.joining("&"));
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static JsonObject error(String code, String message) {
		JsonObject head = new JsonObject();
		head.addProperty("ErrorCode", code);
		head.addProperty("ErrorMessage", message);
		JsonObject error = new JsonObject();
		error.add("Head", head);
		JsonObject answer = new JsonObject();
		answer.add("ErrorResponse", error);
		return answer;
	}
}
