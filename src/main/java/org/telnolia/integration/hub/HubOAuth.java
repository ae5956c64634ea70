/*
 * Runs the Mercado Libre authorization-code flow with PKCE and refreshes stored tokens. begin
 * checks the connection and returns the authorization URL together with a Pending record that
 * holds the state, verifier, session stamp and connection revision. complete must later receive
 * that Pending along with the returned state and code; it rechecks the session and the connection,
 * then exchanges the code. refresh either returns a token that is still valid or, while holding a
 * database lease on the connection row, trades the refresh token for new ones. store writes tokens
 * in its own transaction tied to the lease, a failed refresh clears the tokens through invalidate,
 * and the lease is released in every path once claimed.
 */
package org.telnolia.integration.hub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.domains.models.MAJAPIAuthentication;
import org.compiere.util.DB;
import org.compiere.util.Trx;
import org.json.JSONException;
import org.json.JSONObject;

/** Server-generated OAuth for Mercado Libre. */
public final class HubOAuth {
	private static final Map<String, String> DOMAINS = Map.of("CL", "cl", "AR", "com.ar", "BR", "com.br", "MX", "com.mx",
			"CO", "com.co", "UY", "com.uy", "PE", "com.pe");

	private HubOAuth() {
	}

	/**
	 * Holds the data complete needs to verify a callback. It becomes unusable 600_000 ms (10 min)
	 * after begin creates it.
	 */
	public static final class Pending {
		/**
		 * Kept by reference, so complete checks the same live session context that started the
		 * flow.
		 */
		public final Properties liveContext;
		public final String state;
		public final String verifier;
		public final String stamp;
		public final String url;
		public final int connectionId;
		/**
		 * Compared in complete so that any edit to the connection between begin and complete
		 * aborts the exchange.
		 */
		public final int revision;
		public final long expiresAt;

		private Pending(Properties ctx, HubTypes.Connection row, String state, String verifier,
				String stamp, String url) {
			liveContext = ctx;
			connectionId = row.id;
			revision = row.revision;
			this.state = state;
			this.verifier = verifier;
			this.stamp = stamp;
			this.url = url;
			expiresAt = System.currentTimeMillis() + 10 * 60_000L;
		}
	}

	/**
	 * Requires an administrator and an active MELI connection with OAUTH auth. Connections that
	 * already run on a stored refresh token are refused.
	 */
	public static Pending begin(Properties ctx, int id) {
		HubPolicy.requireAdministrator(ctx);
		var row = new HubService().get(ctx, id, false);
		if (!row.active || !"MELI".equals(row.provider) || !"OAUTH".equals(row.authType))
			throw new IllegalArgumentException("Selecciona una conexión activa de Mercado Libre.");
		if (HubMercadoLibre.usesRefreshToken(row))
			throw new IllegalArgumentException("Esta conexión usa un refresh token existente. "
					+ "Revisa y activa la renovación en Editar → Acceso.");
		HubConnectors.get("MELI").validate(row);
		var auth = HubService.requireCredential(ctx, row, true);
		var state = random();
		var verifier = random();
		try {
			// The S256 PKCE challenge is the unpadded base64url SHA-256 of the verifier's ASCII
			// bytes. random gives a 43-character verifier, inside PKCE's 43 to 128 range.
			var challenge = Base64.getUrlEncoder().withoutPadding()
					.encodeToString(MessageDigest.getInstance("SHA-256")
							.digest(verifier.getBytes(StandardCharsets.US_ASCII)));
			// state and challenge are appended without encoding because the base64url alphabet is
			// already URL-safe. The client id and callback URL are encoded.
			var url = "https://auth.mercadolibre." + DOMAINS.get(row.country)
					+ "/authorization?response_type=code&client_id=" + HubHttp.encode(auth.getAPIKey())
					+ "&redirect_uri=" + HubHttp.encode(row.callbackUrl)
					+ "&state=" + state + "&code_challenge=" + challenge + "&code_challenge_method=S256";
			// The stamp taken now is what complete compares against to detect a changed session or
			// changed permissions.
			return new Pending(ctx, row, state, verifier, AssistantSecurity.authorizationStamp(ctx), url);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 no está disponible.", e);
		}
	}

