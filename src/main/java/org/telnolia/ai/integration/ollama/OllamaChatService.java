package org.telnolia.ai.integration.ollama;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the Ollama server configured for the context's client (AD_SysConfig
 * EUREKA_AI_OLLAMA_URL): installed models, chat answers and embeddings.
 */
public final class OllamaChatService {

	/** What the server reports of one installed model. */
	public static final class ModelMetadata {
		private final String parameterSize;
		private final Long installedBytes;

		private ModelMetadata(String parameterSize, Long installedBytes) {
			this.parameterSize = parameterSize;
			this.installedBytes = installedBytes;
		}

		/** Parameter count as the server writes it, e.g. "8.0B"; null when not reported. */
		public String getParameterSize() {
			return parameterSize;
		}

		/** Size on disk in bytes; null when not reported. */
		public Long getInstalledBytes() {
			return installedBytes;
		}
	}

	private final Properties ctx;
	private final int connectTimeoutMs;
	private final int readTimeoutMs;

	public OllamaChatService(Properties ctx, int connectTimeoutMs, int readTimeoutMs) {
		this.ctx = ctx;
		this.connectTimeoutMs = connectTimeoutMs;
		this.readTimeoutMs = readTimeoutMs;
	}

	/** Installed models by technical name, with the parameter size and bytes that GET /api/tags reports. */
	public Map<String, ModelMetadata> listModelMetadata() throws IOException {
		JSONArray models = call(new OllamaModelCatalog().endpoint(ctx), "/api/tags", null).optJSONArray("models");
		Map<String, ModelMetadata> result = new LinkedHashMap<>();
		for (int i = 0; models != null && i < models.length(); i++) {
			JSONObject model = models.getJSONObject(i);
			String name = model.getString("name");
			JSONObject details = model.optJSONObject("details");
			result.put(name, new ModelMetadata(details == null ? null : details.optString("parameter_size", null),
					model.has("size") ? Long.valueOf(model.getLong("size")) : null));
		}
		return result;
	}

	/**
	 * Answers one prompt with the default model of the active catalog (the first chat model when
	 * none is marked default), thinking as the catalog says (POST /api/chat, no streaming).
	 */
	public String ask(String prompt) throws IOException {
		OllamaModelCatalog catalog = new OllamaModelCatalog();
		OllamaModelCatalog.ModelEntry chosen = null;
		for (OllamaModelCatalog.ModelEntry entry : catalog.list(ctx, true))
			if (entry.isChatCapable() && (chosen == null || (entry.isDefault() && !chosen.isDefault())))
				chosen = entry;
		if (chosen == null)
			throw new IllegalStateException("No hay un modelo de Pía activo para responder.");
		JSONObject request = new JSONObject().put("model", chosen.getTechnicalName()).put("stream", false)
				.put("think", catalog.isThinkingEnabled(ctx, chosen.getTechnicalName(), true))
				.put("messages", new JSONArray().put(new JSONObject().put("role", "user").put("content", prompt)));
		return call(chosen.getEndpoint(), "/api/chat", request).getJSONObject("message").optString("content", "");
	}

	/** One vector per text, computed by the given embedding model (POST /api/embed). */
	public List<double[]> embed(String endpoint, String model, List<String> texts) throws IOException {
		JSONArray vectors = call(endpoint, "/api/embed", new JSONObject().put("model", model)
				.put("input", new JSONArray(texts))).getJSONArray("embeddings");
		List<double[]> result = new ArrayList<>();
		for (int i = 0; i < vectors.length(); i++) {
			JSONArray vector = vectors.getJSONArray(i);
			double[] values = new double[vector.length()];
			for (int j = 0; j < values.length; j++)
				values[j] = vector.getDouble(j);
			result.add(values);
		}
		return result;
	}

	/** GET when body is null, else POST of the JSON body; the answer must be a 2xx JSON object. */
	private JSONObject call(String endpoint, String path, JSONObject body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + path).openConnection();
		try {
			connection.setConnectTimeout(connectTimeoutMs);
			connection.setReadTimeout(readTimeoutMs);
			connection.setRequestProperty("Accept", "application/json");
			if (body != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = connection.getResponseCode();
			if (status < 200 || status >= 300)
				throw new IOException("Ollama respondió " + status + " a " + path);
			try (InputStream in = connection.getInputStream()) {
				return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} finally {
			connection.disconnect();
		}
	}
}
