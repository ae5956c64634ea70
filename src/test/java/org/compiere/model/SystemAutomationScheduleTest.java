/*
 * Checks the System automation schedule gate, its cadence rules and the native scheduler queue. A
 * test process registered under the PIA value runs through a real scheduler entry and reports what
 * the gate, its snapshot and its lock gave it; outside a scheduler run the same gate refuses. The
 * queue checks cover how queue types map to lanes and that a demand for a key already running on a
 * lane is dropped.
 */
package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.process.ProcessInfo;
import org.compiere.process.SvrProcess;
import org.compiere.server.NativeSchedulerQueue;
import org.compiere.server.NativeSchedulerQueue.Lane;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

class SystemAutomationScheduleTest extends HostTestBase {

	/** Stands for a scheduled automation: it runs only under its own System schedule and lock. */
	public static final class Review extends SvrProcess {
		@Override
		protected void prepare() {
		}

		@Override
		protected String doIt() {
			// requireScheduled throws outside a scheduler run, as the first test shows; inside
			// one, the snapshot gives the schedule's id and environment key.
			SystemAutomationSchedule.Snapshot schedule = SystemAutomationSchedule.requireScheduled(getCtx(),
					SystemAutomationSchedule.PIA);
			// tryLock gives null while the lock is taken, and try-with-resources accepts a null
			// resource and skips its close; the nested second tryLock is expected to get null
			// while this guard is held.
			try (SystemAutomationSchedule.Guard guard = SystemAutomationSchedule.tryLock(SystemAutomationSchedule.PIA)) {
				return schedule.id + " " + schedule.environmentKey + " " + getParameterAsString("EnvironmentKey")
						+ " locked=" + (guard != null)
						+ " second=" + (SystemAutomationSchedule.tryLock(SystemAutomationSchedule.PIA) != null);
			}
		}
	}

	@Test
	void scheduledRunPassesInsideTheNativeSchedulerAndIsRefusedOutsideIt() {
		int process = insert("AD_Process", "AD_Client_ID", 0, "AD_Org_ID", 0, "Value", SystemAutomationSchedule.PIA,
				"Name", "Revisión PIA", "Classname", Review.class.getName(), "AccessLevel", "4", "EntityType", "U");
		insert("AD_Process_Access", "AD_Client_ID", 0, "AD_Process_ID", process, "AD_Role_ID", 0, "IsReadWrite", true);
		int para = insert("AD_Process_Para", "AD_Client_ID", 0, "AD_Org_ID", 0, "AD_Process_ID", process,
				"ColumnName", "EnvironmentKey", "Name", "EnvironmentKey", "AD_Reference_ID", 10, "SeqNo", 10);
		// The parameter default pruebas is expected to reach the process both as EnvironmentKey
		// and as the snapshot's environment key.
		int schedule = insert("AD_Scheduler", "AD_Client_ID", 0, "AD_Org_ID", 0, "Name", "PIA", "AD_Process_ID",
				process, "Supervisor_ID", USER, "ScheduleType", "F", "FrequencyType", "M", "Frequency", 3,
				"ABI_QueueType", "AI");
		insert("AD_Scheduler_Para", "AD_Client_ID", 0, "AD_Org_ID", 0, "AD_Scheduler_ID", schedule,
				"AD_Process_Para_ID", para, "ParameterDefault", "pruebas");

		// The summary of the returned run carries the string doIt built.
		ProcessInfo run = runScheduler(schedule);

		assertFalse(run.isError(), run.getSummary());
		assertEquals(schedule + " pruebas pruebas locked=true second=false", run.getSummary());
		// After the run the context is back on the test client.
		assertEquals(CLIENT, Env.getAD_Client_ID(Env.getCtx()));
		AdempiereException outside = assertThrows(AdempiereException.class,
				() -> SystemAutomationSchedule.requireScheduled(Env.getCtx(), SystemAutomationSchedule.PIA));
		assertTrue(outside.getMessage().contains("contexto completo del scheduler nativo"), outside.getMessage());
	}

	@Test
	void cadenceFollowsEachPolicy() {
		Timestamp at = new Timestamp(System.currentTimeMillis());
		// CREDIT needs a start time: the same cadence passes with one and fails with null.
		assertTrue(SystemAutomationSchedule.validCadence(SystemAutomationSchedule.CREDIT, "F", "D", 1, at));
		assertFalse(SystemAutomationSchedule.validCadence(SystemAutomationSchedule.CREDIT, "F", "D", 1, null));
		// Bounds depend on the policy: CHAT takes 5000 where GMAIL refuses 1441, and GMAIL also
		// refuses schedule type C even at 30.
		assertTrue(SystemAutomationSchedule.validCadence(SystemAutomationSchedule.CHAT, "F", "M", 5000, null));
		assertFalse(SystemAutomationSchedule.validCadence(SystemAutomationSchedule.GMAIL, "F", "M", 1441, null));
		assertFalse(SystemAutomationSchedule.validCadence(SystemAutomationSchedule.GMAIL, "C", "M", 30, null));
	}

	@Test
	void queueTypesMapToLanesAndASecondDemandOfAPendingScheduleIsDropped() {
		assertEquals(Lane.STANDARD, NativeSchedulerQueue.laneForQueueType(null));
		// Queue types are trimmed and matched regardless of case; null maps to the standard lane
		// and an unknown type throws.
		assertEquals(Lane.STANDARD, NativeSchedulerQueue.laneForQueueType(" erp "));
		assertEquals(Lane.EML, NativeSchedulerQueue.laneForQueueType("eml"));
		assertThrows(IllegalArgumentException.class, () -> NativeSchedulerQueue.laneForQueueType("XYZ"));
		boolean[] inner = new boolean[2];
		// The inner call asks for the same lane and key 7 while the outer one runs, so it returns
		// false and its task never runs; once the outer call ends, the key is accepted again.
		assertTrue(NativeSchedulerQueue.execute(Lane.COL, 7, () -> {
			inner[0] = NativeSchedulerQueue.execute(Lane.COL, 7, () -> inner[1] = true);
		}));
		assertFalse(inner[0]);
		assertFalse(inner[1]);
		assertTrue(NativeSchedulerQueue.execute(Lane.COL, 7, () -> {}));
	}
}
