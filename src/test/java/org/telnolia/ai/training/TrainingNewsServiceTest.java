/*
 * Drives the news service as an editor and as a company reader. News saved with HTML loses its
 * onclick attribute and script element, appears as pending to the reader, and can be confirmed
 * once per session, after which a repeat confirm reports ALREADY_RECORDED. With client 0 storing
 * attachments in a temporary directory, deleting the news also removes its attachment row and
 * file. A second test shows that saving fails when the end date falls before the launch date.
 */
package org.telnolia.ai.training;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Properties;

import org.compiere.model.MAITrainingNews;
import org.compiere.model.MAttachment;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.telnolia.ai.AssistantFixtures;
import org.telnolia.test.HostTestBase;

class TrainingNewsServiceTest extends HostTestBase {
	/**
	 * Yesterday in the America/Santiago zone, so the launch date has already passed when the tests
	 * run.
	 */
	private static final LocalDate YESTERDAY = LocalDate.now(ZoneId.of("America/Santiago")).minusDays(1);
	private final TrainingNewsService service = new TrainingNewsService();

	/** System editor: client 0, user SuperUser, role System Administrator with the news window. */
	private static Properties systemEditor() {
		// Grants the window found by its name, passing 0 as the second argument, then returns the
		// System context.
		AssistantFixtures.grant(DB.getSQLValue(null, "SELECT AD_Window_ID FROM AD_Window WHERE Name='Novedades de Eureka'"), 0);
		return AssistantFixtures.system();
	}

	/** A new news row as the host's window and MTable.getPO make it. */
	private static PO draft(String title, LocalDate launch, LocalDate end) {
		// getPO with id 0 and no transaction gives a new unsaved record; the second test shows it
		// is an MAITrainingNews.
		PO news = MTable.get(Env.getCtx(), "AJ_AI_TrainingNews").getPO(0, null);
		news.set_ValueOfColumn("Title", title);
		news.set_ValueOfColumn("LaunchDate", Timestamp.valueOf(launch.atStartOfDay()));
		// A null end date is stored as null, which leaves the news without an end.
		news.set_ValueOfColumn("EndDate", end == null ? null : Timestamp.valueOf(end.atStartOfDay()));
		return news;
	}

	@Test
	void publishedNewsIsPendingOnceConfirmedAndDeletedWithItsAttachmentFiles(@TempDir Path attachments) throws Exception {
		Properties ctx = systemEditor();
		PO news = draft("Facturación en lote", YESTERDAY, null);
		news.saveEx();
		TrainingNewsService.News original = service.get(ctx, news.get_ID());
		// The call passes the title, a subtitle, the HTML body, the launch and end dates, and
		// true; after it, the news appears as pending to a reader.
		assertTrue(service.saveContent(ctx, original, "Facturación en lote", "Nuevo proceso",
				"<p onclick=\"robar()\">Ahora puedes <b>facturar</b> varias órdenes.<script>robar()</script></p>",
				YESTERDAY, null, true));

		Properties reader = Env.getCtx();
		Env.setContext(reader, "#AD_Client_ID", CLIENT);
		Env.setContext(reader, "#AD_Org_ID", ORG);
		Env.setContext(reader, "#AD_Role_ID", ROLE);
		TrainingNewsService.News pending = service.pending(reader);
		assertEquals(news.get_ID(), pending.id);
		// The stored body keeps the p and b tags but loses the onclick attribute and the whole
		// script element, text included.
		assertEquals("<p>Ahora puedes <b>facturar</b> varias órdenes.</p>", pending.bodyHtml);
		int session = insert("AD_Session", "AD_Role_ID", ROLE, "WebSession", "web-" + news.get_ID());
		// The reader context carries an inserted session in #AD_Session_ID while confirming; a
		// second confirm with the same context reports ALREADY_RECORDED.
		Env.setContext(reader, "#AD_Session_ID", session);
		assertEquals(TrainingNewsService.Confirmation.RECORDED, service.confirm(reader, news.get_ID()));
		assertEquals(TrainingNewsService.Confirmation.ALREADY_RECORDED, service.confirm(reader, news.get_ID()));

		// Reapplies the editor grant; the ctx from the first call is still the one used below.
		systemEditor();
		// The client's current attachment settings are kept so that finally can restore them even
		// if an assertion fails.
		String store = DB.getSQLValueString(null, "SELECT StoreAttachmentsOnFileSystem FROM AD_Client WHERE AD_Client_ID=0");
		String path = DB.getSQLValueString(null, "SELECT UnixAttachmentPath FROM AD_Client WHERE AD_Client_ID=0");
		DB.executeUpdateEx("UPDATE AD_Client SET StoreAttachmentsOnFileSystem='Y',UnixAttachmentPath=? WHERE AD_Client_ID=0",
				new Object[] { attachments.toString() }, null);
		try {
			int table = MTable.getTable_ID("AJ_AI_TrainingNews");
			MAttachment attachment = new MAttachment(ctx, table, news.get_ID(), null);
			attachment.addEntry("nota.txt", "detalle".getBytes(StandardCharsets.UTF_8));
			attachment.saveEx();
			// The expected file lies under the temporary directory at 0, 0, the table id, the
			// record id and then the file name.
			Path file = attachments.resolve("0/0/" + table + "/" + news.get_ID() + "/nota.txt");
			assertTrue(Files.exists(file));

			assertTrue(service.delete(ctx, news.get_ID()));
			assertFalse(Files.exists(file));
			assertEquals(0, DB.getSQLValue(null, "SELECT COUNT(*) FROM AD_Attachment WHERE AD_Table_ID=? AND Record_ID=?",
					table, news.get_ID()));
			assertEquals(0, DB.getSQLValue(null, "SELECT COUNT(*) FROM AJ_AI_TrainingNews WHERE AJ_AI_TrainingNews_ID=?",
					news.get_ID()));
		} finally {
			DB.executeUpdateEx("UPDATE AD_Client SET StoreAttachmentsOnFileSystem=?,UnixAttachmentPath=? WHERE AD_Client_ID=0",
					new Object[] { store, path }, null);
		}
	}

	@Test
	void newsEndingBeforeItsLaunchIsRefused() {
		systemEditor();
		PO news = draft("Fechas cruzadas", YESTERDAY, YESTERDAY.minusDays(1));
		assertTrue(news instanceof MAITrainingNews);
		// save returns false instead of throwing when the end date falls before the launch date.
		assertFalse(news.save());
	}
}
