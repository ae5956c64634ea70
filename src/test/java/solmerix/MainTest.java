/*
 * Runs Main.main against a local DteGateway on port 5286 with standard output captured, then
 * checks what it printed. With the accepted key, all 120 matching documents are listed as numbered
 * lines over two pages. With a wrong key or no gateway, the error block is printed instead.
 */
package solmerix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import dtegateway.DteGateway;

class MainTest {

	/** Runs the console with the stand-in on Main's port under the given key (none: no gateway). */
	private static String run(String key) throws Exception {
		DteGateway gateway = key == null ? null : new DteGateway(5286, key, Path.of("stubs/dte-gateway/documentos.json"));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush and UTF-8 let accented text such as "Página" decode back unchanged.
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			Main.main(new String[0]);
		} finally {
			// Restoring the console before stopping the gateway keeps later output visible even
			// when main throws.
			System.setOut(out);
			if (gateway != null)
				gateway.detener();
		}
		return printed.toString(StandardCharsets.UTF_8);
	}

	@Test
	void searchPrintsEveryMatchingDocumentPageByPage() throws Exception {
		String printed = run("YOUR_API_AUTH");
		assertTrue(printed.contains("Documentos totales: 120\nCantidad de docs:120 Paginas: 2\nPágina: 1\n"), printed);
		// Only lines shaped "n. text" are documents, so the headers are excluded.
		List<String> lines = printed.lines().filter(l -> l.matches("\\d+\\. .*")).toList();
		assertEquals(120, lines.size());
		// ClaimAction_Conciliado_FchRespComercial of the first document received in the range.
		assertEquals("1. ERM_S_2021-03-03", lines.get(0));
		assertTrue(printed.contains("\n" + lines.get(99) + "\nPágina: 2\n"));
		assertTrue(lines.get(119).startsWith("120. "));
	}

	@Test
	void wrongKeyOrNoGatewayPrintsTheError() throws Exception {
		assertTrue(run("otra-clave").contains(
				"ERROR!!!! Código:401\nDescripción: \nNo autorizado: clave de acceso inválida\nExcepción:\n"));
		// With no gateway listening, the connection is refused and reported as code -1.
		String printed = run(null);
		assertTrue(printed.contains("ERROR!!!! Código:-1\n") && printed.contains("Excepción:java.net.ConnectException"), printed);
	}
}
