package org.telnolia.apps.form.dashboard;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

/**
 * Rich text written in dashboards and Eureka Tasks: HTML reduced to an allow-list of formatting,
 * lists, tables, links and images, and the plain text of such HTML. jsoup does both.
 */
public final class ABIRichText {
	private static final Safelist ALLOWED = Safelist.relaxed();
	private static final Document.OutputSettings COMPACT = new Document.OutputSettings().prettyPrint(false);

	private ABIRichText() {
	}

	/** The HTML without scripts, styles, event handlers or other tags outside the allow-list; null stays null. */
	public static String sanitize(String html) {
		return html == null ? null : Jsoup.clean(html, "", ALLOWED, COMPACT);
	}

	/** The text a reader sees in the HTML, with whitespace collapsed; null gives an empty text. */
	public static String plainText(String html) {
		return html == null ? "" : Jsoup.parse(html).text();
	}
}
