/*
 * Walks the hub's two OAuth flows: Mercado Libre through HubOAuth and a Shopify store through
 * HubShopifyOAuth with the central app read from system settings. Each flow calls begin for an
 * authorization URL, follows it one step with approve to get the callback query, and hands that
 * query to complete, which stores the tokens on the connection's credential. The local servers
 * start once per class and stop after all tests. The second test expires the stored token to drive
 * the refresh path, once successfully and once with a refresh key already used.
 */
package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.compiere.util.Env;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.domains.models.MAJAPIAuthentication;

import httpsstandin.HttpsStandin;
import mercadolibre.MercadoLibre;
import shopifyadmin.ShopifyAdmin;

class HubOAuthTest extends HubTestBase {
	private static MercadoLibre meli;
	private static ShopifyAdmin shopify;
	private final HubService hub = new HubService();

	@BeforeAll
	static void standIns() throws Exception {
		// Registers the app whose key and secret seller saves; the sign-in and API host names are
		// both routed to this one server.
		meli = new MercadoLibre(0);
		meli.app("meli-app", "meli-secret", 123456789L, "TIENDA_ANDES");
		HttpsStandin.route("auth.mercadolibre.cl", meli.port());
		HttpsStandin.route("api.mercadolibre.com", meli.port());
		shopify = new ShopifyAdmin(0, Path.of("stubs/shopify-admin/orders.json"));
		shopify.app("eureka-central", "central-secret", "read_orders,read_products");
		HttpsStandin.route("tienda-oauth.myshopify.com", shopify.port());
	}

	@AfterAll
	static void stop() {
		meli.stop();
		shopify.stop();
	}

	/** The query of the redirect that the sign-in page answers the authorization URL with. */
	static Map<String, String> approve(String url) throws Exception {
		// Redirects are not followed, so the 302 itself and its Location header can be read.
		HttpURLConnection request = (HttpURLConnection) URI.create(url).toURL().openConnection();
		request.setInstanceFollowRedirects(false);
		assertEquals(302, request.getResponseCode());
		Map<String, String> query = new TreeMap<>();
		// Splits the raw query on '&' and each pair at its first '=', decoding only the value;
		// each pair must contain '=', and keys come back sorted.
		for (String pair : URI.create(request.getHeaderField("Location")).getRawQuery().split("&"))
			query.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
		return query;
	}

	/** A saved Mercado Libre OAuth connection of the stand-in's app. */
	private int seller(String name) {
		// A MELI OAuth connection whose app key and secret go in as secrets; the tokens are added
		// later by complete.
		HubTypes.Connection seller = new HubTypes.Connection();
		seller.name = name;
		seller.provider = "MELI";
		seller.category = "MARKETPLACE";
		seller.environment = "PROD";
		seller.baseUrl = "https://api.mercadolibre.com";
		seller.authType = "OAUTH";
		seller.callbackUrl = "https://erp.ejemplo.test/integrations/oauth/meli/callback";
		seller.timeout = 5000;
		HubTypes.Secrets app = new HubTypes.Secrets();
		app.apiKey = "meli-app";
		app.password = "meli-secret";
		return hub.save(Env.getCtx(), seller, app);
	}

	/** Approves the seller's authorization on the sign-in page and completes it. */
	private static void authorize(int id) throws Exception {
		// begin returns the pending authorization holding the URL; complete checks the state from
		// the callback against it before exchanging the code.
		HubOAuth.Pending pending = HubOAuth.begin(Env.getCtx(), id);
		Map<String, String> granted = approve(pending.url);
		HubOAuth.complete(pending, granted.get("state"), granted.get("code"));
	}

