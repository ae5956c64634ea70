/* Stand-in for the commercial Liquid XML runtime (ltxmllib12), which no registry serves: only what
 * the generated TelraNia.SiiDte classes call, written from those callers. */
package com.liquid_technologies.ltxmllib12;

/** The XSD whiteSpace rules that setters apply before checking a value. */
public final class WhitespaceUtils {
	private WhitespaceUtils() {
	}

	/** XSD collapse: every run of tab, CR, LF and space becomes one space, then both ends are trimmed. */
	public static String collapse(String value) {
		return value == null ? null : value.replaceAll("[\\t\\r\\n ]+", " ").replaceAll("^ | $", "");
	}

	/** XSD preserve: the value is kept as given. */
	public static String preserve(String value) {
		return value;
	}
}
