/*
 * Runs the scheduled Gmail sync three times against one mailbox and checks its one-line summaries
 * and stored rows. The first run imports three messages, two of them into tickets for the known
 * client domain with their attachments stored, and queues an unknown sender as UNMATCHED. During
 * that run an event listener sends one reply from the mailbox. The second run imports nothing and
 * ignores one message. After LastHistoryId is forced back, a third run lists the inbox again and
 * counts the three imports as duplicates.
 */
package org.telnolia.eurekatasks.google;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;

import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.Test;
import org.telnolia.eurekatasks.EurekaTasksEvents;
import org.telnolia.eurekatasks.EurekaTasksService;

import com.google.gson.JsonObject;

class EurekaTasksGmailSyncServiceTest extends GmailTestBase {

	@Test
	void theScheduledRunImportsTheInboxAsTicketsQueuesAnUnknownSenderAndASecondRunImportsNothingNew() throws Exception {
		connectSupport();
		new EurekaTasksService().ensureDefaults(support());
		// COALESCE keeps any archive path already set and supplies one otherwise, so attachments
		// have a folder to be written to.
		DB.executeUpdateEx("UPDATE AD_Client SET UnixArchivePath=COALESCE(UnixArchivePath, ?) WHERE AD_Client_ID=?",
				new Object[] { Paths.get("target", "ekt-archive").toAbsolutePath().toString(), CLIENT }, null);
		// A DOMAIN rule maps the client domain to CLIENT, inserted only when missing so reruns add
		// no second rule.
		DB.executeUpdateEx("INSERT INTO EKT_EmailClientRule (EKT_EmailClientRule_ID, MatchType, MatchValue, Target_AD_Client_ID)"
				+ " SELECT nextval('ekt_emailclientrule_seq'), 'DOMAIN', 'cliente.example', ? WHERE NOT EXISTS (SELECT 1"
				+ " FROM EKT_EmailClientRule WHERE MatchValue='cliente.example')", new Object[] { CLIENT }, null);
		int scheduler = scheduler("EurekaTasksGmailSync");
		String environment = EurekaTasksGoogleEnvironment.environmentKey();
		String result = "Gmail " + environment + " [READ_WRITE]: ";
		// Points the scheduler parameter at this environment. The finally block sets it back to
		// PROD even when an assertion fails.
		DB.executeUpdateEx("UPDATE AD_Scheduler_Para SET ParameterDefault=? WHERE AD_Scheduler_ID=?",
				new Object[] { environment, scheduler }, null);
		try {
			// A reply leaves the mailbox while the run imports: the next run must still list it.
			AtomicBoolean replied = new AtomicBoolean();
			JsonObject reply = new JsonObject();
			reply.addProperty("raw", Base64.getUrlEncoder().encodeToString(("From: " + SUPPORT
					+ "\r\nTo: ana@cliente.example\r\nSubject: Recibido\r\n\r\nGracias").getBytes(StandardCharsets.UTF_8)));
			ProcessInfo first;
			// The listener runs on task events during the import. getAndSet lets it send only
			// once, however many events fire, and closing the subscription stops it before the
			// second run.
			try (AutoCloseable replying = EurekaTasksEvents.subscribe(() -> {
				if (!replied.getAndSet(true))
					new GmailNativeClient(new EurekaTasksGoogleOAuthService().accessToken(environment, USER))
							.post("/messages/send", reply);
			})) {
				first = runScheduler(scheduler);
			}

			assertEquals(result + "3 importados, 0 reclasificados, 1 sin identificar, 0 duplicados, 0 ignorados, 0 fallidos",
					first.getSummary());
			assertEquals(2, DB.getSQLValueEx(null, "SELECT COUNT(DISTINCT c.EKT_Ticket_ID) FROM EKT_GmailMessage g JOIN"
					+ " EKT_Conversation c USING (EKT_Conversation_ID) WHERE g.FromAddress LIKE '%@cliente.example>'"));
			// Any "Re: " in the joined result is removed before comparing sender, title and a
			// count of two messages.
			assertEquals("Ana Pérez <ana@cliente.example>|Factura 1203 sin guía de despacho|2", DB.getSQLValueStringEx(null,
					"SELECT MIN(g.FromAddress)||'|'||t.Title||'|'||COUNT(*) FROM EKT_GmailMessage g JOIN EKT_Conversation c"
							+ " USING (EKT_Conversation_ID) JOIN EKT_Ticket t USING (EKT_Ticket_ID) WHERE t.Source_AD_Client_ID=?"
							+ " AND t.Title LIKE '%1203%' GROUP BY t.Title", CLIENT).replace("Re: ", ""));
			assertEquals(2, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM EKT_GmailAttachment WHERE FileName IN ('guia-1203.pdf',"
					+ "'orden-1203.pdf') AND RetrievalStatus='AVAILABLE' AND FileSize>0 AND RelativePath IS NOT NULL"));
			assertEquals("UNMATCHED", DB.getSQLValueStringEx(null, "SELECT Status FROM EKT_GmailInbox WHERE EnvironmentKey=?"
					+ " AND FromAddress LIKE '%carla@desconocida.example%'", environment));

			ProcessInfo second = runScheduler(scheduler);

			assertFalse(second.isError(), second.getSummary());
			assertEquals(result + "0 importados, 0 reclasificados, 0 sin identificar, 0 duplicados, 1 ignorados, 0 fallidos",
					second.getSummary());
			// A history id that Gmail no longer keeps: the run lists the inbox again and finds only what it has.
			DB.executeUpdateEx("UPDATE EKT_GoogleMailbox SET LastHistoryId='1' WHERE EnvironmentKey=?",
					new Object[] { environment }, null);
			// The relisted inbox again finds the unknown sender, and all three earlier imports
			// count as duplicates.
			assertEquals(result + "0 importados, 0 reclasificados, 1 sin identificar, 3 duplicados, 0 ignorados, 0 fallidos",
					runScheduler(scheduler).getSummary());
		} finally {
			DB.executeUpdateEx("UPDATE AD_Scheduler_Para SET ParameterDefault='PROD' WHERE AD_Scheduler_ID=?",
					new Object[] { scheduler }, null);
		}
	}
}
