package org.telnolia.integration.hub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.compiere.model.MSysConfig;

/**
 * The central Shopify app of Eureka that stores authorize with OAuth, configured in System
 * AD_SysConfig: SHOPIFY_APP_CLIENT_ID, SHOPIFY_APP_CLIENT_SECRET and SHOPIFY_APP_CALLBACK_URL.
 */
final class HubShopifySettings {

	private HubShopifySettings() {
	}

	record App(String clientId, String secret, String callback) {
		/** Changes whenever the client id, secret or callback changes. */
		String fingerprint() {
			try {
				return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
						.digest((clientId + "\n" + secret + "\n" + callback).getBytes(StandardCharsets.UTF_8)));
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException("SHA-256 no está disponible.", e);
			}
		}
	}

	/** The configured app; refused while any of its three settings is blank. */
	static App app() {
		final String clientId = MSysConfig.getValue("SHOPIFY_APP_CLIENT_ID", "", 0, 0).trim();
		final String secret = MSysConfig.getValue("SHOPIFY_APP_CLIENT_SECRET", "", 0, 0).trim();
		final String callback = MSysConfig.getValue("SHOPIFY_APP_CALLBACK_URL", "", 0, 0).trim();
		if (clientId.isEmpty() || secret.isEmpty() || callback.isEmpty())
			throw new IllegalStateException("La aplicación central de Shopify no está configurada.");
		return new App(clientId, secret, callback);
	}
}
