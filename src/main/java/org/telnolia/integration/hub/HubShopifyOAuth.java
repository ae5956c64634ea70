/*
 * Runs the Shopify authorization-code flow for one connection and refreshes its tokens. begin
 * checks for an administrator and a connection bound to the configured app. It then keeps a random
 * state, the caller's authorization stamp, the connection revision and an app fingerprint in a
 * Pending that lasts ten minutes. complete requires the callback to match all of these and carry a
 * valid HMAC before exchanging the code. refresh posts the stored refresh token once the access
 * token is within a minute of expiry. Both exchanges store tokens under a HubOAuth lease that is
 * released in finally.
 */
package org.telnolia.integration.hub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.domains.models.MAJAPIAuthentication;
import org.json.JSONException;
import org.json.JSONObject;

/** Shopify OAuth setup: callback validation precedes token exchange. */
public final class HubShopifyOAuth {
	/** Scopes requested when authorizing a store. */
	static final String ORDER_SCOPES = "read_orders,read_products";

	private HubShopifyOAuth() {}

	/** Why an OAuth callback was rejected. */
	public enum RejectionReason { SESSION_MISSING, AUTHORIZATION_MISSING, STATE_MISMATCH, EXPIRED, APP_CHANGED,
		INVALID_SIGNATURE, SHOP_MISMATCH, INVALID_REQUEST, ACCESS_CHANGED, CONNECTION_CHANGED }

	/**
	 * The message is the reason's name, so callers can branch on reason without parsing text.
	 */
	public static final class Rejection extends SecurityException {
		private static final long serialVersionUID = 1L;
		public final RejectionReason reason;
		public Rejection(final RejectionReason reason) { super(reason.name()); this.reason = reason; }
	}

	/** Authorization in progress, held in memory until the callback arrives. */
	public static final class Pending {
		/**
		 * ctx is the context of the user who called begin and is reused at callback time. expires
		 * is ten minutes after construction, in epoch milliseconds.
		 */
		final Properties ctx; final int id; final int revision; final long expires;
		final String state; final String stamp; final String base; final String config;
		public enum Outcome { WAITING, AUTHORIZED, FAILED }
		/**
		 * volatile so that a result written by finish is seen by threads polling outcome.
		 */
		private volatile Outcome outcome = Outcome.WAITING;
		public final String url;
		Pending(final Properties ctx, final HubTypes.Connection row, final String state, final HubShopifySettings.App app) {
			this.ctx = ctx; id = row.id; revision = row.revision; base = row.baseUrl; this.state = state;
			stamp = AssistantSecurity.authorizationStamp(ctx); expires = System.currentTimeMillis() + 600000L;
			config = app.fingerprint();
			// The state is appended unencoded because begin makes it from URL-safe Base64 without
			// padding; the other values are encoded.
			url = base + "/admin/oauth/authorize?client_id=" + HubHttp.encode(app.clientId())
					+ "&scope=" + HubHttp.encode(ORDER_SCOPES)
					+ "&redirect_uri=" + HubHttp.encode(app.callback()) + "&state=" + state;
		}
		/** Compares the callback state in constant time. */
		public boolean matchesState(final String incoming) {
			// Values that are null or longer than 64 characters are rejected before comparing; the
			// 32-byte state from begin encodes to 43 characters.
			return incoming != null && incoming.length() <= 64 && HubShopifyOAuth.equal(state, incoming);
		}
		public int connectionId() { return id; }
		/**
		 * A waiting authorization past its expiry reports FAILED without changing the stored
		 * field.
		 */
		public Outcome outcome() { return outcome == Outcome.WAITING && expires < System.currentTimeMillis() ? Outcome.FAILED : outcome; }
		public void finish(final boolean authorized) { outcome = authorized ? Outcome.AUTHORIZED : Outcome.FAILED; }
	}

	/**
	 * The saved connection's username must equal the configured client id, so settings must be
	 * saved before authorizing.
	 */
	public static Pending begin(final Properties ctx, final int id) {
		HubPolicy.requireAdministrator(ctx);
		final HubTypes.Connection row = new HubService().get(ctx, id, false); require(row);
		final HubShopifySettings.App app = HubShopifySettings.app();
		if (!app.clientId().equals(row.username))
			throw new IllegalArgumentException("Guarda la conexión para vincular la aplicación central configurada.");
		HubService.requireCredential(ctx, row, true);
		final byte[] buffer = new byte[32]; new SecureRandom().nextBytes(buffer);
		return new Pending(ctx, row, Base64.getUrlEncoder().withoutPadding().encodeToString(buffer), app);
	}

	public static void complete(final Pending pending, final Map<String, String> parameters) {
		complete(pending, parameters, HubShopify::post);
	}

