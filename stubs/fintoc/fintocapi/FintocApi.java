/*
 * Stand-in for the Fintoc API (https://api.fintoc.com/v1), the bank-data service that FintocModel
 * calls for EKProcessImportFintocTransaction; it is reached through stubs/https-standin, the real
 * one cannot be had here. It listens on 127.0.0.1 only, checks the secret key in the Authorization
 * header and holds the links, accounts and movements of a JSON data file
 * (stubs/fintoc/fintoc.json). It answers:
 *   GET /v1/links/{link_token}: the link with its institution and accounts;
 *   GET /v1/accounts/{id}/movements?link_token=&per_page=&page=: the movements of an account of
 *   that link, newest first, per_page at a time (default 30, at most 300), with a Link header
 *   naming the next page while there is one.
 *
 * Start: java fintocapi.FintocApi [port, default 0: a free one] [key, default YOUR_FINTOC_API_KEY] [data file]
 */
package fintocapi;

import static httpsstandin.LocalHttp.form;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class FintocApi {
	private final String clave;
	private final JsonArray links;
	private final HttpServer server;

	public static void main(String[] args) throws IOException {
		Path datos = Path.of(args.length > 2 ? args[2] : "stubs/fintoc/fintoc.json");
		FintocApi api = new FintocApi(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				args.length > 1 ? args[1] : "YOUR_FINTOC_API_KEY", datos);
		System.out.println("Fintoc de prueba en http://127.0.0.1:" + api.port() + "/v1 con " + api.links.size()
				+ " enlaces de " + datos + ". Ctrl-C para terminar.");
	}

	/** Loads the data file and starts listening on 127.0.0.1:puerto (0 for a free port). */
	public FintocApi(int puerto, String clave, Path datos) throws IOException {
		this.clave = clave;
		links = JsonParser.parseString(Files.readString(datos)).getAsJsonObject().getAsJsonArray("links");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		server.createContext("/v1/", this::atender);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void atender(HttpExchange exchange) throws IOException {
		String[] ruta = exchange.getRequestURI().getPath().split("/");
		Map<String, String> parametros = form(exchange.getRequestURI().getRawQuery());
		int codigo = 200;
		JsonElement respuesta;
		if (!clave.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			codigo = 401;
			respuesta = error("authentication_error", "invalid_api_key", "Clave secreta inválida");
		} else if (ruta.length == 4 && ruta[2].equals("links") && link(ruta[3]) != null) {
			JsonObject link = link(ruta[3]).deepCopy();
			for (JsonElement cuenta : link.getAsJsonArray("accounts"))
				cuenta.getAsJsonObject().remove("movements");
			respuesta = link;
		} else if (ruta.length == 5 && ruta[2].equals("accounts") && ruta[4].equals("movements")
				&& cuenta(link(parametros.get("link_token")), ruta[3]) != null) {
			int porPagina = Math.min(300, Integer.parseInt(parametros.getOrDefault("per_page", "30")));
			int pagina = Integer.parseInt(parametros.getOrDefault("page", "1"));
			List<JsonObject> movimientos = new ArrayList<>();
			for (JsonElement m : cuenta(link(parametros.get("link_token")), ruta[3]).getAsJsonArray("movements"))
				movimientos.add(m.getAsJsonObject());
			movimientos.sort(Comparator.comparing((JsonObject m) -> m.get("post_date").getAsString()).reversed());
			JsonArray pag = new JsonArray();
			movimientos.stream().skip((long) (pagina - 1) * porPagina).limit(porPagina).forEach(pag::add);
			if ((long) pagina * porPagina < movimientos.size())
				exchange.getResponseHeaders().set("Link", "<https://api.fintoc.com" + exchange.getRequestURI().getPath()
						+ "?link_token=" + parametros.get("link_token") + "&per_page=" + porPagina + "&page=" + (pagina + 1)
						+ ">; rel=\"next\"");
			respuesta = pag;
		} else {
			codigo = 404;
			respuesta = error("invalid_request_error", "missing_resource", "No existe " + exchange.getRequestURI().getPath());
		}
		byte[] cuerpo = respuesta.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(codigo, cuerpo.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(cuerpo);
		}
	}

	/** The link with that token, or null. */
	private JsonObject link(String token) {
		for (JsonElement l : links)
			if (l.getAsJsonObject().get("link_token").getAsString().equals(token))
				return l.getAsJsonObject();
		return null;
	}

	/** The account of the link with that id, or null. */
	private static JsonObject cuenta(JsonObject link, String id) {
		if (link != null)
			for (JsonElement c : link.getAsJsonArray("accounts"))
				if (c.getAsJsonObject().get("id").getAsString().equals(id))
					return c.getAsJsonObject();
		return null;
	}

	private static JsonObject error(String tipo, String codigo, String mensaje) {
		JsonObject detalle = new JsonObject();
		detalle.addProperty("type", tipo);
		detalle.addProperty("code", codigo);
		detalle.addProperty("message", mensaje);
		JsonObject error = new JsonObject();
		error.add("error", detalle);
		return error;
	}
}
