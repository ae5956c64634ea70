package org.telnolia.eurekatasks.google;

import org.telnolia.domains.models.MAJAPIAuthentication;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * A company's own Gmail connection ("Conexión con correo"): its GOOGLE_GMAIL credential in
 * AJ_APIAuthentication, with the OAuth client in APIKey and Password and, once authorized, the
 * refresh token in AccessToken and the connected mailbox in UserName, as EurekaTasksGoogleOAuthService
 * keeps them.
 */
public final class CompanyGmailService {
	private static final String PROVIDER = "GOOGLE_GMAIL";

	/** Whether the company has an active Gmail credential of its own. */
	public boolean hasConfiguration(int clientId) {
		return clientId > 0 && credential(clientId) != null;
	}

	/**
	 * The company mailbox and a fresh access token from Google. A user outside the company and
	 * System is refused with SecurityException; a missing or unauthorized connection and a refusal of
	 * Google are connection failures.
	 */
	public EurekaTasksGoogleOAuthService.SendingCredential sendingCredential(int clientId, int userId) {
		if (userId > 0 && DB.getSQLValue(null, "SELECT COUNT(*) FROM AD_User WHERE AD_User_ID=? "
				+ "AND AD_Client_ID IN (0,?) AND IsActive='Y'", userId, clientId) != 1)
			throw new SecurityException("El usuario no puede enviar correo con la conexión de la compañía");
		var auth = credential(clientId);
		if (auth == null)
			throw new IllegalStateException("La compañía no tiene una conexión con correo Gmail");
		if (blank(auth.getAccessToken()) || blank(auth.getUserName()))
			throw new IllegalStateException("La conexión con correo de la compañía no está autorizada en Google");
		var token = EurekaTasksGoogleOAuthService.postToken(GmailNativeClient.params("client_id", auth.getAPIKey(),
				"client_secret", auth.getPassword(), "refresh_token", auth.getAccessToken(), "grant_type",
				"refresh_token"));
		if (!token.has("access_token") || token.get("access_token").isJsonNull())
			throw new IllegalStateException("Google no entregó access_token");
		return new EurekaTasksGoogleOAuthService.SendingCredential(auth.getUserName(),
				token.get("access_token").getAsString());
	}

	private static MAJAPIAuthentication credential(int clientId) {
		return MAJAPIAuthentication.get(Env.getCtx(), clientId, PROVIDER, "PROD", null);
	}

	private static boolean blank(String value) {
		return value == null || value.trim().isEmpty();
	}
}
