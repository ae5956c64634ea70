/*
 * When a new business partner is created, any unset sales or purchase price list is filled with an
 * active price list of the same client whose name matches, and the partner is saved again.
 */
package org.telnolia.model;

import org.compiere.model.MBPartner;
import org.compiere.model.MClient;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.DB;

public class EKModelValidBPartner implements ModelValidator {

    /**
     * Stays -1 when the validator is registered with a null client.
     */
    private int m_AD_Client_ID = -1;

    @Override
    public void initialize(ModelValidationEngine engine, MClient client) {
        if (client != null)
            m_AD_Client_ID = client.getAD_Client_ID();
        engine.addModelChange("C_BPartner", this);
    }

    @Override
    public String modelChange(PO po, int type) throws Exception {

        // Only the after-new event is handled. The saveEx below fires change events on the
        // now-existing record, which this check ignores, so the save does not recurse.
        if (type == ModelValidator.TYPE_AFTER_NEW && po instanceof MBPartner) {
            MBPartner bp = (MBPartner) po;
            updatePriceList(bp);
        }
        return null;
    }

    private void updatePriceList(MBPartner bp) {
        // One query serves both lookups, with a different name pattern for each. MAX picks the
        // highest matching ID, and COALESCE turns "no match" into 0.
        String sql = "SELECT COALESCE(MAX(M_PriceList_ID),0) FROM M_PriceList WHERE IsActive='Y' AND AD_Client_ID = ? AND Name like ? ;";
        int salesPriceListId = DB.getSQLValue(bp.get_TrxName(), sql, new Object[] { bp.getAD_Client_ID(), "Ventas Estandar" });
        int purchasePriceListId = DB.getSQLValue(bp.get_TrxName(), sql, new Object[] { bp.getAD_Client_ID(), "Compras Estandar%" });

        // Price lists the partner already has are kept. Only values of zero or less are filled.
        if (bp.getM_PriceList_ID() <= 0)
            bp.setM_PriceList_ID(salesPriceListId);
        if (bp.getPO_PriceList_ID() <= 0)
            bp.setPO_PriceList_ID(purchasePriceListId);
        bp.saveEx();
    }

    @Override
    public String docValidate(PO po, int timing) {
        return null;
    }

    @Override
    public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
        return null;
    }

    @Override
    public int getAD_Client_ID() {
        return m_AD_Client_ID;
    }
}
