/*
 * Stand-in for Google's OAuth 2.0 sign-in (https://accounts.google.com/o/oauth2/v2/auth) and token
 * service (https://oauth2.googleapis.com/token and /revoke), which EurekaTasksGoogleOAuthService and
 * CompanyGmailService call; the real ones cannot be had here, and both names are routed to it through
 * stubs/https-standin. It listens on 127.0.0.1 only and knows one OAuth client (id and secret). The
 * sign-in is plain: the account is the login_hint of the authorization request (any address, no
 * password) and the consent grants the scopes asked for. It answers:
 *   GET /o/oauth2/v2/auth?client_id&redirect_uri&response_type=code&scope&state&login_hint: 302 to
 *     redirect_uri with code, scope and state; a code is good once, for 10 minutes;
 *   POST /token grant_type=authorization_code (client_id, client_secret, code, redirect_uri), or
 *     grant_type=refresh_token (client_id, client_secret, refresh_token): access_token (1 hour),
 *     refresh_token (the first time only), scope, expires_in, token_type;
 *   POST /revoke token=: revokes a refresh token with the access tokens issued from it, or one
 *     access token.
 * The Gmail stand-in (stubs/gmail) asks it whose an access token is, with grant(token).
 *
 * Start: java googleoauth.GoogleOAuthStandIn [port, default 0: a free one] [client id] [client secret]
 */
package googleoauth;

import static httpsstandin.LocalHttp.form;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GoogleOAuthStandIn {
	public static final String CLIENT_ID = "eureka-standin.apps.googleusercontent.com";
	public static final String CLIENT_SECRET = "standin-secret";

	/** Who signed in and which scopes the grant holds. */
	public record Grant(String account, Set<String> scopes) {
	}

	private record Code(String redirectUri, Grant grant, long expires) {
	}

	private record Access(String refreshToken, Grant grant, long expires) {
	}

	private final SecureRandom random = new SecureRandom();
	private final String clientId, clientSecret;
	private final Map<String, Code> codes = new ConcurrentHashMap<>();
	private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
	private final Map<String, Access> accessTokens = new ConcurrentHashMap<>();
	private final HttpServer server;

	public static void main(String[] args) throws IOException {
		GoogleOAuthStandIn oauth = new GoogleOAuthStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				args.length > 1 ? args[1] : CLIENT_ID, args.length > 2 ? args[2] : CLIENT_SECRET);
		System.out.println("Google OAuth de prueba en http://127.0.0.1:" + oauth.port() + " para el cliente "
				+ oauth.clientId + ". Ctrl-C para terminar.");
	}

	public GoogleOAuthStandIn(int port, String clientId, String clientSecret) throws IOException {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/o/oauth2/v2/auth", this::authorize);
		server.createContext("/token", this::token);
		server.createContext("/revoke", this::revoke);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The grant of a live access token, or null. */
	public Grant grant(String accessToken) {
		Access access = accessToken == null ? null : accessTokens.get(accessToken);
		return access == null || access.expires < System.currentTimeMillis() ? null : access.grant;
	}

	private void authorize(HttpExchange exchange) throws IOException {
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		String redirect = query.get("redirect_uri"), scope = query.getOrDefault("scope", "").trim();
		String account = query.get("login_hint");
		String error = !clientId.equals(query.get("client_id")) ? "invalid_client"
				: !"code".equals(query.get("response_type")) ? "unsupported_response_type"
						: redirect == null || !redirect.matches("https?://.+") || scope.isEmpty() ? "invalid_request"
								: account == null || !account.contains("@") ? "login_required" : null;
		if (error != null) {
			send(exchange, 400, "text/plain", "Error 400: " + error);
			return;
		}
		String code = "4/" + token();
		Grant grant = new Grant(account.trim().toLowerCase(), new LinkedHashSet<>(List.of(scope.split("\\s+"))));
		codes.put(code, new Code(redirect, grant, System.currentTimeMillis() + 600_000));
		String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + enc(code) + "&scope="
				+ enc(scope) + (query.containsKey("state") ? "&state=" + enc(query.get("state")) : "");
		exchange.getResponseHeaders().set("Location", location);
		send(exchange, 302, "text/plain", "");
	}

	private void token(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
			error(exchange, 401, "invalid_client", "The OAuth client was not found.");
			return;
		}
		JsonObject answer = new JsonObject();
		Grant grant;
		String refresh;
		if ("authorization_code".equals(form.get("grant_type"))) {
			Code code = form.get("code") == null ? null : codes.remove(form.get("code"));
			if (code == null || code.expires < System.currentTimeMillis()
					|| !code.redirectUri.equals(form.get("redirect_uri"))) {
				error(exchange, 400, "invalid_grant", "Malformed auth code.");
				return;
			}
			grant = code.grant;
			refresh = "1//" + token();
			refreshTokens.put(refresh, grant);
			answer.addProperty("refresh_token", refresh);
		} else if ("refresh_token".equals(form.get("grant_type"))) {
			refresh = form.get("refresh_token");
			grant = refresh == null ? null : refreshTokens.get(refresh);
			if (grant == null) {
				error(exchange, 400, "invalid_grant", "Token has been expired or revoked.");
				return;
			}
		} else {
			error(exchange, 400, "unsupported_grant_type", "Invalid grant_type: " + form.get("grant_type"));
			return;
		}
		String access = "ya29." + token();
		accessTokens.put(access, new Access(refresh, grant, System.currentTimeMillis() + 3_600_000));
		answer.addProperty("access_token", access);
		answer.addProperty("expires_in", 3599);
		answer.addProperty("scope", String.join(" ", grant.scopes()));
		answer.addProperty("token_type", "Bearer");
		send(exchange, 200, "application/json", answer.toString());
	}

	private void revoke(HttpExchange exchange) throws IOException {
		String token = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("token");
		if (token != null && refreshTokens.remove(token) != null)
			accessTokens.values().removeIf(access -> token.equals(access.refreshToken));
		else if (token == null || accessTokens.remove(token) == null) {
			error(exchange, 400, "invalid_token", "Token expired or revoked");
			return;
		}
		send(exchange, 200, "application/json", "{}");
	}

	private String token() {
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private static void error(HttpExchange exchange, int status, String error, String description) throws IOException {
		JsonObject body = new JsonObject();
		body.addProperty("error", error);
		body.addProperty("error_description", description);
		send(exchange, status, "application/json", body.toString());
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String enc(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