	/**
	 * Checks run on the Pending record first: state, expiry, app fingerprint, HMAC, shop host and
	 * code. Only then is the stored context reused, and the administrator role, authorization
	 * stamp, revision and base URL must still match what begin saw.
	 */
	static void complete(final Pending pending, final Map<String, String> parameters, final HubShopify.Transport transport) {
		if (pending == null) throw new Rejection(RejectionReason.AUTHORIZATION_MISSING);
		if (!pending.matchesState(parameters.get("state"))) throw new Rejection(RejectionReason.STATE_MISMATCH);
		if (pending.expires < System.currentTimeMillis()) throw new Rejection(RejectionReason.EXPIRED);
		final HubShopifySettings.App app = HubShopifySettings.app();
		if (!pending.config.equals(app.fingerprint())) throw new Rejection(RejectionReason.APP_CHANGED);
		verifyCallback(parameters, app.secret());
		if (!HubHttp.base(pending.base, "SHOPIFY").getHost().equals(parameters.get("shop")))
			throw new Rejection(RejectionReason.SHOP_MISMATCH);
		final String code = parameters.get("code");
		if (code == null || code.isBlank() || code.length() > 4096) throw new Rejection(RejectionReason.INVALID_REQUEST);

		final Properties ctx = pending.ctx;
		HubPolicy.requireAdministrator(ctx);
		if (!pending.stamp.equals(AssistantSecurity.authorizationStamp(ctx)))
			throw new Rejection(RejectionReason.ACCESS_CHANGED);
		final HubTypes.Connection row = new HubService().get(ctx, pending.id, false);
		require(row);
		if (row.revision != pending.revision || !row.baseUrl.equals(pending.base))
			throw new Rejection(RejectionReason.CONNECTION_CHANGED);
		// The lease is claimed before the network exchange and released on every path. The stamp,
		// fingerprint and administrator checks are repeated after the exchange because they can
		// change while it runs.
		final String lease = HubOAuth.claim(ctx, row);
		try {
			final JSONObject request = new JSONObject().put("client_id", app.clientId()).put("client_secret", app.secret())
					.put("code", code).put("expiring", 1);
			final JSONObject tokens = exchange(row, request, transport);
			if (!pending.stamp.equals(AssistantSecurity.authorizationStamp(ctx)))
				throw new Rejection(RejectionReason.ACCESS_CHANGED);
			if (!pending.config.equals(HubShopifySettings.app().fingerprint()))
				throw new Rejection(RejectionReason.APP_CHANGED);
			HubPolicy.requireAdministrator(ctx);
			HubOAuth.store(ctx, row, lease, tokens, "AUTHORIZE");
		} catch (final IOException e) { throw new IllegalStateException("No se pudo autorizar Shopify. Vuelve a autorizar la tienda."); }
		finally { HubOAuth.release(row, lease); }
	}

	static MAJAPIAuthentication refresh(final Properties ctx, final HubTypes.Connection row) throws IOException {
		return refresh(ctx, row, HubShopify::post);
	}

	/**
	 * Returns the stored credential while its access token stays valid. Otherwise it claims the
	 * lease and rereads the credential, so a refresh finished meanwhile is reused, before posting
	 * a refresh_token grant. An IOException or IllegalStateException raised inside the lease calls
	 * HubOAuth.invalidate and is then rethrown.
	 */
	static MAJAPIAuthentication refresh(final Properties ctx, final HubTypes.Connection row, final HubShopify.Transport transport)
			throws IOException {
		require(row); MAJAPIAuthentication auth = HubService.requireCredential(ctx, row, false);
		final HubShopifySettings.App app = HubShopifySettings.app();
		if (!app.clientId().equals(auth.getUserName()))
			throw new IllegalStateException("La aplicación cambió; vuelve a autorizar Shopify.");
		if (valid(auth)) return auth;
		if (auth.getUserKey() == null || auth.getUserKey().isBlank())
			throw new IllegalStateException("Autoriza la tienda Shopify.");
		final String lease = HubOAuth.claim(ctx, row);
		try {
			auth = HubService.requireCredential(ctx, row, false);
			if (valid(auth)) return auth;
			final JSONObject request = new JSONObject().put("grant_type", "refresh_token")
					.put("client_id", app.clientId()).put("client_secret", app.secret()).put("refresh_token", auth.getUserKey());
			final JSONObject tokens = exchange(row, request, transport);
			if (!app.fingerprint().equals(HubShopifySettings.app().fingerprint()))
				throw new IllegalStateException("La aplicación cambió durante la renovación.");
			new HubService().get(ctx, row.id, false);
			HubOAuth.store(ctx, row, lease, tokens, "REFRESH");
			return HubService.requireCredential(ctx, row, false);
		} catch (final IOException | IllegalStateException e) {
			HubOAuth.invalidate(ctx, row, lease); throw e;
		} finally { HubOAuth.release(row, lease); }
	}

	/**
	 * A token expiring within 60000 ms counts as invalid, so one with 30 seconds left triggers a
	 * refresh.
	 */
	private static boolean valid(final MAJAPIAuthentication auth) {
		return auth.getAccessToken() != null && !auth.getAccessToken().isBlank() && auth.getValidTo() != null
				&& auth.getValidTo().getTime() > System.currentTimeMillis() + 60000L;
	}

