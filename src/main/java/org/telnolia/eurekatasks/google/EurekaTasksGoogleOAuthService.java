/*
 * Manages one Google OAuth connection per environment key. Admins save the client ID and secret
 * plus a mailbox binding, build the consent URL, exchange the returned code for tokens, and
 * disconnect; other code gets short-lived access tokens and a sending credential. The long-lived
 * refresh token is stored in the authentication record's AccessToken column and the consenting
 * address in its UserName, while EKT_GoogleMailbox links the environment to that record and holds
 * its mode. Access tokens are cached in a static map shared by every instance. Each change and
 * refresh is logged to EKT_GoogleAccessLog, which status reads back. The expected order is
 * saveClient, then authorizationUrl and completeAuthorization, before accessToken or
 * sendingCredential can succeed.
 */
package org.telnolia.eurekatasks.google;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.telnolia.domains.models.MAJAPIAuthentication;
import org.telnolia.domains.models.MAJAPIProvider;
import org.telnolia.eurekatasks.EurekaTasksDtos;
import org.telnolia.eurekatasks.EurekaTasksSecurity;
import org.compiere.model.SystemAutomationSchedule;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

public final class EurekaTasksGoogleOAuthService {
	/**
	 * Both scopes go into the consent URL as one space-separated value, and completeAuthorization
	 * checks each of them separately in the granted scope string.
	 */
	public static final String SCOPE = "https://www.googleapis.com/auth/gmail.readonly https://www.googleapis.com/auth/gmail.send";
	private static final String PROVIDER = "GOOGLE_GMAIL";
	private static final String AUTHORIZE = "https://accounts.google.com/o/oauth2/v2/auth";
	private static final String TOKEN = "https://oauth2.googleapis.com/token";
	private static final String REVOKE = "https://oauth2.googleapis.com/revoke";
	/**
	 * Built lazily by httpClient() and set back to null by shutdownHttpClient, so reads go through
	 * the volatile field.
	 */
	private static volatile HttpClient httpClient;
	/**
	 * Keyed by environment key. Entries are removed when the client is saved or disconnected,
	 * replaced after a refresh or authorization, and cleared on shutdown.
	 */
	private static final Map<String, CachedToken> TOKENS = new ConcurrentHashMap<>();

	/**
	 * Status comes from the active mailbox binding plus the newest log rows. Without a binding,
	 * only the schedules and NOT_CONFIGURED are filled in.
	 */
	public OAuthStatus status(EurekaTasksDtos.Principal principal) {
		requireAdmin(principal);
		var environment = EurekaTasksGoogleEnvironment.environmentKey();
		var status = new OAuthStatus();
		status.environment = environment;
		// Only the Gmail sync schedule is checked against this environment. The other two pass
		// null, so they can never report ENVIRONMENT_MISMATCH.
		status.chatSchedule = schedule(SystemAutomationSchedule.find("EurekaTasksChatAutomation"), null);
		status.piaSchedule = schedule(SystemAutomationSchedule.find("PIACommentaryReview"), null);
		status.gmailSchedule = schedule(SystemAutomationSchedule.find("EurekaTasksGmailSync"), environment);
		var binding = binding(environment, false);
		if (binding == null) {
			status.connectionStatus = "NOT_CONFIGURED";
			return status;
		}
		var auth = binding.authentication;
		status.authenticationId = auth.getAJ_APIAuthentication_ID();
		status.ownerClientId = auth.getAD_Client_ID();
		status.mailboxAddress = binding.mailboxAddress;
		status.syncUserId = binding.syncUserId;
		status.gmailQuery = binding.gmailQuery;
		status.ownerClient = binding.ownerClient;
		status.clientId = auth.getAPIKey();
		status.connectedEmail = auth.getUserName();
		// No stored refresh token gives CONFIGURED. A token with mode READ_WRITE gives CONNECTED.
		// A token with any other mode, such as the READ_ONLY that a new mailbox row starts with,
		// gives RECONNECT_REQUIRED.
		status.connectionStatus = blank(auth.getAccessToken()) ? "CONFIGURED"
			: "READ_WRITE".equals(binding.mode) ? "CONNECTED" : "RECONNECT_REQUIRED";
		// A single query supplies the latest connection, the latest access (refresh or sync) and
		// the latest error.
		var audit = latestAuditSummary(environment);
		var connected = audit.connected;
		var access = audit.access;
		var error = audit.error;
		if (connected != null) {
			status.connectedAt = connected.created;
			status.connectedBy = connected.user;
		}
		if (access != null) {
			status.lastAccessAt = access.created;
			status.lastAccessBy = access.user;
		}
		// This is the newest ERROR row even when successful accesses were logged after it.
		status.lastError = error == null ? null : error.detail;
		return status;
	}

