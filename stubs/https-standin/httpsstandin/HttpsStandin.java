/*
 * Stand-in for the network path to the outside HTTPS hosts whose names the code fixes
 * (https://mindicador.cl/..., https://oauth2.googleapis.com/..., https://api.mercadolibre.com/...;
 * the names are listed in stubs/https-standin/hosts.txt). It is a CONNECT proxy on 127.0.0.1 that
 * ends TLS for the listed names, with one certificate that carries every name, and hands the plain
 * HTTP inside to the local server routed for that name; a plain http:// request (absolute form)
 * goes to that server as it came. Each stand-in server itself (the service behind a name) lives in
 * its own stubs/<name> folder and is routed here with route(host, port). The code is not changed:
 * the JVM's own settings (hosts file, trust store, proxy) lead it here, and pom.xml sets them for
 * the tests.
 *
 * Build step: java httpsstandin.HttpsStandin files <dir> <hosts.txt>
 *             writes <dir>/hosts and <dir>/server.p12 (password changeit).
 * By hand:    java httpsstandin.HttpsStandin serve <port> <host>=<localPort>...
 */
package httpsstandin;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class HttpsStandin {
	/** Where the listed names resolve: neither loopback nor private, so the code's address checks pass. */
	private static final String ADDRESS = "203.0.113.10";
	private static final String PASSWORD = "changeit";
	/** Host name (lower case, or *.suffix) to the port of its plain HTTP server on 127.0.0.1. */
	private static final Map<String, Integer> routes = new ConcurrentHashMap<>();
	private static ServerSocket proxy;
	private static SSLContext tls;

	public static void main(String[] args) throws Exception {
		if (args.length == 3 && args[0].equals("files"))
			files(Path.of(args[1]), Path.of(args[2]));
		else if (args.length >= 2 && args[0].equals("serve")) {
			start(Integer.parseInt(args[1]));
			for (int i = 2; i < args.length; i++) {
				int igual = args[i].lastIndexOf('=');
				route(args[i].substring(0, igual), Integer.parseInt(args[i].substring(igual + 1)));
			}
			System.out.println("Proxy HTTPS de prueba en 127.0.0.1:" + proxy.getLocalPort() + " para " + routes
					+ ". Ctrl-C para terminar.");
			Thread.currentThread().join();
		} else {
			System.err.println("Uso: files <dir> <hosts.txt> | serve <port> <host>=<localPort>...");
			System.exit(2);
		}
	}

	/**
	 * Sends the requests for host (an exact name, or *.suffix for every name under suffix) to the
	 * plain HTTP server on 127.0.0.1:localPort. The first call in a JVM starts the proxy on a free
	 * port of 127.0.0.1 and points this JVM's https.proxyPort and http.proxyPort at it.
	 */
	public static synchronized void route(String host, int localPort) {
		try {
			start(0);
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException("No se pudo iniciar el proxy HTTPS de prueba", e);
		}
		routes.put(host.toLowerCase(), localPort);
	}

	/**
	 * Writes dir/hosts (this machine's names on 127.0.0.1, every exact name of the list on ADDRESS)
	 * and dir/server.p12 (one RSA key, every name of the list as a SAN), unless they are newer than
	 * the list.
	 */
	private static void files(Path dir, Path list) throws IOException, InterruptedException {
		Path hosts = dir.resolve("hosts"), keys = dir.resolve("server.p12");
		if (Files.exists(hosts) && Files.exists(keys)
				&& Files.getLastModifiedTime(keys).compareTo(Files.getLastModifiedTime(list)) > 0)
			return;
		StringBuilder texto = new StringBuilder("127.0.0.1 localhost " + InetAddress.getLocalHost().getHostName() + "\n");
		StringBuilder san = new StringBuilder();
		for (String linea : Files.readAllLines(list)) {
			String nombre = linea.replaceFirst("#.*", "").trim().toLowerCase();
			if (nombre.isEmpty())
				continue;
			if (!nombre.startsWith("*."))
				texto.append(ADDRESS).append(' ').append(nombre).append('\n');
			san.append(san.length() == 0 ? "SAN=dns:" : ",dns:").append(nombre);
		}
		Files.createDirectories(dir);
		Files.writeString(hosts, texto);
		Files.deleteIfExists(keys);
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=https-standin", "-ext", san.toString(), "-keystore", keys.toString(),
				"-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
		if (keytool.waitFor() != 0)
			throw new IOException("keytool terminó con el código " + keytool.exitValue());
	}

	/** Once per JVM: loads the key of server.p12 (the trust store the JVM was given) and listens. */
	private static synchronized void start(int port) throws IOException, GeneralSecurityException {
		if (proxy != null)
			return;
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(
				Path.of(System.getProperty("javax.net.ssl.trustStore", "target/https-standin/server.p12")))) {
			store.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory claves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		claves.init(store, PASSWORD.toCharArray());
		tls = SSLContext.getInstance("TLS");
		tls.init(claves.getKeyManagers(), null, null);
		proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		for (String esquema : new String[] { "https", "http" }) {
			System.setProperty(esquema + ".proxyHost", "127.0.0.1");
			System.setProperty(esquema + ".proxyPort", String.valueOf(proxy.getLocalPort()));
		}
		daemon(() -> {
			try {
				while (true) {
					Socket cliente = proxy.accept();
					daemon(() -> atender(cliente));
				}
			} catch (IOException e) {
				// the proxy closes with the JVM
			}
		});
	}

	/** One client connection: CONNECT host:port (TLS ended here) or a plain request in absolute form. */
	private static void atender(Socket raw) {
		try {
			String cabeza = cabeza(raw.getInputStream());
			String[] pedido = cabeza.substring(0, cabeza.indexOf('\r')).split(" ");
			boolean connect = pedido[0].equals("CONNECT");
			String host = connect ? pedido[1].substring(0, pedido[1].lastIndexOf(':')) : URI.create(pedido[1]).getHost();
			Integer puerto = destino(host);
			if (puerto == null) {
				raw.getOutputStream().write(("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
						.getBytes(StandardCharsets.ISO_8859_1));
				raw.close();
				return;
			}
			Socket cliente = raw;
			if (connect) {
				raw.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(raw, host, raw.getPort(), true);
				ssl.setUseClientMode(false);
				ssl.startHandshake();
				cliente = ssl;
			}
			Socket servidor = new Socket(InetAddress.getLoopbackAddress(), puerto);
			if (!connect)
				servidor.getOutputStream().write(cabeza.getBytes(StandardCharsets.ISO_8859_1));
			Socket entrada = cliente;
			daemon(() -> copiar(servidor, entrada));
			copiar(entrada, servidor);
		} catch (IOException | RuntimeException e) {
			cerrar(raw);
		}
	}

	/** The port routed for host: its exact name first, then *.suffix from the longest suffix. */
	private static Integer destino(String host) {
		String nombre = host.toLowerCase();
		Integer puerto = routes.get(nombre);
		for (int punto = nombre.indexOf('.'); puerto == null && punto >= 0; punto = nombre.indexOf('.', punto + 1))
			puerto = routes.get("*" + nombre.substring(punto));
		return puerto;
	}

	/** Request line and headers up to the blank line, read byte by byte so nothing after them is taken. */
	private static String cabeza(InputStream in) throws IOException {
		StringBuilder cabeza = new StringBuilder();
		while (cabeza.length() < 4 || cabeza.indexOf("\r\n\r\n", cabeza.length() - 4) < 0) {
			int b = in.read();
			if (b < 0)
				throw new EOFException();
			cabeza.append((char) b);
		}
		return cabeza.toString();
	}

	/** Copies from one side to the other until either closes, then closes both. */
	private static void copiar(Socket desde, Socket hacia) {
		try {
			desde.getInputStream().transferTo(hacia.getOutputStream());
		} catch (IOException e) {
			// the other direction closed the sockets
		} finally {
			cerrar(desde);
			cerrar(hacia);
		}
	}

	private static void cerrar(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private static void daemon(Runnable tarea) {
		Thread hilo = new Thread(tarea, "https-standin");
		hilo.setDaemon(true);
		hilo.start();
	}
}
