package org.telnolia.integration.hub;

import java.util.Locale;

/** The store a Shopify connection belongs to. */
final class HubShopifyInstall {

	private HubShopifyInstall() {
	}

	/**
	 * The permanent store domain of a base URL or domain: lower case, without scheme, path or
	 * trailing dots, for example "Mi-Tienda.myshopify.com/" gives "mi-tienda.myshopify.com".
	 */
	static String shop(final String baseUrl) {
		String domain = baseUrl == null ? "" : baseUrl.trim().toLowerCase(Locale.ROOT);
		domain = domain.replaceFirst("^https?://", "");
		if (domain.indexOf('/') >= 0)
			domain = domain.substring(0, domain.indexOf('/'));
		domain = domain.replaceAll("\\.+$", "");
		if (!domain.matches("[a-z0-9][a-z0-9-]*\\.myshopify\\.com"))
			throw new IllegalArgumentException("Usa el dominio permanente <tienda>.myshopify.com de la tienda.");
		return domain;
	}
}
