/*
 * Checks reply drafts, the AI proposal, internal notes and history on one new ticket. Drafts are
 * sanitized and refused when blank or stale. An automatic draft that cannot be sent is marked
 * FAILED. A local model server is registered for the client, so a proposal is returned only when
 * it clears the certainty threshold. A composer draft is published as a note at its current
 * revision, and a client principal is denied the history.
 */
package org.telnolia.eurekatasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.junit.jupiter.api.Test;
import org.telnolia.eurekatasks.EurekaTasksDtos.Principal;

import ollamastandin.OllamaStandIn;

class EurekaTasksReplyServiceTest extends EurekaTasksTestBase {
	private final EurekaTasksReplyService replies = new EurekaTasksReplyService();

	@Test
	void draftProposalNoteAndHistory() throws Exception {
		Principal support = support();
		EurekaTasksDtos.TicketRequest request = new EurekaTasksDtos.TicketRequest();
		request.title = "Acceso al portal";
		request.description = "No puedo entrar al portal de proveedores";
		request.boardId = boardId("QUICK");
		request.ticketType = "REQUEST";
		int ticket = tasks.createTicket(support, request).id;

		// The body is empty once the script is stripped, so save returns 0 and keeps nothing.
		assertEquals(0, replies.save(support, ticket, 0, 0, "Re: Acceso", "<p> </p><script>x()</script>"),
				"a new draft without text is not kept");
		int draft = replies.save(support, ticket, 0, 0, "Re: Acceso", "<p>Ya está <b>habilitado</b></p><script>x()</script>");
		Map<String, Object> saved = replies.drafts(support, ticket).get(0);
		// The script element is removed, while paragraph and bold markup survive.
		assertEquals("<p>Ya está <b>habilitado</b></p>", saved.get("bodyhtml"));
		// A revision of 7 does not match the fresh draft, so the save is refused as stale.
		assertThrows(IllegalStateException.class, () -> replies.save(support, ticket, draft, 7, "Re: Acceso", "<p>x</p>"));
		// A blank subject is rejected as an argument error.
		assertThrows(IllegalArgumentException.class, () -> replies.save(support, ticket, draft, 1, " ", "<p>x</p>"));
		int automatic = DB.getSQLValueEx(null, "SELECT nextval('ekt_taskdraft_seq')");
		DB.executeUpdateEx("INSERT INTO EKT_TaskDraft (EKT_TaskDraft_ID, EKT_Ticket_ID, Subject, BodyHTML, DeliveryMode)"
				+ " VALUES (?, ?, 'Re: Acceso', '<p>Listo</p>', 'AUTO')", new Object[] { automatic, ticket }, null);
		// Automatic email is switched on only for this processing step and switched off right
		// after, so later steps are not affected.
		DB.executeUpdateEx("INSERT INTO EKT_MailConfiguration (AD_Client_ID, IsAutomaticEmailEnabled) VALUES (?, 'Y')"
				+ " ON CONFLICT (AD_Client_ID) DO UPDATE SET IsAutomaticEmailEnabled='Y'", new Object[] { CLIENT }, null);
		replies.processAutomatic(USER);
		DB.executeUpdateEx("UPDATE EKT_MailConfiguration SET IsAutomaticEmailEnabled='N' WHERE AD_Client_ID=?",
				new Object[] { CLIENT }, null);
		assertEquals("FAILED", DB.getSQLValueStringEx(null, "SELECT Status FROM EKT_TaskDraft WHERE EKT_TaskDraft_ID=?",
				automatic), "an automatic draft that cannot go out leaves the queue");

		// Port 0 lets the server take any free port, which is then written into the client's
		// endpoint setting.
		OllamaStandIn ollama = new OllamaStandIn(0, Paths.get("stubs/ollama/models.json"));
		try {
			String endpoint = "http://127.0.0.1:" + ollama.port();
			DB.executeUpdateEx("DELETE FROM AD_SysConfig WHERE Name='EUREKA_AI_OLLAMA_URL' AND AD_Client_ID=?",
					new Object[] { CLIENT }, null);
			DB.executeUpdateEx("INSERT INTO AD_SysConfig (AD_SysConfig_ID, AD_Client_ID, AD_Org_ID, Name, Value,"
					+ " ConfigurationLevel, EntityType) VALUES (nextval('ad_sysconfig_seq'), ?, 0, 'EUREKA_AI_OLLAMA_URL', ?,"
					+ " 'C', 'U')", new Object[] { CLIENT, endpoint }, null);
			DB.executeUpdateEx("INSERT INTO AJ_PIA_Model (AJ_PIA_Model_ID, Endpoint, TechnicalName, IsActive, IsDefault)"
					+ " VALUES (nextval('aj_pia_model_seq'), ?, 'llama3.1:8b', 'Y', 'Y')", new Object[] { endpoint }, null);
			// The cache reset makes the new endpoint setting and default model visible to the
			// service.
			CacheMgt.get().reset();
			assertEquals("ya quedo habilitado el acceso", replies.propose(support, ticket, "<p>ya quedo habilitado el acceso</p>"));
			// With an empty question, no answer reaches 95% certainty, and the service refuses.
			assertEquals("Pía no encontró una propuesta con al menos 95% de certeza",
					assertThrows(IllegalStateException.class, () -> replies.propose(support, ticket, "")).getMessage(),
					"a question that no authorized fact answers");
		} finally {
			ollama.stop();
		}

		int composer = DB.getSQLValueEx(null, "SELECT nextval('ekt_composerdraft_seq')");
		DB.executeUpdateEx("INSERT INTO EKT_ComposerDraft (EKT_ComposerDraft_ID, EKT_Ticket_ID, AD_User_ID, DraftMode,"
				+ " Subject, DraftBody) VALUES (?, ?, ?, 'INTERNAL_COMMENT', '', '<p>Revisar permisos del rol</p>')",
				new Object[] { composer, ticket, USER }, null);
		EurekaTasksDtos.ComposerDraft expected = new EurekaTasksDtos.ComposerDraft();
		expected.id = composer;
		expected.ticketId = ticket;
		expected.mode = "INTERNAL_COMMENT";
		expected.revision = 2;
		// Revision 2 is ahead of the stored draft, so publishing is refused; revision 1 succeeds
		// and returns revision 2.
		assertThrows(IllegalStateException.class, () -> replies.publishNote(support, ticket, expected), "stale draft");
		expected.revision = 1;
		assertEquals(2, replies.publishNote(support, ticket, expected).revision);
		List<Map<String, Object>> history = replies.history(support, ticket);
		assertEquals("<p>Revisar permisos del rol</p>", history.get(0).get("bodyhtml"));
		// Stripping digits from a key such as NOTE-123 leaves NOTE-, which identifies the
		// published note in the activity.
		assertTrue(tasks.listTicketActivity(support, ticket).stream().anyMatch(a -> "NOTE-".equals(
				String.valueOf(a.get("activitykey")).replaceAll("[0-9]", ""))));
		assertThrows(SecurityException.class, () -> replies.history(client(), ticket));
	}
}
