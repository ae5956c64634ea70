/*
 * Checks every save and delete of a user's API access record and vetoes it with a message when a
 * rule fails. Both hooks call one validator; report logs any message it returns and answers false,
 * which stops the operation. The checks run in order: same user and company, a user in the
 * record's client, the caller's rights for the target org, an active system-level catalog
 * operation, then the retention days.
 */
package org.compiere.model;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Properties;

import org.telnolia.api.ApiAccessPolicy;
import org.telnolia.api.ApiAuditRetention;
import org.compiere.util.DB;

public final class MUserAPIAccess extends PO
{
	private static final long serialVersionUID = 20261016L;

	public static final String Table_Name = "AJ_UserAPIAccess";

	public static final int Table_ID = MTable.getTable_ID(Table_Name);

	public MUserAPIAccess(Properties ctx, int id, String trxName)
	{
		super(ctx, id, trxName);
	}

	public MUserAPIAccess(Properties ctx, ResultSet rs, String trxName)
	{
		super(ctx, rs, trxName);
	}

	@Override
	protected POInfo initPO(Properties ctx)
	{
		return POInfo.getPOInfo(ctx, Table_ID, get_TrxName());
	}

	@Override
	protected int get_AccessLevel()
	{
		return 6;
	}

	@Override
	 protected boolean beforeSave(boolean newRecord)
	{
		return report(validateAssignment(newRecord, false));
	}

	@Override
	 protected boolean beforeDelete()
	{
		return report(validateAssignment(false, true));
	}

	private boolean report(String error)
	{
		if (error == null)
			return true;
		log.saveError("Error", error);
		return false;
	}

	/** Returns an error message when the assignment may not be saved or deleted, otherwise null. */
	private String validateAssignment(boolean newRecord, boolean deleting)
	{
		// Only updates are checked here, so an existing record can never move to another user,
		// client or org.
		if (!newRecord && !deleting
			&& (is_ValueChanged("AD_User_ID") || is_ValueChanged("AD_Client_ID") || is_ValueChanged("AD_Org_ID")))
			return "No se puede trasladar una asignación API a otro usuario o compañía";
		int userId = get_ValueAsInt("AD_User_ID");
		int userOrg = DB.getSQLValueEx(get_TrxName(),
			"SELECT AD_Org_ID FROM adempiere.AD_User WHERE AD_User_ID=? AND AD_Client_ID=?",
			userId, getAD_Client_ID());
		// A negative lookup result means no user with that ID exists in this record's client.
		if (userOrg < 0)
			return "El usuario de la API debe pertenecer a la misma compañía";
		// A new record is checked against the user's org, since its own org may still be 0; an
		// existing record keeps its stored org.
		int targetOrg = newRecord ? userOrg : getAD_Org_ID();
		if (!ApiAccessPolicy.canManage(getCtx(), getAD_Client_ID(), targetOrg))
			return "No tiene permiso para administrar el acceso a APIs de este usuario";
		if (newRecord)
		{
			// Org 0 is accepted and replaced: org 0 with user org 1000001 saves as 1000001.
			if (getAD_Org_ID() != 0 && getAD_Org_ID() != userOrg)
				return "La asignación API debe pertenecer a la organización del usuario";
			set_ValueOfColumn("AD_Org_ID", userOrg);
		}
		// Exactly one active catalog row in client 0 must match; deletes skip this.
		if (!deleting && DB.getSQLValueEx(get_TrxName(),
			"SELECT COUNT(*) FROM adempiere.AJ_APIOperation WHERE AJ_APIOperation_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
			get_ValueAsInt("AJ_APIOperation_ID")) != 1)
			return "Seleccione una operación API activa del catálogo";
		if (!deleting)
		{
			Object value = get_Value("AuditRetentionDays");
			if (value != null)
			{
				try
				{
					// Text like 12.5 makes intValueExact throw ArithmeticException, and
					// non-numeric text throws NumberFormatException, a kind of
					// IllegalArgumentException; both give the message below.
					BigDecimal days = new BigDecimal(value.toString());
					ApiAuditRetention.validateDays(days.intValueExact());
				}
				catch (IllegalArgumentException | ArithmeticException invalid)
				{
					return "La conservación debe ser un número entero de 1 a 36.500 días, o quedar vacía.";
				}
			}
		}
		return null;
	}
}
