package org.telnolia.process.gdexpress;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDate;

import org.adempiere.exceptions.AdempiereException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Reads from the DTEBox Core of GDExpress the commercial-claim state of a received DTE: the last
 * action the receiver took on it before the SII (ACD accepts its content, RCD claims its content,
 * ERM acknowledges the goods, RFP/RFT claim a partial/total shortfall; none while still open) and
 * its date. Same address and key as the document search.
 */
public class GDExpressCommercialClaimClient {
	private static final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	private final String coreUrl;
	private final String authKey;

	public GDExpressCommercialClaimClient(String coreUrl, String authKey) {
		this.coreUrl = coreUrl;
		this.authKey = authKey;
	}

	/** The state of the received document; throws when the gateway cannot give it. */
	public State state(String ambiente, String rutEmisor, int tipoDTE, long folio) throws Exception {
		JsonObject body = new JsonObject();
		body.addProperty("Ambiente", ambiente);
		body.addProperty("RUTEmisor", rutEmisor);
		body.addProperty("TipoDTE", tipoDTE);
		body.addProperty("Folio", folio);
		HttpRequest request = HttpRequest.newBuilder(URI.create(coreUrl + "/EstadoComercial"))
				.timeout(Duration.ofSeconds(60)).header("Content-Type", "application/json").header("AuthKey", authKey)
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
		HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
		JsonObject answer = JsonParser.parseString(response.body()).getAsJsonObject();
		JsonObject result = answer.getAsJsonObject("ResultadoServicio");
		if (result == null || result.get("Estado").getAsInt() != 0)
			throw new AdempiereException("GDExpress no entregó el estado comercial de T" + tipoDTE + "F" + folio + "E"
					+ rutEmisor + ": HTTP " + response.statusCode() + " " + (result == null ? response.body() : text(result, "Descripcion")));
		String date = text(answer, "FchRespComercial");
		return new State(text(answer, "ClaimAction"), date.isEmpty() ? null : Timestamp.valueOf(LocalDate.parse(date).atStartOfDay()));
	}

	private static String text(JsonObject object, String member) {
		JsonElement value = object.get(member);
		return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
	}

	/** The commercial-claim state: the action code ("" while none) and the day it was taken (null while none). */
	public static class State {
		private final String action;
		private final Timestamp date;

		State(String action, Timestamp date) {
			this.action = action;
			this.date = date;
		}

		public String getAction() {
			return action;
		}

		public Timestamp getDate() {
			return date;
		}
	}
}
