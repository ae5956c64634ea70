/*
 * Exercises the task service end to end against the database. The first test covers default boards
 * and statuses, ticket creation, listing, summary counts and conversion from request to chat. The
 * second covers a company request from idempotent creation through resolution, archive, trash and
 * restore. The third covers chat messaging with internal comments, PIA replies and human hand-off,
 * and the fourth covers chat attachments written to the client's archive folder. Each call to
 * support() or client() switches the session context before returning its principal.
 */
package org.telnolia.eurekatasks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.compiere.util.DB;
import org.junit.jupiter.api.Test;
import org.telnolia.eurekatasks.EurekaTasksDtos.IdResponse;
import org.telnolia.eurekatasks.EurekaTasksDtos.Principal;
import org.telnolia.eurekatasks.EurekaTasksDtos.TicketRequest;

class EurekaTasksServiceTest extends EurekaTasksTestBase {

	/**
	 * Builds a REQUEST ticket on the given board. Company requests pass board 0, and the service
	 * files them on the CLIENT board, as checked below.
	 */
	private TicketRequest request(String title, int board) {
		TicketRequest request = new TicketRequest();
		request.title = title;
		request.description = "Detalle de " + title;
		request.boardId = board;
		request.ticketType = "REQUEST";
		return request;
	}

	@Test
	void boardsTheirStatusesTicketsAndSummary() {
		Principal support = support();
		// The base setup has already run ensureDefaults. Running it again before counting four
		// boards shows that a second run adds no board.
		tasks.ensureDefaults(support);
		EurekaTasksDtos.BoardResponse board = tasks.getBoard(support, boardId("QUICK"));
		assertTrue(board.boards.stream().map(b -> b.get("value")).collect(Collectors.toList())
				.containsAll(Arrays.asList("CLIENT", "CHAT", "QUICK", "INTERNAL")));
		assertEquals(Arrays.asList("ENTERED", "WORKING", "CLOSED"),
				board.statuses.stream().map(s -> s.get("value")).collect(Collectors.toList()));
		assertEquals(4, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM EKT_Board"), "ensureDefaults creates each board once");

		// Read before creating so that the later check counts exactly the two new tickets,
		// whatever other tests left active.
		int before = tasks.getSummary(support).active;
		TicketRequest urgent = request("Impresora", boardId("QUICK"));
		// A past due date makes this ticket overdue, so the summary's overdue count is at least
		// one.
		urgent.dueDate = "2020-01-10";
		IdResponse first = tasks.createTicket(support, urgent);
		IdResponse second = tasks.createTicket(support, request("Permisos", boardId("QUICK")));
		// Request codes are R plus four or more digits. Converting to chat swaps the letter, so
		// R0012 becomes C0012, and moves the ticket to the CHAT board.
		assertTrue(first.code.matches("R[0-9]{4,}"), first.code);
		List<Object> listed = tasks.listTickets(support, boardId("QUICK")).stream().map(t -> t.get("id"))
				.map(id -> ((Number) id).intValue()).collect(Collectors.toList());
		assertTrue(listed.containsAll(Arrays.asList(first.id, second.id)));
		EurekaTasksDtos.Summary summary = tasks.getSummary(support);
		assertEquals(before + 2, summary.active);
		assertTrue(summary.overdue >= 1);

		tasks.convertTicketType(support, second.id, "chat");
		assertEquals(second.code.replace('R', 'C'), tasks.getTicketDetail(support, second.id).code);
		assertEquals(boardId("CHAT"), tasks.getTicketDetail(support, second.id).boardId);

		assertThrows(IllegalArgumentException.class, () -> tasks.getBoard(support, 999999999));
	}

	@Test
	void ticketLifecycleFromCompanyRequestToTrashAndBack() {
		TicketRequest asked = request("Factura rechazada", 0);
		// nanoTime makes the key unique per run, so no ticket from an earlier run can be returned
		// for it.
		asked.clientRequestKey = "factura-" + System.nanoTime();
		IdResponse created = tasks.createCompanyRequest(client(), asked);
		TicketRequest again = request("Factura rechazada", 0);
		again.clientRequestKey = asked.clientRequestKey;
		assertEquals(created.id, tasks.createCompanyRequest(client(), again).id, "one key gives one ticket");
		again.description = "Otro contenido";
		// Same key with a different description is refused instead of returning the earlier
		// ticket.
		assertThrows(IllegalArgumentException.class, () -> tasks.createCompanyRequest(client(), again));
		TicketRequest crowded = request("Muchos adjuntos", 0);
		// Eleven files is one over the limit of ten, so the whole request is refused.
		for (int i = 0; i < 11; i++) {
			EurekaTasksDtos.AttachmentInput file = new EurekaTasksDtos.AttachmentInput();
			file.fileName = "hoja" + i + ".pdf";
			file.contentType = "application/pdf";
			file.content = "%PDF-1.4".getBytes();
			crowded.attachments.add(file);
		}
		assertThrows(IllegalArgumentException.class, () -> tasks.createCompanyRequest(client(), crowded),
				"at most ten files a message");

		Principal support = support();
		EurekaTasksDtos.TicketDetail detail = tasks.getTicketDetail(support, created.id);
		assertEquals(boardId("CLIENT"), detail.boardId);
		EurekaTasksDtos.TicketUpdateRequest update = new EurekaTasksDtos.TicketUpdateRequest();
		update.ticketId = created.id;
		update.statusId = detail.statusId;
		update.title = "Factura rechazada por el SII";
		update.description = detail.description;
		// expectedUpdated holds the Updated value read above. The first update changes that value,
		// so repeating the same request fails with IllegalStateException.
		update.expectedUpdated = detail.updated;
		update.important = true;
		tasks.updateTicket(support, update);
		assertThrows(IllegalStateException.class, () -> tasks.updateTicket(support, update), "stale edit");
		// The ticket is moved to the CLIENT board's VALIDATION status and then resolved to CLOSED.
		// completeTicket takes the current Updated value and reaches FINISHED.
		tasks.moveTicket(support, created.id, statusId("CLIENT", "VALIDATION"));
		tasks.resolveTicket(support, created.id, null);
		assertEquals("CLOSED", state(created.id));
		tasks.completeTicket(support, created.id, tasks.getTicketDetail(support, created.id).updated);
		assertEquals("FINISHED", state(created.id));

		tasks.archiveTickets(support, Arrays.asList(created.id));
		assertEquals(created.id, tasks.getArchivedTicketDetail(support, created.id).id);
		// The id is passed twice, yet the event list below holds a single TRASHED entry.
		tasks.moveTicketsToTrash(support, Arrays.asList(created.id, created.id));
		// Trashing sets Updated, and restore takes it as the expected version. A value one second
		// older is refused.
		Timestamp trashed = DB.getSQLValueTSEx(null, "SELECT Updated FROM EKT_Ticket WHERE EKT_Ticket_ID=?", created.id);
		assertThrows(IllegalStateException.class,
				() -> tasks.restoreTicket(support, created.id, new Timestamp(trashed.getTime() - 1000)));
		tasks.restoreTicket(support, created.id, trashed);
		assertEquals(update.title, tasks.getTicketDetail(support, created.id).title);
		// Events come back newest first, so the filtered order is the reverse of archive, trash,
		// restore.
		assertEquals(Arrays.asList("RESTORED", "TRASHED", "ARCHIVED"), tasks.listTicketEvents(support, created.id)
				.stream().map(e -> e.type).filter(t -> t.matches("ARCHIVED|TRASHED|RESTORED")).collect(Collectors.toList()));

		// A second AD_Client is created with one user. Naming that user as requester of a QUICK
		// ticket is refused.
		int otherClient = DB.getSQLValueEx(null, "SELECT nextval('ad_client_seq')");
		DB.executeUpdateEx("INSERT INTO AD_Client (AD_Client_ID, Value, Name) VALUES (?, 'EKT', 'EKT Otra')",
				new Object[] { otherClient }, null);
		int stranger = user(otherClient, "EKT Ajeno", null);
		TicketRequest foreign = request("Solicitud ajena", boardId("QUICK"));
		foreign.requesterUserId = stranger;
		assertThrows(IllegalArgumentException.class, () -> tasks.createTicket(support, foreign));
	}

	@Test
	void chatWithClientSupportAndPiaUntilItIsFinished() {
		IdResponse chat = chat("No puedo emitir", "Hola, no puedo emitir facturas");
		assertTrue(chat.code.matches("C[0-9]{4,}"), chat.code);
		int reply = message(support(), chat.id, "Revisamos su caso", "s-" + chat.id);
		assertEquals(USER, DB.getSQLValueEx(null, "SELECT OwnerUser_ID FROM EKT_Ticket WHERE EKT_Ticket_ID=?", chat.id),
				"the first consultant reply takes the chat");
		// Each message has its own client key, and a later message gets a higher id.
		int question = message(client(), chat.id, "¿Y ahora?", "c-" + chat.id);
		assertTrue(question > reply);
		tasks.addComment(support(), chat.id, "Cliente con deuda");
		assertTrue(tasks.listTicketEvents(client(), chat.id).stream().noneMatch(e -> "COMMENT".equals(e.type)),
				"internal comments stay with support");

		Principal session = client();
		// With no PIA configuration row for the client, the PIA message is skipped and 0 is
		// returned. Once a row is inserted with ImproveAutomaticResponses='Y' and working hours
		// spanning the whole day, an id above zero comes back.
		DB.executeUpdateEx("DELETE FROM EKT_PIAConfiguration WHERE AD_Client_ID=?", new Object[] { CLIENT }, null);
		assertEquals(0, tasks.addSessionPiaMessageIfPending(session, chat.id, question, "Puede reintentar"),
				"PIA improves replies only where the company allows it");
		DB.executeUpdateEx("INSERT INTO EKT_PIAConfiguration (EKT_PIAConfiguration_ID, AD_Client_ID, CreatedBy, UpdatedBy,"
				+ " TimeZone, WorkStart, WorkEnd, LunchStart, LunchEnd, OutOfHoursMessage, LunchMessage,"
				+ " ImproveAutomaticResponses) VALUES (nextval('ekt_piaconfiguration_seq'), ?, 100, 100,"
				+ " 'America/Santiago', '00:00', '23:59', '13:00', '14:00', 'Fuera de horario', 'Colación', 'Y')",
				new Object[] { CLIENT }, null);
		assertTrue(tasks.addSessionPiaMessageIfPending(session, chat.id, question, "Puede reintentar") > 0);
		assertTrue(tasks.isPendingChat(support(), chat.id), "PIA answers nobody: the client still waits");

		// The first hand-off request adds a message and a repeat returns 0. The OPEN chat list
		// then shows the chat as awaitinghuman.
		assertTrue(tasks.requestHumanAttention(client(), chat.id, "Te comunico con una persona") > 0);
		assertEquals(0, tasks.requestHumanAttention(client(), chat.id, "Te comunico con una persona"));
		Map<String, Object> listed = tasks.listChats(support(), "OPEN").stream()
				.filter(c -> ((Number) c.get("id")).intValue() == chat.id).findFirst().get();
		assertEquals(Boolean.TRUE, listed.get("awaitinghuman"));
		tasks.moveTicket(support(), chat.id, statusId("CHAT", "IN_PROGRESS"));
		assertTrue(tasks.listChats(support(), "IN_PROGRESS").stream().anyMatch(c -> ((Number) c.get("id")).intValue() == chat.id));

		// The client may finish only after support closes the chat. After it is finished, further
		// client messages are refused.
		assertThrows(IllegalStateException.class, () -> tasks.finishChat(client(), chat.id), "not resolved yet");
		tasks.closeChat(support(), chat.id);
		assertTrue(tasks.getTicketDetail(support(), chat.id).closureConfirmed);
		tasks.finishChat(client(), chat.id);
		assertEquals("FINISHED", state(chat.id));
		assertThrows(IllegalStateException.class, () -> message(client(), chat.id, "Una más", "late-" + chat.id));
	}

	@Test
	void chatAttachmentsAreStoredUnderTheArchiveAndReadBack() throws Exception {
		IdResponse chat = chat("Adjuntos", "Envío la captura");
		String key = "adj-" + chat.id;
		message(client(), chat.id, "Aquí van", key);
		// Bytes shaped like a PNG file and a short PDF body. Content is checked against the
		// declared type, as the refused cases below show.
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n', 1, 2, 3 };
		byte[] pdf = "%PDF-1.4 factura".getBytes();
		// A Windows path is cut to its file name, pantalla.png. The bare name factura is kept as
		// the file name, but its relative path lies under Task/<client>/ and ends in -factura.pdf.
		tasks.addChatAttachment(client(), chat.id, key, "C:\\capturas\\pantalla.png", "image/png", png);
		tasks.addChatAttachment(client(), chat.id, key, "factura", "application/pdf", pdf);
		int messageId = DB.getSQLValueEx(null, "SELECT EKT_ChatMessage_ID FROM EKT_ChatMessage WHERE ClientMessageKey=?", key);

		List<Map<String, Object>> listed = tasks.listChatAttachments(support(), chat.id, messageId);
		assertEquals(Arrays.asList("pantalla.png", "factura"), listed.stream().map(a -> a.get("filename"))
				.collect(Collectors.toList()));
		int pngId = ((Number) listed.get(0).get("id")).intValue();
		assertEquals(2, tasks.listChatAttachmentPreviews(support(), chat.id, Arrays.asList(messageId), true)
				.get(messageId).size());
		Map<String, Object> read = tasks.getChatAttachment(support(), chat.id, pngId);
		assertArrayEquals(png, (byte[]) read.get("content"));
		assertEquals("image/png", read.get("contenttype"));
		String pdfPath = DB.getSQLValueStringEx(null, "SELECT RelativePath FROM EKT_ChatAttachment WHERE FileName='factura'"
				+ " AND EKT_ChatMessage_ID=?", messageId);
		assertTrue(pdfPath.startsWith("Task/" + CLIENT + "/") && pdfPath.endsWith("-factura.pdf"), pdfPath);

		// An executable is refused by type with the message checked here, and PDF content declared
		// as image/png is refused too.
		IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> tasks
				.addChatAttachment(client(), chat.id, key, "setup.exe", "application/x-msdownload", new byte[] { 'M', 'Z' }));
		assertEquals("Tipo de archivo no permitido", refused.getMessage());
		assertThrows(IllegalArgumentException.class,
				() -> tasks.addChatAttachment(client(), chat.id, key, "falsa.png", "image/png", pdf));

		String pngPath = DB.getSQLValueStringEx(null, "SELECT RelativePath FROM EKT_ChatAttachment"
				+ " WHERE EKT_ChatAttachment_ID=?", pngId);
		assertTrue(Files.exists(EurekaTasksFileStorage.resolve(CLIENT, pngPath)));
		// Removing deletes the stored file, and the first attachment listed afterwards has another
		// id.
		tasks.removeChatAttachment(client(), chat.id, pngId);
		assertFalse(Files.exists(EurekaTasksFileStorage.resolve(CLIENT, pngPath)), "the retired file is removed");
		assertNotEquals(pngId, ((Number) tasks.listChatAttachments(support(), chat.id, messageId).get(0).get("id")).intValue());
	}
}
