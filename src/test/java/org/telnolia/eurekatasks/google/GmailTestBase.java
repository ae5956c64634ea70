package org.telnolia.eurekatasks.google;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeEach;
import org.telnolia.eurekatasks.EurekaTasksDtos;
import org.telnolia.eurekatasks.EurekaTasksSecurity;
import org.telnolia.test.HostTestBase;

import gmailstandin.GmailStandIn;
import googleoauth.GoogleOAuthStandIn;
import httpsstandin.HttpsStandin;
import httpsstandin.LocalHttp;

/**
 * Google's sign-in, token service and Gmail on their stand-ins (one pair per JVM, routed through the
 * HTTPS stand-in), and the support principal: SuperUser, a System user, with Test Admin as the general
 * administrator role (Type 0) of the test client. The environment's support mailbox is
 * soporte@eureka.example of the stand-in's data file, owned by the test client.
 */
public abstract class GmailTestBase extends HostTestBase {
	protected static final String SUPPORT = "soporte@eureka.example";
	protected static final String CALLBACK = "https://erp.eureka.example/gmail/callback";
	protected static GoogleOAuthStandIn oauth;
	protected static GmailStandIn gmail;

	@BeforeEach
	void google() throws Exception {
		if (gmail == null) {
			oauth = new GoogleOAuthStandIn(0, GoogleOAuthStandIn.CLIENT_ID, GoogleOAuthStandIn.CLIENT_SECRET);
			gmail = new GmailStandIn(0, Path.of("stubs/gmail/mailbox.json"), oauth);
			HttpsStandin.route("accounts.google.com", oauth.port());
			HttpsStandin.route("oauth2.googleapis.com", oauth.port());
			HttpsStandin.route("gmail.googleapis.com", gmail.port());
		}
		DB.executeUpdateEx("UPDATE AD_Role SET Type='0' WHERE AD_Role_ID=?", new Object[] { ROLE }, null);
	}

	protected static EurekaTasksDtos.Principal support() {
		Env.setContext(Env.getCtx(), "#AD_User_ID", USER);
		Env.setContext(Env.getCtx(), "#AD_Role_ID", ROLE);
		return EurekaTasksSecurity.resolveCurrentPrincipal();
	}

	/**
	 * Connects the support mailbox as its administrator does: the OAuth client and mailbox, the trip
	 * of the browser to Google's sign-in with the authorization URL, and the code of the callback.
	 */
	protected static void connectSupport() throws Exception {
		EurekaTasksGoogleOAuthService service = new EurekaTasksGoogleOAuthService();
		service.saveClient(support(), CLIENT, SUPPORT, USER, "in:inbox", GoogleOAuthStandIn.CLIENT_ID,
				GoogleOAuthStandIn.CLIENT_SECRET);
		service.completeAuthorization(support(), CALLBACK,
				signIn(service.authorizationUrl(support(), CALLBACK, "estado"), SUPPORT).get("code"));
	}

	/** The company's mail goes out to its real recipients. */
	protected static void deliverLive(int client) {
		DB.executeUpdateEx("INSERT INTO EKT_MailConfiguration (AD_Client_ID, IsLiveDeliveryEnabled) VALUES (?, 'Y')"
				+ " ON CONFLICT (AD_Client_ID) DO UPDATE SET IsLiveDeliveryEnabled='Y', IsActive='Y'", new Object[] { client }, null);
	}

	/** The query that Google's sign-in hands to the callback after the account signs in. */
	protected static Map<String, String> signIn(String authorizationUrl, String account) throws Exception {
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
				authorizationUrl + "&login_hint=" + URLEncoder.encode(account, StandardCharsets.UTF_8))).build(),
				HttpResponse.BodyHandlers.ofString());
		String location = response.headers().firstValue("Location").orElseThrow();
		return LocalHttp.form(URI.create(location).getRawQuery());
	}

	/** A System schedule registered in db/dictionary. */
	protected static int scheduler(String processValue) {
		return DB.getSQLValueEx(null, "SELECT s.AD_Scheduler_ID FROM AD_Scheduler s JOIN AD_Process p"
				+ " ON p.AD_Process_ID=s.AD_Process_ID WHERE p.Value=? AND s.AD_Client_ID=0", processValue);
	}
}
