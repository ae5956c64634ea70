/*
 * Exercises the static preview registry keyed by process-instance id. It covers authorizing and
 * deferring a report, taking it once, cleaning up expired entries and the cap on pending previews.
 * Each deferred PDF is created in a temporary directory, and its resources delete the file on
 * close, so whether the file still exists shows whether the registry released the entry. Because
 * the registry is shared static state, the second test discards every id it used in finally.
 */
package org.compiere.jr.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.jr.report.JasperPreviewRegistry.Authorization;
import org.compiere.jr.report.JasperPreviewRegistry.Preview;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JasperPreviewRegistryTest {

	/** A deferred PDF whose resources delete it when the preview is closed. */
	private static Path defer(Path dir, int pInstanceId, String title, String output) throws Exception {
		Path pdf = Files.createFile(dir.resolve(pInstanceId + ".pdf"));
		// Each accepted entry must report true from defer.
		assertTrue(JasperPreviewRegistry.defer(pInstanceId, pdf.toFile(), null, title, 5, Instant.now(),
				new JasperReportResources(() -> Files.delete(pdf)), output));
		return pdf;
	}

	@Test
	void takesAnAuthorizedPreviewOnceAndNothingOnceItExpired(@TempDir Path dir) throws Exception {
		Authorization authorization = new Authorization(100, 11, 102, 11, "firma", "sesion", 5, 0, 0, 0, "Y");
		JasperPreviewRegistry.authorize(8101, authorization);
		Path sales = defer(dir, 8101, "Ventas", "xlsx");
		Path purchases = defer(dir, 8102, "Compras", null);
		// Deferring moves the authorization into the preview, so it can no longer be read by id.
		assertNull(JasperPreviewRegistry.getAuthorization(8101));

		try (Preview preview = JasperPreviewRegistry.take(8101)) {
			assertSame(authorization, preview.getAuthorization());
			assertEquals("Ventas", preview.getTitle());
			// The requested output format comes back upper-cased.
			assertEquals("XLSX", preview.getInitialOutput());
			assertTrue(Files.exists(sales));
		}
		// Closing the taken preview releases its resources and deletes the file, and a second take
		// finds nothing.
		assertFalse(Files.exists(sales));
		assertNull(JasperPreviewRegistry.take(8101));

		// A time one TTL ahead counts every remaining entry as expired, so the preview that was
		// never taken is deleted as well.
		JasperPreviewRegistry.cleanupExpired(System.currentTimeMillis() + JasperPreviewRegistry.PREVIEW_TTL_MILLIS);
		assertFalse(Files.exists(purchases));
		assertNull(JasperPreviewRegistry.take(8102));
	}

	@Test
	void refusesANewPreviewPastTheCapButReplacesAHeldOneReleasingTheOld(@TempDir Path dir) throws Exception {
		try {
			Path first = defer(dir, 8200, "Informe 0", null);
			for (int i = 1; i < JasperPreviewRegistry.MAX_PENDING_PREVIEWS; i++)
				defer(dir, 8200 + i, "Informe " + i, null);
			// Once MAX_PENDING_PREVIEWS ids are held, a new id is refused with an exception.
			assertThrows(AdempiereException.class, () -> defer(dir, 8400, "Uno de más", null));

			Path replaced = dir.resolve("replaced");
			Files.createDirectory(replaced);
			// Reusing an id already held is allowed at the cap: it replaces the entry and closes
			// the old resources, which deletes the first file.
			defer(replaced, 8200, "Informe 0 otra vez", "docx");
			assertFalse(Files.exists(first));
			try (Preview preview = JasperPreviewRegistry.take(8200)) {
				assertEquals("Informe 0 otra vez", preview.getTitle());
				// The initial output is PDF even though docx was passed for this entry.
				assertEquals("PDF", preview.getInitialOutput());
			}
		} finally {
			for (int i = 0; i < JasperPreviewRegistry.MAX_PENDING_PREVIEWS; i++)
				JasperPreviewRegistry.discard(8200 + i);
		}
	}
}
