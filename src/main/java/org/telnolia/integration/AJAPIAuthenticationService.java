package org.telnolia.integration;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.telnolia.domains.models.MAJAPIAuthentication;

/** Opens HTTP calls to an API with the settings and secrets of its stored credential. */
public final class AJAPIAuthenticationService {

	private AJAPIAuthenticationService() {
	}

	/**
	 * Opens the credential's base URL plus the endpoint with its timeout and content type, and
	 * authenticates by AuthType: BASIC sends UserName and Password, BEARER the access token, APIKEY
	 * the key under APIKeyName in a header (location H) or the query (Q). NONE and OAUTH send
	 * nothing here.
	 */
	public static HttpURLConnection openConnection(MAJAPIAuthentication auth, String endpoint, String method)
			throws IOException {
		String url = auth.getBaseURL().replaceAll("/+$", "") + endpoint;
		if ("APIKEY".equals(auth.getAuthType()) && "Q".equals(auth.getAPIKeyLocation()))
			url += (endpoint.contains("?") ? "&" : "?") + URLEncoder.encode(auth.getAPIKeyName(), StandardCharsets.UTF_8)
					+ "=" + URLEncoder.encode(auth.getAPIKey(), StandardCharsets.UTF_8);
		HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(auth.getTimeout());
		connection.setReadTimeout(auth.getTimeout());
		connection.setRequestProperty("Accept", "application/json");
		if (auth.getContentType() != null)
			connection.setRequestProperty("Content-Type", auth.getContentType());
		switch (auth.getAuthType() == null ? "NONE" : auth.getAuthType()) {
		case "BASIC":
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
					(auth.getUserName() + ":" + auth.getPassword()).getBytes(StandardCharsets.UTF_8)));
			break;
		case "BEARER":
			connection.setRequestProperty("Authorization", "Bearer " + auth.getAccessToken());
			break;
		case "APIKEY":
			if (!"Q".equals(auth.getAPIKeyLocation()))
				connection.setRequestProperty(auth.getAPIKeyName(), auth.getAPIKey());
			break;
		default:
			break;
		}
		return connection;
	}
}
