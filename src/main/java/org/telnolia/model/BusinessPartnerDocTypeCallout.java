/*
 * Sets a window's target document type from the selected business partner's stored default when
 * the partner field changes. bPartner skips non-numeric, empty or non-positive values.
 * loadDocumentTypeId reads either the sales or the purchase column, chosen by the window's IsSOTrx
 * context flag.
 */
package org.telnolia.model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.CalloutEngine;
import org.compiere.model.GridField;
import org.compiere.model.GridTab;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class BusinessPartnerDocTypeCallout extends CalloutEngine {

	public String bPartner(
			Properties ctx,
			int windowNo,
			GridTab tab,
			GridField field,
			Object value) {
		// isCalloutActive stops this from running again while another callout is updating the tab.
		if (isCalloutActive() || tab == null || value == null) {
			return "";
		}

		if (!(value instanceof Number)) {
			return "";
		}

		int businessPartnerId = ((Number)value).intValue();
		if (businessPartnerId <= 0) {
			return "";
		}

		int contextClientId = Env.getAD_Client_ID(ctx);
		// Any value other than "Y", including a missing one, selects the purchase document type.
		boolean salesTransaction = "Y".equals(Env.getContext(ctx, windowNo, "IsSOTrx"));
		int documentTypeId = loadDocumentTypeId(
				businessPartnerId,
				contextClientId,
				salesTransaction);
		// A missing row or a null column both yield 0, so the current target type is left
		// unchanged.
		if (documentTypeId > 0) {
			tab.setValue("C_DocTypeTarget_ID", documentTypeId);
		}
		return "";
	}

	private int loadDocumentTypeId(
			int businessPartnerId,
			int clientId,
			boolean salesTransaction) {
		// The first parameter picks the column inside the query; the client filter also admits
		// system-level partners with client 0.
		String sql = "SELECT CASE WHEN ?='Y' THEN C_DocType_ID ELSE C_DocTypePO END "
				+ "FROM adempiere.C_BPartner WHERE C_BPartner_ID=? "
				+ "AND AD_Client_ID IN (?,0)";
		try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
			statement.setString(1, salesTransaction ? "Y" : "N");
			statement.setInt(2, businessPartnerId);
			statement.setInt(3, clientId);
			try (ResultSet result = statement.executeQuery()) {
				return result.next() ? result.getInt(1) : 0;
			}
		} catch (SQLException failure) {
			throw new AdempiereException(
					"No fue posible consultar el tipo documental del socio de negocio.",
					failure);
		}
	}
}
