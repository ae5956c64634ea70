package org.telnolia.integration.hub;

/** Messages of failed order imports: what the user may read, and what only the log keeps. */
public final class ShopifyImportErrors {

	private ShopifyImportErrors() {
	}

	/** A failure the user can correct from its message, such as a missing product or price. */
	public static final class Functional extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public Functional(final String message) {
			super(message);
		}

		public Functional(final String message, final Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * A value from Shopify or the catalog made safe to show: control characters and '@' removed,
	 * spaces collapsed, at most 40 characters; "(vacío)" when blank.
	 */
	public static String reference(final String value) {
		if (value == null || value.isBlank())
			return "(vacío)";
		final String clean = value.replaceAll("[\\p{Cntrl}@]", " ").replaceAll("\\s+", " ").trim();
		return clean.length() > 40 ? clean.substring(0, 40) + "…" : clean;
	}

	/**
	 * The text for the user: the message of a failure meant for the user (functional, reconciliation
	 * or routing review), otherwise a generic text naming the stage and the log reference.
	 */
	public static String message(final Exception failure, final String stage, final String reference) {
		if (failure instanceof Functional || failure instanceof ShopifyOrderSnapshot.ReconciliationRequired
				|| failure instanceof ShopifyFlappRouting.ReviewRequired)
			return failure.getMessage().replace('@', ' ');
		return "No se pudo completar la etapa \"" + stage + "\". Referencia de soporte: " + reference + ".";
	}

	/** The log line: stage, reference and the whole cause chain. */
	public static String diagnostic(final Exception failure, final String stage, final String reference) {
		final StringBuilder text = new StringBuilder("Importación Shopify fallida en la etapa \"").append(stage)
				.append("\", referencia ").append(reference);
		for (Throwable cause = failure; cause != null; cause = cause.getCause())
			text.append(" | ").append(cause.getClass().getName()).append(": ").append(cause.getMessage());
		return text.toString();
	}
}