	/**
	 * Returns at most the 20 newest active log rows for the current environment. The user name is
	 * null when CreatedBy matches no AD_User row, because of the left join.
	 */
	public List<OAuthAudit> recentAudit(EurekaTasksDtos.Principal principal) {
		requireAdmin(principal);
		var sql = "SELECT l.AccessType,l.Detail,l.Created,u.Name FROM EKT_GoogleAccessLog l "
			+ "LEFT JOIN AD_User u ON u.AD_User_ID=l.CreatedBy WHERE l.EnvironmentKey=? "
			+ "AND l.IsActive='Y' ORDER BY l.Created DESC LIMIT 20";
		var rows = new ArrayList<OAuthAudit>();
		try (var ps = DB.prepareStatement(sql, null)) {
			ps.setString(1, EurekaTasksGoogleEnvironment.environmentKey());
			try (var rs = ps.executeQuery()) {
				while (rs.next()) {
					var row = new OAuthAudit();
					row.type = rs.getString(1);
					row.detail = rs.getString(2);
					row.created = rs.getTimestamp(3);
					row.user = rs.getString(4);
					rows.add(row);
				}
			}
			return rows;
		} catch (SQLException exception) {
			throw new IllegalStateException("No fue posible consultar la auditoría Gmail", exception);
		}
	}

	/**
	 * Validates every input, then picks the record to update. That is the one already bound to
	 * this environment, else an existing PROD record of the owner client, else a new record. It
	 * then upserts the mailbox row, drops the cached token and logs CONFIGURED.
	 */
	public void saveClient(EurekaTasksDtos.Principal principal, int ownerClientId, String mailboxAddress, int syncUserId,
			String gmailQuery, String clientId, String clientSecret) {
		requireAdmin(principal);
		if (ownerClientId <= 0)
			throw new IllegalArgumentException("Seleccione la compañía dueña de la credencial Gmail");
		if (blank(mailboxAddress) || !mailboxAddress.contains("@"))
			throw new IllegalArgumentException("La casilla Gmail autorizada es obligatoria");
		// The user must exist exactly once; a count of 0 fails the check.
		if (syncUserId <= 0 || DB.getSQLValue(null, "SELECT COUNT(*) FROM AD_User WHERE AD_User_ID=?", syncUserId) != 1)
			throw new IllegalArgumentException("El usuario técnico seleccionado no existe");
		if (blank(gmailQuery))
			throw new IllegalArgumentException("La consulta para la primera importación es obligatoria");
		if (blank(clientId))
			throw new IllegalArgumentException("El Client ID OAuth es obligatorio");
		var environment = EurekaTasksGoogleEnvironment.environmentKey();
		var current = binding(environment, false);
		var auth = current == null ? existingAuthentication(ownerClientId) : current.authentication;
		// Once an environment is bound, it cannot move to another owner client's credential
		// through this method; the admin must disconnect first.
		if (current != null && auth.getAD_Client_ID() != ownerClientId)
			throw new IllegalArgumentException("Este ambiente ya está enlazado a la credencial de "
				+ clientName(auth.getAD_Client_ID()) + ". Desconéctela antes de cambiar de compañía.");
		// A new record takes its settings from the provider row, so the provider migration must
		// have run before the first save.
		if (auth == null) {
			auth = new EurekaTasksAPIAuthentication(Env.getCtx(), 0, null);
			auth.setOwnerClientId(ownerClientId);
			auth.setAD_Org_ID(0);
			var provider = MAJAPIProvider.getByValue(Env.getCtx(), PROVIDER, null);
			if (provider == null)
				throw new IllegalStateException("No existe el proveedor API Google Gmail. Ejecute la migración OAuth.");
			auth.applyProviderDefaults(provider, true);
			auth.setEnvironment("PROD");
		}
		// A blank secret keeps the stored one. The secret therefore counts as a change only when
		// one is supplied and differs from the stored secret after trimming.
		var changed = !clientId.trim().equals(auth.getAPIKey());
		if (!blank(clientSecret) && !clientSecret.trim().equals(auth.getPassword()))
			changed = true;
		auth.setConnectionType("OAUTH");
		auth.setAuthType("OAUTH");
		auth.setBaseURL("https://gmail.googleapis.com/gmail/v1/users/me");
		auth.setAPIKey(clientId.trim());
		if (!blank(clientSecret))
			auth.setPassword(clientSecret.trim());
		// This is checked after the new secret is applied, so the first save needs a secret and
		// later saves may leave it empty.
		if (blank(auth.getPassword()))
			throw new IllegalArgumentException("El Client Secret OAuth es obligatorio la primera vez");
		// A new client ID or secret clears the stored refresh token and connected address, because
		// an OAuth refresh token belongs to the client it was issued to. Status then falls back to
		// CONFIGURED.
		if (changed) {
			auth.setAccessToken(null);
			auth.setUserName(null);
		}
		auth.saveEx();
		bindMailbox(environment, auth.getAJ_APIAuthentication_ID(), mailboxAddress.trim(), syncUserId,
			gmailQuery.trim(), principal.adUserId);
		// Drops the cached access token so the next accessToken call refreshes with the saved
		// settings.
		TOKENS.remove(environment);
		audit(environment, auth.getAJ_APIAuthentication_ID(), "CONFIGURED", principal.adUserId,
			"Credencial OAuth Google Gmail configurada para " + clientName(ownerClientId));
	}

