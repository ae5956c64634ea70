/*
 * Runs from a customer shipment to change its movement and accounting dates and repost it, and
 * decides when that action may be offered. prepare reads the two date parameters, and doIt checks
 * that the process was started on a shipment record before passing the dates to
 * CustomerShipmentDateService.changeAndRepost in the process transaction. isPreconditionApplicable
 * shows the process only for a sales shipment with movement type "C-" that is processed, not
 * processing, completed or closed, and open in the shipment table's own window. The user's current
 * role must also pass a database check and have access to the record's organization.
 */
package org.compiere.process;

import java.sql.Timestamp;

import org.adempiere.ad.process.ISvrProcessPrecondition;
import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.CustomerShipmentDateService;
import org.compiere.model.GridTab;
import org.compiere.model.MInOut;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class ChangeCustomerShipmentDate extends SvrProcess implements ISvrProcessPrecondition {
	public static final String PROCESS_VALUE = "AJ_ChangeCustomerShipmentDate";
	private Timestamp movementDate;
	private Timestamp dateAcct;

	@Override
	protected void prepare() {
		// The framework calls prepare before doIt, so doIt always sees these two fields as set
		// here.
		movementDate = getParameterAsTimestamp("MovementDate");
		dateAcct = getParameterAsTimestamp("DateAcct");
	}

	@Override
	protected String doIt() {
		// This rejects a start from any other table, or from a record with no positive ID, before
		// the service is called.
		if (getTable_ID() != MInOut.Table_ID || getRecord_ID() <= 0)
			throw new AdempiereException("Ejecuta este proceso desde una entrega de cliente.");
		CustomerShipmentDateService.changeAndRepost(getCtx(), getRecord_ID(), movementDate, dateAcct, get_TrxName());
		return "Fecha de entrega y contabilidad actualizadas; documento recontabilizado.";
	}

	@Override
	public boolean isPreconditionApplicable(GridTab gridTab) {
		try {
			// Each test here is cheap and uses only tab values, so it runs before the database
			// query.
			if (gridTab == null || gridTab.getAD_Table_ID() != MInOut.Table_ID || gridTab.getRecord_ID() <= 0
					|| !gridTab.getValueAsBoolean("IsSOTrx") || !"C-".equals(gridTab.getValue("MovementType"))
					|| !gridTab.getValueAsBoolean("Processed") || gridTab.getValueAsBoolean("Processing")
					|| gridTab.getAD_Window_ID() != MTable.get(Env.getCtx(), MInOut.Table_ID).getAD_Window_ID()) return false;
			String status = String.valueOf(gridTab.getValue("DocStatus"));
			if (!"CO".equals(status) && !"CL".equals(status)) return false;
			int client = Env.getAD_Client_ID(Env.getCtx());
			int user = Env.getAD_User_ID(Env.getCtx());
			int role = Env.getAD_Role_ID(Env.getCtx());
			// A row, and so a Type, comes back only if the current role is active, shows
			// accounting, and belongs to client 0 or the login client. The current user must also
			// hold that role through an active assignment in client 0 or the login client.
			String type = DB.getSQLValueString(null, "SELECT r.Type FROM adempiere.AD_Role r "
				+ "JOIN adempiere.AD_User_Roles ur ON ur.AD_Role_ID=r.AD_Role_ID "
				+ "AND ur.AD_User_ID=? AND ur.IsActive='Y' WHERE r.AD_Role_ID=? "
				+ "AND r.IsActive='Y' AND r.IsShowAcct='Y' "
				+ "AND r.AD_Client_ID IN (0,?) AND ur.AD_Client_ID IN (0,?)",
				user, role, client, client);
			// With no matching row, type is not "0" or "1", so the process is hidden.
			if (!"0".equals(type) && !"1".equals(type)) return false;
			MRole activeRole = MRole.getDefault(Env.getCtx(), false);
			// A missing or non-numeric organization becomes 0, which fails the positive check
			// below, so records in organization 0 never qualify.
			int organization = gridTab.getValue("AD_Org_ID") instanceof Number
				? ((Number)gridTab.getValue("AD_Org_ID")).intValue() : 0;
			return activeRole != null && organization > 0 && activeRole.isOrgAccess(organization, true);
		} catch (RuntimeException denied) { return false; }
	}
}
