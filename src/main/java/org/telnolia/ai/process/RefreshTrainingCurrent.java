/*
 * Fetches a weather report and three news feeds over HTTP and inserts them as System rows of
 * AJ_AI_TrainingCurrent. doIt stores the first METAR report, valid three hours from its
 * observation time, then parses each RSS feed in map order and stores up to ten recent items per
 * feed, each valid five days from publication. store skips rows already present, so the returned
 * counts cover only new rows. A failed request, an empty weather answer, or an item without a
 * required tag or with an unparseable date throws and ends the run.
 */
package org.telnolia.ai.process;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.json.JSONArray;
import org.json.JSONObject;
import org.spin.util.XMLUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Proceso System (FAWZI_REFRESH_CURRENT) que actualiza las fuentes públicas de actualidad: el METAR
 * de Santiago (SCEL) y los titulares de Chile, internacionales y de tecnología, en
 * AJ_AI_TrainingCurrent. El clima vale 3 horas y cada titular 5 días desde su publicación.
 */
public final class RefreshTrainingCurrent extends SvrProcess {
	/**
	 * Answers a JSON array of reports, and doIt reads only its first element.
	 */
	private static final String WEATHER_URL = "https://aviationweather.gov/api/data/metar?ids=SCEL&format=json";
	private static final String NEWS = "https://news.google.com/rss/headlines/section/topic/";
	private static final String NEWS_EDITION = "?hl=es-419&gl=CL&ceid=CL:es-419";
	/** News feed of each category. */
	private static final Map<String, String> NEWS_FEEDS = new LinkedHashMap<>();
	static {
		// The insertion order of the LinkedHashMap sets the order in which feeds are fetched, and
		// each key is stored as the row's Category.
		NEWS_FEEDS.put("CHILE", NEWS + "NATION" + NEWS_EDITION);
		NEWS_FEEDS.put("INTERNATIONAL", NEWS + "WORLD" + NEWS_EDITION);
		NEWS_FEEDS.put("TECHNOLOGY", NEWS + "TECHNOLOGY" + NEWS_EDITION);
	}
	/**
	 * Applies to both the connect timeout and the read timeout of every fetch.
	 */
	private static final int TIMEOUT_MILLIS = 10_000;
	/**
	 * Limits the items kept, not the items read, so items skipped as too old or in the future do
	 * not use up the quota.
	 */
	private static final int MAX_ITEMS_PER_FEED = 10;

	@Override
	protected void prepare() {
		// Sin parámetros que leer.
	}

	@Override
	protected String doIt() throws Exception {
		JSONArray reports = new JSONArray(fetch(WEATHER_URL));
		if (reports.isEmpty())
			throw new IllegalStateException("La fuente de clima no informó observaciones para SCEL.");
		JSONObject metar = reports.getJSONObject(0);
		// obsTime is epoch seconds, and the observation time is also the PublishedAt used to
		// detect duplicates.
		Instant observed = Instant.ofEpochSecond(metar.getLong("obsTime"));
		// A second run during the same observation stores nothing and reports 0.
		int weather = store("WEATHER", metar.getString("rawOb"), WEATHER_URL, observed, observed.plus(3, ChronoUnit.HOURS));
		int news = 0;
		// The lower bound is taken once for all feeds, while the future check reads the clock
		// again for each item.
		Instant oldest = Instant.now().minus(5, ChronoUnit.DAYS);
		for (Map.Entry<String, String> feed : NEWS_FEEDS.entrySet()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			XMLUtils.setDefaultFeatures(factory);
			NodeList items = factory.newDocumentBuilder()
					.parse(new ByteArrayInputStream(fetch(feed.getValue()).getBytes(StandardCharsets.UTF_8)))
					.getElementsByTagName("item");
			// kept also counts items that store skipped as duplicates, so a feed contributes at
			// most ten items per run whether or not they are new.
			for (int i = 0, kept = 0; i < items.getLength() && kept < MAX_ITEMS_PER_FEED; i++) {
				Element item = (Element) items.item(i);
				// pubDate must follow RFC 1123; any other form throws and aborts the whole run,
				// including the feeds not yet read.
				Instant published = ZonedDateTime.parse(text(item, "pubDate"), DateTimeFormatter.RFC_1123_DATE_TIME)
						.toInstant();
				// Only headlines of the last five days that are already out count as current.
				if (published.isBefore(oldest) || published.isAfter(Instant.now()))
					continue;
				kept++;
				news += store(feed.getKey(), text(item, "title"), text(item, "link"), published,
						published.plus(5, ChronoUnit.DAYS));
			}
		}
		return "Clima: " + weather + " nuevo, titulares: " + news + " nuevos";
	}

	/** Inserts one active published row unless the same category, source and time is stored; returns 1 when inserted. */
	private int store(String category, String title, String sourceUrl, Instant published, Instant validUntil) {
		// The weather text arrives untrimmed, so it is trimmed here, and the title is cut to its
		// first 500 characters.
		String headline = title.trim();
		// The insert runs only when no row with the same Category, SourceURL and PublishedAt
		// exists, and the affected-row count (0 or 1) is returned. Weather rows share one URL, so
		// for them only the observation time tells rows apart. The last three parameters feed the
		// NOT EXISTS check.
		return DB.executeUpdateEx("INSERT INTO adempiere.AJ_AI_TrainingCurrent (AJ_AI_TrainingCurrent_ID,AD_Client_ID,"
				+ "AD_Org_ID,IsActive,CreatedBy,UpdatedBy,Category,Title,SourceURL,PublishedAt,ValidUntil,IsPublished) "
				+ "SELECT ?,0,0,'Y',?,?,?,?,?,?,?,'Y' WHERE NOT EXISTS (SELECT 1 FROM adempiere.AJ_AI_TrainingCurrent "
				+ "WHERE Category=? AND SourceURL=? AND PublishedAt=?)",
				new Object[] { DB.getNextID(0, "AJ_AI_TrainingCurrent", get_TrxName()), getAD_User_ID(), getAD_User_ID(),
						category, headline.substring(0, Math.min(500, headline.length())), sourceUrl,
						Timestamp.from(published), Timestamp.from(validUntil), category, sourceUrl, Timestamp.from(published) },
				get_TrxName());
	}

	/**
	 * Only the first matching descendant is read, and a missing or blank value throws.
	 */
	private static String text(Element item, String tag) {
		NodeList nodes = item.getElementsByTagName(tag);
		if (nodes.getLength() == 0 || nodes.item(0).getTextContent().isBlank())
			throw new IllegalStateException("La fuente de titulares no informó " + tag + ".");
		return nodes.item(0).getTextContent().trim();
	}

	private static String fetch(String address) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestProperty("User-Agent", "Eureka-Fawzi/1.0");
			// Any status other than 200 throws, even another 2xx.
			if (connection.getResponseCode() != 200)
				throw new IllegalStateException("La fuente " + new URL(address).getHost() + " respondió "
						+ connection.getResponseCode() + ".");
			// The whole body is read and decoded as UTF-8, whatever charset the server declares.
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			connection.disconnect();
		}
	}
}