	/**
	 * Requires a configured credential and throws otherwise. access_type=offline together with
	 * prompt consent asks Google to return a refresh token. The state value is passed through
	 * encoded, and Google echoes it back on the redirect.
	 */
	public String authorizationUrl(EurekaTasksDtos.Principal principal, String redirectUri, String state) {
		requireAdmin(principal);
		var credential = credential(EurekaTasksGoogleEnvironment.environmentKey(), true);
		return AUTHORIZE + "?client_id=" + GmailNativeClient.enc(credential.clientId) + "&redirect_uri="
				+ GmailNativeClient.enc(redirectUri) + "&response_type=code&scope=" + GmailNativeClient.enc(SCOPE)
				+ "&access_type=offline&prompt=select_account%20consent" + "&include_granted_scopes=true&state="
				+ GmailNativeClient.enc(state);
	}

	/**
	 * Exchanges the code and checks the granted scopes and the consenting account. It then writes
	 * the refresh token, address and READ_WRITE mode in one locked transaction, and finally caches
	 * the access token.
	 */
	public void completeAuthorization(EurekaTasksDtos.Principal principal, String redirectUri, String code) {
		requireAdmin(principal);
		var environment = EurekaTasksGoogleEnvironment.environmentKey();
		var credential = credential(environment, true);
		// Under OAuth, redirectUri must equal the value that was used to build the authorization
		// URL.
		var token = postToken(GmailNativeClient.params("client_id", credential.clientId, "client_secret",
				credential.clientSecret, "code", code, "grant_type", "authorization_code", "redirect_uri",
				redirectUri));
		var access = text(token, "access_token");
		// Google may leave out refresh_token, for example when consent was already granted. It is
		// then null and handled below.
		var refresh = token.has("refresh_token") && !token.get("refresh_token").isJsonNull()
				? token.get("refresh_token").getAsString() : null;
		var grantedScopes = text(token, "scope");
		// Both scopes must appear exactly. If either is missing, the new grant is revoked before
		// failing.
		if (!hasScope(grantedScopes, "https://www.googleapis.com/auth/gmail.readonly")
				|| !hasScope(grantedScopes, "https://www.googleapis.com/auth/gmail.send")) {
			revoke(refresh);
			throw new SecurityException("Google no autorizó todos los permisos requeridos para leer y enviar correo");
		}
		// The profile call, made with the fresh access token, returns the address of the account
		// that actually consented.
		var connectedEmail = text(new GmailNativeClient(access).get("/profile"), "emailAddress");
		var expected = credential.mailboxAddress;
		// Another account is refused only while a refresh token is already stored. With none
		// stored, any account is accepted, and it becomes the bound mailbox address further down.
		if (!expected.equalsIgnoreCase(connectedEmail) && !blank(credential.refreshToken)) {
			revoke(refresh);
			throw new IllegalArgumentException(
				"Desconecta primero la cuenta de soporte actual antes de elegir otra cuenta de Google");
		}
		// Without a new refresh token, the stored one is reused only when the same account
		// consented again; otherwise no permanent grant exists.
		if (blank(refresh)) {
			if (blank(credential.refreshToken) || !expected.equalsIgnoreCase(connectedEmail))
				throw new IllegalStateException("Google no entregó una autorización permanente. Vuelve a conectar Gmail.");
			refresh = credential.refreshToken;
		}
		// Re-check admin rights before writing the connection.
		requireAdmin(principal);
		// FOR UPDATE locks the mailbox row in this transaction, so writers of that row wait until
		// the commit or rollback.
		var trxName = Trx.createTrxName("GmailAuthorization");
		var trx = Trx.get(trxName, true);
		boolean rejectedAccount = false;
		Exception authorizationFailure = null;
		try {
			var authenticationId = DB.getSQLValueEx(trxName,
				"SELECT AJ_APIAuthentication_ID FROM EKT_GoogleMailbox WHERE EnvironmentKey=? AND IsActive='Y' FOR UPDATE",
				environment);
			// The id is compared with the one read before calling Google, which detects a
			// reconfiguration during the round trip.
			if (authenticationId != credential.authentication.getAJ_APIAuthentication_ID())
				throw new IllegalStateException("La configuración Gmail cambió durante la autorización. Vuelve a conectarla.");
			var saved = new EurekaTasksAPIAuthentication(Env.getCtx(), authenticationId, trxName);
			if (!credential.clientId.equals(saved.getAPIKey()))
				throw new IllegalStateException("La aplicación Google cambió durante la autorización. Vuelve a conectarla.");
			// A stored token for a different address is refused. The flag lets the finally block
			// revoke the new grant.
			if (!blank(saved.getAccessToken()) && !connectedEmail.equalsIgnoreCase(saved.getUserName())) {
				rejectedAccount = true;
				throw new IllegalStateException(
					"Ya se conectó otra cuenta de soporte. Desconéctala antes de elegir una cuenta diferente.");
			}
			// The refresh token goes into the AccessToken column, which credential() later reads
			// back as the refresh token.
			saved.setAccessToken(refresh);
			saved.setUserName(connectedEmail);
			saved.saveEx();
			// LastHistoryId is kept only when the address is unchanged, ignoring case; for a
			// different mailbox it is cleared. Mode becomes READ_WRITE, which status and sending
			// require.
			DB.executeUpdateEx("UPDATE EKT_GoogleMailbox SET Mode='READ_WRITE',"
					+ "LastHistoryId=CASE WHEN lower(MailboxAddress)=lower(?) THEN LastHistoryId ELSE NULL END,"
					+ "MailboxAddress=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EnvironmentKey=?",
				new Object[] { connectedEmail, connectedEmail, principal.adUserId, environment }, trxName);
			audit(environment, authenticationId, "CONNECTED", principal.adUserId,
				"Gmail conectado: " + connectedEmail, trxName);
			// Final admin check inside the transaction, right before commit.
			requireAdmin(principal);
			trx.commit(true);
		} catch (Exception failure) {
			authorizationFailure = failure;
			trx.rollback();
			if (failure instanceof RuntimeException runtime)
				throw runtime;
			throw new IllegalStateException("No fue posible guardar la conexión Gmail.", failure);
		} finally {
			trx.close();
			// The new grant is revoked only when the account was rejected and the token differs
			// from the stored one, so the stored connection stays valid. A revoke failure is
			// attached to the original exception as suppressed.
			if (rejectedAccount && !blank(refresh) && !refresh.equals(credential.refreshToken)) {
				try {
					revoke(refresh);
				} catch (RuntimeException cleanup) {
					if (authorizationFailure != null)
						authorizationFailure.addSuppressed(cleanup);
				}
			}
		}
		// Runs only after a successful commit, so the first accessToken call can skip a refresh.
		TOKENS.put(environment, new CachedToken(access, expiresAt(token)));
	}