	@Test
	void authorizesMercadoLibreWithPkceAndAShopifyStoreWithTheCentralAppAndRefusesAWrongStateOrHmac() throws Exception {
		int meliId = seller("Mercado Libre Andes");

		HubOAuth.Pending meliPending = HubOAuth.begin(Env.getCtx(), meliId);
		assertTrue(meliPending.url.startsWith("https://auth.mercadolibre.cl/authorization?response_type=code&client_id=meli-app"));
		Map<String, String> granted = approve(meliPending.url);
		// A wrong state throws SecurityException, and the same pending authorization still
		// completes afterwards with the real state.
		assertThrows(SecurityException.class, () -> HubOAuth.complete(meliPending, "otro-estado", granted.get("code")));
		HubOAuth.complete(meliPending, granted.get("state"), granted.get("code"));
		// After the code exchange the credential has an expiry, and the connection test passes.
		assertNotNull(new MAJAPIAuthentication(Env.getCtx(), hub.get(Env.getCtx(), meliId, false).credentialId, null).getValidTo());
		assertEquals("OK", hub.test(Env.getCtx(), meliId).status);

		// The central app comes from System settings, so the store is saved with empty secrets.
		sysConfig("SHOPIFY_APP_CLIENT_ID", "eureka-central");
		sysConfig("SHOPIFY_APP_CLIENT_SECRET", "central-secret");
		sysConfig("SHOPIFY_APP_CALLBACK_URL", "https://erp.ejemplo.test/integrations/oauth/shopify/callback");
		int storeId = hub.save(Env.getCtx(), HubConnectionsTest.shopify("Tienda OAuth", "https://tienda-oauth.myshopify.com",
				"OAUTH"), new HubTypes.Secrets());
		HubShopifyOAuth.Pending storePending = HubShopifyOAuth.begin(Env.getCtx(), storeId);
		Map<String, String> callback = approve(storePending.url);
		// The forged map is a copy, so the genuine callback query stays intact for the later call.
		Map<String, String> forged = new TreeMap<>(callback);
		// Every occurrence of the signature's first character becomes 'b' if it was 'a', otherwise
		// 'a', so the first character always changes; for a value starting with "3f", each '3'
		// becomes 'a'.
		forged.put("hmac", forged.get("hmac").replace(forged.get("hmac").charAt(0), forged.get("hmac").charAt(0) == 'a' ? 'b' : 'a'));
		HubShopifyOAuth.Rejection rejection = assertThrows(HubShopifyOAuth.Rejection.class,
				() -> HubShopifyOAuth.complete(storePending, forged));
		assertEquals(HubShopifyOAuth.RejectionReason.INVALID_SIGNATURE, rejection.reason);
		// The genuine callback still completes after the forged one was rejected.
		HubShopifyOAuth.complete(storePending, callback);
		assertTrue(hub.credentialState(Env.getCtx(), storeId).configured);
		assertEquals("OK", hub.test(Env.getCtx(), storeId).status);
	}

	@Test
	void anExpiredTokenIsRenewedWithTheRefreshTokenAndASpentOneClearsTheTokensForANewAuthorization() throws Exception {
		int id = seller("Mercado Libre renovación");
		authorize(id);
		int credential = hub.get(Env.getCtx(), id, false).credentialId;
		// The UserKey stored by the first authorization, used up by the renewal below.
		String spent = new MAJAPIAuthentication(Env.getCtx(), credential, null).getUserKey();
		// Moves the credential's expiry one minute into the past.
		String expire = "UPDATE AJ_APIAuthentication SET ValidTo=now()-interval '1 minute' WHERE AJ_APIAuthentication_ID=?";

		sql(expire, credential);
		// Testing with an expired token renews it first: the UserKey changes and the new expiry
		// lies more than an hour ahead, 3,600,000 ms.
		assertEquals("OK", hub.test(Env.getCtx(), id).status);
		MAJAPIAuthentication renewed = new MAJAPIAuthentication(Env.getCtx(), credential, null);
		assertNotEquals(spent, renewed.getUserKey());
		assertTrue(renewed.getValidTo().getTime() > System.currentTimeMillis() + 3_600_000L);

		// Restoring the used-up UserKey and expiring again makes the renewal fail: test reports
		// UNAUTHORIZED, both tokens are cleared for a new authorization, and the audit records
		// REFRESH with REAUTHORIZE.
		sql("UPDATE AJ_APIAuthentication SET UserKey=? WHERE AJ_APIAuthentication_ID=?", spent, credential);
		sql(expire, credential);
		assertEquals("UNAUTHORIZED", hub.test(Env.getCtx(), id).status);
		MAJAPIAuthentication cleared = new MAJAPIAuthentication(Env.getCtx(), credential, null);
		assertEquals(null, cleared.getAccessToken());
		assertEquals(null, cleared.getUserKey());
		assertTrue(hub.auditRows(Env.getCtx(), id).stream().anyMatch(row -> row.contains(" · REFRESH · REAUTHORIZE · ")));
	}
}
