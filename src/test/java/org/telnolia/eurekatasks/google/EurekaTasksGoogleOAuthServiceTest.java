/*
 * Drives the Google OAuth flow for the support mailbox: saving the client settings, building the
 * authorization URL, signing in and completing with the returned code, then reading the status,
 * getting an access token and disconnecting. The second test checks two refused consents, one
 * without the send scope and one signed in by another account, and confirms the existing
 * connection stays CONNECTED after both.
 */
package org.telnolia.eurekatasks.google;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import googleoauth.GoogleOAuthStandIn;

class EurekaTasksGoogleOAuthServiceTest extends GmailTestBase {
	private final EurekaTasksGoogleOAuthService service = new EurekaTasksGoogleOAuthService();

	@Test
	void connectsTheSupportMailboxThroughGoogleReportsItAndDisconnects() throws Exception {
		// Saves for CLIENT the mailbox address, its user, the search query, and the OAuth client
		// id and secret used by the authorization URL.
		service.saveClient(support(), CLIENT, SUPPORT, USER, "in:inbox", GoogleOAuthStandIn.CLIENT_ID,
				GoogleOAuthStandIn.CLIENT_SECRET);
		// The state passes through sign-in unchanged and comes back in the callback.
		String url = service.authorizationUrl(support(), CALLBACK, "estado-42");
		assertTrue(url.startsWith("https://accounts.google.com/o/oauth2/v2/auth?client_id=" + GoogleOAuthStandIn.CLIENT_ID), url);
		Map<String, String> callback = signIn(url, SUPPORT);
		assertEquals("estado-42", callback.get("state"));

		service.completeAuthorization(support(), CALLBACK, callback.get("code"));

		EurekaTasksGoogleOAuthService.OAuthStatus status = service.status(support());
		assertEquals("CONNECTED", status.connectionStatus);
		assertEquals(SUPPORT, status.connectedEmail);
		assertEquals(EurekaTasksGoogleEnvironment.environmentKey(), status.environment);
		assertTrue(service.hasSendingConnection());
		// The code was good once: Google refuses it again and the connection stays as it is.
		GmailNativeClient.GmailApiException reused = assertThrows(GmailNativeClient.GmailApiException.class,
				() -> service.completeAuthorization(support(), CALLBACK, callback.get("code")));
		assertEquals(400, reused.statusCode);
		// The token belongs to the connected account until disconnect. After that the grant is
		// gone, the status drops back to CONFIGURED and the latest audit entry is DISCONNECTED.
		String token = service.accessToken(USER);
		assertEquals(SUPPORT, oauth.grant(token).account());

		service.disconnect(support());

		assertEquals("CONFIGURED", service.status(support()).connectionStatus);
		assertNull(oauth.grant(token), "Google revoked the grant");
		assertEquals("DISCONNECTED", service.recentAudit(support()).get(0).type);
	}

	@Test
	void aGrantWithoutSendingOrOfAnotherAccountIsRefusedAndTheConnectionStays() throws Exception {
		connectSupport();
		// The administrator unticks sending on Google's consent screen.
		String url = service.authorizationUrl(support(), CALLBACK, "s").replaceAll("scope=[^&]*",
				"scope=https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fgmail.readonly");
		SecurityException partial = assertThrows(SecurityException.class,
				() -> service.completeAuthorization(support(), CALLBACK, signIn(url, SUPPORT).get("code")));
		assertTrue(partial.getMessage().contains("todos los permisos"), partial.getMessage());

		// A full-scope URL signed in with a different address is refused with
		// IllegalArgumentException while a mailbox is connected.
		String other = service.authorizationUrl(support(), CALLBACK, "s");
		IllegalArgumentException account = assertThrows(IllegalArgumentException.class,
				() -> service.completeAuthorization(support(), CALLBACK, signIn(other, "otra@eureka.example").get("code")));
		assertTrue(account.getMessage().startsWith("Desconecta primero"), account.getMessage());

		EurekaTasksGoogleOAuthService.OAuthStatus status = service.status(support());
		assertEquals("CONNECTED", status.connectionStatus);
		assertEquals(SUPPORT, status.connectedEmail);
	}
}