	public String accessToken(int userId) {
		return accessToken(EurekaTasksGoogleEnvironment.environmentKey(), userId);
	}

	/**
	 * Double-checked cache. The first read is lock-free; on a miss, the lock on the shared map
	 * makes only one refresh run at a time across all environments. Each refresh is logged as
	 * TOKEN_REFRESH, and each failure as ERROR before it is rethrown.
	 */
	public String accessToken(String environment, int userId) {
		if (blank(environment))
			throw new IllegalArgumentException("El ambiente Gmail es obligatorio");
		var cached = TOKENS.get(environment);
		if (valid(cached))
			return cached.value;
		synchronized (TOKENS) {
			cached = TOKENS.get(environment);
			if (valid(cached))
				return cached.value;
			var credential = credential(environment, true);
			// credential() has already thrown if nothing is bound, so reaching this point means a
			// binding exists but was never authorized or was disconnected.
			if (blank(credential.refreshToken))
				throw new IllegalStateException("Gmail no está conectado en el ambiente " + environment);
			try {
				var token = postToken(GmailNativeClient.params("client_id", credential.clientId, "client_secret",
						credential.clientSecret, "refresh_token", credential.refreshToken, "grant_type",
						"refresh_token"));
				var access = text(token, "access_token");
				TOKENS.put(environment, new CachedToken(access, expiresAt(token)));
				audit(environment, credential.authentication.getAJ_APIAuthentication_ID(), "TOKEN_REFRESH", userId,
						"Token de acceso Gmail renovado");
				return access;
			} catch (RuntimeException exception) {
				// The message is cut to 1000 characters here, and audit cuts again at 2000.
				audit(environment, credential.authentication.getAJ_APIAuthentication_ID(), "ERROR", userId,
						truncate(exception.getMessage(), 1000));
				throw exception;
			}
		}
	}

	/**
	 * True only when a refresh token is stored, the mode is READ_WRITE, and the bound address
	 * equals the connected address ignoring case. Unlike sendingCredential, it never throws for a
	 * missing binding and does not check the client credentials.
	 */
	public boolean hasSendingConnection() {
		var value = binding(EurekaTasksGoogleEnvironment.environmentKey(), false);
		return value != null && !blank(value.authentication.getAccessToken()) && "READ_WRITE".equals(value.mode)
			&& !blank(value.mailboxAddress)
			&& value.mailboxAddress.equalsIgnoreCase(value.authentication.getUserName());
	}

	public String connectedMailbox() {
		var value = binding(EurekaTasksGoogleEnvironment.environmentKey(), false);
		// Returns the connected address, or null when nothing is bound or no token is stored.
		return value != null && !blank(value.authentication.getAccessToken()) ? value.authentication.getUserName() : null;
	}

	/**
	 * Runs the same checks as hasSendingConnection, but throws a specific error for each one that
	 * fails. It then gets an access token, which may call Google and log a refresh.
	 */
	public SendingCredential sendingCredential(int userId) {
		var value = credential(EurekaTasksGoogleEnvironment.environmentKey(), true);
		if (blank(value.refreshToken))
			throw new IllegalStateException("Gmail no está conectado");
		var binding = binding(EurekaTasksGoogleEnvironment.environmentKey(), true);
		if (!"READ_WRITE".equals(binding.mode))
			throw new IllegalStateException("La conexión Gmail debe autorizarse nuevamente para permitir envíos");
		if (blank(value.authentication.getUserName())
				|| !value.mailboxAddress.equalsIgnoreCase(value.authentication.getUserName()))
			throw new IllegalStateException("La cuenta Gmail conectada no coincide con la casilla configurada");
		return new SendingCredential(value.mailboxAddress, accessToken(userId));
	}

	/**
	 * With no binding, nothing is logged and no error is raised.
	 */
	public void recordSend(int userId, String detail) {
		var value = binding(EurekaTasksGoogleEnvironment.environmentKey(), false);
		if (value != null)
			audit(EurekaTasksGoogleEnvironment.environmentKey(), value.authentication.getAJ_APIAuthentication_ID(),
					"SEND", userId, detail);
	}

