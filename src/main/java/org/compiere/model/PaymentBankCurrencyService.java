package org.compiere.model;

import java.util.Properties;

import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;

/** The bank account of a payment and the organization whose conversion rates convert its amounts. */
public final class PaymentBankCurrencyService {

	private PaymentBankCurrencyService() {
	}

	/** The client's active bank account, when the role may read it; refused otherwise. */
	public static MBankAccount account(Properties ctx, int clientId, int bankAccountId) throws AdempiereUserError {
		MBankAccount account = new MBankAccount(ctx, bankAccountId, null);
		MRole role = MRole.getDefault(ctx, false);
		if (account.get_ID() <= 0 || account.getAD_Client_ID() != clientId || !account.isActive() || role == null
				|| !role.isRecordAccess(MBankAccount.Table_ID, bankAccountId, true))
			throw new AdempiereUserError("La cuenta bancaria no está disponible para la compañía del pago.");
		return account;
	}

	/**
	 * The bank account's organization; for an account of organization *, the payment's (as shown, else
	 * as saved), else the charge's.
	 */
	public static int conversionOrganization(int clientId, int paymentId, int chargeId, int orgId, MBankAccount account,
			String trxName) {
		if (account.getAD_Org_ID() > 0)
			return account.getAD_Org_ID();
		if (orgId <= 0 && paymentId > 0)
			orgId = DB.getSQLValueEx(trxName, "SELECT AD_Org_ID FROM adempiere.C_Payment WHERE C_Payment_ID=? AND AD_Client_ID=?",
					paymentId, clientId);
		if (orgId <= 0 && chargeId > 0)
			orgId = DB.getSQLValueEx(trxName, "SELECT AD_Org_ID FROM adempiere.C_Charge WHERE C_Charge_ID=? AND AD_Client_ID IN (0,?)",
					chargeId, clientId);
		return Math.max(orgId, 0);
	}
}
