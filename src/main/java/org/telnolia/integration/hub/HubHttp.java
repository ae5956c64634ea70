/*
 * Checks outbound HTTP targets and reads responses within a time limit and a byte cap for the
 * integration connectors. A base URL passes through base for scheme, host and per-provider host
 * pinning, endpoint paths pass through path, and destination checks the resolved addresses. open
 * then builds the connection through the authentication service with redirects turned off. read
 * connects, holds the whole response to one deadline and a byte cap, and disconnects in every
 * path. token posts a form body to the fixed Mercado Libre token endpoint and reuses the same
 * read.
 */
package org.telnolia.integration.hub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.telnolia.domains.models.MAJAPIAuthentication;
import org.telnolia.integration.AJAPIAuthenticationService;

/** Controlled HTTP support for Integration Hub. */
public final class HubHttp {
	/**
	 * Default cap of 64 KiB used by read(c). The other overloads accept any cap from 1 up to
	 * 4_194_304 bytes (4 MiB).
	 */
	static final int MAX_BYTES = 65_536;

	private HubHttp() {
	}
	public static URI base(String value, String provider) {
		try {
			var u = new URI(value == null ? "" : value.trim());
			if ((!"https".equalsIgnoreCase(u.getScheme())
					&& !("BCN".equals(provider) && "http".equalsIgnoreCase(u.getScheme())))
					|| u.getHost() == null
					|| u.getUserInfo() != null || u.getRawQuery() != null || u.getRawFragment() != null
					|| u.getPort() == 0 || u.getPort() > 65535)
				throw invalid();
			// The raw path must also pass the endpoint rules. An empty path counts as "/", so a
			// bare host is accepted.
			path(u.getRawPath().isEmpty() ? "/" : u.getRawPath());
			// Providers not named below, such as REST, get no host pinning and keep only the
			// generic checks.
			if ("MELI".equals(provider) && (!"api.mercadolibre.com".equalsIgnoreCase(u.getHost())
					|| u.getPort() != -1 || !u.getPath().matches("/?"))) throw invalid();
			// matches is case-sensitive, so a shop host written with uppercase letters is
			// rejected.
			if ("SHOPIFY".equals(provider) && (!u.getHost().matches("[a-z0-9][a-z0-9-]*\\.myshopify\\.com")
					|| u.getPort() != -1 || !u.getPath().matches("/?"))) throw invalid();
			if ("PARIS".equals(provider) && (!"api-developers.ecomm.cencosud.com".equalsIgnoreCase(u.getHost())
					|| u.getPort() != -1 || !u.getPath().matches("/?"))) throw invalid();
			if ("WALMART".equals(provider) && (!"marketplace.walmartapis.com".equalsIgnoreCase(u.getHost())
					|| u.getPort() != -1 || !u.getPath().matches("/?"))) throw invalid();
			if ("LOKAL".equals(provider) && (!"api.somoslokal.cl".equalsIgnoreCase(u.getHost())
					|| u.getPort() != -1 || !u.getPath().matches("/?"))) throw invalid();
			if ("FALABELLA".equals(provider) && (!"sellercenter-api.falabella.com".equalsIgnoreCase(u.getHost())
					|| u.getPort() != -1 || !u.getPath().matches("/?"))) throw invalid();
			return u;
		} catch (URISyntaxException e) {
			throw invalid();
		}
	}

	/**
	 * Accepts only a rooted relative path of at most 500 characters. The leading "//" is refused
	 * because URI would read it as an authority, and the input is returned still encoded.
	 */
	public static String path(String value) {
		if (value == null || value.isBlank() || value.length() > 500 || !value.startsWith("/")
				|| value.startsWith("//") || value.contains("\\") || value.contains("#")
				|| value.contains("\r") || value.contains("\n")) throw invalid();
		try {
			var u = new URI(value);
			var p = u.getPath();
			// getPath decodes escapes, so "/a/%2e%2e/b" is caught here as a ".." segment, just
			// like "/a/../b".
			if (u.isAbsolute() || u.getHost() != null || p == null || p.contains("\\") || p.startsWith("//")
					|| p.matches("(?s).*(^|/)\\.\\.?(/|$).*")) throw invalid();
			// Refusing "%25" stops double encoding such as "%252e", which would decode to "%2e"
			// and slip past the dot-segment check.
			if (value.toLowerCase(Locale.ROOT).contains("%25")) throw invalid();
			return value;
		} catch (URISyntaxException e) {
			throw invalid();
		}
	}

	/**
	 * Every address that DNS returns for the host must pass. A single loopback, wildcard,
	 * link-local or multicast answer rejects the whole host.
	 */
	static void destination(URI uri, boolean privateAllowed) throws IOException {
		for (var ip : InetAddress.getAllByName(uri.getHost())) {
			var b = ip.getAddress();
			// Top seven bits 1111110 mark IPv6 unique-local fc00::/7. isSiteLocalAddress covers
			// only the older fec0::/10 range.
			var uniqueLocal = b.length == 16 && (b[0] & 0xfe) == 0xfc;
			if (ip.isAnyLocalAddress() || ip.isLoopbackAddress()
					|| ip.isLinkLocalAddress()
					|| ip.isMulticastAddress()
					|| (!privateAllowed && (ip.isSiteLocalAddress() || uniqueLocal)))
				throw invalid();
		}
	}

