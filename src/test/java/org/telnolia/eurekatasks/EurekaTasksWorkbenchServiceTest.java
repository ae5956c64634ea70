/*
 * Covers the attention list and the workbench for one new CLIENT-board request and one new chat:
 * the unopened and needs-attention flags, assignment to technicians, the backlog stage, moving an
 * assignment, and per-person visibility. The visibility change is undone in a finally block
 * because the technician id is a static field set once in the base class and reused by other
 * tests.
 */
package org.telnolia.eurekatasks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.compiere.util.DB;
import org.junit.jupiter.api.Test;
import org.telnolia.eurekatasks.EurekaTasksDtos.Principal;

class EurekaTasksWorkbenchServiceTest extends EurekaTasksTestBase {
	private final EurekaTasksWorkbenchService workbench = new EurekaTasksWorkbenchService();

	/**
	 * Returns the row whose numeric id matches, or null if none does.
	 */
	private static Map<String, Object> row(Iterable<Map<String, Object>> rows, int id) {
		for (Map<String, Object> row : rows)
			if (((Number) row.get("id")).intValue() == id)
				return row;
		return null;
	}

	@Test
	void attentionBacklogQueueTeamAndVisibility() {
		Principal support = support();
		EurekaTasksDtos.TicketRequest request = new EurekaTasksDtos.TicketRequest();
		request.title = "Cierre contable " + System.nanoTime();
		request.boardId = boardId("CLIENT");
		request.ticketType = "REQUEST";
		request.dueDate = "2031-03-31";
		int ticket = tasks.createTicket(support, request).id;
		int chat = chat("Consulta de saldo", "¿Cuál es mi saldo?").id;

		EurekaTasksDtos.AttentionFilter filter = new EurekaTasksDtos.AttentionFilter();
		filter.search = request.title;
		EurekaTasksDtos.AttentionPage page = tasks.listAttention(support(), filter);
		// The unique nanoTime title makes the search match exactly the new request.
		assertEquals(1, page.items.size());
		assertTrue(page.items.get(0).unopened && page.items.get(0).needsAttention);
		assertEquals(Boolean.TRUE, row(workbench.list(support), chat).get("needsattention"));
		tasks.markHumanOpened(support, ticket);
		assertEquals(Boolean.FALSE, row(workbench.list(support), ticket).get("isunopened"));

		// USER is the owner and the technician comes first in the list. The backlog then shows the
		// technician as assignee, and with a due date set the stage is DEVELOPMENT.
		workbench.assign(support, ticket, USER, Arrays.asList(technician, USER));
		Map<String, Object> assigned = row(workbench.backlog(support, new EurekaTasksDtos.WorkbenchFilter()), ticket);
		assertEquals(technician, ((Number) assigned.get("assigneduserid")).intValue());
		assertEquals("DEVELOPMENT", assigned.get("stagekey"), "an owner and a due date move the request to development");
		// Afterwards USER is the only technician row for the ticket.
		workbench.moveAssignment(support, ticket, USER, false);
		assertArrayEquals(new int[] { USER },
				DB.getIDsEx(null, "SELECT AD_User_ID FROM EKT_TaskTechnician WHERE EKT_Ticket_ID=?", ticket));
		assertThrows(IllegalArgumentException.class, () -> workbench.moveAssignment(support, chat, USER, false),
				"chats are not reassigned from the board");

		// The kind is accepted in lower case here and upper case when restored. While the
		// technician is hidden, they are absent from the visible people and cannot be assigned.
		workbench.saveVisibility(support, "person", technician, false);
		try {
			assertFalse(workbench.listVisiblePeople(support).stream()
					.anyMatch(p -> ((Number) p.get("id")).intValue() == technician));
			assertThrows(IllegalArgumentException.class,
					() -> workbench.assign(support, ticket, USER, Arrays.asList(USER, technician)));
		} finally {
			workbench.saveVisibility(support, "PERSON", technician, true);
		}
	}
}