	public static void complete(Pending pending, String state, String code) {
		// MessageDigest.isEqual compares the state in constant time. The code is capped at 4096
		// characters.
		if (pending == null || state == null || code == null || code.isBlank() || code.length() > 4096
				|| pending.expiresAt < System.currentTimeMillis()
				|| !MessageDigest.isEqual(pending.state.getBytes(StandardCharsets.UTF_8),
				state.getBytes(StandardCharsets.UTF_8)))
			throw new SecurityException("La autorización expiró o no pertenece a esta sesión.");
		var ctx = pending.liveContext;
		HubPolicy.requireAdministrator(ctx);
		if (!pending.stamp.equals(AssistantSecurity.authorizationStamp(ctx)))
			throw new SecurityException("La sesión o sus permisos cambiaron durante la autorización.");
		var row = new HubService().get(ctx, pending.connectionId, false);
		if (!row.active || row.revision != pending.revision || !"MELI".equals(row.provider))
			throw new IllegalArgumentException("La conexión cambió durante la autorización.");
		var auth = HubService.requireCredential(ctx, row, true);
		// The lease is claimed before the network call, so a parallel refresh or a second
		// completion cannot exchange tokens at the same time.
		var lease = claim(ctx, row);
		var form = client(auth);
		form.put("grant_type", "authorization_code");
		form.put("code", code);
		form.put("redirect_uri", row.callbackUrl);
		// The token endpoint checks the verifier against the challenge sent in begin.
		form.put("code_verifier", pending.verifier);
		try {
			var tokens = exchange(form, row.timeout);
			// The session may have changed during the token exchange; check it again before storing.
			if (!pending.stamp.equals(AssistantSecurity.authorizationStamp(ctx)))
				throw new SecurityException("La sesión cambió durante la autorización.");
			HubPolicy.requireAdministrator(ctx);
			store(ctx, row, lease, tokens, "AUTHORIZE");
		} catch (IOException e) {
			throw new IllegalStateException("No se pudo completar OAuth; vuelve a autorizar la cuenta.");
		} finally {
			// store does not clear the lease, so this release runs on success as well as on
			// failure.
			release(row, lease);
		}
	}

	/**
	 * BEARER connections never refresh and only return the entered token if it has not expired.
	 * OAUTH connections return the stored token while more than 60 s of validity remain, and
	 * otherwise renew it under the lease.
	 */
	static MAJAPIAuthentication refresh(Properties ctx, HubTypes.Connection row) throws IOException {
		var current = new HubService().get(ctx, row.id, false);
		if (current.revision != row.revision)
			throw new IllegalStateException("La conexión cambió durante la autorización.");
		if (HubMercadoLibre.authorizationPending(current))
			throw new IllegalStateException("La renovación está pendiente de activación en Editar → Acceso.");
		if (!current.active)
			throw new IllegalStateException("La conexión está desactivada.");
		var auth = HubService.requireCredential(ctx, current, false);
		if ("BEARER".equals(current.authType)) {
			HubPolicy.columns(ctx, "AJ_APIAuthentication", false, "ValidTo");
			if (auth.getAccessToken() == null || auth.getAccessToken().isBlank())
				throw new IllegalStateException("Ingresa el access token actual de Mercado Libre.");
			if (auth.getValidTo() != null && auth.getValidTo().getTime() <= System.currentTimeMillis())
				throw new IllegalStateException(
						"El access token de prueba venció. Ingresa uno nuevo; la renovación está desactivada.");
			return auth;
		}
		if (auth.getAccessToken() != null && !auth.getAccessToken().isBlank()
				&& auth.getValidTo() != null && auth.getValidTo().getTime() > System.currentTimeMillis() + 60_000)
			return auth;
		if (auth.getUserKey() == null || auth.getUserKey().isBlank())
			throw new IllegalStateException("Mercado Libre requiere autorización.");
		// The lease is claimed before the token request so only one refresh runs at a time.
		new HubService().get(ctx, row.id, true);
		var lease = claim(ctx, row);
		try {
			// The credential is re-read after claiming because another refresh may have finished
			// between the first check and the claim. In that case its fresh token is returned
			// without a new exchange.
			auth = HubService.requireCredential(ctx, row, false);
			if (auth.getAccessToken() != null && auth.getValidTo() != null
					&& auth.getValidTo().getTime() > System.currentTimeMillis() + 60_000)
				return auth;
			var form = client(auth);
			form.put("grant_type", "refresh_token");
			form.put("refresh_token", auth.getUserKey());
			var tokens = exchange(form, row.timeout);
			new HubService().get(ctx, row.id, true);
			store(ctx, row, lease, tokens, "REFRESH");
			return HubService.requireCredential(ctx, row, false);
		} catch (IOException | IllegalStateException e) {
			invalidate(ctx, row, lease);
			throw e;
		} finally {
			release(row, lease);
		}
	}

