/*
 * Stand-in for the DTE gateway, the e-invoice service that solmerix.Servicio calls (the real one
 * is reached at http://<host>/api/Document or http://<host>/api/Core.svc/Core and cannot be had
 * here). It listens on 127.0.0.1 only, checks the AuthKey header, holds in memory the documents
 * and factoring companies of a JSON data file (stubs/dte-gateway/documentos.json) and answers the
 * operations of the client: BuscarDocumentos, ObtenerFactorings, GenerarAec and EnviarDocumento,
 * and of the vendor-invoice import: EstadoComercial (the commercial-claim state of a received
 * document) and ObtenerXml (a document's XML, built from the held fields and its Transporte).
 * Every operation is a POST of a JSON object to <any prefix>/<operation>; every answer carries a
 * ResultadoServicio with Estado 0 on success.
 *
 * Start: java dtegateway.DteGateway [port, default 5286] [key, default YOUR_API_AUTH] [data file]
 */
package dtegateway;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DteGateway {
	private static final Pattern TOKEN = Pattern.compile("[()\\[\\]:]|[^\\s()\\[\\]:]+");
	private static final Pattern FECHA = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})([T ].*)?");

	private final String clave;
	private final JsonArray documentos;
	private final JsonArray factorings;
	private final HttpServer server;

	public static void main(String[] args) throws IOException {
		int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 5286;
		String clave = args.length > 1 ? args[1] : "YOUR_API_AUTH";
		Path datos = Path.of(args.length > 2 ? args[2] : "stubs/dte-gateway/documentos.json");
		DteGateway gateway = new DteGateway(puerto, clave, datos);
		System.out.println("Gateway DTE de prueba en http://127.0.0.1:" + puerto + " con "
				+ gateway.documentos.size() + " documentos de " + datos + ". Ctrl-C para terminar.");
	}

	/** Loads the data file and starts listening on 127.0.0.1:puerto. */
	public DteGateway(int puerto, String clave, Path datos) throws IOException {
		this.clave = clave;
		JsonObject seed = JsonParser.parseString(Files.readString(datos)).getAsJsonObject();
		documentos = seed.getAsJsonArray("Documentos");
		factorings = seed.getAsJsonArray("Factorings");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		server.createContext("/", this::atender);
		server.start();
	}

	public void detener() {
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** One exchange at a time (the server's single dispatcher thread), so the store needs no lock. */
	private void atender(HttpExchange exchange) throws IOException {
		String ruta = exchange.getRequestURI().getPath();
		String operacion = ruta.substring(ruta.lastIndexOf('/') + 1);
		int codigo = 200;
		JsonObject respuesta;
		try {
			JsonObject pedido = null;
			if (clave.equals(exchange.getRequestHeaders().getFirst("AuthKey")))
				pedido = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
						StandardCharsets.UTF_8)).getAsJsonObject();
			if (pedido == null) {
				codigo = 401;
				respuesta = resultado(401, "No autorizado: clave de acceso inválida", "");
			} else if (operacion.equals("BuscarDocumentos"))
				respuesta = buscar(pedido);
			else if (operacion.equals("ObtenerFactorings")) {
				respuesta = resultado(0, "OK", "");
				respuesta.add("Factorings", factorings);
			} else if (operacion.equals("GenerarAec"))
				respuesta = generarAec(pedido);
			else if (operacion.equals("EnviarDocumento"))
				respuesta = enviar(pedido);
			else if (operacion.equals("EstadoComercial"))
				respuesta = estadoComercial(pedido);
			else if (operacion.equals("ObtenerXml"))
				respuesta = xml(pedido);
			else {
				codigo = 404;
				respuesta = resultado(404, "Operación desconocida: " + operacion, "");
			}
		} catch (RuntimeException e) {
			codigo = 400;
			respuesta = resultado(400, "Solicitud inválida para " + operacion, e.toString());
		}
		byte[] cuerpo = respuesta.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(codigo, cuerpo.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(cuerpo);
		}
	}

	private static JsonObject resultado(int estado, String descripcion, String excepcion) {
		JsonObject resultado = new JsonObject();
		resultado.addProperty("Estado", estado);
		resultado.addProperty("Descripcion", descripcion);
		resultado.addProperty("ExcepcionOriginal", excepcion);
		JsonObject respuesta = new JsonObject();
		respuesta.add("ResultadoServicio", resultado);
		return respuesta;
	}

	/** Filters by Ambiente, Grupo and Consulta, sorts by receipt time and folio, answers page Pagina. */
	private JsonObject buscar(JsonObject pedido) {
		String ambiente = texto(pedido, "Ambiente");
		String grupo = texto(pedido, "Grupo");
		int pagina = pedido.get("Pagina").getAsInt();
		int porPagina = pedido.get("ItemsPorPagina").getAsInt();
		if (pagina < 1 || porPagina < 1)
			return resultado(2, "Pagina e ItemsPorPagina deben ser mayores que 0", "");
		Predicate<JsonObject> filtro;
		try {
			filtro = new Consulta(texto(pedido, "Consulta")).leer();
		} catch (IllegalArgumentException e) {
			return resultado(3, "Consulta inválida: " + e.getMessage(), "");
		}
		List<JsonObject> hallados = new ArrayList<>();
		for (JsonElement e : documentos) {
			JsonObject doc = e.getAsJsonObject();
			if (ambiente.equals(texto(doc, "Ambiente")) && grupo.equals(texto(doc, "Grupo")) && filtro.test(doc))
				hallados.add(doc);
		}
		hallados.sort(Comparator.comparing((JsonObject d) -> texto(d, "TimeStamp"))
				.thenComparingLong(d -> d.get("Folio").getAsLong()));
		JsonObject respuesta = resultado(0, "OK", "");
		respuesta.addProperty("TotalDocumentos", hallados.size());
		respuesta.addProperty("TotalPages", (hallados.size() + porPagina - 1) / porPagina);
		JsonArray pag = new JsonArray();
		hallados.stream().skip((long) (pagina - 1) * porPagina).limit(porPagina).forEach(pag::add);
		respuesta.add("Documentos", pag);
		return respuesta;
	}

	/**
	 * Assigns an issued document to a registered factoring company. A document already assigned
	 * needs the previous AEC.
	 */
	private JsonObject generarAec(JsonObject pedido) {
		String rut = texto(pedido, "Rut");
		int tipo = pedido.get("Tipo").getAsInt();
		long folio = pedido.get("Folio").getAsLong();
		String factoring = texto(pedido, "FactoringRut");
		JsonObject doc = emitido(texto(pedido, "Ambiente"), rut, tipo, folio);
		if (doc == null)
			return resultado(4, "No existe el documento emitido tipo " + tipo + " folio " + folio + " de " + rut, "");
		if (tipo != 33 && tipo != 34 && tipo != 43 && tipo != 46)
			return resultado(5, "El tipo de documento " + tipo + " no es cedible", "");
		boolean registrado = false;
		for (JsonElement f : factorings)
			registrado |= texto(f.getAsJsonObject(), "RUT").equalsIgnoreCase(factoring);
		if (!registrado)
			return resultado(6, "El factoring '" + factoring + "' no está registrado", "");
		if (fecha(texto(pedido, "UltimoVencimiento")) == null)
			return resultado(7, "UltimoVencimiento no es una fecha aaaa-mm-dd", "");
		if (doc.has("Cesionario") && texto(pedido, "AecPrevioEnBase64").isBlank())
			return resultado(8, "El documento ya fue cedido a " + texto(doc, "Cesionario") + "; falta el AEC previo", "");
		doc.addProperty("Cesionario", factoring);
		doc.addProperty("UltimoVencimiento", texto(pedido, "UltimoVencimiento"));
		return resultado(0, "Documento cedido a " + factoring, "");
	}

	/**
	 * Takes a boleta (39 or 41) with a positive folio not yet issued and at least one Detalle,
	 * holds it under Emitidos and answers its stamp (TED) and the PDF417 text (Base64 of the TED).
	 */
	private JsonObject enviar(JsonObject pedido) {
		JsonObject doc = pedido.getAsJsonObject("DTE").getAsJsonObject("Documento");
		JsonObject encabezado = doc.getAsJsonObject("Encabezado");
		JsonObject id = encabezado.getAsJsonObject("IdDoc");
		JsonObject emisor = encabezado.getAsJsonObject("Emisor");
		JsonObject receptor = encabezado.getAsJsonObject("Receptor");
		JsonObject totales = encabezado.getAsJsonObject("Totales");
		JsonArray detalle = doc.getAsJsonArray("Detalle");
		int tipo = id.get("TipoDTE").getAsInt();
		long folio = id.get("Folio").getAsLong();
		String ambiente = texto(pedido, "Ambiente");
		if (tipo != 39 && tipo != 41)
			return resultado(10, "Solo se reciben boletas (39, 41), no el tipo " + tipo, "");
		if (folio < 1)
			return resultado(11, "El folio debe ser mayor que 0", "");
		if (detalle == null || detalle.isEmpty())
			return resultado(12, "El documento no tiene Detalle", "");
		if (emitido(ambiente, texto(emisor, "RUTEmisor"), tipo, folio) != null)
			return resultado(13, "El folio " + folio + " del tipo " + tipo + " ya fue emitido", "");
		String ahora = LocalDateTime.now().withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
		String ted = "<TED version=\"1.0\"><DD><RE>" + texto(emisor, "RUTEmisor") + "</RE><TD>" + tipo + "</TD><F>"
				+ folio + "</F><FE>" + texto(id, "FchEmis") + "</FE><RR>" + texto(receptor, "RUTRecep") + "</RR><RSR>"
				+ xml(texto(receptor, "RznSocRecep"), 40) + "</RSR><MNT>" + texto(totales, "MntTotal") + "</MNT><IT1>"
				+ xml(texto(detalle.get(0).getAsJsonObject(), "NmbItem"), 40) + "</IT1><TSTED>" + ahora
				+ "</TSTED></DD></TED>";
		JsonObject nuevo = new JsonObject();
		nuevo.addProperty("Ambiente", ambiente);
		nuevo.addProperty("Grupo", "Emitidos");
		nuevo.addProperty("TimeStamp", ahora);
		nuevo.addProperty("TipoDTE", tipo);
		nuevo.addProperty("Folio", folio);
		nuevo.addProperty("FchEmis", texto(id, "FchEmis"));
		nuevo.addProperty("RUTRecep", texto(receptor, "RUTRecep"));
		nuevo.addProperty("RznSoc", texto(receptor, "RznSocRecep"));
		for (String campo : new String[] { "RUTEmisor", "CmnaOrigen" })
			nuevo.addProperty(campo, texto(emisor, campo));
		for (String monto : new String[] { "MntExe", "IVA", "MntTotal" })
			nuevo.addProperty(monto, texto(totales, monto));
		documentos.add(nuevo);
		JsonObject respuesta = resultado(0, "Documento recibido", "");
		respuesta.addProperty("TED", ted);
		respuesta.addProperty("PDF417", Base64.getEncoder().encodeToString(ted.getBytes(StandardCharsets.ISO_8859_1)));
		return respuesta;
	}

	/** The last commercial action on a received document (ClaimAction, "" if none) and its date. */
	private JsonObject estadoComercial(JsonObject pedido) {
		JsonObject doc = documento("Recibidos", texto(pedido, "Ambiente"), texto(pedido, "RUTEmisor"),
				pedido.get("TipoDTE").getAsInt(), pedido.get("Folio").getAsLong());
		if (doc == null)
			return resultado(4, "No existe el documento recibido", "");
		JsonObject respuesta = resultado(0, "OK", "");
		respuesta.addProperty("ClaimAction", texto(doc, "ClaimAction"));
		respuesta.addProperty("FchRespComercial", texto(doc, "FchRespComercial"));
		return respuesta;
	}

	/** The DTE XML of a held document: IdDoc, Emisor, Receptor, its Transporte if any, and Totales. */
	private JsonObject xml(JsonObject pedido) {
		JsonObject doc = documento(texto(pedido, "Grupo"), texto(pedido, "Ambiente"), texto(pedido, "RUTEmisor"),
				pedido.get("TipoDTE").getAsInt(), pedido.get("Folio").getAsLong());
		if (doc == null)
			return resultado(4, "No existe el documento", "");
		StringBuilder x = new StringBuilder("<DTE version=\"1.0\"><Documento><Encabezado><IdDoc><TipoDTE>")
				.append(texto(doc, "TipoDTE")).append("</TipoDTE><Folio>").append(texto(doc, "Folio"))
				.append("</Folio><FchEmis>").append(texto(doc, "FchEmis")).append("</FchEmis></IdDoc><Emisor><RUTEmisor>")
				.append(texto(doc, "RUTEmisor")).append("</RUTEmisor><RznSoc>").append(xml(texto(doc, "RznSoc"), 100))
				.append("</RznSoc><CmnaOrigen>").append(xml(texto(doc, "CmnaOrigen"), 20))
				.append("</CmnaOrigen></Emisor><Receptor><RUTRecep>").append(texto(doc, "RUTRecep")).append("</RUTRecep></Receptor>");
		if (doc.has("Transporte")) {
			JsonObject t = doc.getAsJsonObject("Transporte");
			x.append("<Transporte><Patente>").append(xml(texto(t, "Patente"), 8)).append("</Patente><RUTTrans>")
					.append(texto(t, "RUTTrans")).append("</RUTTrans><Chofer><RUTChofer>").append(texto(t, "RUTChofer"))
					.append("</RUTChofer><NombreChofer>").append(xml(texto(t, "NombreChofer"), 30))
					.append("</NombreChofer></Chofer></Transporte>");
		}
		x.append("<Totales>");
		for (String monto : new String[] { "MntNeto", "MntExe", "IVA", "MntTotal" })
			if (!texto(doc, monto).isEmpty())
				x.append('<').append(monto).append('>').append(texto(doc, monto)).append("</").append(monto).append('>');
		x.append("</Totales></Encabezado></Documento></DTE>");
		JsonObject respuesta = resultado(0, "OK", "");
		respuesta.addProperty("XML", x.toString());
		return respuesta;
	}

	/** The issued document held with that key, or null. */
	private JsonObject emitido(String ambiente, String rut, int tipo, long folio) {
		return documento("Emitidos", ambiente, rut, tipo, folio);
	}

	/** The document of grupo held with that key, or null. */
	private JsonObject documento(String grupo, String ambiente, String rut, int tipo, long folio) {
		for (JsonElement e : documentos) {
			JsonObject d = e.getAsJsonObject();
			if (texto(d, "Grupo").equals(grupo) && texto(d, "Ambiente").equals(ambiente)
					&& texto(d, "RUTEmisor").equalsIgnoreCase(rut) && d.get("TipoDTE").getAsInt() == tipo
					&& d.get("Folio").getAsLong() == folio)
				return d;
		}
		return null;
	}

	/** Text escaped for XML and cut to at most n characters, as the TED fields are. */
	private static String xml(String s, int n) {
		return s.substring(0, Math.min(n, s.length())).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Member as text, "" when absent or null. */
	private static String texto(JsonObject o, String campo) {
		JsonElement e = o.get(campo);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	/** Field of a held document by name in any case; created is the receipt time (TimeStamp). */
	private static String valor(JsonObject doc, String campo) {
		String nombre = campo.equalsIgnoreCase("created") ? "TimeStamp" : campo;
		for (String k : doc.keySet())
			if (k.equalsIgnoreCase(nombre) && !doc.get(k).isJsonNull())
				return doc.get(k).getAsString();
		return null;
	}

	/** Date part of y-M-d text with or without padding and time, or null. */
	private static LocalDate fecha(String s) {
		Matcher m = FECHA.matcher(s.trim());
		if (!m.matches())
			return null;
		try {
			return LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Compares as dates when both are dates, as numbers when both are numbers, else as text in any case. */
	private static int comparar(String a, String b) {
		LocalDate fa = fecha(a), fb = fecha(b);
		if (fa != null && fb != null)
			return fa.compareTo(fb);
		try {
			return new BigDecimal(a.replace(',', '.')).compareTo(new BigDecimal(b.replace(',', '.')));
		} catch (NumberFormatException e) {
			return a.compareToIgnoreCase(b);
		}
	}

	/**
	 * Query: or := and ("OR" and)*; and := unary ("AND" unary)*; unary := "NOT" unary | "(" or ")" |
	 * field ":" value | field ":" "[" low "TO" high "]" (inclusive). An empty query matches all.
	 */
	private static final class Consulta {
		private final List<String> t = new ArrayList<>();
		private int i;

		Consulta(String texto) {
			Matcher m = TOKEN.matcher(texto);
			while (m.find())
				t.add(m.group());
		}

		Predicate<JsonObject> leer() {
			Predicate<JsonObject> p = t.isEmpty() ? d -> true : o();
			if (i < t.size())
				throw new IllegalArgumentException("sobra '" + t.get(i) + "'");
			return p;
		}

		private Predicate<JsonObject> o() {
			Predicate<JsonObject> p = y();
			while (acepta("OR"))
				p = p.or(y());
			return p;
		}

		private Predicate<JsonObject> y() {
			Predicate<JsonObject> p = unario();
			while (acepta("AND"))
				p = p.and(unario());
			return p;
		}

		private Predicate<JsonObject> unario() {
			if (acepta("NOT"))
				return unario().negate();
			if (acepta("(")) {
				Predicate<JsonObject> p = o();
				espera(")");
				return p;
			}
			String campo = siguiente(), desde, hasta;
			espera(":");
			if (acepta("[")) {
				desde = siguiente();
				espera("TO");
				hasta = siguiente();
				espera("]");
			} else
				desde = hasta = siguiente();
			return d -> {
				String v = valor(d, campo);
				return v != null && comparar(v, desde) >= 0 && comparar(v, hasta) <= 0;
			};
		}

		private boolean acepta(String token) {
			boolean esta = i < t.size() && t.get(i).equals(token);
			i += esta ? 1 : 0;
			return esta;
		}

		private void espera(String token) {
			if (!acepta(token))
				throw new IllegalArgumentException("se esperaba '" + token + "' en la posición " + (i + 1));
		}

		private String siguiente() {
			if (i >= t.size() || "()[]:".contains(t.get(i)))
				throw new IllegalArgumentException("falta un campo o valor en la posición " + (i + 1));
			return t.get(i++);
		}
	}
}