	public void recordSync(int userId, String detail) {
		recordSync(EurekaTasksGoogleEnvironment.environmentKey(), userId, detail);
	}

	/**
	 * The environment parameter lets callers log against a key other than the current one,
	 * matching the two-argument accessToken.
	 */
	public void recordSync(String environment, int userId, String detail) {
		if (blank(environment))
			throw new IllegalArgumentException("El ambiente Gmail es obligatorio");
		var binding = binding(environment, false);
		if (binding != null)
			audit(environment, binding.authentication.getAJ_APIAuthentication_ID(), "SYNC", userId, detail);
	}

	/**
	 * Revokes at Google first. If the revoke throws, nothing is cleared locally. The mailbox row,
	 * including its mode and address, stays as it is, so status afterwards reports CONFIGURED.
	 */
	public void disconnect(EurekaTasksDtos.Principal principal) {
		requireAdmin(principal);
		var environment = EurekaTasksGoogleEnvironment.environmentKey();
		var credential = credential(environment, true);
		if (!blank(credential.refreshToken))
			revoke(credential.refreshToken);
		credential.authentication.setAccessToken(null);
		credential.authentication.setUserName(null);
		credential.authentication.saveEx();
		TOKENS.remove(environment);
		audit(environment, credential.authentication.getAJ_APIAuthentication_ID(), "DISCONNECTED", principal.adUserId,
				"Conexión Gmail revocada");
	}

	/**
	 * Reads the single active mailbox row for the environment, joined to an active authentication
	 * of the Gmail provider. With required set, a missing row throws; otherwise it returns null.
	 * The authentication is loaded outside any transaction.
	 */
	private static Binding binding(String environment, boolean required) {
		var sql = "SELECT m.AJ_APIAuthentication_ID,m.MailboxAddress,m.SyncUser_ID,m.GmailQuery,c.Name,m.Mode "
			+ "FROM EKT_GoogleMailbox m "
				+ "JOIN AJ_APIAuthentication a ON a.AJ_APIAuthentication_ID=m.AJ_APIAuthentication_ID "
				+ "JOIN AJ_APIProvider p ON p.AJ_APIProvider_ID=a.AJ_APIProvider_ID "
				+ "LEFT JOIN AD_Client c ON c.AD_Client_ID=a.AD_Client_ID "
				+ "WHERE m.EnvironmentKey=? AND m.IsActive='Y' AND a.IsActive='Y' AND p.Value=?";
		try (var ps = DB.prepareStatement(sql, null)) {
			ps.setString(1, environment);
			ps.setString(2, PROVIDER);
			try (var rs = ps.executeQuery()) {
				if (!rs.next()) {
					if (required)
						throw new IllegalStateException("Seleccione y configure una credencial Google Gmail en "
							+ "AJ_APIAuthentication para este ambiente");
					return null;
				}
				return new Binding(new EurekaTasksAPIAuthentication(Env.getCtx(), rs.getInt(1), null),
					rs.getString(2), rs.getInt(3), rs.getString(4), rs.getString(5), rs.getString(6));
			}
		} catch (SQLException exception) {
			throw new IllegalStateException("No fue posible cargar la configuración del buzón Gmail", exception);
		}
	}

	/**
	 * Returns null only when required is false and nothing is bound. A missing client ID or
	 * secret, a missing mailbox address, or a malformed client ID throws even when required is
	 * false.
	 */
	private static Credential credential(String environment, boolean required) {
		var binding = binding(environment, required);
		if (binding == null)
			return null;
		var auth = binding.authentication;
		var clientId = auth.getAPIKey();
		var clientSecret = auth.getPassword();
		if (blank(clientId) || blank(clientSecret))
			throw new IllegalStateException(
				"La credencial Google Gmail debe tener OAuth Client ID y OAuth Client Secret");
		if (blank(binding.mailboxAddress))
			throw new IllegalStateException("La casilla Gmail autorizada es obligatoria");
		checkedApplication(clientId, clientSecret);
		// refreshToken is the stored AccessToken column value, and it may be blank when the
		// binding is not yet authorized.
		return new Credential(auth, clientId, clientSecret, auth.getAccessToken(), binding.mailboxAddress);
	}

	/**
	 * Looks up the owner client's PROD record for the Gmail provider and reloads it as the local
	 * subclass, so the setters used by saveClient are available.
	 */
	private static EurekaTasksAPIAuthentication existingAuthentication(int clientId) {
		var existing = MAJAPIAuthentication.get(Env.getCtx(), clientId, PROVIDER, "PROD", null);
		return existing == null ? null : new EurekaTasksAPIAuthentication(Env.getCtx(),
			existing.getAJ_APIAuthentication_ID(), null);
	}

