/*
 * Checks the scheduled removal of Eureka Tasks attachments. The test sets up an archive folder,
 * three chat conversations, and one real file per attachment under that folder. One ticket has
 * been in the trash for 40 days, one for 5 days, and one is active. After the system-level
 * scheduler runs, the test checks which files remain and how the removed rows were marked. The
 * helpers share the archive path that the test resolves first, so that path must be set before any
 * file is written.
 */
package org.telnolia.eurekatasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

class EurekaTasksAttachmentRetentionServiceTest extends HostTestBase {
	private Path archive;

	@Test
	void theScheduledRunRemovesTheFilesPastRetentionAndKeepsTheOthers() throws Exception {
		// COALESCE keeps an archive path the client already has and fills in a folder under target
		// only when none is set.
		DB.executeUpdateEx("UPDATE AD_Client SET UnixArchivePath=COALESCE(UnixArchivePath, ?) WHERE AD_Client_ID=?",
				new Object[] { Paths.get("target", "ekt-archive").toAbsolutePath().toString(), CLIENT }, null);
		archive = Paths.get(DB.getSQLValueStringEx(null, "SELECT UnixArchivePath FROM AD_Client WHERE AD_Client_ID=?", CLIENT));
		// The trashed tickets get IsActive N and a TRASHED event dated that many days back; each
		// helper call returns the conversation ID.
		int expired = ticket(40), trashed = ticket(5), open = ticket(0);
		int expiredChat = chatFile(expired, "Y"), trashedChat = chatFile(trashed, "Y"), openChat = chatFile(open, "Y");
		int retired = chatFile(open, "N"), expiredMail = mailFile(expired);

		ProcessInfo run = runScheduler(DB.getSQLValueEx(null, "SELECT s.AD_Scheduler_ID FROM AD_Scheduler s JOIN AD_Process p"
				+ " ON p.AD_Process_ID=s.AD_Process_ID WHERE p.Value='EurekaTasksAttachmentRetention' AND s.AD_Client_ID=0"));

		assertFalse(run.isError(), run.getSummary());
		// The file count is left open because the run may also remove files from other data, but
		// it must report no errors.
		assertTrue(run.getSummary().matches("Retención de adjuntos Eureka Tasks: \\d+ archivos eliminados, 0 con error\\."),
				run.getSummary());
		// Removed: the chat and mail files of the 40-day ticket, and the inactive attachment on
		// the active ticket.
		for (int removed : new int[] { expiredChat, retired, expiredMail })
			assertFalse(Files.exists(file(removed)), "removed " + removed);
		// Kept: the 5-day trashed ticket's file and the active attachment of the active ticket.
		for (int kept : new int[] { trashedChat, openChat })
			assertTrue(Files.exists(file(kept)), "kept " + kept);
		// A removed chat attachment becomes inactive with a null path, so the concatenation yields
		// just N.
		assertEquals("N", DB.getSQLValueStringEx(null, "SELECT IsActive||COALESCE(RelativePath,'') FROM EKT_ChatAttachment"
				+ " WHERE EKT_ChatAttachment_ID=?", expiredChat));
		// Negating the stored negative key gives back the Gmail attachment ID; its row must be
		// MISSING with a null path.
		assertEquals("MISSING", DB.getSQLValueStringEx(null, "SELECT RetrievalStatus||COALESCE(RelativePath,'')"
				+ " FROM EKT_GmailAttachment WHERE EKT_GmailAttachment_ID=?", -expiredMail));
	}

	/** A chat ticket of the test client, in the trash for that many days (0: active). */
	private static int ticket(int daysInTrash) {
		// A trashed ticket is inserted inactive, and its trash date comes only from the TRASHED
		// event below.
		int ticket = DB.getSQLValueEx(null, "INSERT INTO EKT_Ticket (EKT_Ticket_ID, Source_AD_Client_ID, EKT_Board_ID, Title,"
				+ " TicketType, IsActive) VALUES (nextval('ekt_ticket_seq'), ?, 0, 'Retención', 'CHAT', ?) RETURNING EKT_Ticket_ID",
				CLIENT, daysInTrash > 0 ? "N" : "Y");
		if (daysInTrash > 0)
			DB.executeUpdateEx("INSERT INTO EKT_TicketEvent (EKT_TicketEvent_ID, EKT_Ticket_ID, EventType, Created) VALUES"
					+ " (nextval('ekt_ticketevent_seq'), ?, 'TRASHED', now() - ? * INTERVAL '1 day')",
					new Object[] { ticket, daysInTrash }, null);
		return DB.getSQLValueEx(null, "INSERT INTO EKT_Conversation (EKT_Conversation_ID, EKT_Ticket_ID, Channel) VALUES"
				+ " (nextval('ekt_conversation_seq'), ?, 'CHAT') RETURNING EKT_Conversation_ID", ticket);
	}

	/** A chat attachment with its file in the conversation; returns its ID. */
	private int chatFile(int conversation, String active) throws Exception {
		int message = DB.getSQLValueEx(null, "INSERT INTO EKT_ChatMessage (EKT_ChatMessage_ID, EKT_Conversation_ID, AuthorSide)"
				+ " VALUES (nextval('ekt_chatmessage_seq'), ?, 'CLIENT') RETURNING EKT_ChatMessage_ID", conversation);
		int id = DB.getSQLValueEx(null, "SELECT nextval('ekt_chatattachment_seq')");
		DB.executeUpdateEx("INSERT INTO EKT_ChatAttachment (EKT_ChatAttachment_ID, EKT_ChatMessage_ID, FileName, ContentType,"
				+ " RelativePath, IsActive) VALUES (?, ?, 'a.pdf', 'application/pdf', ?, ?)",
				new Object[] { id, message, write(id), active }, null);
		return id;
	}

	/** A Gmail attachment with its file in the conversation; returns minus its ID. */
	private int mailFile(int conversation) throws Exception {
		// The result is negated so the file key cannot clash with a chat attachment ID, since the
		// two come from separate sequences.
		int message = DB.getSQLValueEx(null, "INSERT INTO EKT_GmailMessage (EKT_GmailMessage_ID, EKT_Conversation_ID, Direction)"
				+ " VALUES (nextval('ekt_gmailmessage_seq'), ?, 'IN') RETURNING EKT_GmailMessage_ID", conversation);
		int id = DB.getSQLValueEx(null, "SELECT nextval('ekt_gmailattachment_seq')");
		DB.executeUpdateEx("INSERT INTO EKT_GmailAttachment (EKT_GmailAttachment_ID, EKT_GmailMessage_ID, FileName, RelativePath,"
				+ " RetrievalStatus) VALUES (?, ?, 'b.pdf', ?, 'AVAILABLE')", new Object[] { id, message, write(-id) }, null);
		return -id;
	}

	private String write(int key) throws Exception {
		// Chat files use a positive key and mail files a negative one; file() rebuilds the same
		// path to check what exists.
		String relative = "Task/" + CLIENT + "/retencion-" + key + ".pdf";
		Files.createDirectories(archive.resolve(relative).getParent());
		Files.writeString(archive.resolve(relative), "%PDF-1.4 " + key);
		return relative;
	}

	private Path file(int key) {
		return archive.resolve("Task/" + CLIENT + "/retencion-" + key + ".pdf");
	}
}
