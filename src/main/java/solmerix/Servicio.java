package solmerix;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.liquid_technologies.ltxmllib12.XmlObjectBase;

import TelraNia.SiiDte.BOLETADefType;
import TelraNia.SiiDte.SiiCol;

/**
 * Client of the DTE gateway. Every operation is a POST of a JSON body to {apiURL}/{operation}
 * with the key in the AuthKey header; every answer is a JSON object that carries a
 * ResultadoServicio. No operation throws: a call that fails comes back with Estado -1, a
 * description and the text of the original exception.
 */
public class Servicio
{
	private static final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
	private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd")
			.registerTypeHierarchyAdapter(XmlObjectBase.class, (JsonSerializer<XmlObjectBase>) Servicio::elemento)
			.create();

	private final String apiURL;
	private final String apiAuth;

	public Servicio(String apiURL, String apiAuth)
	{
		this.apiURL = apiURL;
		this.apiAuth = apiAuth;
	}

	/** Page pagina (from 1) of the documents of grupo in ambiente that match consulta. */
	public ResultadoDocumentos BuscarDocumentos(String ambiente, GrupoBusqueda grupo, String consulta, int pagina, int itemsPorPagina)
	{
		Map<String, Object> cuerpo = new LinkedHashMap<>();
		cuerpo.put("Ambiente", ambiente);
		cuerpo.put("Grupo", grupo);
		cuerpo.put("Consulta", consulta);
		cuerpo.put("Pagina", pagina);
		cuerpo.put("ItemsPorPagina", itemsPorPagina);
		return llamar("BuscarDocumentos", cuerpo, ResultadoDocumentos.class);
	}

	/** The XML of the document of grupo with that issuer, type and folio. */
	public ResultadoXml ObtenerXml(String ambiente, GrupoBusqueda grupo, String rutEmisor, int tipoDTE, long folio)
	{
		Map<String, Object> cuerpo = new LinkedHashMap<>();
		cuerpo.put("Ambiente", ambiente);
		cuerpo.put("Grupo", grupo);
		cuerpo.put("RUTEmisor", rutEmisor);
		cuerpo.put("TipoDTE", tipoDTE);
		cuerpo.put("Folio", folio);
		return llamar("ObtenerXml", cuerpo, ResultadoXml.class);
	}

	public ResultadoObtenerFactorings ObtenerFactorings()
	{
		return llamar("ObtenerFactorings", new JsonObject(), ResultadoObtenerFactorings.class);
	}

	public ResultadoServicio GenerarAec(GeneraAECRequest request)
	{
		return llamar("GenerarAec", request, ResultadoServicio.class);
	}

	/**
	 * Sends a boleta to be stamped. The tree travels as JSON under "DTE"; on success the answer
	 * carries its TED and the PDF417 text.
	 */
	public ResultadoEnvioDocumento EnviarDocumento(BOLETADefType documento, String ambiente, String fchResol, int nroResol, int tipoPdf417)
	{
		Map<String, Object> cuerpo = new LinkedHashMap<>();
		cuerpo.put("Ambiente", ambiente);
		cuerpo.put("FchResol", fchResol);
		cuerpo.put("NroResol", nroResol);
		cuerpo.put("TipoPdf417", tipoPdf417);
		cuerpo.put("DTE", documento);
		return llamar("EnviarDocumento", cuerpo, ResultadoEnvioDocumento.class);
	}

	/**
	 * Posts the body and reads the answer as tipo. When the call fails or the answer carries no
	 * ResultadoServicio, reads one with Estado -1 instead.
	 */
	private <T> T llamar(String operacion, Object cuerpo, Class<T> tipo)
	{
		try
		{
			HttpRequest request = HttpRequest.newBuilder(URI.create(apiURL + "/" + operacion))
					.timeout(Duration.ofSeconds(60))
					.header("Content-Type", "application/json")
					.header("AuthKey", apiAuth)
					.POST(HttpRequest.BodyPublishers.ofString(gson.toJson(cuerpo)))
					.build();
			HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
			JsonObject respuesta = JsonParser.parseString(response.body()).getAsJsonObject();
			if (respuesta.get("ResultadoServicio") instanceof JsonObject)
				return leer(respuesta, tipo);
			throw new IllegalStateException("HTTP " + response.statusCode() + ": " + response.body());
		}
		catch (Exception e)
		{
			if (e instanceof InterruptedException)
				Thread.currentThread().interrupt();
			JsonObject resultado = new JsonObject();
			resultado.addProperty("Estado", -1);
			resultado.addProperty("Descripcion", "No se pudo completar la llamada " + operacion + " a " + apiURL);
			resultado.addProperty("ExcepcionOriginal", e.toString());
			JsonObject respuesta = new JsonObject();
			respuesta.add("ResultadoServicio", resultado);
			return leer(respuesta, tipo);
		}
	}

	/** GenerarAec answers with the ResultadoServicio alone; the others with the whole object. */
	private static <T> T leer(JsonObject respuesta, Class<T> tipo)
	{
		return gson.fromJson(tipo == ResultadoServicio.class ? respuesta.get("ResultadoServicio") : respuesta, tipo);
	}

	/**
	 * A bound element as JSON: one member per field that is set, named as its element (_rUTEmisor
	 * gives RUTEmisor). Repeated elements become arrays; dates and codes their XSD text.
	 */
	private static JsonElement elemento(XmlObjectBase elemento, Type tipo, JsonSerializationContext contexto)
	{
		JsonObject json = new JsonObject();
		try
		{
			for (Class<?> c = elemento.getClass(); c != XmlObjectBase.class; c = c.getSuperclass())
				for (Field campo : c.getDeclaredFields())
				{
					if (Modifier.isStatic(campo.getModifiers()))
						continue;
					campo.setAccessible(true);
					Object valor = campo.get(elemento);
					String nombre = campo.getName();
					if (valor != null)
						json.add(Character.toUpperCase(nombre.charAt(1)) + nombre.substring(2), valor(valor, contexto));
				}
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
		return json;
	}

	private static JsonElement valor(Object valor, JsonSerializationContext contexto)
	{
		if (valor instanceof SiiCol)
		{
			JsonArray items = new JsonArray();
			for (int i = 0; i < ((SiiCol<?>) valor).count(); i++)
				items.add(valor(((SiiCol<?>) valor).getItem(i), contexto));
			return items;
		}
		if (valor instanceof XmlObjectBase || valor instanceof Number || valor instanceof Boolean || valor instanceof List)
			return contexto.serialize(valor);
		return new JsonPrimitive(valor.toString());
	}
}
