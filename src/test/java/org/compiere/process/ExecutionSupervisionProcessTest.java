/*
 * Checks the supervision pulse run by the System automation schedule. running() records a session
 * for a node name with one finished and one running instance of the supervision process. pulse()
 * runs the System scheduler for that process while a separate JDBC connection listens on a
 * PostgreSQL channel, and it keeps the payloads that start with the node name and a colon. The
 * tests expect only the running instance to be announced, a direct run outside the scheduler to
 * fail, and nothing to be sent while another holder has the lock.
 */
package org.compiere.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.compiere.db.CConnection;
import org.compiere.model.SystemAutomationSchedule;
import org.compiere.util.DB;
import org.junit.jupiter.api.Test;
import org.postgresql.PGConnection;
import org.postgresql.PGNotification;
import org.telnolia.test.HostTestBase;

class ExecutionSupervisionProcessTest extends HostTestBase {

	/** A running execution of the supervision process started by a session of the node; returns it. */
	private static int running(String node) {
		int session = insert("AD_Session", "Remote_Host", node, "Remote_Addr", "192.0.2.7", "Processed", false);
		// An instance that is not processing, which must not show up among the notified payloads.
		insert("AD_PInstance", "AD_Process_ID", process(), "Record_ID", 0, "IsProcessing", false, "AD_Session_ID", session);
		return insert("AD_PInstance", "AD_Process_ID", process(), "Record_ID", 0, "IsProcessing", true, "AD_Session_ID", session);
	}

	private static int process() {
		return DB.getSQLValue(null, "SELECT AD_Process_ID FROM AD_Process WHERE Value=?", SystemAutomationSchedule.SUPERVISION);
	}

	/** Runs the System schedule of the pulse and returns the notifications it sent to the node. */
	private static List<String> pulse(String node) throws Exception {
		int schedule = DB.getSQLValue(null, "SELECT AD_Scheduler_ID FROM AD_Scheduler WHERE AD_Process_ID=? AND AD_Client_ID=0",
				process());
		CConnection database = CConnection.get();
		List<String> payloads = new ArrayList<>();
		// LISTEN applies to the session that issues it, so a dedicated connection is opened and
		// listens before the scheduler runs.
		try (Connection listener = DriverManager.getConnection(database.getConnectionURL(), database.getDbUid(),
				database.getDbPwd()); Statement listen = listener.createStatement()) {
			listen.execute("LISTEN eureka_execution_supervision");
			ProcessInfo pulse = runScheduler(schedule);
			assertFalse(pulse.isError(), pulse.getSummary());
			assertEquals("Pulso de supervisión enviado a los nodos propietarios.", pulse.getSummary());
			// Waits up to 3000 ms for notifications; a null result is treated as none.
			PGNotification[] notifications = listener.unwrap(PGConnection.class).getNotifications(3000);
			// Payloads for other nodes are filtered out, since other running instances in the
			// database may also be announced.
			for (PGNotification notification : notifications == null ? new PGNotification[0] : notifications)
				if (notification.getParameter().startsWith(node + ":"))
					payloads.add(notification.getParameter());
		}
		return payloads;
	}

	@Test
	void thePulseRunsFromItsScheduleAndNotifiesTheNodeOfEachRunningExecutionButNotOutsideIt() throws Exception {
		int running = running("nodo-esp");

		// One payload of the form node:instanceId, for the running instance only.
		assertEquals(List.of("nodo-esp:" + running), pulse("nodo-esp"));

		ProcessInfo outside = runProcess(SystemAutomationSchedule.SUPERVISION);
		assertTrue(outside.isError());
		assertTrue(outside.getSummary().contains("contexto completo del scheduler nativo"), outside.getSummary());
	}

	@Test
	void whileAnotherNodeHoldsThePulseThisOneSendsNothing() throws Exception {
		running("nodo-esp-2");
		// The guard holds the supervision lock until the try block closes. The pulse still reports
		// success, but it sends no notification for this node.
		try (SystemAutomationSchedule.Guard other = SystemAutomationSchedule.tryLock(SystemAutomationSchedule.SUPERVISION)) {
			assertEquals(List.of(), pulse("nodo-esp-2"));
		}
	}
}
