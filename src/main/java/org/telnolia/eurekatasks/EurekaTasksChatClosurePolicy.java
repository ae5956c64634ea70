package org.telnolia.eurekatasks;

import org.compiere.util.DB;

/**
 * A chat counts as closed by support only when a System user (a user of client 0) marked it as
 * resolved: ClosedAt is set and ClosedBy is such a user. Only then may it be finished.
 */
final class EurekaTasksChatClosurePolicy {

    private EurekaTasksChatClosurePolicy() {
    }

    /** Condition over the ticket table or alias, without placeholders. */
    static String systemClosureSql(String ticket) {
        return "(" + ticket + ".ClosedAt IS NOT NULL AND EXISTS (SELECT 1 FROM adempiere.AD_User closer "
            + "WHERE closer.AD_User_ID=" + ticket + ".ClosedBy AND closer.AD_Client_ID=0))";
    }

    static boolean hasSystemClosure(int ticketId, String trxName) {
        return DB.getSQLValueEx(trxName, "SELECT COUNT(*) FROM adempiere.EKT_Ticket t WHERE t.EKT_Ticket_ID=? AND "
            + systemClosureSql("t"), ticketId) == 1;
    }
}
