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

	@Test
	void thePulseRunsFromItsScheduleAndNotifiesTheNodeOfEachRunningExecutionButNotOutsideIt() throws Exception {
		int process = DB.getSQLValue(null, "SELECT AD_Process_ID FROM AD_Process WHERE Value=?", SystemAutomationSchedule.SUPERVISION);
		int session = insert("AD_Session", "Remote_Host", "nodo-esp", "Remote_Addr", "192.0.2.7", "Processed", false);
		int running = insert("AD_PInstance", "AD_Process_ID", process, "Record_ID", 0, "IsProcessing", true, "AD_Session_ID", session);
		insert("AD_PInstance", "AD_Process_ID", process, "Record_ID", 0, "IsProcessing", false, "AD_Session_ID", session);
		int schedule = DB.getSQLValue(null, "SELECT AD_Scheduler_ID FROM AD_Scheduler WHERE AD_Process_ID=? AND AD_Client_ID=0",
				process);
		CConnection database = CConnection.get();
		List<String> payloads = new ArrayList<>();
		try (Connection listener = DriverManager.getConnection(database.getConnectionURL(), database.getDbUid(),
				database.getDbPwd()); Statement listen = listener.createStatement()) {
			listen.execute("LISTEN eureka_execution_supervision");

			ProcessInfo pulse = runScheduler(schedule);

			assertFalse(pulse.isError(), pulse.getSummary());
			assertEquals("Pulso de supervisión enviado a los nodos propietarios.", pulse.getSummary());
			PGNotification[] notifications = listener.unwrap(PGConnection.class).getNotifications(5000);
			for (PGNotification notification : notifications == null ? new PGNotification[0] : notifications)
				if (notification.getParameter().startsWith("nodo-esp:"))
					payloads.add(notification.getParameter());
		}
		assertEquals(List.of("nodo-esp:" + running), payloads);

		ProcessInfo outside = runProcess(SystemAutomationSchedule.SUPERVISION);
		assertTrue(outside.isError());
		assertTrue(outside.getSummary().contains("contexto completo del scheduler nativo"), outside.getSummary());
	}
}
