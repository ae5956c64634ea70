/*
 * Stand-in for Mercado Libre's OAuth and its /users/me, for the apps registered with app(). It
 * answers, by host (the Host header):
 * - auth.mercadolibre.<site>, GET /authorization: the seller's approval of a PKCE (S256) request, a
 *   redirect to redirect_uri with a code and the state;
 * - api.mercadolibre.com, POST /oauth/token (form): tokens for an authorization code, checked
 *   against its client, redirect URI and code_verifier, or for a refresh token, which is then
 *   spent;
 * - api.mercadolibre.com, GET /users/me with a live Bearer token: the seller.
 * It listens on 127.0.0.1 only; the names reach it through stubs/https-standin.
 *
 * Start: java mercadolibre.MercadoLibre [port, 0 for any] [clientId:secret:sellerId:nickname]...
 */
package mercadolibre;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonObject;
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
	private final HttpServer server;

	public static void main(String[] args) throws IOException {
		MercadoLibre meli = new MercadoLibre(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		for (int i = 1; i < args.length; i++) {
			String[] app = args[i].split(":", 4);
			meli.app(app[0], app[1], Long.parseLong(app[2]), app[3]);
		}
		System.out.println("Mercado Libre de prueba en http://127.0.0.1:" + meli.port() + ". Ctrl-C para terminar.");
	}

	public MercadoLibre(int port) throws IOException {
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
			else
				reply(exchange, 404, error("not_found", "resource not found"));
		}
	}

	private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
		if (!"code".equals(query.get("response_type")) || !apps.containsKey(query.getOrDefault("client_id", ""))
				|| !"S256".equals(query.get("code_challenge_method")) || query.get("code_challenge") == null
				|| query.get("redirect_uri") == null) {
			reply(exchange, 400, error("invalid_request", "invalid authorization request"));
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
			reply(exchange, 401, error("invalid_client", "invalid client_id or client_secret"));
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
			reply(exchange, 400, error("invalid_grant", "error validating grant"));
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
		reply(exchange, 200, answer);
	}

	private void me(HttpExchange exchange) throws IOException {
		String header = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		Token token = header.startsWith("Bearer ") ? tokens.get(header.substring(7)) : null;
		if (token == null || token.expires.isBefore(Instant.now())) {
			reply(exchange, 401, error("unauthorized", "invalid access token"));
			return;
		}
		App app = apps.get(token.clientId);
		JsonObject user = new JsonObject();
		user.addProperty("id", app.seller);
		user.addProperty("nickname", app.nickname);
		user.addProperty("site_id", "MLC");
		reply(exchange, 200, user);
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

	private static Map<String, String> form(String text) {
		Map<String, String> values = new TreeMap<>();
		if (text != null)
			for (String pair : text.split("&"))
				if (pair.contains("="))
					values.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
		return values;
	}

	private static JsonObject error(String error, String message) {
		JsonObject body = new JsonObject();
		body.addProperty("error", error);
		body.addProperty("message", message);
		return body;
	}

	private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