	/**
	 * The base URL is passed through HubHttp.base before the connection's active, provider and
	 * auth type flags are checked.
	 */
	private static void require(final HubTypes.Connection row) {
		HubHttp.base(row.baseUrl, "SHOPIFY");
		if (!row.active || !"SHOPIFY".equals(row.provider) || !"OAUTH".equals(row.authType))
			throw new IllegalArgumentException("Selecciona una tienda activa con aplicación de Eureka.");
	}

	private static JSONObject exchange(final HubTypes.Connection row, final JSONObject request, final HubShopify.Transport transport)
			throws IOException {
		final HubHttp.Reply reply = transport.post(row, "/admin/oauth/access_token", request.toString(), "application/json", null, 65536);
		if (reply.status != 200) throw new IllegalStateException("Shopify rechazó OAuth.");
		final JSONObject tokens; final List<String> granted;
		try {
			tokens = new JSONObject(reply.body());
			// Both tokens must be non-blank, at most 4096 characters and free of CR and LF, and
			// expires_in must lie between 1 and 31,536,000 seconds. A missing key or wrong type
			// raises JSONException, and every such failure becomes one generic error.
			for (final String key : new String[] { "access_token", "refresh_token" }) {
				final String value = tokens.getString(key);
				if (value.isBlank() || value.length() > 4096 || value.contains("\r") || value.contains("\n"))
					throw new IllegalArgumentException();
			}
			final long expiry = tokens.getLong("expires_in");
			if (expiry <= 0 || expiry > 31_536_000L) throw new IllegalArgumentException();
			granted = Arrays.stream(tokens.getString("scope").split(",")).map(String::trim).toList();
		} catch (final JSONException | IllegalArgumentException e) {
			throw new IllegalStateException("Respuesta OAuth inválida.");
		}
		// A request carrying a code must be granted both requested scopes, while a refresh needs
		// only read_orders. So a grant of just read_orders passes a refresh but fails an
		// authorization.
		final String required = request.has("code") ? ORDER_SCOPES : "read_orders";
		if (!granted.containsAll(List.of(required.split(","))))
			throw new IllegalStateException("Shopify no otorgó todos los permisos de pedidos: " + required + ".");
		return tokens;
	}

	/** Checks the callback HMAC over the sorted parameters other than "hmac". */
	static void verifyCallback(final Map<String, String> parameters, final String secret) {
		try {
			// More than 20 parameters, or any error parameter, rejects the callback outright.
			if (parameters.size() > 20 || parameters.containsKey("error")) throw new IllegalArgumentException();
			// The timestamp must lie within 600 seconds of now either way. A missing or
			// non-numeric value throws NumberFormatException, which the catch reports as
			// INVALID_SIGNATURE.
			final long timestamp = Long.parseLong(parameters.get("timestamp"));
			if (timestamp < System.currentTimeMillis() / 1000L - 600 || timestamp > System.currentTimeMillis() / 1000L + 600)
				throw new IllegalArgumentException();
			// Keys are sorted in natural String order and joined raw, without URL encoding, for
			// example "code=a&shop=b&timestamp=1".
			final TreeMap<String, String> sorted = new TreeMap<>(parameters);
			// hmac is left out of the signed message and must be 64 hex digits, the length of a
			// hex SHA-256 digest.
			final String received = sorted.remove("hmac");
			if (received == null || !received.matches("[a-fA-F0-9]{64}")) throw new IllegalArgumentException();
			final StringBuilder message = new StringBuilder();
			for (final var item : sorted.entrySet()) {
				if (item.getKey().length() > 80 || item.getValue() == null || item.getValue().length() > 4096)
					throw new IllegalArgumentException();
				if (message.length() > 0) message.append('&');
				message.append(item.getKey()).append('=').append(item.getValue());
			}
			final String computed = HexFormat.of().formatHex(hmac(secret, message.toString().getBytes(StandardCharsets.UTF_8)));
			// The computed digest is lowercase hex, so the received value is lowercased before the
			// comparison.
			if (!equal(computed, received.toLowerCase(Locale.ROOT))) throw new IllegalArgumentException();
		} catch (final RuntimeException e) { throw new Rejection(RejectionReason.INVALID_SIGNATURE); }
	}

	static byte[] hmac(final String secret, final byte[] body) {
		try {
			final Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return mac.doFinal(body);
		} catch (final GeneralSecurityException e) { throw new IllegalStateException("HMAC no disponible.", e); }
	}

	/**
	 * Null on either side is unequal. Otherwise MessageDigest.isEqual compares the UTF-8 bytes in
	 * time that does not depend on where they first differ.
	 */
	static boolean equal(final String expected, final String actual) {
		return expected != null && actual != null && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
				actual.getBytes(StandardCharsets.UTF_8));
	}
}