	/**
	 * The conditional UPDATE acts as a compare-and-set. It succeeds only while no lease exists,
	 * the revision matches and the row is active, so any count other than 1 means the lease is
	 * held elsewhere or the row changed.
	 */
	static String claim(Properties ctx, HubTypes.Connection row) {
		HubPolicy.connection(ctx, row, false);
		HubPolicy.record(ctx, row, true);
		HubPolicy.columns(ctx, "AJ_HubConnection", true, "OAuthLease", "OAuthLeaseAt");
		var lease = random();
		var changed = DB.executeUpdateEx("""
				UPDATE adempiere.AJ_HubConnection
				   SET OAuthLease=?,OAuthLeaseAt=now()
				 WHERE AJ_HubConnection_ID=?
				   AND AD_Client_ID=? AND Revision=? AND IsActive='Y' AND OAuthLease IS NULL""",
				new Object[] { lease, row.id, row.clientId, row.revision }, null);
		if (changed != 1)
			throw new IllegalStateException("Hay una autorización en curso o pendiente de recuperación. "
					+ "Espera su resultado; si el servidor se reinició, un administrador debe guardar "
					+ "la conexión y volver a autorizar.");
		return lease;
	}

	/**
	 * The OAuthLease=? condition means only the holder of this lease value can clear it, so a late
	 * release never removes a newer lease.
	 */
	static void release(HubTypes.Connection row, String lease) {
		DB.executeUpdateEx("""
				UPDATE adempiere.AJ_HubConnection SET OAuthLease=NULL,OAuthLeaseAt=NULL
				 WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? AND OAuthLease=?""",
				new Object[] { row.id, row.clientId, lease }, null);
	}

	/**
	 * Insertion order puts client_id and client_secret first, followed by the grant fields in the
	 * order callers add them.
	 */
	private static Map<String, String> client(MAJAPIAuthentication auth) {
		var form = new LinkedHashMap<String, String>();
		form.put("client_id", auth.getAPIKey());
		form.put("client_secret", auth.getPassword());
		return form;
	}

	/**
	 * Requires status 200, both tokens, and an expires_in between 1 and 31_536_000 seconds (one
	 * year).
	 */
	private static JSONObject exchange(Map<String, String> form, int timeout) throws IOException {
		var response = HubHttp.token(form, timeout);
		try {
			if (response.status != 200)
				throw new IllegalStateException("Mercado Libre rechazó la autorización; vuelve a autorizar.");
			var tokens = new JSONObject(response.body());
			if (tokens.optString("access_token", "").isBlank()
					|| tokens.optString("refresh_token", "").isBlank()
					|| tokens.optLong("expires_in", 0) <= 0 || tokens.optLong("expires_in", 0) > 31_536_000)
				throw new IllegalStateException("Respuesta OAuth incompleta.");
			return tokens;
		} catch (JSONException e) {
			throw new IllegalStateException("La respuesta OAuth no es válida.");
		}
	}

