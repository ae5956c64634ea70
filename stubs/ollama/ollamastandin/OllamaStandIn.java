/*
 * Stand-in for an Ollama server (the local LLM runtime that the AI assistant and the help desk
 * call; the real one is not available here). It listens on 127.0.0.1 only and answers the calls of
 * org.telnolia.ai.integration.ollama.OllamaChatService:
 * - GET /api/tags: the installed models of a JSON data file (stubs/ollama/models.json);
 * - POST /api/chat: a non-streamed answer computed from the last user message: the text between
 *   <<< and >>> when the message holds a draft, else the line under "CONOCIMIENTO AUTORIZADO:" that
 *   shares the most words with the question above it (the conversation after "HISTORIAL:", else the
 *   whole text), as "CONFIANZA: 95\nRESPUESTA: <line>", else NO_SE;
 * - POST /api/embed: one vector per input, its distinct words hashed into 64 dimensions.
 * Chat and embed refuse a model that is not in the data file with 404, as Ollama does.
 *
 * Start: java ollamastandin.OllamaStandIn [port, default 11434] [data file]
 */
package ollamastandin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OllamaStandIn {
	private static final int DIMENSIONS = 64;
	private final JsonArray models;
	private final HttpServer server;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 11434;
		Path data = Path.of(args.length > 1 ? args[1] : "stubs/ollama/models.json");
		OllamaStandIn standIn = new OllamaStandIn(port, data);
		System.out.println("Ollama de prueba en http://127.0.0.1:" + standIn.port() + " con "
				+ standIn.models.size() + " modelos de " + data + ". Ctrl-C para terminar.");
	}

	/** Loads the data file and starts listening on 127.0.0.1:port (0 takes a free port). */
	public OllamaStandIn(int port, Path data) throws IOException {
		models = JsonParser.parseString(Files.readString(data)).getAsJsonObject().getAsJsonArray("models");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/", this::handle);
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
			if ("/api/tags".equals(path) && "GET".equals(exchange.getRequestMethod())) {
				JsonObject tags = new JsonObject();
				tags.add("models", models);
				reply(exchange, 200, tags);
				return;
			}
			JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8)).getAsJsonObject();
			String model = request.has("model") ? request.get("model").getAsString() : "";
			if (!installed(model)) {
				reply(exchange, 404, error("model '" + model + "' not found"));
			} else if ("/api/chat".equals(path)) {
				JsonArray messages = request.getAsJsonArray("messages");
				String content = "";
				for (JsonElement message : messages)
					if ("user".equals(message.getAsJsonObject().get("role").getAsString()))
						content = message.getAsJsonObject().get("content").getAsString();
				JsonObject message = new JsonObject();
				message.addProperty("role", "assistant");
				message.addProperty("content", answer(content));
				JsonObject chat = new JsonObject();
				chat.addProperty("model", model);
				chat.add("message", message);
				chat.addProperty("done", true);
				reply(exchange, 200, chat);
			} else if ("/api/embed".equals(path)) {
				JsonArray vectors = new JsonArray();
				for (JsonElement input : request.getAsJsonArray("input"))
					vectors.add(vector(input.getAsString()));
				JsonObject embed = new JsonObject();
				embed.addProperty("model", model);
				embed.add("embeddings", vectors);
				reply(exchange, 200, embed);
			} else {
				reply(exchange, 404, error("unknown path " + path));
			}
		} catch (RuntimeException invalid) {
			reply(exchange, 400, error("invalid request: " + invalid.getMessage()));
		}
	}

	private boolean installed(String model) {
		for (JsonElement entry : models)
			if (entry.getAsJsonObject().get("name").getAsString().equals(model))
				return true;
		return false;
	}

	private static String answer(String content) {
		int open = content.indexOf("<<<"), close = content.lastIndexOf(">>>");
		if (open >= 0 && close > open)
			return content.substring(open + 3, close).trim();
		int knowledge = content.indexOf("CONOCIMIENTO AUTORIZADO:");
		if (knowledge < 0)
			return "NO_SE";
		int history = content.lastIndexOf("HISTORIAL:", knowledge);
		Set<String> asked = words(content.substring(history < 0 ? 0 : history + 10, knowledge));
		String best = null;
		int bestShared = 1;
		for (String line : content.substring(knowledge + 24).split("\n")) {
			Set<String> shared = words(line);
			shared.retainAll(asked);
			if (shared.size() > bestShared) {
				best = line.trim();
				bestShared = shared.size();
			}
		}
		return best == null ? "NO_SE" : "CONFIANZA: 95\nRESPUESTA: " + best;
	}

	private static JsonArray vector(String text) {
		double[] counts = new double[DIMENSIONS];
		for (String word : words(text))
			counts[Math.floorMod(word.hashCode(), DIMENSIONS)]++;
		JsonArray vector = new JsonArray();
		for (double count : counts)
			vector.add(count);
		return vector;
	}

	/** Lower-case words of four letters or more. */
	private static Set<String> words(String text) {
		Set<String> words = new HashSet<>();
		for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
			if (word.length() >= 4)
				words.add(word);
		return words;
	}

	private static JsonObject error(String message) {
		JsonObject error = new JsonObject();
		error.addProperty("error", message);
		return error;
	}

	private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
