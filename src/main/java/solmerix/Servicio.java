package solmerix;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Client of the DTE gateway. Every operation is a POST of a JSON body to {apiURL}/{operation}
 * with the key in the AuthKey header; every answer is a JSON object that carries a
 * ResultadoServicio. No operation throws: a call that fails comes back with Estado -1, a
 * description and the text of the original exception.
 */
public class Servicio
{
	private static final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
	private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();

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

	public ResultadoObtenerFactorings ObtenerFactorings()
	{
		return llamar("ObtenerFactorings", new JsonObject(), ResultadoObtenerFactorings.class);
	}

	public ResultadoServicio GenerarAec(GeneraAECRequest request)
	{
		return llamar("GenerarAec", request, ResultadoServicio.class);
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
			if (respuesta.has("ResultadoServicio"))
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
}
