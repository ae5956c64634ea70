package org.compiere.model;

import java.math.BigDecimal;
import java.util.Properties;

import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Pending credit items of customers (AJ_CreditPending, Kind 'C' credit, Status 'P' pending), which
 * stand only while their customer is on credit stop or credit hold. When a credit limit is changed
 * by SQL instead of through the partner, the items of the customers it frees are resolved (Status
 * 'R'), with the limit that resolved them.
 */
public final class CustomerCreditPendingService {

	private CustomerCreditPendingService() {
	}

	/** After the partner's SO_CreditLimit was set by SQL: recalculates its credit and resolves its items when it is free. */
	public static void onCreditLimitSqlChanged(Properties ctx, int partnerId, BigDecimal newLimit, String trx) {
		CustomerCreditService.synchronize(ctx, partnerId, trx);
		DB.executeUpdateEx("UPDATE adempiere.AJ_CreditPending p SET Status='R', SO_CreditLimit=?, Updated=now(), UpdatedBy=?"
				+ " WHERE p.C_BPartner_ID=? AND p.AD_Client_ID=? AND p.Kind='C' AND p.Status='P' AND EXISTS (SELECT 1"
				+ " FROM adempiere.C_BPartner b WHERE b.C_BPartner_ID=p.C_BPartner_ID AND b.SOCreditStatus NOT IN ('S','H'))",
				new Object[] { newLimit, Env.getAD_User_ID(ctx), partnerId, Env.getAD_Client_ID(ctx) }, trx);
	}

	/**
	 * After the client's partners were changed by SQL: the cached partners are dropped and the items
	 * of every customer no longer on credit stop or hold are resolved with its current limit.
	 */
	public static void sourceSqlChangedForClient(int clientId, String trx) {
		CacheMgt.get().reset(MBPartner.Table_Name);
		DB.executeUpdateEx("UPDATE adempiere.AJ_CreditPending p SET Status='R', SO_CreditLimit=b.SO_CreditLimit, Updated=now()"
				+ " FROM adempiere.C_BPartner b WHERE b.C_BPartner_ID=p.C_BPartner_ID AND p.AD_Client_ID=? AND p.Kind='C'"
				+ " AND p.Status='P' AND b.SOCreditStatus NOT IN ('S','H')", new Object[] { clientId }, trx);
	}
}