	/**
	 * Upserts on EnvironmentKey. A new row starts READ_ONLY with MaxMessages 100. On conflict,
	 * Mode, MaxMessages and LastHistoryId are left untouched, so re-saving a connected environment
	 * keeps READ_WRITE.
	 */
	private static void bindMailbox(String environment, int authenticationId, String mailboxAddress, int syncUserId,
			String gmailQuery, int userId) {
		DB.executeUpdateEx("INSERT INTO EKT_GoogleMailbox(EKT_GoogleMailbox_ID,AD_Client_ID,AD_Org_ID,"
			+ "EnvironmentKey,MailboxAddress,Mode,GmailQuery,MaxMessages,AJ_APIAuthentication_ID,"
			+ "SyncUser_ID,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(nextval('ekt_googlemailbox_seq'),"
			+ "0,0,?,?,'READ_ONLY',?,100,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?) "
			+ "ON CONFLICT(EnvironmentKey) DO UPDATE SET MailboxAddress=EXCLUDED.MailboxAddress,"
			+ "GmailQuery=EXCLUDED.GmailQuery,AJ_APIAuthentication_ID=EXCLUDED.AJ_APIAuthentication_ID,"
			+ "SyncUser_ID=EXCLUDED.SyncUser_ID,Updated=CURRENT_TIMESTAMP,UpdatedBy=EXCLUDED.UpdatedBy",
			new Object[] { environment, mailboxAddress, gmailQuery, authenticationId, syncUserId, userId, userId },
			null);
	}

	/**
	 * Form-encodes the entries as key=value pairs joined with '&', in map iteration order. It
	 * posts them to the token endpoint and parses the JSON reply through GmailNativeClient.
	 */
	static JsonObject postToken(Map<String, String> values) {
		var body = new StringBuilder();
		for (var entry : values.entrySet()) {
			if (body.length() > 0)
				body.append('&');
			body.append(GmailNativeClient.enc(entry.getKey())).append('=')
					.append(GmailNativeClient.enc(entry.getValue()));
		}
		var request = HttpRequest.newBuilder(URI.create(TOKEN))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
		return GmailNativeClient.sendJson(httpClient(), request);
	}

