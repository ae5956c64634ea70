package org.telnolia.ai.training;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Safelist;

/** Allow-list sanitizer of the HTML body of Eureka news. */
final class TrainingNewsHtml {
  private TrainingNewsHtml() {}

  /**
   * Keeps only text formatting, lists, tables, links and images with http(s) addresses; scripts,
   * styles, event attributes and other tags are removed. Returns null when neither text nor an
   * image remains.
   */
  static String sanitize(String html) {
    if (html == null) return null;
    String safe = Jsoup.clean(html, Safelist.relaxed()).trim();
    Element body = Jsoup.parseBodyFragment(safe).body();
    return body.text().isBlank() && body.select("img").isEmpty() ? null : safe;
  }
}
