/*
 * Stand-in for the public current sources that RefreshTrainingCurrent reads over fixed https://
 * names (not reachable here): the METAR weather reports of aviationweather.gov and the headline
 * feeds of news.google.com.
 * It is a plain HTTP server on 127.0.0.1 that the HTTPS stand-in (stubs/https-standin) routes those
 * names to, and it answers from a JSON data file (stubs/public-sources/sources.json):
 * - GET /api/data/metar?ids=<station>&format=json: the station's report observed at the start of the
 *   current hour (obsTime, and the time group of rawOb), or [] for a station the file lacks;
 * - GET /rss/headlines/section/topic/<TOPIC>: RSS 2.0 with the topic's headlines, published one,
 *   two, ... hours before the stand-in started (the same times on every request).
 *
 * Start: java publicsources.PublicSources [port, default 8089] [data file]
 */
package publicsources;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PublicSources {
	private final JsonObject data;
	private final HttpServer server;
	private final Instant started = Instant.now();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		Path file = Path.of(args.length > 1 ? args[1] : "stubs/public-sources/sources.json");
		PublicSources sources = new PublicSources(port, file);
		System.out.println("Fuentes públicas de prueba en http://127.0.0.1:" + sources.port() + " con " + file
				+ ". Ctrl-C para terminar.");
	}

	/** Loads the data file and starts listening on 127.0.0.1:port (0 takes a free port). */
	public PublicSources(int port, Path file) throws IOException {
		data = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getQuery();
			if (path.equals("/api/data/metar") && query != null && query.matches("ids=[A-Z0-9]{4}&format=json")) {
				String station = query.substring(4, 8);
				JsonArray reports = new JsonArray();
				JsonObject known = data.getAsJsonObject("metar").getAsJsonObject(station);
				if (known != null) {
					Instant observed = Instant.now().truncatedTo(ChronoUnit.HOURS);
					JsonObject report = known.deepCopy();
					report.remove("body");
					report.addProperty("icaoId", station);
					report.addProperty("obsTime", observed.getEpochSecond());
					report.addProperty("rawOb", "METAR " + station + " "
							+ DateTimeFormatter.ofPattern("ddHHmm").withZone(ZoneOffset.UTC).format(observed) + "Z "
							+ known.get("body").getAsString());
					reports.add(report);
				}
				reply(exchange, 200, "application/json", reports.toString());
			} else if (path.startsWith("/rss/headlines/section/topic/")) {
				String topic = path.substring(29);
				JsonArray headlines = data.getAsJsonObject("news").getAsJsonArray(topic);
				if (headlines == null) {
					reply(exchange, 404, "text/plain", "unknown topic " + topic);
					return;
				}
				StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
						+ "<title>" + topic + "</title>");
				for (int i = 0; i < headlines.size(); i++)
					rss.append("<item><title>").append(escape(headlines.get(i).getAsString()))
							.append("</title><link>https://news.google.com/articles/").append(topic.toLowerCase()).append('-')
							.append(i + 1).append("</link><pubDate>")
							.append(DateTimeFormatter.RFC_1123_DATE_TIME.format(
									started.minus(i + 1, ChronoUnit.HOURS).atOffset(ZoneOffset.UTC)))
							.append("</pubDate></item>");
				reply(exchange, 200, "application/rss+xml", rss.append("</channel></rss>").toString());
			} else {
				reply(exchange, 404, "text/plain", "unknown path " + path);
			}
		} catch (RuntimeException invalid) {
			reply(exchange, 400, "text/plain", "invalid request: " + invalid.getMessage());
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
