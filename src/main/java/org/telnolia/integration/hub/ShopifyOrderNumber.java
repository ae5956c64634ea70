package org.telnolia.integration.hub;

/**
 * Orders whose document number is the Shopify order number. Their description carries the marker
 * line appended by mark, so the first line stays the order's reference "Shopify: <gid>".
 */
public final class ShopifyOrderNumber {
	private static final String MARK = "Número de documento: Shopify";

	private ShopifyOrderNumber() {
	}

	/** The description with the marker line appended, for example "Shopify: gid\nNúmero de documento: Shopify". */
	public static String mark(final String description) {
		return description + "\n" + MARK;
	}

	public static boolean isMarked(final String description) {
		return description != null && ("\n" + description + "\n").contains("\n" + MARK + "\n");
	}

	/**
	 * The order name as purchase order reference: controls removed, at most 20 characters; null when
	 * there is no name.
	 */
	public static String purchaseOrderReference(final String name) {
		if (name == null || name.isBlank())
			return null;
		final String value = name.replaceAll("\\p{Cntrl}", "").trim();
		return value.length() > 20 ? value.substring(0, 20) : value;
	}

	/**
	 * The Shopify order name as document number, without its leading '#': "#1001" gives "1001". A
	 * name that is not 1 to 30 letters, digits, '-' or '_' is refused.
	 */
	public static String requireNumber(final String name) {
		final String value = name == null ? "" : name.trim().replaceFirst("^#", "");
		if (!value.matches("[A-Za-z0-9_-]{1,30}"))
			throw new ShopifyImportErrors.Functional("El nombre del pedido Shopify "
					+ ShopifyImportErrors.reference(name) + " no sirve como número de documento. "
					+ "Usa la secuencia de Eureka o corrige el formato de números de la tienda.");
		return value;
	}
}
