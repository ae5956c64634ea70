/*
 * Checks the scheduled chat automation. A support window is placed about half a day away from the
 * current Santiago hour, so a waiting client chat falls out of hours. Two scheduler runs must post
 * the out-of-hours message once and mark the client's question on the ticket. A direct call
 * without the scheduler context must be refused.
 */
package org.telnolia.eurekatasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalTime;
import java.time.ZoneId;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;

class EurekaTasksChatAutomationServiceTest extends EurekaTasksTestBase {

	@Test
	void theScheduledReviewTellsAWaitingChatThatSupportIsOutOfHoursOnce() {
		// Before noon the window is 23:00 to 23:30, otherwise 01:00 to 01:30; at 10:00, for
		// instance, the 23:00 window leaves the chat out of hours.
		String start = LocalTime.now(ZoneId.of("America/Santiago")).getHour() < 12 ? "23:00" : "01:00";
		// The old configuration is deleted first, so the insert replaces it.
		DB.executeUpdateEx("DELETE FROM EKT_PIAConfiguration WHERE AD_Client_ID=?", new Object[] { CLIENT }, null);
		DB.executeUpdateEx("INSERT INTO EKT_PIAConfiguration (EKT_PIAConfiguration_ID, AD_Client_ID, CreatedBy, UpdatedBy,"
				+ " TimeZone, WorkStart, WorkEnd, LunchStart, LunchEnd, OutOfHoursMessage, LunchMessage) VALUES"
				+ " (nextval('ekt_piaconfiguration_seq'), ?, 100, 100, 'America/Santiago', CAST(? AS time),"
				+ " CAST(? AS time) + INTERVAL '30 minutes', '13:00', '14:00', 'Estamos fuera de horario', 'Colación')",
				new Object[] { CLIENT, start, start }, null);
		int chat = chat("Sin conexión", "El sistema no responde").id;
		int question = message(client(), chat, "¿Alguien me ayuda?", "w-" + chat);

		// Two runs are needed to show that the second posts no repeat message.
		for (int run = 0; run < 2; run++) {
			ProcessInfo info = runScheduler(scheduler("EurekaTasksChatAutomation"));
			assertFalse(info.isError(), info.getSummary());
		}
		assertEquals(1, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM EKT_ChatMessage m JOIN EKT_Conversation c"
				+ " USING(EKT_Conversation_ID) WHERE c.EKT_Ticket_ID=? AND m.IsAI='Y' AND m.BodyText=?", chat,
				"Estamos fuera de horario"));
		// The ticket must point at the client's question as the message that was answered.
		assertEquals(question, DB.getSQLValueEx(null, "SELECT PIAFiveMinuteMessage_ID FROM EKT_Ticket WHERE EKT_Ticket_ID=?",
				chat));

		AdempiereException refused = assertThrows(AdempiereException.class,
				() -> EurekaTasksChatAutomationService.executeScheduled(Env.getCtx()));
		assertEquals("La automatización requiere un contexto completo del scheduler nativo.", refused.getMessage());
	}
}
