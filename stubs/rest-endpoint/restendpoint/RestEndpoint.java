/*
 * Stand-in for a customer's private REST API (and, with stubs/flapp/flapp.json, for Flapp's): it
 * serves the JSON resources of a data file (path -> body) to GET requests that carry every header
 * set with require() (for example "Authorization: Bearer <token>" or an API key), answers 401
 * without them and 404 for an unknown path. It listens on 127.0.0.1 only; the API's name reaches it
 * through stubs/https-standin.
 *
 * Start: java restendpoint.RestEndpoint [port, 0 for any] [data file] [Header=value]...
 */
package restendpoint;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RestEndpoint {
	private final JsonObject resources;
	private final Map<String, String> required = new ConcurrentHashMap<>();
	private final HttpServer server;

	public static void main(String[] args) throws IOException {
		RestEndpoint endpoint = new RestEndpoint(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				Path.of(args.length > 1 ? args[1] : "stubs/rest-endpoint/resources.json"));
		for (int i = 2; i < args.length; i++)
			endpoint.require(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		System.out.println("API REST de prueba en http://127.0.0.1:" + endpoint.port() + " con "
				+ endpoint.resources.keySet() + ". Ctrl-C para terminar.");
	}

	public RestEndpoint(int port, Path data) throws IOException {
		resources = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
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

	/** Every request must carry this header with exactly this value. */
	public RestEndpoint require(String header, String value) {
		required.put(header, value);
		return this;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			for (Map.Entry<String, String> header : required.entrySet())
				if (!header.getValue().equals(exchange.getRequestHeaders().getFirst(header.getKey()))) {
					reply(exchange, 401, "{\"error\":\"unauthorized\"}");
					return;
				}
			String path = exchange.getRequestURI().getPath();
			if (!exchange.getRequestMethod().equals("GET"))
				reply(exchange, 405, "{\"error\":\"method not allowed\"}");
			else if (!resources.has(path))
				reply(exchange, 404, "{\"error\":\"not found\"}");
			else
				reply(exchange, 200, resources.get(path).toString());
		}
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
