/*
 * Stand-in for Mercado Libre's OAuth and its /users/me, for the apps registered with app(). It
 * answers, by host (the Host header):
 * - auth.mercadolibre.<site>, GET /authorization: the seller's approval of a PKCE (S256) request, a
 *   redirect to redirect_uri with a code and the state;
 * - api.mercadolibre.com, POST /oauth/token (form): tokens for an authorization code, checked
 *   against its client, redirect URI and code_verifier, or for a refresh token, which is then
 *   spent;
 * - api.mercadolibre.com, GET /users/me with a live Bearer token: the seller;
 * - api.mercadolibre.com, GET /orders/search?seller=&order.date_created.from=&order.date_created.to=
 *   &offset=&limit= with the seller's token: the seller's orders of the data file created in that
 *   range, oldest first, a page at a time (paging.total, offset, limit of at most 51);
 * - api.mercadolibre.com, GET /shipments/{id}: a shipment of the data file, to its seller.
 * It listens on 127.0.0.1 only; the names reach it through stubs/https-standin.
 *
 * Start: java mercadolibre.MercadoLibre [port, 0 for any] [data file, default
 * stubs/mercadolibre/orders.json] [clientId:secret:sellerId:nickname]...
 */
package mercadolibre;

import static httpsstandin.LocalHttp.form;
import static httpsstandin.LocalHttp.json;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.OffsetDateTime;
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

public class MercadoLibre {
	private record App(String secret, long seller, String nickname) {
	}

	/** An authorization code waiting for its exchange. */
	private record Code(String clientId, String redirectUri, String challenge) {
	}

	private record Token(String clientId, Instant expires) {
	}

	private final Map<String, App> apps = new ConcurrentHashMap<>();
	private final Map<String, Code> codes = new ConcurrentHashMap<>();
	private final Map<String, Token> tokens = new ConcurrentHashMap<>();
	/** Refresh token -> client id. */
	private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
	/** The orders and shipments of the sellers (data file). */
	private final JsonObject data;
	private final HttpServer server;

	public static void main(String[] args) throws IOException {
		MercadoLibre meli = new MercadoLibre(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				Path.of(args.length > 1 ? args[1] : "stubs/mercadolibre/orders.json"));
		for (int i = 2; i < args.length; i++) {
			String[] app = args[i].split(":", 4);
			meli.app(app[0], app[1], Long.parseLong(app[2]), app[3]);
		}
		System.out.println("Mercado Libre de prueba en http://127.0.0.1:" + meli.port() + ". Ctrl-C para terminar.");
	}

	public MercadoLibre(int port) throws IOException {
		this(port, Path.of("stubs/mercadolibre/orders.json"));
	}

	public MercadoLibre(int port, Path orders) throws IOException {
		data = JsonParser.parseString(Files.readString(orders)).getAsJsonObject();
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

	/** Registers an app with its secret and the seller whose account it is authorized on. */
	public void app(String clientId, String secret, long seller, String nickname) {
		apps.put(clientId, new App(secret, seller, nickname));
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase();
			String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
			if (host.startsWith("auth.mercadolibre.") && path.equals("/authorization") && method.equals("GET"))
				authorize(exchange, form(exchange.getRequestURI().getRawQuery()));
			else if (host.equals("api.mercadolibre.com") && path.equals("/oauth/token") && method.equals("POST"))
				token(exchange, form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			else if (host.equals("api.mercadolibre.com") && path.equals("/users/me") && method.equals("GET"))
				me(exchange);
			else if (host.equals("api.mercadolibre.com") && path.equals("/orders/search") && method.equals("GET"))
				orders(exchange, form(exchange.getRequestURI().getRawQuery()));
			else if (host.equals("api.mercadolibre.com") && path.startsWith("/shipments/") && method.equals("GET"))
				shipment(exchange, path.substring("/shipments/".length()));
			else
				json(exchange, 404, error("not_found", "resource not found"));
		}
	}

	private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
		if (!"code".equals(query.get("response_type")) || !apps.containsKey(query.getOrDefault("client_id", ""))
				|| !"S256".equals(query.get("code_challenge_method")) || query.get("code_challenge") == null
				|| query.get("redirect_uri") == null) {
			json(exchange, 400, error("invalid_request", "invalid authorization request"));
			return;
		}
		String code = "TG-" + UUID.randomUUID().toString().replace("-", "");
		codes.put(code, new Code(query.get("client_id"), query.get("redirect_uri"), query.get("code_challenge")));
		exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + code
				+ (query.containsKey("state") ? "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8) : ""));
		exchange.sendResponseHeaders(302, -1);
	}

	private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
		String clientId = form.getOrDefault("client_id", "");
		App app = apps.get(clientId);
		if (app == null || !app.secret.equals(form.get("client_secret"))) {
			json(exchange, 401, error("invalid_client", "invalid client_id or client_secret"));
			return;
		}
		boolean granted;
		if ("authorization_code".equals(form.get("grant_type"))) {
			Code code = codes.remove(form.getOrDefault("code", ""));
			granted = code != null && code.clientId.equals(clientId) && code.redirectUri.equals(form.get("redirect_uri"))
					&& code.challenge.equals(challenge(form.getOrDefault("code_verifier", "")));
		} else
			granted = "refresh_token".equals(form.get("grant_type"))
					&& clientId.equals(refreshTokens.remove(form.getOrDefault("refresh_token", "")));
		if (!granted) {
			json(exchange, 400, error("invalid_grant", "error validating grant"));
			return;
		}
		String access = "APP_USR-" + UUID.randomUUID(), refresh = "TG-" + UUID.randomUUID();
		tokens.put(access, new Token(clientId, Instant.now().plusSeconds(21_600)));
		refreshTokens.put(refresh, clientId);
		JsonObject answer = new JsonObject();
		answer.addProperty("access_token", access);
		answer.addProperty("token_type", "Bearer");
		answer.addProperty("expires_in", 21_600);
		answer.addProperty("scope", "offline_access read write");
		answer.addProperty("user_id", app.seller);
		answer.addProperty("refresh_token", refresh);
		json(exchange, 200, answer);
	}

