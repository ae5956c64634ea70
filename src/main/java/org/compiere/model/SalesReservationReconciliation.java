package org.compiere.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Brings the reserved quantities of a client's sales order lines, and with them M_Storage, to the
 * reservation each line should hold (SalesReservationService.reservationTarget), under the
 * client's exclusive reservation lock.
 */
public final class SalesReservationReconciliation {
	private static final String CLIENTS = "SELECT c.AD_Client_ID, MIN(r.AD_Role_ID) FROM adempiere.AD_Client c"
			+ " JOIN adempiere.AD_Role r ON r.AD_Client_ID=c.AD_Client_ID AND r.IsActive='Y'"
			+ " JOIN adempiere.AD_Process_Access a ON a.AD_Role_ID=r.AD_Role_ID AND a.AD_Process_ID=? AND a.IsActive='Y'"
			+ " WHERE c.AD_Client_ID>0 AND c.IsActive='Y' GROUP BY c.AD_Client_ID ORDER BY c.AD_Client_ID";

	private SalesReservationReconciliation() {
	}

	/** Reconciles the context client inside the caller's transaction; returns the number of products changed. */
	public static int reconcile(Properties ctx, String trx) {
		int clientId = Env.getAD_Client_ID(ctx);
		SalesReservationService.lockClient(clientId, true, trx);
		// Lines of open orders, and any line that still holds a reservation.
		List<MOrderLine> lines = new Query(ctx, MOrderLine.Table_Name, "AD_Client_ID=? AND M_Product_ID IS NOT NULL"
				+ " AND EXISTS (SELECT 1 FROM adempiere.C_Order o WHERE o.C_Order_ID=C_OrderLine.C_Order_ID AND o.IsSOTrx='Y'"
				+ " AND (o.DocStatus='CO' OR C_OrderLine.QtyReserved<>0))", trx)
				.setParameters(clientId).setOrderBy("C_Order_ID, C_OrderLine_ID").list();
		Set<Integer> products = new TreeSet<>();
		for (MOrderLine line : lines) {
			BigDecimal target = SalesReservationService.reservationTarget(line);
			if (target.compareTo(line.getQtyReserved()) == 0)
				continue;
			SalesReservationService.setReserved(line, target);
			DB.executeUpdateEx("UPDATE adempiere.C_OrderLine SET QtyReserved=? WHERE C_OrderLine_ID=?",
					new Object[] { line.getQtyReserved(), line.get_ID() }, trx);
			products.add(line.getM_Product_ID());
		}
		return products.size();
	}

	/** Active clients with an active role that may run the process, from the System client. */
	public static List<Integer> activeClients(Properties ctx, int processId) {
		List<Integer> clients = new ArrayList<>();
		for (int[] client : clients(ctx, processId))
			clients.add(client[0]);
		return clients;
	}

	/** Reconciles one client from the System client, as the client's first role that may run the process. */
	public static int reconcileSystemClient(Properties ctx, int processId, int clientId, String trx) {
		for (int[] client : clients(ctx, processId))
			if (client[0] == clientId) {
				Properties clientCtx = new Properties();
				clientCtx.putAll(ctx);
				Env.setContext(clientCtx, "#AD_Client_ID", clientId);
				Env.setContext(clientCtx, "#AD_Org_ID", 0);
				Env.setContext(clientCtx, "#AD_Role_ID", client[1]);
				return reconcile(clientCtx, trx);
			}
		throw new AdempiereException("La compañía ID " + clientId + " no puede ejecutar la conciliación de reservas.");
	}

	private static List<int[]> clients(Properties ctx, int processId) {
		if (Env.getAD_Client_ID(ctx) != 0)
			throw new AdempiereException("La conciliación de todas las compañías se ejecuta desde System.");
		List<int[]> clients = new ArrayList<>();
		try (PreparedStatement ps = DB.prepareStatement(CLIENTS, null)) {
			ps.setInt(1, processId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					clients.add(new int[] { rs.getInt(1), rs.getInt(2) });
			}
		} catch (SQLException ex) {
			throw new AdempiereException("No fue posible leer las compañías a conciliar.", ex);
		}
		return clients;
	}
}
