/*
 * Sets the credit limit to zero and the credit status to 'X' for every customer in one configured
 * client, then notifies the credit-pending service. The target client is read from the
 * EK_RESET_CREDITLIMIT_CLIENT_ID system setting for the running client. If the setting is missing,
 * an error message is returned instead of an exception. The work runs in the process transaction
 * under a client lock and is either committed here or rolled back, with the error returned as
 * text.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.compiere.model.CustomerCreditPendingService;
import org.compiere.model.MSysConfig;
import org.compiere.model.SalesReservationService;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class EKProcessResetCreditLimit extends SvrProcess {

    private static final String SYS_CFG_KEY = "EK_RESET_CREDITLIMIT_CLIENT_ID";

    @Override
    protected void prepare() {
        // No parameters needed
    }

    @Override
    protected String doIt() throws Exception {
        // The default is 0, so a missing setting, or a setting of zero or less, stops the process
        // before anything changes.
        int clientID = MSysConfig.getIntValue(SYS_CFG_KEY, 0, getAD_Client_ID());
        if (clientID <= 0)
            return "Error: no se encontró System Config '" + SYS_CFG_KEY + "'";
        log.info("Reiniciando límite de crédito para AD_Client_ID=" + clientID);
        String sql = "UPDATE C_BPartner " + "SET so_creditlimit = 0, " + "    socreditstatus = 'X' " + "WHERE IsCustomer='Y' " + "AND AD_Client_ID = ? ";
        int updated = 0;
        try {
            SalesReservationService.lockClient(clientID, true, get_TrxName());
            // Partners with a pending credit entry (Kind 'C', Status 'P') are collected before the
            // update. Afterwards every limit is 0, and the IS DISTINCT FROM 0 filter would find
            // none of them.
            List<Integer> pendingPartners = new ArrayList<>();
            try (PreparedStatement ps = DB.prepareStatement(
                    "SELECT b.C_BPartner_ID " + "FROM adempiere.C_BPartner b " + "JOIN adempiere.AJ_CreditPending p ON p.C_BPartner_ID=b.C_BPartner_ID AND p.AD_Client_ID=b.AD_Client_ID "
                            + "WHERE b.IsCustomer='Y' AND b.AD_Client_ID=? AND b.SO_CreditLimit IS DISTINCT FROM 0 AND p.Kind='C' AND p.Status='P'",
                    get_TrxName()
            )) {
                ps.setInt(1, clientID);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next())
                        pendingPartners.add(rs.getInt(1));
                }
            }
            updated = DB.executeUpdateEx(sql, new Object[]
                { clientID }, get_TrxName());
            // The service gets a copy of the context with the target client set, so the process's
            // own context stays unchanged.
            Properties pendingContext = new Properties();
            pendingContext.putAll(getCtx());
            Env.setContext(pendingContext, "#AD_Client_ID", clientID);
            for (
                int partner
                        : pendingPartners )
            {
                // Each collected partner is reported with a new limit of zero.
                CustomerCreditPendingService.onCreditLimitSqlChanged(pendingContext, partner, BigDecimal.ZERO, get_TrxName());
            }
            // The client-wide notice is sent only when the update changed at least one row.
            if (updated > 0)
                CustomerCreditPendingService.sourceSqlChangedForClient(clientID, get_TrxName());
            commitEx();
        } catch (Exception e) {
            log.log(Level.SEVERE, "Error al actualizar socios", e);
            // The exception is logged and turned into an "Error:" result string rather than being
            // rethrown.
            rollback();
            return "Error: " + e.getMessage();
        }
        return "Socios actualizados: " + updated + " (Cliente: " + clientID + ")";
    }
}
