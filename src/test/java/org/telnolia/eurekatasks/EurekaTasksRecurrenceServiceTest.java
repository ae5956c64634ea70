/*
 * Checks recurring ticket templates. An unknown frequency is rejected and a daily one is created.
 * Two scheduler runs must generate one ticket and move NextRunAt to the next cycle. A start of day
 * on a clock change must produce the next true midnight. A call without the native scheduler
 * context must be refused.
 */
package org.telnolia.eurekatasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneId;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;
import org.telnolia.eurekatasks.EurekaTasksRecurrenceService.TemplateRequest;

class EurekaTasksRecurrenceServiceTest extends EurekaTasksTestBase {
	private final EurekaTasksRecurrenceService recurrences = new EurekaTasksRecurrenceService();

	@Test
	void theScheduledRunCreatesTheDueTicketOnceAndAdvancesTheNextRun() {
		TemplateRequest request = new TemplateRequest();
		request.sourceClientId = CLIENT;
		// The nanosecond suffix makes the title unique, so the count below finds only this
		// template's ticket.
		request.title = "Respaldo diario " + System.nanoTime();
		request.frequencyType = "X";
		request.frequencyInterval = 1;
		request.timeZone = "America/Santiago";
		request.startDate = LocalDate.now(ZoneId.of(request.timeZone));
		// Frequency X is refused, and the same request with D succeeds.
		assertThrows(IllegalArgumentException.class, () -> recurrences.create(support(), request));
		request.frequencyType = "D";
		int template = recurrences.create(support(), request);
		// The first due time is read before the runs, so the expected next run can be computed
		// from it.
		Timestamp due = DB.getSQLValueTSEx(null, "SELECT NextRunAt FROM EKT_RecurringTemplate"
				+ " WHERE EKT_RecurringTemplate_ID=?", template);

		for (int run = 0; run < 2; run++) {
			ProcessInfo info = runScheduler(scheduler(EurekaTasksRecurrenceService.PROCESS_VALUE));
			assertFalse(info.isError(), info.getSummary());
		}
		assertEquals(1, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM EKT_RecurringCycle c JOIN EKT_Ticket t"
				+ " USING(EKT_Ticket_ID) WHERE c.EKT_RecurringTemplate_ID=? AND c.Status='GENERATED' AND t.Title=?"
				+ " AND t.OriginChannel='RECURRENCE' AND t.Source_AD_Client_ID=?", template, request.title, CLIENT));
		assertEquals(EurekaTasksRecurrenceService.nextCycle(due, "D", 1, request.startDate.getDayOfMonth(), request.timeZone),
				DB.getSQLValueTSEx(null, "SELECT NextRunAt FROM EKT_RecurringTemplate WHERE EKT_RecurringTemplate_ID=?",
						template));
		assertEquals(1, recurrences.list(support()).stream().filter(t -> t.id == template).findFirst().get()
				.pendingTickets.size());
		ZoneId santiago = ZoneId.of("America/Santiago");
		// At the start of 7 September in Santiago, atStartOfDay returns the first valid instant of
		// that day; the expected next run is midnight on the 8th, not that same hour a day later.
		assertEquals(Timestamp.from(LocalDate.of(2025, 9, 8).atStartOfDay(santiago).toInstant()),
				EurekaTasksRecurrenceService.nextCycle(Timestamp.from(LocalDate.of(2025, 9, 7).atStartOfDay(santiago)
						.toInstant()), "D", 1, 7, santiago.getId()), "a cycle on the spring clock change goes back to midnight");

		assertThrows(AdempiereException.class, () -> recurrences.executeScheduled(Env.getCtx()),
				"a run outside the native scheduler is refused");
	}
}
