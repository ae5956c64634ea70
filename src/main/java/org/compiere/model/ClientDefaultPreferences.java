package org.compiere.model;

import org.compiere.util.DB;

/**
 * Defaults of a client and its organizations ("Preferencias Compañía/Organización"): the host's
 * AD_Preference rows with no user and no window. The organization's row wins over the row of
 * organization 0.
 */
public final class ClientDefaultPreferences {

	/** Y: sales order lines get the estimated production cost (ProductionCostEstimator). */
	static final String ESTIMATE_PRODUCTION_COST = "AJ_EstimateProductionCost";
	/** The charge of the internal consumption made from a sales order. */
	static final String ORDER_CONSUMPTION_CHARGE = "AJ_OrderConsumptionCharge_ID";

	private ClientDefaultPreferences() {
	}

	public static boolean estimatesProductionCost(int clientId, int orgId, String trxName) {
		return "Y".equals(value(ESTIMATE_PRODUCTION_COST, clientId, orgId, trxName));
	}

	/** 0 when none is set. */
	public static int orderConsumptionChargeId(int clientId, int orgId, String trxName) {
		String value = value(ORDER_CONSUMPTION_CHARGE, clientId, orgId, trxName);
		try {
			return value == null ? 0 : Integer.parseInt(value.trim());
		} catch (NumberFormatException notANumber) {
			return 0;
		}
	}

	private static String value(String attribute, int clientId, int orgId, String trxName) {
		return DB.getSQLValueString(trxName, "SELECT Value FROM adempiere.AD_Preference WHERE Attribute=? "
				+ "AND AD_Client_ID=? AND AD_Org_ID IN (?,0) AND AD_User_ID IS NULL AND AD_Window_ID IS NULL "
				+ "AND IsActive='Y' ORDER BY AD_Org_ID DESC, AD_Preference_ID DESC LIMIT 1",
				attribute, clientId, orgId);
	}
}