	/**
	 * SELECT ... FOR UPDATE locks the connection row and returns its credential only while this
	 * lease, the revision and the active flag all still hold. Otherwise the returned id does not
	 * match row.credentialId and nothing is written.
	 */
	static void store(Properties ctx, HubTypes.Connection row, String lease, JSONObject tokens, String action) {
		var tx = Trx.createTrxName("IntegrationHubOAuth");
		var trx = Trx.get(tx, true);
		try {
			HubPolicy.connection(ctx, row, "REFRESH".equals(action));
			HubService.requireCredential(ctx, row, true);
			HubPolicy.columns(ctx, "AJ_APIAuthentication", true, "AccessToken", "UserKey", "ValidTo");
			var credentialId = DB.getSQLValueEx(tx, """
					SELECT AJ_APIAuthentication_ID FROM adempiere.AJ_HubConnection
					 WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? AND Revision=? AND IsActive='Y'
					   AND OAuthLease=? FOR UPDATE""", row.id, row.clientId, row.revision, lease);
			if (credentialId != row.credentialId)
				throw new IllegalStateException("La conexión cambió durante OAuth.");
			var auth = new MAJAPIAuthentication(ctx, credentialId, tx);
			auth.setAccessToken(tokens.getString("access_token"));
			auth.setUserKey(tokens.getString("refresh_token"));
			// For example, expires_in 21600 gives a ValidTo of now plus 21_600_000 ms (6 h).
			auth.setValidTo(new Timestamp(System.currentTimeMillis() + tokens.getLong("expires_in") * 1000));
			auth.saveEx();
			HubService.audit(ctx, row.id, action, "OK", 0, tx);
			trx.commit(true);
		} catch (Exception e) {
			trx.rollback();
			// Runtime exceptions keep their own type and message. Checked ones are wrapped with a
			// generic message.
			if (e instanceof RuntimeException) throw (RuntimeException) e;
			throw new IllegalStateException("No se pudo guardar OAuth.", e);
		} finally {
			trx.close();
		}
	}

	// Clears the stored tokens after a failed refresh so the connection has to be authorized again.
	static void invalidate(Properties ctx, HubTypes.Connection row, String lease) {
		// These checks run before the transaction opens, so their exceptions escape unwrapped.
		HubService.requireCredential(ctx, row, true);
		HubPolicy.columns(ctx, "AJ_APIAuthentication", true, "AccessToken", "UserKey", "ValidTo");
		var tx = Trx.createTrxName("IntegrationHubOAuthFail");
		var trx = Trx.get(tx, true);
		try {
			// Unlike store, this query has no IsActive filter, so the tokens are cleared even if
			// the connection was deactivated meanwhile.
			var credentialId = DB.getSQLValueEx(tx, """
					SELECT AJ_APIAuthentication_ID FROM adempiere.AJ_HubConnection
					 WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? AND Revision=?
					   AND OAuthLease=? FOR UPDATE""", row.id, row.clientId, row.revision, lease);
			// Tokens are cleared only while this lease still holds the row. Otherwise the empty
			// transaction is simply committed.
			if (credentialId == row.credentialId) {
				var auth = new MAJAPIAuthentication(ctx, credentialId, tx);
				auth.setAccessToken(null);
				auth.setUserKey(null);
				auth.setValidTo(null);
				auth.saveEx();
				HubService.audit(ctx, row.id, "REFRESH", "REAUTHORIZE", 0, tx);
			}
			trx.commit(true);
		} catch (Exception e) {
			trx.rollback();
			throw new IllegalStateException("No se pudo registrar la recuperación OAuth.", e);
		} finally {
			trx.close();
		}
	}

	/**
	 * 32 random bytes encode to 43 unpadded base64url characters, used for the state, the PKCE
	 * verifier and the lease value.
	 */
	private static String random() {
		var bytes = new byte[32];
		new SecureRandom().nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}
}
