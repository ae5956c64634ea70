/*
 * Stand-in for the Somos Lokal marketplace API (https://api.somoslokal.cl), which ImportLokalOrders
 * reads through HubLokal; it is reached through stubs/https-standin, the real one cannot be had
 * here. No public description of that API was found: the call below is the shape HubLokal uses. It
 * listens on 127.0.0.1 only, checks the seller's API key sent as "Authorization: Bearer <key>" and
 * holds the orders of a JSON data file (stubs/somos-lokal/orders.json). It answers
 *   GET /v1/orders?from=&to=&page=&per_page=: the orders created on those days (UTC, both
 *   included), oldest first, per_page (at most 100) on page (from 1), with meta (page, per_page,
 *   last_page, total).
 *
 * Start: java somoslokal.SomosLokal [port, 0 for a free one] [API key, default YOUR_LOKAL_API_KEY] [data file]
 */
package somoslokal;

import static httpsstandin.LocalHttp.form;
import static httpsstandin.LocalHttp.json;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SomosLokal {
	private final String key;
	private final JsonArray orders;
	private final HttpServer server;

	public static void main(String[] args) throws IOException {
		SomosLokal lokal = new SomosLokal(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				args.length > 1 ? args[1] : "YOUR_LOKAL_API_KEY",
				Path.of(args.length > 2 ? args[2] : "stubs/somos-lokal/orders.json"));
		System.out.println("Somos Lokal de prueba en http://127.0.0.1:" + lokal.port() + ". Ctrl-C para terminar.");
	}

	public SomosLokal(int port, String key, Path data) throws IOException {
		this.key = key;
		orders = JsonParser.parseString(Files.readString(data)).getAsJsonObject().getAsJsonArray("orders");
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
			JsonObject answer = new JsonObject();
			if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				answer.addProperty("error", "unauthenticated");
				json(exchange, 401, answer);
				return;
			}
			if (!exchange.getRequestURI().getPath().equals("/v1/orders") || !exchange.getRequestMethod().equals("GET")) {
				answer.addProperty("error", "not_found");
				json(exchange, 404, answer);
				return;
			}
			Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
			LocalDate from = LocalDate.parse(query.get("from")), to = LocalDate.parse(query.get("to"));
			int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
			int size = Math.min(100, Integer.parseInt(query.getOrDefault("per_page", "50")));
			List<JsonObject> found = orders.asList().stream().map(JsonElement::getAsJsonObject)
					.filter(o -> !day(o).isBefore(from) && !day(o).isAfter(to))
					.sorted(Comparator.comparing(o -> OffsetDateTime.parse(o.get("created_at").getAsString()))).toList();
			JsonArray data = new JsonArray();
			found.stream().skip((long) (page - 1) * size).limit(size).forEach(data::add);
			JsonObject meta = new JsonObject();
			meta.addProperty("page", page);
			meta.addProperty("per_page", size);
			meta.addProperty("last_page", Math.max(1, (found.size() + size - 1) / size));
			meta.addProperty("total", found.size());
			answer.add("data", data);
			answer.add("meta", meta);
			json(exchange, 200, answer);
		}
	}

	private static LocalDate day(JsonObject order) {
		return OffsetDateTime.parse(order.get("created_at").getAsString()).atZoneSameInstant(ZoneOffset.UTC).toLocalDate();
	}
}