	/** The seller of the request's live Bearer token; null (answered 401) without one. */
	private App seller(HttpExchange exchange) throws IOException {
		String header = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		Token token = header.startsWith("Bearer ") ? tokens.get(header.substring(7)) : null;
		if (token == null || token.expires.isBefore(Instant.now())) {
			json(exchange, 401, error("unauthorized", "invalid access token"));
			return null;
		}
		return apps.get(token.clientId);
	}

	private void orders(HttpExchange exchange, Map<String, String> query) throws IOException {
		App app = seller(exchange);
		if (app == null)
			return;
		if (!String.valueOf(app.seller).equals(query.get("seller"))) {
			json(exchange, 403, error("forbidden", "caller.id does not match seller"));
			return;
		}
		Instant from = OffsetDateTime.parse(query.get("order.date_created.from")).toInstant();
		Instant to = OffsetDateTime.parse(query.get("order.date_created.to")).toInstant();
		int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
		int limit = Math.min(51, Integer.parseInt(query.getOrDefault("limit", "51")));
		List<JsonObject> found = data.getAsJsonArray("orders").asList().stream().map(JsonElement::getAsJsonObject)
				.filter(o -> o.getAsJsonObject("seller").get("id").getAsLong() == app.seller)
				.filter(o -> !created(o).isBefore(from) && !created(o).isAfter(to))
				.sorted(Comparator.comparing(MercadoLibre::created)).toList();
		JsonArray results = new JsonArray();
		found.stream().skip(offset).limit(limit).forEach(results::add);
		JsonObject paging = new JsonObject();
		paging.addProperty("total", found.size());
		paging.addProperty("offset", offset);
		paging.addProperty("limit", limit);
		JsonObject answer = new JsonObject();
		answer.addProperty("query", query.get("seller"));
		answer.add("results", results);
		answer.add("paging", paging);
		json(exchange, 200, answer);
	}

	private static Instant created(JsonObject order) {
		return OffsetDateTime.parse(order.get("date_created").getAsString()).toInstant();
	}

	private void shipment(HttpExchange exchange, String id) throws IOException {
		App app = seller(exchange);
		if (app == null)
			return;
		for (JsonElement shipment : data.getAsJsonArray("shipments"))
			if (shipment.getAsJsonObject().get("id").getAsString().equals(id)
					&& shipment.getAsJsonObject().get("sender_id").getAsLong() == app.seller) {
				json(exchange, 200, shipment.getAsJsonObject());
				return;
			}
		json(exchange, 404, error("not_found", "shipment not found"));
	}

	private void me(HttpExchange exchange) throws IOException {
		App app = seller(exchange);
		if (app == null)
			return;
		JsonObject user = new JsonObject();
		user.addProperty("id", app.seller);
		user.addProperty("nickname", app.nickname);
		user.addProperty("site_id", "MLC");
		json(exchange, 200, user);
	}

	/** The S256 challenge of a verifier: unpadded base64url of its SHA-256. */
	private static String challenge(String verifier) {
		try {
			return Base64.getUrlEncoder().withoutPadding().encodeToString(
					MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static JsonObject error(String error, String message) {
		JsonObject body = new JsonObject();
		body.addProperty("error", error);
		body.addProperty("message", message);
		return body;
	}
}
