package org.telnolia.model;

import org.compiere.model.MSysConfig;
import org.compiere.model.PO;

/**
 * Base of the EK validators whose checks can be switched off one by one. Each check is on unless
 * AD_SysConfig holds N under "<validator class>.<check>" (for example
 * "EKModelValidBankStatement.alreadyHaveBankStatement") for the record's client and org.
 */
public abstract class AbstractValidatingEKModel {

	protected boolean isValidationEnabled(String name, PO po) {
		return MSysConfig.getBooleanValue(getClass().getSimpleName() + "." + name, true,
				po.getAD_Client_ID(), po.getAD_Org_ID());
	}
}
