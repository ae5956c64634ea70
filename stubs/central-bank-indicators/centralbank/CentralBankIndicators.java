/*
 * Stand-in for the central bank indicators services that EKProcessCentralBankIndicators calls at
 * https://mindicador.cl/api/ and, as its backup, https://findic.cl/api/ (both reached through
 * stubs/https-standin; the real services cannot be had here). It listens on 127.0.0.1 only, holds
 * the daily values of the indicators of a JSON data file (stubs/central-bank-indicators/
 * indicadores.json) and answers GET /api/{indicator}/{dd-MM-yyyy} with that indicator's "serie"
 * for the day: one value, or none when the day has no value (the dollar and the euro have none
 * on weekends).
 *
 * Start: java centralbank.CentralBankIndicators [port, default 0: a free one] [data file]
 */
package centralbank;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CentralBankIndicators {
	private static final DateTimeFormatter DIA = DateTimeFormatter.ofPattern("dd-MM-uuuu");
	/** "fecha" is the day's midnight in Santiago, written in UTC as the real service does. */
	private static final ZoneId SANTIAGO = ZoneId.of("America/Santiago");

	private final JsonObject indicadores;
	private final HttpServer server;

	public static void main(String[] args) throws IOException {
		Path datos = Path.of(args.length > 1 ? args[1] : "stubs/central-bank-indicators/indicadores.json");
		CentralBankIndicators servicio = new CentralBankIndicators(args.length > 0 ? Integer.parseInt(args[0]) : 0, datos);
		System.out.println("Indicadores de prueba en http://127.0.0.1:" + servicio.port() + "/api/ con "
				+ servicio.indicadores.keySet() + " de " + datos + ". Ctrl-C para terminar.");
	}

	/** Loads the data file and starts listening on 127.0.0.1:puerto (0 for a free port). */
	public CentralBankIndicators(int puerto, Path datos) throws IOException {
		indicadores = JsonParser.parseString(Files.readString(datos)).getAsJsonObject();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		server.createContext("/api/", this::atender);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void atender(HttpExchange exchange) throws IOException {
		String[] partes = exchange.getRequestURI().getPath().split("/");
		int codigo = 200;
		JsonObject respuesta = new JsonObject();
		JsonObject indicador = partes.length == 4 && indicadores.has(partes[2]) ? indicadores.getAsJsonObject(partes[2]) : null;
		if (!exchange.getRequestMethod().equals("GET") || indicador == null) {
			codigo = 404;
			respuesta.addProperty("error", "Indicador no encontrado");
		} else {
			try {
				LocalDate dia = LocalDate.parse(partes[3], DIA);
				for (String campo : new String[] { "codigo", "nombre", "unidad_medida" })
					respuesta.add(campo, indicador.get(campo));
				JsonArray serie = new JsonArray();
				JsonObject valores = indicador.getAsJsonObject("valores");
				if (valores.has(dia.toString())) {
					JsonObject valor = new JsonObject();
					valor.addProperty("fecha", dia.atStartOfDay(SANTIAGO).toInstant().toString());
					valor.add("valor", valores.get(dia.toString()));
					serie.add(valor);
				}
				respuesta.add("serie", serie);
			} catch (DateTimeParseException e) {
				codigo = 400;
				respuesta.addProperty("error", "Fecha inválida, se espera dd-mm-aaaa: " + partes[3]);
			}
		}
		byte[] cuerpo = respuesta.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(codigo, cuerpo.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(cuerpo);
		}
	}
}
