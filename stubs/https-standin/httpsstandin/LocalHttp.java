/*
 * Plumbing shared by the stand-in servers that HttpsStandin routes names to (each a
 * com.sun.net.httpserver.HttpServer in its own stubs/<name> folder): reading a query or form body,
 * and answering with a JSON body.
 */
package httpsstandin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.SortedMap;
import java.util.TreeMap;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;

public class LocalHttp {
	/** The name and value pairs of a query or form body (none for null), in name order. */
	public static SortedMap<String, String> form(String text) {
		SortedMap<String, String> values = new TreeMap<>();
		if (text != null)
			for (String pair : text.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0)
					values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		return values;
	}

	/** Answers with the status and the body as application/json. */
	public static void json(HttpExchange exchange, int status, JsonElement body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
