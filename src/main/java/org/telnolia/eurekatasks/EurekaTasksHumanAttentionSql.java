package org.telnolia.eurekatasks;

/**
 * SQL for the tickets that wait on a person of support. Only human messages count: assistant (PIA)
 * messages answer nobody. A client message is pending while no later human message of the ticket's
 * active conversations follows it. None of the fragments holds a placeholder.
 */
final class EurekaTasksHumanAttentionSql {

    private EurekaTasksHumanAttentionSql() {
    }

    /**
     * Lateral join giving boolean isunopened (support never opened the ticket) and awaitinghuman
     * (the client left PIA for a person and no human support reply came since). Ends with a space.
     */
    static String flagsJoin(String ticketAlias, String alias) {
        return "LEFT JOIN LATERAL (SELECT NOT EXISTS (SELECT 1 FROM adempiere.EKT_TicketEvent opened "
            + "WHERE opened.EKT_Ticket_ID=x.EKT_Ticket_ID AND opened.EventType='USER_OPENED' AND opened.IsActive='Y') "
            + "AS isunopened,(COALESCE(x.PIAOptOut,'N')='Y' AND NOT EXISTS (SELECT 1 " + humanMessages("x", "reply")
            + " AND reply.AuthorSide='EUREKA' AND reply.Created>=COALESCE((SELECT MAX(request.Created) "
            + "FROM adempiere.EKT_Conversation rc JOIN adempiere.EKT_ChatMessage request "
            + "ON request.EKT_Conversation_ID=rc.EKT_Conversation_ID WHERE rc.EKT_Ticket_ID=x.EKT_Ticket_ID "
            + "AND request.ClientMessageKey LIKE 'PIA-HUMAN-%'),'-infinity'::timestamp))) AS awaitinghuman "
            + "FROM adempiere.EKT_Ticket x WHERE x.EKT_Ticket_ID=" + ticketAlias + ".EKT_Ticket_ID) " + alias
            + " ON true ";
    }

    /**
     * Lateral join giving pendingat, the time of the oldest pending client message. Without
     * includeAnswered it is an inner join that keeps only tickets with one. Ends with a space.
     */
    static String oldestPendingClientJoin(String ticketAlias, String alias, boolean includeAnswered) {
        return (includeAnswered ? "LEFT " : "") + "JOIN LATERAL (SELECT MIN(pending.Created) AS pendingat "
            + humanMessages(ticketAlias, "pending") + " AND pending.AuthorSide='CLIENT' AND NOT EXISTS (SELECT 1 "
            + humanMessages(ticketAlias, "answer") + " AND answer.AuthorSide<>'CLIENT' "
            + "AND (answer.Created,answer.EKT_ChatMessage_ID)>(pending.Created,pending.EKT_ChatMessage_ID)) "
            + "HAVING MIN(pending.Created) IS NOT NULL) " + alias + " ON true ";
    }

    /** True when the newest human message of the ticket comes from the client. */
    static String pendingClientMessageSql(String ticketAlias) {
        return "COALESCE((SELECT newest.AuthorSide " + humanMessages(ticketAlias, "newest")
            + " ORDER BY newest.Created DESC,newest.EKT_ChatMessage_ID DESC LIMIT 1)='CLIENT',false)";
    }

    /** FROM and WHERE of the active, non-assistant messages of the ticket's active conversations. */
    private static String humanMessages(String ticketAlias, String alias) {
        return "FROM adempiere.EKT_Conversation " + alias + "_cv JOIN adempiere.EKT_ChatMessage " + alias + " ON "
            + alias + ".EKT_Conversation_ID=" + alias + "_cv.EKT_Conversation_ID WHERE " + alias
            + "_cv.EKT_Ticket_ID=" + ticketAlias + ".EKT_Ticket_ID AND " + alias + "_cv.IsActive='Y' AND " + alias
            + ".IsActive='Y' AND COALESCE(" + alias + ".IsAI,'N')='N'";
    }
}
