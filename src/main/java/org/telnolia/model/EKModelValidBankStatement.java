/*
 * Guards bank statements in two ways. A new statement cannot be created while the same bank
 * account still has a draft statement. Lines of a voided statement cannot be inserted or changed.
 * Each check runs only when the inherited isValidationEnabled allows it under its own key.
 */
package org.telnolia.model;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MBankStatement;
import org.compiere.model.MBankStatementLine;
import org.compiere.model.MClient;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;

public class EKModelValidBankStatement extends AbstractValidatingEKModel implements ModelValidator {
    /** Logger */
    private static CLogger log = CLogger.getCLogger(EKModelValidBankStatement.class);
    /** Client */
    private int m_AD_Client_ID = -1;

    @Override
    public void initialize(ModelValidationEngine engine, MClient client) {
        // client = null for global validator
        if (client != null) {
            m_AD_Client_ID = client.getAD_Client_ID();
            log.info(client.toString());
        } else {
            log.info("Initializing global validator: " + this.toString());
        }

        // Both the statement table and its lines are registered, because each check watches a
        // different table.
        engine.addModelChange(MBankStatement.Table_Name, this);
        engine.addModelChange(MBankStatementLine.Table_Name, this);
    }

    @Override
    public String modelChange(PO po, int type) throws Exception {

        // Statements are checked only before insert. Line events of every type go to
        // bankStatementLineValidation, which filters the types itself.
        if (po instanceof MBankStatement && type == ModelValidator.TYPE_BEFORE_NEW) {
            if (isValidationEnabled("alreadyHaveBankStatement", po))
                alreadyHaveBankStatement((MBankStatement) po);
            return null;
        } else if (po instanceof MBankStatementLine) {
            if (isValidationEnabled("bankStatementLineValidation", po))
                return bankStatementLineValidation(po, type);
            return null;
        }
        return null;
    }

    /**
     * Blocks by throwing rather than by returning a message. MAX finds the newest draft for the
     * account, and that statement is reloaded only to show its document number. This runs before
     * the new record is saved, so it cannot match itself.
     */
    private void alreadyHaveBankStatement(MBankStatement bs) {
        String sql = "SELECT MAX(C_BankStatement_ID) FROM C_BankStatement WHERE DocStatus='DR' AND C_BankAccount_ID=?";
        int alreadyBankStatement_id = DB.getSQLValue(bs.get_TrxName(), sql, bs.getC_BankAccount_ID());
        if (alreadyBankStatement_id > 0) {
            bs = new MBankStatement(bs.getCtx(), alreadyBankStatement_id, bs.get_TrxName());
            throw new AdempiereException("Ya existe Estado de Cuenta " + bs.getDocumentNo() + " en borrador para esta cuenta bancaria.");
        }
    }

    /**
     * Reads the parent statement on every insert or change of a line. It returns the error text
     * when the parent's status is "VO". Deletes and other event types pass with null.
     */
    public String bankStatementLineValidation(PO po, int type) {
        if (!(po instanceof MBankStatementLine)) return null;
        MBankStatementLine line = (MBankStatementLine) po;
        if (type == ModelValidator.TYPE_BEFORE_NEW || type == ModelValidator.TYPE_BEFORE_CHANGE) {
            MBankStatement st = new MBankStatement(po.getCtx(), line.getC_BankStatement_ID(), po.get_TrxName());
            if ("VO".equals(st.getDocStatus()))
                return "No se pueden agregar ni modificar líneas en un Estado de Cuenta Anulado";
        }
        return null;
    }

    @Override
    public String docValidate(PO po, int timing) {
        return null;
    }

    @Override
    public int getAD_Client_ID() {
        return m_AD_Client_ID;
    }

    @Override
    public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
        return null;
    }
}
