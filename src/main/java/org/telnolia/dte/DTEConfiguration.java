package org.telnolia.dte;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.PO;
import org.compiere.util.DB;

/** Configuración DTE (documentos tributarios electrónicos) de una compañía. */
public final class DTEConfiguration {

	private DTEConfiguration() {
	}

	/** Una configuración nueva o que cambia de compañía debe pertenecer a una compañía activa. */
	public static void validateCompany(PO row, boolean newRecord) {
		if ((newRecord || row.is_ValueChanged("AD_Client_ID")) && DB.getSQLValueEx(row.get_TrxName(),
			"SELECT COUNT(*) FROM adempiere.AD_Client WHERE AD_Client_ID=? AND IsActive='Y'", row.getAD_Client_ID()) != 1)
			throw new AdempiereException("La compañía de la configuración DTE no existe o está inactiva.");
	}
}