	/**
	 * A blank token is a no-op. Any non-2xx status, an I/O error or an interrupt becomes an
	 * IllegalStateException, and the interrupt flag is restored first.
	 */
	private static void revoke(String token) {
		if (blank(token))
			return;
		try {
			var request = HttpRequest.newBuilder(URI.create(REVOKE))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("token=" + GmailNativeClient.enc(token))).build();
			var response = httpClient().send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			if (response.statusCode() < 200 || response.statusCode() >= 300)
				throw new IllegalStateException("Google no pudo revocar la conexión (HTTP " + response.statusCode() + ")");
		} catch (InterruptedException exception) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Revocación Google interrumpida", exception);
		} catch (IOException exception) {
			throw new IllegalStateException("No fue posible revocar la conexión en Google", exception);
		}
	}

	/**
	 * Returns the newest active log row of one access type for the environment, or null when there
	 * is none.
	 */
	private static AuditInfo latestAudit(String environment, String type) {
		var sql = "SELECT l.Created,u.Name,l.Detail FROM EKT_GoogleAccessLog l "
			+ "LEFT JOIN AD_User u ON u.AD_User_ID=l.CreatedBy WHERE l.EnvironmentKey=? AND l.AccessType=? "
			+ "AND l.IsActive='Y' ORDER BY l.Created DESC LIMIT 1";
		try (var ps = DB.prepareStatement(sql, null)) {
			ps.setString(1, environment);
			ps.setString(2, type);
			try (var rs = ps.executeQuery()) {
				if (!rs.next())
					return null;
				AuditInfo info = new AuditInfo();
				info.created = rs.getTimestamp(1);
				info.user = rs.getString(2);
				info.detail = rs.getString(3);
				return info;
			}
		} catch (SQLException exception) {
			throw new IllegalStateException("No fue posible consultar la auditoría Gmail", exception);
		}
	}

	/**
	 * Same as latestAudit, but for either TOKEN_REFRESH or SYNC rows.
	 */
	private static AuditInfo latestAccess(String environment) {
		var sql = "SELECT l.Created,u.Name,l.Detail FROM EKT_GoogleAccessLog l "
			+ "LEFT JOIN AD_User u ON u.AD_User_ID=l.CreatedBy WHERE l.EnvironmentKey=? "
			+ "AND l.AccessType IN ('TOKEN_REFRESH','SYNC') AND l.IsActive='Y' "
			+ "ORDER BY l.Created DESC LIMIT 1";
		try (var ps = DB.prepareStatement(sql, null)) {
			ps.setString(1, environment);
			try (var rs = ps.executeQuery()) {
				if (!rs.next())
					return null;
				AuditInfo info = new AuditInfo();
				info.created = rs.getTimestamp(1);
				info.user = rs.getString(2);
				info.detail = rs.getString(3);
				return info;
			}
		} catch (SQLException exception) {
			throw new IllegalStateException("No fue posible consultar la auditoría Gmail", exception);
		}
	}

	/**
	 * Scans the rows newest first and keeps the first row of each kind. For example, with rows
	 * SYNC, ERROR, SYNC, CONNECTED, access is the first SYNC, error is the ERROR, and the loop
	 * stops at CONNECTED.
	 */
	private static AuditSummary latestAuditSummary(String environment) {
		var summary = new AuditSummary();
		var sql = "SELECT l.AccessType,l.Created,u.Name,l.Detail FROM EKT_GoogleAccessLog l "
			+ "LEFT JOIN AD_User u ON u.AD_User_ID=l.CreatedBy WHERE l.EnvironmentKey=? AND l.IsActive='Y' "
			+ "AND l.AccessType IN ('CONNECTED','TOKEN_REFRESH','SYNC','ERROR') ORDER BY l.Created DESC";
		try (var ps = DB.prepareStatement(sql, null)) {
			ps.setString(1, environment);
			try (var rs = ps.executeQuery()) {
				while (rs.next()) {
					AuditInfo info = new AuditInfo();
					info.created = rs.getTimestamp(2);
					info.user = rs.getString(3);
					info.detail = rs.getString(4);
					var type = rs.getString(1);
					if ("CONNECTED".equals(type) && summary.connected == null)
						summary.connected = info;
					else if (("TOKEN_REFRESH".equals(type) || "SYNC".equals(type)) && summary.access == null)
						summary.access = info;
					else if ("ERROR".equals(type) && summary.error == null)
						summary.error = info;
					// Stops reading once all three kinds are found. Otherwise it goes through
					// every matching row.
					if (summary.connected != null && summary.access != null && summary.error != null)
						break;
				}
			}
			return summary;
		} catch (SQLException exception) {
			throw new IllegalStateException("No fue posible consultar la auditoría Gmail", exception);
		}
	}

	private static void audit(String environment, int authenticationId, String type, int userId, String detail) {
		audit(environment, authenticationId, type, userId, detail, null);
	}

	/**
	 * With a null trxName the insert commits on its own; with a name it commits or rolls back with
	 * that transaction. Detail is cut to 2000 characters, and the user is stored as both CreatedBy
	 * and UpdatedBy.
	 */
	private static void audit(String environment, int authenticationId, String type, int userId, String detail,
			String trxName) {
		DB.executeUpdateEx("INSERT INTO EKT_GoogleAccessLog(EKT_GoogleAccessLog_ID,AD_Client_ID,AD_Org_ID,"
			+ "EnvironmentKey,AJ_APIAuthentication_ID,AccessType,Detail,IsActive,Created,CreatedBy,Updated,UpdatedBy) "
			+ "VALUES(nextval('ekt_googleaccesslog_seq'),0,0,?,?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)",
			new Object[] { environment, authenticationId, type, truncate(detail, 2000), userId, userId }, trxName);
	}

	/**
	 * Keeps a 60-second safety margin. For example, with expiresAt 4599, a token counts as valid
	 * while now is below 4539.
	 */
	private static boolean valid(CachedToken token) {
		return token != null && Instant.now().getEpochSecond() < token.expiresAt - 60;
	}

	/**
	 * Double-checked lazy creation on the volatile field. The thread's context class loader is
	 * switched to the platform loader only while the client is built, and the finally block
	 * restores it.
	 */
	static HttpClient httpClient() {
		var current = httpClient;
		if (current != null)
			return current;
		synchronized (EurekaTasksGoogleOAuthService.class) {
			current = httpClient;
			if (current != null)
				return current;
			var thread = Thread.currentThread();
			var previous = thread.getContextClassLoader();
			try {
				thread.setContextClassLoader(ClassLoader.getPlatformClassLoader());
				current = HttpClient.newBuilder().build();
				httpClient = current;
				return current;
			} finally {
				thread.setContextClassLoader(previous);
			}
		}
	}

	/**
	 * Drops the client and every cached token under the same lock as creation. The next httpClient
	 * call builds a new client, and the next accessToken call refreshes.
	 */
	public static void shutdownHttpClient() {
		synchronized (EurekaTasksGoogleOAuthService.class) {
			httpClient = null;
			TOKENS.clear();
		}
	}

	private static boolean hasScope(String grantedScopes, String requiredScope) {
		if (blank(grantedScopes))
			return false;
		for (var scope : grantedScopes.trim().split("\\s+")) {
			if (requiredScope.equals(scope))
				return true;
		}
		return false;
	}

	/**
	 * Gives the epoch second of expiry, using 3600 when expires_in is absent. For example, now
	 * 1000 and expires_in 3599 give 4599.
	 */
	private static long expiresAt(JsonObject token) {
		return Instant.now().getEpochSecond() + (token.has("expires_in") ? token.get("expires_in").getAsLong() : 3600);
	}

	/**
	 * Missing, JSON null and blank values all throw, naming the field.
	 */
	private static String text(JsonObject object, String name) {
		if (object.has(name) && !object.get(name).isJsonNull() && !blank(object.get(name).getAsString()))
			return object.get(name).getAsString();
		throw new IllegalStateException("Google no entregó " + name);
	}

	private static String clientName(int clientId) {
		return DB.getSQLValueString(null, "SELECT Name FROM AD_Client WHERE AD_Client_ID=?", clientId);
	}

	/**
	 * Rejects both an invalid principal and a valid non-admin principal with SecurityException.
	 */
	private static void requireAdmin(EurekaTasksDtos.Principal principal) {
		if (!EurekaTasksSecurity.isValidPrincipal(principal) || !principal.isAdmin())
			throw new SecurityException("Sólo un administrador Eureka Tasks puede configurar Gmail");
	}

	/**
	 * The two environment variables take priority when both are non-blank. Otherwise the currently
	 * bound record's ID and secret are used, and if neither exists it throws. Either source passes
	 * through checkedApplication.
	 */
	static String[] applicationCredentials() {
		var id = System.getenv("EUREKA_GOOGLE_OAUTH_CLIENT_ID");
		var secret = System.getenv("EUREKA_GOOGLE_OAUTH_CLIENT_SECRET");
		if (!blank(id) && !blank(secret))
			return checkedApplication(id, secret);
		var configured = binding(EurekaTasksGoogleEnvironment.environmentKey(), false);
		if (configured != null && !blank(configured.authentication.getAPIKey())
				&& !blank(configured.authentication.getPassword()))
			return checkedApplication(configured.authentication.getAPIKey(),
				configured.authentication.getPassword());
		throw new IllegalStateException(
			"La conexión con Google todavía no está habilitada en este servidor. Contacta al administrador de Eureka.");
	}

	private static String[] checkedApplication(String clientId, String clientSecret) {
		// The client ID must be letters, digits, '_' or '-' followed by
		// .apps.googleusercontent.com. The secret is only trimmed, and a null secret here would
		// throw NullPointerException.
		if (blank(clientId) || !clientId.trim().matches("[A-Za-z0-9_-]+[.]apps[.]googleusercontent[.]com"))
			throw new IllegalStateException(
				"La aplicación Google del servidor no tiene un Client ID válido. El administrador de Eureka debe corregirlo una sola vez.");
		return new String[] { clientId.trim(), clientSecret.trim() };
	}

	private static boolean blank(String value) {
		return value == null || value.trim().isEmpty();
	}

	private static String truncate(String value, int max) {
		return value != null && value.length() > max ? value.substring(0, max) : value;
	}

	/**
	 * Returns NOT_CONFIGURED when there is no schedule. ENVIRONMENT_MISMATCH takes precedence over
	 * the active flag whenever an expected key is given and the schedule's key is null or
	 * different; otherwise the state is ACTIVE or INACTIVE.
	 */
	private static ScheduleStatus schedule(SystemAutomationSchedule.Snapshot snapshot, String expectedEnvironment) {
		ScheduleStatus value = new ScheduleStatus();
		if (snapshot == null) {
			value.state = "NOT_CONFIGURED";
			return value;
		}
		value.id = snapshot.id;
		value.active = snapshot.active;
		value.minutes = snapshot.minutes;
		value.environmentKey = snapshot.environmentKey;
		value.state = expectedEnvironment != null
			&& (snapshot.environmentKey == null || !expectedEnvironment.equals(snapshot.environmentKey))
			? "ENVIRONMENT_MISMATCH" : snapshot.active ? "ACTIVE" : "INACTIVE";
		return value;
	}

	/**
	 * The view returned by status; fields stay null or 0 when nothing is bound.
	 */
	public static final class OAuthStatus {
		public String environment, clientId, ownerClient, mailboxAddress, gmailQuery, connectedEmail,
			connectionStatus, connectedBy, lastAccessBy, lastError;
		public int authenticationId, ownerClientId, syncUserId;
		public Timestamp connectedAt, lastAccessAt;
		public ScheduleStatus chatSchedule, piaSchedule, gmailSchedule;
	}

	public static final class ScheduleStatus {
		public int id, minutes;
		public boolean active;
		public String state, environmentKey;
	}

	public static final class OAuthAudit {
		public String type, detail, user;
		public Timestamp created;
	}

	/**
	 * One joined mailbox row. ownerClient is the client name, which is null when the left join
	 * finds no client.
	 */
	private static final class Binding {
		final EurekaTasksAPIAuthentication authentication;
		final String mailboxAddress, gmailQuery, ownerClient, mode;
		final int syncUserId;

		Binding(EurekaTasksAPIAuthentication authentication, String mailboxAddress, int syncUserId,
				String gmailQuery, String ownerClient, String mode) {
			this.authentication = authentication;
			this.mailboxAddress = mailboxAddress;
			this.syncUserId = syncUserId;
			this.gmailQuery = gmailQuery;
			this.ownerClient = ownerClient;
			this.mode = mode;
		}
	}

	private static final class AuditInfo {
		Timestamp created;
		String user, detail;
	}

	private static final class AuditSummary {
		AuditInfo connected, access, error;
	}

	/**
	 * Validated client ID and secret plus the stored refresh token, which may be blank, and the
	 * bound mailbox address.
	 */
	private static final class Credential {
		final EurekaTasksAPIAuthentication authentication;
		final String clientId, clientSecret, refreshToken, mailboxAddress;

		Credential(EurekaTasksAPIAuthentication authentication, String clientId, String clientSecret,
				String refreshToken, String mailboxAddress) {
			this.authentication = authentication;
			this.clientId = clientId;
			this.clientSecret = clientSecret;
			this.refreshToken = refreshToken;
			this.mailboxAddress = mailboxAddress;
		}
	}

	/**
	 * expiresAt is in epoch seconds and is compared by valid() with a 60-second margin.
	 */
	private static final class CachedToken {
		final String value;
		final long expiresAt;

		CachedToken(String value, long expiresAt) {
			this.value = value;
			this.expiresAt = expiresAt;
		}
	}

	/**
	 * The address to send from and a current access token, returned only after every sending check
	 * passes.
	 */
	public static final class SendingCredential {
		public final String mailboxAddress;
		public final String accessToken;

		SendingCredential(String mailboxAddress, String accessToken) {
			this.mailboxAddress = mailboxAddress;
			this.accessToken = accessToken;
		}
	}
}
