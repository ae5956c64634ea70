package org.telnolia.model.utils.fintoc;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Client of the Fintoc API for one bank link: reads the link (its institution and accounts) and
 * the movements of an account, page by page. Every call sends the secret key in the
 * Authorization header and the link token as a parameter.
 */
public class FintocModel {
	private static final String API = "https://api.fintoc.com/v1";
	/** The next page in a Link header: <url>; rel="next". */
	private static final Pattern NEXT = Pattern.compile("<([^>]+)>\\s*;\\s*rel=\"next\"");
	private static final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
	private static final Gson gson = new GsonBuilder()
			.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

	private final String linkToken;
	private final String apiKey;
	private int itemPerPage = 30;

	public FintocModel(String linkToken, String apiKey) {
		this.linkToken = linkToken;
		this.apiKey = apiKey;
	}

	/** Movements asked for per page; Fintoc takes up to 300. */
	public void setItemPerPage(int itemPerPage) {
		this.itemPerPage = itemPerPage;
	}

	/** The link of the token with its institution and accounts; empty when Fintoc has no such link. */
	public List<FintocLink> getLinks() throws IOException, InterruptedException {
		HttpResponse<String> response = get(API + "/links/" + encode(linkToken));
		if (response.statusCode() == 404)
			return new ArrayList<>();
		return new ArrayList<>(List.of(gson.fromJson(body(response), FintocLink.class)));
	}

	/** Every movement of the account, newest first, following the pages Fintoc links. */
	public List<FintocMovement> getMovements(String accountId) throws IOException, InterruptedException {
		List<FintocMovement> movements = new ArrayList<>();
		String url = API + "/accounts/" + encode(accountId) + "/movements?link_token=" + encode(linkToken)
				+ "&per_page=" + itemPerPage;
		while (url != null) {
			HttpResponse<String> response = get(url);
			movements.addAll(Arrays.asList(gson.fromJson(body(response), FintocMovement[].class)));
			Matcher next = NEXT.matcher(response.headers().firstValue("Link").orElse(""));
			url = next.find() ? next.group(1) : null;
		}
		return movements;
	}

	private HttpResponse<String> get(String url) throws IOException, InterruptedException {
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60))
				.header("Authorization", apiKey).header("Accept", "application/json").GET().build();
		return http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	private static String body(HttpResponse<String> response) throws IOException {
		if (response.statusCode() / 100 != 2)
			throw new IOException("Fintoc respondió HTTP " + response.statusCode() + " a " + response.uri().getPath()
					+ ": " + response.body());
		return response.body();
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
