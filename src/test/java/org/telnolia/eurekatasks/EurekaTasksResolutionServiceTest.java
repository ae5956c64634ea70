/*
 * Checks who may resolve and who may finish a chat, and what the scheduled chat automation does
 * with closed chats. Three chats are closed by support. Two of them get an AutoFinishAt one hour
 * in the past, and one of those two is also marked as closed by the client user. The scheduler run
 * must finish only the expired chat closed by System, and record AUTO as its reason.
 */
package org.telnolia.eurekatasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.Test;
import org.telnolia.eurekatasks.EurekaTasksDtos.TicketDetail;

class EurekaTasksResolutionServiceTest extends EurekaTasksTestBase {

	@Test
	void whoResolvesAndFinishesAndTheScheduledFinishOfExpiredChats() {
		int open = chat("Abierto", "Consulta abierta").id;
		TicketDetail detail = tasks.getTicketDetail(support(), open);
		assertTrue(EurekaTasksResolutionService.canResolve(support(), detail));
		assertFalse(EurekaTasksResolutionService.canFinish(client(), detail), "the client waits for support");

		int expired = chat("Vencido", "Consulta resuelta").id;
		int pending = chat("Vigente", "Consulta resuelta hoy").id;
		int unconfirmed = chat("Sin confirmar", "Consulta cerrada por el cliente").id;
		for (int chat : new int[] { expired, pending, unconfirmed })
			tasks.closeChat(support(), chat);
		detail = tasks.getTicketDetail(support(), expired);
		assertFalse(EurekaTasksResolutionService.canResolve(support(), detail), "already resolved by System");
		assertTrue(EurekaTasksResolutionService.canFinish(client(), detail));
		// Backdating AutoFinishAt makes expired and unconfirmed due. pending keeps whatever
		// closeChat set, and the run leaves it CLOSED.
		DB.executeUpdateEx("UPDATE EKT_Ticket SET AutoFinishAt=now()-INTERVAL '1 hour' WHERE EKT_Ticket_ID IN (?,?)",
				new Object[] { expired, unconfirmed }, null);
		// Naming the client user as ClosedBy makes the closure unconfirmed. This chat is due like
		// expired but differs only in who closed it, so it isolates that rule.
		DB.executeUpdateEx("UPDATE EKT_Ticket SET ClosedBy=? WHERE EKT_Ticket_ID=?", new Object[] { clientUser, unconfirmed },
				null);
		assertFalse(tasks.getTicketDetail(support(), unconfirmed).closureConfirmed);

		ProcessInfo info = runScheduler(scheduler("EurekaTasksChatAutomation"));
		assertFalse(info.isError(), info.getSummary());
		assertEquals("FINISHED", state(expired));
		assertEquals("AUTO", DB.getSQLValueStringEx(null, "SELECT FinishReason FROM EKT_Ticket WHERE EKT_Ticket_ID=?", expired));
		assertEquals("CLOSED", state(pending));
		assertEquals("CLOSED", state(unconfirmed), "a closure by a client user is no System closure");
		// Once a chat is FINISHED, canFinish is false even for support.
		assertFalse(EurekaTasksResolutionService.canFinish(support(), tasks.getTicketDetail(support(), expired)));
	}
}