	static HttpURLConnection open(MAJAPIAuthentication auth, String provider, String endpoint) throws IOException {
		return open(auth, provider, endpoint, "GET");
	}
	/**
	 * Checks run before any connection is made. Private addresses are allowed only for REST, and a
	 * CR or LF in the token or API key is refused so it cannot split a request header line.
	 */
	static HttpURLConnection open(MAJAPIAuthentication auth, String provider, String endpoint, String method) throws IOException {
		var base = base(auth.getBaseURL(), provider);
		path(endpoint);
		destination(base, "REST".equals(provider));
		for (var value : new String[] { auth.getAccessToken(), auth.getAPIKey() })
			if (value != null && (value.contains("\r") || value.contains("\n")))
				throw new IllegalArgumentException("La credencial contiene caracteres de control no permitidos.");
		var c = AJAPIAuthenticationService.openConnection(auth, endpoint, method);
		// With redirects off, a 3xx reply cannot move the request, and its Authorization header,
		// to a host that was never checked.
		c.setInstanceFollowRedirects(false);
		if ("OAUTH".equals(auth.getAuthType())) {
			if (auth.getAccessToken() == null || auth.getAccessToken().isBlank())
				throw new IllegalArgumentException("Autoriza primero la cuenta de Mercado Libre.");
			c.setRequestProperty("Authorization", "Bearer " + auth.getAccessToken());
		}
		return c;
	}
	static Reply read(HttpURLConnection c) throws IOException { return read(c, MAX_BYTES); }

	static Reply read(HttpURLConnection c, int max) throws IOException { return read(c, max, false); }
	static Reply readIncludingError(HttpURLConnection c, int max) throws IOException { return read(c, max, true); }

	private static Reply read(HttpURLConnection c, int max, boolean includeError) throws IOException {
		if (max < 1 || max > 4_194_304) throw new IllegalArgumentException("Límite inválido");
		// A single budget covers connecting and the whole body. For example, a 10_000 ms read
		// timeout allows 10 s in total rather than 10 s for each read.
		long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(1, c.getReadTimeout()));
		try {
			c.connect();
			remaining(c, deadline);
			var status = c.getResponseCode();
			var version = c.getHeaderField("x-version");
			// A non-2xx reply keeps its status, but its body is dropped unless the caller asked
			// for error bodies.
			if ((status < 200 || status >= 300) && !includeError) return new Reply(status, new byte[0], version);
			// An unknown length (-1) passes here, so the loop below enforces the cap.
			if (c.getContentLengthLong() > max) throw new IOException("Respuesta demasiado grande");
			try (var in = status >= 200 && status < 300 ? c.getInputStream() : c.getErrorStream();
					var out = new java.io.ByteArrayOutputStream()) {
				// getErrorStream can return null when there is no error body, which gives an empty
				// reply.
				if (in == null) return new Reply(status, new byte[0], version);
				var buffer = new byte[4096];
				int read;
				while (true) {
					remaining(c, deadline);
					if ((read = in.read(buffer)) == -1) break;
					// The check runs before writing, so the buffer never grows past max.
					if (out.size() + read > max) throw new IOException("Respuesta demasiado grande");
					out.write(buffer, 0, read);
				}
				return new Reply(status, out.toByteArray(), version);
			}
		} finally {
			c.disconnect();
		}
	}

	/**
	 * Shrinks the read timeout to the time left before each blocking step. With 2500 ms left it
	 * sets 2500, and with 0 or less it throws.
	 */
	private static void remaining(HttpURLConnection c, long deadline) throws SocketTimeoutException {
		var millis = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
		if (millis <= 0) throw new SocketTimeoutException("Tiempo de respuesta agotado");
		c.setReadTimeout((int) Math.min(millis, Integer.MAX_VALUE));
	}

	/**
	 * The host is fixed and private addresses are refused. The form follows the map's iteration
	 * order, and the body is UTF-8 sent in fixed-length mode.
	 */
	static Reply token(Map<String, String> values, int timeout) throws IOException {
		var uri = URI.create("https://api.mercadolibre.com/oauth/token");
		destination(uri, false);
		var c = (HttpURLConnection) uri.toURL().openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setConnectTimeout(timeout);
		c.setReadTimeout(timeout);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		var form = new StringBuilder();
		values.forEach((k, v) -> form.append(form.length() == 0 ? "" : "&")
				.append(encode(k)).append('=').append(encode(v)));
		var body = form.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
		c.setFixedLengthStreamingMode(body.length);
		try {
			try (var out = c.getOutputStream()) {
				out.write(body);
			}
			// The reply is capped at MAX_BYTES. read already disconnects, and the outer finally
			// also covers a failure while writing.
			return read(c);
		} finally {
			c.disconnect();
		}
	}

	/**
	 * Form encoding, so a space becomes '+' and '&' becomes "%26".
	 */
	public static String encode(String value) { return URLEncoder.encode(value, StandardCharsets.UTF_8); }

	/** Status, body and {@code x-version} header of an HTTP response. */
	static final class Reply {
		final int status;
		final byte[] bytes;
		final String version;

		Reply(int status, byte[] bytes) { this(status, bytes, null); }

		Reply(int status, byte[] bytes, String version) {
			this.status = status;
			this.bytes = bytes;
			// A missing header becomes "", so callers can compare it without a null check.
			this.version = version == null ? "" : version;
		}

		/**
		 * Decodes the body as UTF-8 whatever charset the response declares.
		 */
		String body() { return new String(bytes, StandardCharsets.UTF_8); }
	}

	/**
	 * All rejections share one message, so the caller is not told which check failed.
	 */
	private static IllegalArgumentException invalid() {
		return new IllegalArgumentException(
				"Configura una URL HTTPS y una ruta relativa válidas; el destino no puede ser local ni de metadatos.");
	}
}
