package org.compiere.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.TreeMap;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.SystemAutomationSchedule;
import org.compiere.util.DB;
import org.compiere.util.Trx;

/**
 * Execution supervision. The executions are the process instances still marked as processing; each
 * is owned by the node (host) of the session that started it. A pulse, run only from the System
 * schedule EurekaExecutionSupervision and by one node at a time, notifies every owning node on the
 * PostgreSQL channel eureka_execution_supervision with the payload "node:id,id,…" of its executions.
 */
public final class ExecutionSupervisionHub {
	private static final String CHANNEL = "eureka_execution_supervision";

	private ExecutionSupervisionHub() {
	}

	public static void pulse(Properties ctx) {
		SystemAutomationSchedule.requireScheduled(ctx, SystemAutomationSchedule.SUPERVISION);
		try (SystemAutomationSchedule.Guard guard = SystemAutomationSchedule.tryLock(SystemAutomationSchedule.SUPERVISION)) {
			// Another node holds the pulse of this minute.
			if (guard == null)
				return;
			Map<String, StringJoiner> nodes = new TreeMap<>();
			String sql = "SELECT COALESCE(NULLIF(s.Remote_Host,''), s.Remote_Addr), p.AD_PInstance_ID FROM adempiere.AD_PInstance p"
					+ " JOIN adempiere.AD_Session s ON s.AD_Session_ID=p.AD_Session_ID WHERE p.IsProcessing='Y'"
					+ " AND COALESCE(NULLIF(s.Remote_Host,''), s.Remote_Addr) IS NOT NULL ORDER BY 1, 2";
			try (PreparedStatement ps = DB.prepareStatement(sql, null); ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					nodes.computeIfAbsent(rs.getString(1), node -> new StringJoiner(",", node + ":", "")).add(rs.getString(2));
			} catch (SQLException ex) {
				throw new AdempiereException("No fue posible leer las ejecuciones supervisadas.", ex);
			}
			// The notifications are delivered together when the transaction commits.
			Trx trx = Trx.get(Trx.createTrxName("ExecutionSupervision"), true);
			try {
				for (StringJoiner payload : nodes.values())
					DB.getSQLValueStringEx(trx.getTrxName(), "SELECT pg_notify(?, ?)::text", CHANNEL, payload.toString());
				trx.commit(true);
			} catch (SQLException ex) {
				throw new AdempiereException("No fue posible enviar el pulso de supervisión.", ex);
			} finally {
				trx.close();
			}
		}
	}
}
