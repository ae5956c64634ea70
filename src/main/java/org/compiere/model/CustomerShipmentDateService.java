package org.compiere.model;

import java.sql.Timestamp;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.process.DocumentEngine;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.TimeUtil;

/**
 * Changes the movement and accounting dates of a completed customer shipment and reposts it. The
 * save it makes is marked as an authorized date change, which the movement date validator lets
 * through.
 */
public final class CustomerShipmentDateService {
	/** The shipment whose dates this thread is saving. */
	private static final ThreadLocal<Integer> AUTHORIZED = new ThreadLocal<>();

	private CustomerShipmentDateService() {
	}

	/** True while changeAndRepost saves this shipment's new dates. */
	public static boolean isAuthorizedDateChange(PO po) {
		Integer authorized = AUTHORIZED.get();
		return authorized != null && MInOut.Table_Name.equals(po.get_TableName()) && po.get_ID() == authorized;
	}

	public static void changeAndRepost(Properties ctx, int inOutId, Timestamp movementDate, Timestamp dateAcct, String trx) {
		if (trx == null || trx.trim().isEmpty())
			throw new AdempiereException("El cambio de fechas requiere una transacción.");
		if (movementDate == null || dateAcct == null)
			throw new AdempiereException("Indique la fecha de entrega y la fecha contable.");
		// The host posts only with client accounting (CLIENT_ACCOUNTING I or Q); without it the dates
		// would move and the accounting would stay on the old date.
		if (!MClient.isClientAccounting())
			throw new AdempiereException("El cambio de fechas requiere la contabilidad del cliente (CLIENT_ACCOUNTING I o Q).");
		movementDate = TimeUtil.getDay(movementDate);
		dateAcct = TimeUtil.getDay(dateAcct);
		if (DB.getSQLValueEx(trx, "SELECT M_InOut_ID FROM adempiere.M_InOut WHERE M_InOut_ID=? AND AD_Client_ID=? FOR UPDATE",
				inOutId, Env.getAD_Client_ID(ctx)) != inOutId)
			throw new AdempiereException("La entrega no existe en la compañía actual.");
		MInOut inOut = new MInOut(ctx, inOutId, trx);
		String status = inOut.getDocStatus();
		if (!inOut.isSOTrx() || !MInOut.MOVEMENTTYPE_CustomerShipment.equals(inOut.getMovementType()) || inOut.isProcessing()
				|| (!MInOut.DOCSTATUS_Completed.equals(status) && !MInOut.DOCSTATUS_Closed.equals(status)))
			throw new AdempiereException("Solo se cambian las fechas de entregas de cliente completadas o cerradas.");
		MRole role = MRole.getDefault(ctx, false);
		if (role == null || !role.isTableAccess(MInOut.Table_ID, false) || !role.isRecordAccess(MInOut.Table_ID, inOutId, false)
				|| !role.isOrgAccess(inOut.getAD_Org_ID(), true))
			throw new AdempiereException("Su rol no puede modificar esta entrega.");
		// The accounting removed and the accounting made again must both fall in open periods.
		if (!MPeriod.isOpen(ctx, inOut.getDateAcct(), MDocType.DOCBASETYPE_MaterialDelivery, inOut.getAD_Org_ID(), trx)
				|| !MPeriod.isOpen(ctx, dateAcct, MDocType.DOCBASETYPE_MaterialDelivery, inOut.getAD_Org_ID(), trx))
			throw new AdempiereException("El período contable de la fecha actual o de la nueva fecha está cerrado.");
		inOut.setMovementDate(movementDate);
		inOut.setDateAcct(dateAcct);
		AUTHORIZED.set(inOutId);
		try {
			inOut.saveEx();
		} finally {
			AUTHORIZED.remove();
		}
		DB.executeUpdateEx("UPDATE adempiere.M_Transaction SET MovementDate=? WHERE M_InOutLine_ID IN"
				+ " (SELECT M_InOutLine_ID FROM adempiere.M_InOutLine WHERE M_InOut_ID=?)", new Object[] { movementDate, inOutId }, trx);
		// A forced repost deletes the shipment's accounting before it posts it again.
		String error = DocumentEngine.postImmediate(ctx, inOut.getAD_Client_ID(), MInOut.Table_ID, inOutId, true, trx);
		// Without the new accounting the change is undone, and the deleted accounting with it.
		if ((error != null && !error.isEmpty())
				|| !"Y".equals(DB.getSQLValueStringEx(trx, "SELECT Posted FROM adempiere.M_InOut WHERE M_InOut_ID=?", inOutId)))
			throw new AdempiereException("No fue posible recontabilizar la entrega: " + (error == null ? "" : error));
	}
}
