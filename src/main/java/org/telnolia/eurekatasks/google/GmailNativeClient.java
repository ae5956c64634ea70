package org.telnolia.eurekatasks.google;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gmail REST calls (https://gmail.googleapis.com/gmail/v1/users/me) with a Bearer access token,
 * over the JDK's HTTP client, and the JSON exchange shared with the Google OAuth endpoints.
 */
public final class GmailNativeClient {

	private static final String BASE = "https://gmail.googleapis.com/gmail/v1/users/me";
	private static final Duration TIMEOUT = Duration.ofSeconds(60);

	private final String accessToken;

	public GmailNativeClient(String accessToken) {
		if (accessToken == null || accessToken.isBlank())
			throw new IllegalArgumentException("El token de acceso Gmail es obligatorio");
		this.accessToken = accessToken;
	}

	public JsonObject get(String path) {
		return get(path, Collections.emptyMap());
	}

	/** GET of a path under the mailbox with its query parameters in the map's order. */
	public JsonObject get(String path, Map<String, String> query) {
		var uri = new StringBuilder(BASE).append(path);
		var separator = '?';
		for (var entry : query.entrySet()) {
			uri.append(separator).append(enc(entry.getKey())).append('=').append(enc(entry.getValue()));
			separator = '&';
		}
		return sendJson(EurekaTasksGoogleOAuthService.httpClient(), request(uri.toString()).GET().build());
	}

	public JsonObject post(String path, JsonObject body) {
		return sendJson(EurekaTasksGoogleOAuthService.httpClient(), request(BASE + path)
			.header("Content-Type", "application/json; charset=UTF-8")
			.POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)).build());
	}

	private HttpRequest.Builder request(String uri) {
		return HttpRequest.newBuilder(URI.create(uri)).timeout(TIMEOUT).header("Accept", "application/json")
			.header("Authorization", "Bearer " + accessToken);
	}

	/** Name and value pairs in order; a pair whose value is null is left out. */
	public static Map<String, String> params(String... namesAndValues) {
		var values = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < namesAndValues.length; i += 2)
			if (namesAndValues[i + 1] != null)
				values.put(namesAndValues[i], namesAndValues[i + 1]);
		return values;
	}

	public static String enc(String value) {
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}

	/**
	 * Sends the request and returns its JSON object. A reply outside 2xx throws GmailApiException
	 * with the status code and Google's message ("HTTP 403: ..."); no reply at all throws
	 * IllegalStateException.
	 */
	public static JsonObject sendJson(HttpClient client, HttpRequest request) {
		HttpResponse<String> response;
		try {
			response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		} catch (InterruptedException exception) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Llamada a Google interrumpida", exception);
		} catch (IOException exception) {
			throw new IllegalStateException("No fue posible comunicarse con Google: " + exception.getMessage(), exception);
		}
		var body = response.body() == null ? "" : response.body();
		JsonElement json = null;
		try {
			json = body.isBlank() ? new JsonObject() : JsonParser.parseString(body);
		} catch (RuntimeException notJson) {
			// The text of the reply is kept for the error message below.
		}
		var status = response.statusCode();
		if (status < 200 || status >= 300)
			throw new GmailApiException(status, "Google respondió HTTP " + status + ": " + errorText(json, body));
		if (json == null || !json.isJsonObject())
			throw new IllegalStateException("Google no entregó un objeto JSON");
		return json.getAsJsonObject();
	}

	/** Gmail's error.message, else OAuth's error_description or error, else the raw text. */
	private static String errorText(JsonElement json, String body) {
		if (json != null && json.isJsonObject()) {
			var object = json.getAsJsonObject();
			if (object.has("error") && object.get("error").isJsonObject()
					&& object.getAsJsonObject("error").has("message"))
				return object.getAsJsonObject("error").get("message").getAsString();
			if (object.has("error_description"))
				return object.get("error_description").getAsString();
			if (object.has("error") && object.get("error").isJsonPrimitive())
				return object.get("error").getAsString();
		}
		return body.length() > 500 ? body.substring(0, 500) : body;
	}

	/** A reply of Google outside 2xx. */
	public static final class GmailApiException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public final int statusCode;

		public GmailApiException(int statusCode, String message) {
			super(message);
			this.statusCode = statusCode;
		}
	}
}
