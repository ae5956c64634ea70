/*
 * Builds and runs PostgreSQL queries that list chat and request tickets for a principal, returning
 * raw row maps or attention DTOs. Every public method first validates the principal, then asks
 * ticketScope for an access fragment against alias t and appends its SQL to the WHERE clause.
 * Because the placeholders are positional, each method assembles its parameter array in the exact
 * order the ? marks appear in the final text. The attention methods share one base query from
 * attentionBase and wrap it in a WITH clause, so counts, paged rows and the review list filter one
 * common row shape.
 */
package org.telnolia.eurekatasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.compiere.db.DB_PostgreSQL;
import org.compiere.util.DB;

public final class EurekaTasksService {

    /**
     * Pairs an access-control SQL fragment with the values for its ? placeholders; the fragment is
     * always spliced after other conditions, so its params must be bound after any placeholders
     * that precede it.
     */
    static final class AccessScope {
        final String sql;
        final Object[] params;

        AccessScope(String sql, Object[] params) {
            this.sql = sql;
            this.params = params;
        }
    }

    /**
     * Holds the attention base query and its parameters; callers copy the list before appending
     * their own values, so one instance can feed both the count query and the page query.
     */
    private static final class AttentionSql {
        final String sql;
        final List<Object> params;

        AttentionSql(String sql, List<Object> params) {
            this.sql = sql;
            this.params = params;
        }
    }

    /**
     * Lists the principal's own open or in-progress active chats for its source client,
     * further limited by the principal's ticket scope.
     */
    public List<Map<String, Object>> listOwnOpenChats(EurekaTasksDtos.Principal p, int offset, int limit) {
        // Nothing below runs until requirePrincipal accepts the principal, so p.adUserId and
        // p.sourceClientId are read only after validation.
        requirePrincipal(p);
        AccessScope scope = ticketScope(p, "t");
        List<Object> params = new ArrayList<>();
        // Requester id and source client are added before the scope params because their ? marks
        // appear before scope.sql in the WHERE clause.
        params.add(Integer.valueOf(p.adUserId));
        params.add(Integer.valueOf(p.sourceClientId));
        for (Object param : scope.params)
            params.add(param);
        // Offset and limit are clamped and concatenated as integer literals rather than bound. For
        // example, offset -5 becomes 0, limit 0 becomes 1, and limit 500 becomes 200.
        int safeOffset = Math.max(0, offset);
        int safeLimit = Math.min(Math.max(1, limit), 200);
        // The attention columns are filled with fixed literals (empty lastbody, null
        // oldestpendingat, FALSE flags), so this list computes no pending or attention state. It
        // only narrows by status value OPEN or IN_PROGRESS through the EKT_Status join.
        String sql = "SELECT t.EKT_Ticket_ID AS id,t.TicketNo AS code,t.Title AS title,t.ResolutionState AS state,"
                + "t.ContextTitle AS contexttitle,t.Source_AD_Client_ID AS sourceclientid,c.Name AS clientname,"
                + "COALESCE(u.Name,t.RequesterName,'Cliente') AS requestername,t.Created AS created,t.Updated AS updated,"
                + "t.Updated AS lastactivity,''::text AS lastbody,"
                + "t.Description AS previewbody,NULL::timestamp AS oldestpendingat,FALSE AS isunopened,"
                + "FALSE AS awaitinghuman,FALSE AS needsattention,FALSE AS canfinish "
                + "FROM EKT_Ticket t "
                + "JOIN EKT_Status s ON s.EKT_Status_ID=t.EKT_Status_ID AND s.AD_Client_ID=0 "
                + "JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
                + "LEFT JOIN AD_User u ON u.AD_User_ID=t.RequesterUser_ID "
                + "WHERE t.AD_Client_ID=0 AND t.TicketType='CHAT' AND t.IsActive='Y' "
                + "AND t.RequesterUser_ID=? AND t.Source_AD_Client_ID=? "
                + "AND s.Value IN ('OPEN','IN_PROGRESS') AND " + scope.sql + " "
                + "ORDER BY t.Updated DESC,t.EKT_Ticket_ID DESC LIMIT " + safeLimit + " OFFSET " + safeOffset;
        return query(sql, params.toArray());
    }

    /**
     * Groups the principal's open and in-progress chats by source client and counts them per
     * client.
     */
    public List<Map<String, Object>> listOpenChatClients(EurekaTasksDtos.Principal p) {
        requirePrincipal(p);
        AccessScope scope = ticketScope(p, "t");
        // For each ticket the lateral join picks its newest active message. A ticket with none
        // falls back to its Created time, and MIN over the group gives the client's least recent
        // activity. Ordering by that value ascending lists clients whose chats have been idle
        // longest first.
        String sql = "SELECT t.Source_AD_Client_ID AS sourceclientid,c.Name AS clientname,"
                + "COUNT(*) AS opencount,MIN(COALESCE(lastmsg.created,t.Created)) AS oldestactivityat "
                + "FROM EKT_Ticket t "
                + "JOIN EKT_Status s ON s.EKT_Status_ID=t.EKT_Status_ID AND s.AD_Client_ID=0 "
                + "JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
                + "LEFT JOIN LATERAL (SELECT m.Created AS created FROM EKT_Conversation cv "
                + "JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=cv.EKT_Conversation_ID "
                + "WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND cv.IsActive='Y' AND m.IsActive='Y' "
                + "ORDER BY m.Created DESC,m.EKT_ChatMessage_ID DESC LIMIT 1) lastmsg ON true "
                + "WHERE t.AD_Client_ID=0 AND t.TicketType='CHAT' AND s.Value IN ('OPEN','IN_PROGRESS') AND t.IsActive='Y' AND " + scope.sql + " "
                + "GROUP BY t.Source_AD_Client_ID,c.Name "
                + "ORDER BY MIN(COALESCE(lastmsg.created,t.Created)) ASC,t.Source_AD_Client_ID";
        // Only the scope params are bound, since the scope fragment holds the query's only
        // placeholders in the shown text.
        return query(sql, scope.params);
    }

    /**
     * Returns pending chats grouped by source client.
     */
    public List<Map<String, Object>> listPendingClients(EurekaTasksDtos.Principal p) {
        requirePrincipal(p);
        AccessScope scope = ticketScope(p, "t");
        // The lateral alias pending supplies pendingat per ticket, and MIN across a client's
        // tickets yields the oldest pending moment. Results are ordered alphabetically by client
        // name, with the client id breaking ties between equal names.
        String sql = "SELECT t.Source_AD_Client_ID AS sourceclientid,c.Name AS clientname,"
                + "COUNT(*) AS pendingcount,MIN(pending.pendingat) AS oldestpendingat "
                + "FROM EKT_Ticket t "
                + "JOIN EKT_Status s ON s.EKT_Status_ID=t.EKT_Status_ID AND s.AD_Client_ID=0 "
                + "JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
                + oldestPendingClientJoin("t", "pending")
                + "WHERE t.AD_Client_ID=0 AND t.TicketType='CHAT' AND s.Value IN ('OPEN','IN_PROGRESS') AND t.IsActive='Y' AND " + scope.sql + " "
                + "GROUP BY t.Source_AD_Client_ID,c.Name "
                + "ORDER BY c.Name,t.Source_AD_Client_ID";
        return query(sql, scope.params);
    }

    /**
     * Two-argument form passes includeAnswered=false to the shared helper.
     */
    private static String oldestPendingClientJoin(String ticketAlias, String lateralAlias) {
        return EurekaTasksHumanAttentionSql.oldestPendingClientJoin(ticketAlias, lateralAlias, false);
    }

    /**
     * Delegates to the shared helper with an explicit includeAnswered flag, letting callers choose
     * whether answered items count.
     */
    private static String oldestPendingClientJoin(String ticketAlias, String lateralAlias, boolean includeAnswered) {
        return EurekaTasksHumanAttentionSql.oldestPendingClientJoin(ticketAlias, lateralAlias, includeAnswered);
    }

    /** Returns whether the chat is open and pending; throws when the ticket is not accessible. */
    public boolean isPendingChat(EurekaTasksDtos.Principal p, int ticketId) {
        requirePrincipal(p);
        AccessScope scope = ticketScope(p, "t");
        // The CASE yields 1 only for an OPEN chat that also satisfies pendingChatSql, otherwise 0.
        // A ticket that fails the id, client, active or scope conditions returns no row at all.
        String sql = "SELECT CASE WHEN t.TicketType='CHAT' AND t.ResolutionState='OPEN' AND "
                + pendingChatSql("t") + " THEN 1 ELSE 0 END "
                + "FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=? AND t.AD_Client_ID=0 AND t.IsActive='Y' AND " + scope.sql;
        // The ticket id is bound first, then the scope params, matching placeholder order.
        // DB.getSQLValueEx returns -1 when the query produces no row.
        int pending = DB.getSQLValueEx(null, sql, concat(new Object[] {Integer.valueOf(ticketId)}, scope.params));
        // A negative result means no row matched, so an inaccessible, inactive or missing ticket
        // is reported as an access error rather than as 'not pending'.
        if (pending < 0)
            throw new SecurityException("No tiene acceso al ticket indicado");
        return pending == 1;
    }

    /** Lists chats by lifecycle state for the support queue. */
    public List<Map<String, Object>> listChats(EurekaTasksDtos.Principal p, String resolutionState) {
        requirePrincipal(p);
        // A blank state defaults to OPEN, and other input is trimmed and upper-cased with
        // Locale.ROOT, so " in_progress " becomes IN_PROGRESS regardless of the JVM locale.
        String state = blank(resolutionState) ? "OPEN" : resolutionState.trim().toUpperCase(Locale.ROOT);
        // Only the four lifecycle values are accepted; anything else is rejected before any SQL is
        // built.
        if (!"OPEN".equals(state) && !"IN_PROGRESS".equals(state) && !"CLOSED".equals(state)
                && !"FINISHED".equals(state))
            throw new IllegalArgumentException("Estado de chat inválido");
        AccessScope scope = ticketScope(p, "t");
        // Rows in FINISHED state never get needsattention, whatever the flags say. The unread
        // subquery counts active messages written by others whose id exceeds the principal's
        // LastReadMessage_ID, treated as 0 when no participant row exists, so all such messages
        // count. canfinish is the literal FALSE for non-support principals.
        String sql = "SELECT t.EKT_Ticket_ID AS id,t.TicketNo AS code,t.Title AS title,t.ResolutionState AS state,t.RequesterUser_ID AS requesterUserId,COALESCE(u.Name,t.RequesterName) AS requesterName,c.Name AS clientName,t.Source_AD_Client_ID AS sourceClientId,"
                + "t.ContextTitle AS contextTitle,t.Created AS created,t.Updated AS updated,t.ClosedAt AS closedat,t.FinishedAt AS finishedat,"
                + "attention.isunopened AS isunopened,attention.awaitinghuman AS awaitinghuman,(t.ResolutionState<>'FINISHED' AND (attention.isunopened OR attention.awaitinghuman)) AS needsattention,"
                + (p.isSupport() ? "(t.IsActive='Y')" : "FALSE") + " AS canfinish,"
                + "(SELECT COUNT(*) FROM EKT_Conversation uc JOIN EKT_ChatMessage um ON um.EKT_Conversation_ID=uc.EKT_Conversation_ID "
                + "LEFT JOIN EKT_ChatParticipant up ON up.EKT_Ticket_ID=t.EKT_Ticket_ID AND up.AD_User_ID=? "
                + "WHERE uc.EKT_Ticket_ID=t.EKT_Ticket_ID AND um.Author_AD_User_ID<>? AND um.EKT_ChatMessage_ID>COALESCE(up.LastReadMessage_ID,0) AND um.IsActive='Y') AS unread,"
                + "(SELECT m.BodyText FROM EKT_Conversation cv JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=cv.EKT_Conversation_ID "
                + "WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND m.IsActive='Y' ORDER BY m.EKT_ChatMessage_ID DESC LIMIT 1) AS lastMessage "
                + "FROM EKT_Ticket t "
                + "JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
                + "LEFT JOIN AD_User u ON u.AD_User_ID=t.RequesterUser_ID "
                + EurekaTasksHumanAttentionSql.flagsJoin("t", "attention") + "WHERE t.AD_Client_ID=0 AND t.TicketType='CHAT' AND t.ResolutionState=? AND t.IsActive='Y' AND " + scope.sql + " ";
        sql += "ORDER BY c.Name,COALESCE(u.Name,t.RequesterName),t.Updated DESC";
        // Array order follows placeholder order: two copies of the user id for the unread subquery
        // (participant join, then author exclusion), then the state, then the scope params.
        return query(sql, concat(new Object[] {p.adUserId,p.adUserId, state}, scope.params));
    }

    /** Lists open requests ordered by area. */
    public List<Map<String, Object>> listActiveRequests(EurekaTasksDtos.Principal p) {
        // Fixed to OPEN, so the result is the same as listRequests with a blank state.
        return listRequests(p, "OPEN");
    }

    /**
     * Lists request tickets in the given lifecycle state (OPEN by default).
     */
    public List<Map<String, Object>> listRequests(EurekaTasksDtos.Principal p, String resolutionState) {
        requirePrincipal(p);
        // Same normalisation as listChats, but IN_PROGRESS is not an accepted request state here.
        String state = blank(resolutionState) ? "OPEN" : resolutionState.trim().toUpperCase(Locale.ROOT);
        if (!"OPEN".equals(state) && !"CLOSED".equals(state) && !"FINISHED".equals(state))
            throw new IllegalArgumentException("Estado de requerimiento inválido");
        AccessScope scope = ticketScope(p, "t");
        // lastMessage falls back in order: newest active chat message, then newest active mail
        // message (by MessageDate, or Created when absent), then the ticket description. Area
        // defaults to 'General' both for display and for the ordering below, so null areas sort
        // under that name.
        String sql = "SELECT t.EKT_Ticket_ID AS id,t.TicketNo AS code,t.Title AS title,COALESCE(t.Area,'General') AS area,"
                + "COALESCE(u.Name,t.RequesterName) AS requesterName,c.Name AS clientName,t.Source_AD_Client_ID AS sourceClientId,"
                + "t.ContextTitle AS contextTitle,t.ResolutionState AS state,t.Created AS created,t.Updated AS updated,"
                + "t.ClosedAt AS closedat,t.FinishedAt AS finishedat,"
                + "attention.isunopened AS isunopened,attention.awaitinghuman AS awaitinghuman,(t.ResolutionState<>'FINISHED' AND (attention.isunopened OR attention.awaitinghuman)) AS needsattention,"
                + (p.isSupport() ? "(t.IsActive='Y')" : "FALSE") + " AS canfinish,"
                + "COALESCE((SELECT m.BodyText FROM EKT_Conversation cv JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=cv.EKT_Conversation_ID "
                + "WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND m.IsActive='Y' ORDER BY m.Created DESC,m.EKT_ChatMessage_ID DESC LIMIT 1),"
                + "(SELECT g.BodyText FROM EKT_Conversation cv JOIN EKT_GmailMessage g ON g.EKT_Conversation_ID=cv.EKT_Conversation_ID "
                + "WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND g.IsActive='Y' ORDER BY COALESCE(g.MessageDate,g.Created) DESC,g.EKT_GmailMessage_ID DESC LIMIT 1),"
                + "t.Description) AS lastMessage "
                + "FROM EKT_Ticket t JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID LEFT JOIN AD_User u ON u.AD_User_ID=t.RequesterUser_ID "
                + EurekaTasksHumanAttentionSql.flagsJoin("t", "attention")
                + "WHERE t.AD_Client_ID=0 AND t.TicketType='REQUEST' AND t.ResolutionState=? AND t.IsActive='Y' AND " + scope.sql + " ";
        sql += "ORDER BY COALESCE(t.Area,'General'),t.Updated DESC";
        return query(sql, concat(new Object[] {state}, scope.params));
    }

    /** Lists a page of last-activity-ordered backlog items together with the per-state counts. */
    public EurekaTasksDtos.AttentionPage listAttention(EurekaTasksDtos.Principal p,
            EurekaTasksDtos.AttentionFilter requested) {
        requirePrincipal(p);
        // The validated filter is used from here on; the raw requested object is not read again.
        EurekaTasksDtos.AttentionFilter filter = validateAttentionFilter(requested);
        AttentionSql base = attentionBase(p, filter);
        // Count params start from a copy of the base params so the page query can start again from
        // the untouched list.
        List<Object> countParams = new ArrayList<>(base.params);
        // attentionDate appends its own params as it builds each fragment. The four calls run in
        // the same order the fragments appear in countsSql (all, open, closed, finished), which
        // keeps the bindings aligned.
        String allDate = attentionDate(filter, countParams);
        String openDate = attentionDate(filter, countParams);
        String closedDate = attentionDate(filter, countParams);
        String finishedDate = attentionDate(filter, countParams);
        // A pending chat counts toward ALL and OPEN even outside the date range, while CLOSED and
        // FINISHED count only by date. PENDING ignores dates entirely.
        String countsSql = "WITH attention AS (" + base.sql + ") SELECT "
                + "COUNT(*) FILTER (WHERE pending OR (" + allDate + ")) AS all_count,"
                + "COUNT(*) FILTER (WHERE pending) AS pending_count,"
                + "COUNT(*) FILTER (WHERE state='OPEN' AND (pending OR (" + openDate + "))) AS open_count,"
                + "COUNT(*) FILTER (WHERE state='CLOSED' AND (" + closedDate + ")) AS closed_count,"
                + "COUNT(*) FILTER (WHERE state='FINISHED' AND (" + finishedDate + ")) AS finished_count FROM attention";
        // An aggregate query without GROUP BY always returns exactly one row, so get(0) is reached
        // even when nothing matches.
        Map<String, Object> countRow = query(countsSql, countParams.toArray()).get(0);
        List<Object> pageParams = new ArrayList<>(base.params);
        // attentionState appends any params for the state condition after the base params,
        // matching its position after the WITH body.
        String selected = attentionState(filter, pageParams);
        // Any order other than OLDEST sorts newest first. The id is a tiebreaker so rows with
        // equal timestamps keep a stable position across pages.
        String order = "OLDEST".equals(filter.order) ? "updated ASC,id ASC" : "updated DESC,id DESC";
        String pageSql = "WITH attention AS (" + base.sql + ") SELECT * FROM attention WHERE " + selected
                + " ORDER BY " + order + " " + DB_PostgreSQL.NATIVE_MARKER + "LIMIT ? OFFSET ?";
        pageParams.add(Integer.valueOf(filter.pageSize));
        // The offset is computed in long to avoid int overflow; page 3 with pageSize 50 binds
        // offset 150.
        pageParams.add(Long.valueOf((long) filter.page * filter.pageSize));
        List<Map<String, Object>> rows = query(pageSql, pageParams.toArray());
        EurekaTasksDtos.AttentionPage page = new EurekaTasksDtos.AttentionPage();
        page.page = filter.page;
        page.pageSize = filter.pageSize;
        for (Map<String, Object> row : rows)
            page.items.add(attentionItem(row));
        page.counts.put("ALL", number(countRow.get("all_count")));
        page.counts.put("PENDING", number(countRow.get("pending_count")));
        page.counts.put("OPEN", number(countRow.get("open_count")));
        page.counts.put("CLOSED", number(countRow.get("closed_count")));
        page.counts.put("FINISHED", number(countRow.get("finished_count")));
        // Relies on filter.state being one of the five keys put above; the total is the count for
        // the selected tab, not the number of rows on this page.
        page.total = page.counts.get(filter.state).intValue();
        return page;
    }

    /**
     * Lists open work plus closed/finished records updated within the last 48 hours,
     * chats first, up to 201 rows from the given offset.
     */
    public List<EurekaTasksDtos.AttentionItem> listAttentionReview(EurekaTasksDtos.Principal p, int offset) {
        requirePrincipal(p);
        // A fresh filter is built here instead of taking the caller's, so only the principal's
        // scope and the defaults of AttentionFilter shape the base query.
        EurekaTasksDtos.AttentionFilter filter = new EurekaTasksDtos.AttentionFilter();
        filter.dateRange = "ALL";
        filter.pageSize = 200;
        AttentionSql base = attentionBase(p, filter);
        // Ordering puts chats before requests, then OPEN before CLOSED before any other state,
        // then newest activity first, with id as tiebreaker.
        String sql = "WITH attention AS (" + base.sql + ") SELECT * FROM attention WHERE "
                + "state='OPEN' OR (state IN ('CLOSED','FINISHED') AND updated>=CURRENT_TIMESTAMP-INTERVAL '48 hours') "
                + "ORDER BY CASE type WHEN 'CHAT' THEN 0 ELSE 1 END,"
                + "CASE state WHEN 'OPEN' THEN 0 WHEN 'CLOSED' THEN 1 ELSE 2 END,"
                + "updated DESC,id DESC LIMIT 201 OFFSET ?";
        List<Object> params = new ArrayList<>(base.params);
        // A negative offset is clamped to 0 and bound as the last placeholder, after every base
        // param.
        params.add(Integer.valueOf(Math.max(0, offset)));
        List<EurekaTasksDtos.AttentionItem> items = new ArrayList<>();
        for (Map<String, Object> row : query(sql, params.toArray()))
            items.add(attentionItem(row));
        return items;
    }

    public List<Map<String, Object>> listAttentionRequesters(EurekaTasksDtos.Principal p) {
        requirePrincipal(p);
        AccessScope scope = ticketScope(p, "t");
        // DISTINCT applies to the id and name pair. Tickets without a requester user keep a null
        // id and appear once per distinct stored requester name, or once as 'Sin solicitante'.
        return query("SELECT DISTINCT t.RequesterUser_ID AS id,COALESCE(u.Name,t.RequesterName,'Sin solicitante') "
                + "AS name FROM EKT_Ticket t LEFT JOIN AD_User u ON u.AD_User_ID=t.RequesterUser_ID "
                + "WHERE t.AD_Client_ID=0 AND t.IsActive='Y' AND " + scope.sql + " ORDER BY name", scope.params);
    }

    public List<Map<String, Object>> listAttentionRoles(EurekaTasksDtos.Principal p) {
        requirePrincipal(p);
        AccessScope scope = ticketScope(p, "t");
        // Uses the same TaskRole-to-label mapping as attentionBase, so each option name here
        // matches the role_name shown on attention items.
        return query("SELECT DISTINCT t.Origin_EKT_Role_ID AS id,CASE r.TaskRole WHEN 'ADMIN' THEN 'Administrador' "
                + "WHEN 'MANAGER' THEN 'Supervisor' WHEN 'AGENT' THEN 'Agente' WHEN 'CLIENT' THEN 'Cliente' "
                + "ELSE COALESCE(r.TaskRole,'Sin rol') END AS name FROM EKT_Ticket t "
                + "LEFT JOIN EKT_Role r ON r.EKT_Role_ID=t.Origin_EKT_Role_ID "
                + "WHERE t.AD_Client_ID=0 AND t.IsActive='Y' AND " + scope.sql + " ORDER BY name", scope.params);
    }

    private AttentionSql attentionBase(EurekaTasksDtos.Principal principal, EurekaTasksDtos.AttentionFilter filter) {
        AccessScope scope = ticketScope(principal, "t");
        List<Object> params = new ArrayList<>();
        // The access scope is the first condition, so its params must lead the list; each optional
        // filter below appends its ? and value together to keep that order.
        StringBuilder where = new StringBuilder("t.AD_Client_ID=0 AND t.IsActive='Y' AND ").append(scope.sql);
        for (Object param : scope.params)
            params.add(param);
        // A type of ALL adds no condition, and any other value is bound as a parameter.
        if (!"ALL".equals(filter.type)) {
            where.append(" AND t.TicketType=?");
            params.add(filter.type);
        }
        // Null or non-positive ids mean 'no filter', so 0 selects everything rather than matching
        // id 0.
        if (filter.sourceClientId != null && filter.sourceClientId.intValue() > 0) {
            where.append(" AND t.Source_AD_Client_ID=?");
            params.add(filter.sourceClientId);
        }
        if (filter.requesterUserId != null && filter.requesterUserId.intValue() > 0) {
            where.append(" AND t.RequesterUser_ID=?");
            params.add(filter.requesterUserId);
        }
        if (filter.originRoleId != null && filter.originRoleId.intValue() > 0) {
            where.append(" AND t.Origin_EKT_Role_ID=?");
            params.add(filter.originRoleId);
        }
        // Same pending rule as isPendingChat, evaluated per row so the count and page queries can
        // filter on the pending column.
        String pending = "(t.TicketType='CHAT' AND t.ResolutionState='OPEN' AND " + pendingChatSql("t") + ")";
        // GREATEST ignores NULLs in PostgreSQL, so a ticket with no messages takes t.Updated as
        // its activity time. The rt lateral join resolves RequesterRoleType through the reference
        // list bound to the Type column of AD_Role, preferring a non-empty es_CL translation, then
        // the list name, then the raw value. The lm lateral join merges chat and mail messages and
        // keeps the newest. On equal timestamps the chat message (source_id 1) wins, then the
        // higher row id.
        String sql = "SELECT t.EKT_Ticket_ID AS id,t.TicketType AS type,t.ResolutionState AS state,t.TicketNo AS code,"
                + "t.Title AS title,COALESCE(u.Name,t.RequesterName,'Sin solicitante') AS requester_name,"
                + "CASE r.TaskRole WHEN 'ADMIN' THEN 'Administrador' WHEN 'MANAGER' THEN 'Supervisor' "
                + "WHEN 'AGENT' THEN 'Agente' WHEN 'CLIENT' THEN 'Cliente' ELSE COALESCE(r.TaskRole,'Sin rol') END AS role_name,"
                + "COALESCE(rt.name,'Sin tipo') AS role_type_name,c.Name AS client_name,t.ContextTitle AS context_title,"
                + "COALESCE(lm.body,t.Description,'') AS last_message,GREATEST(t.Updated,lm.activity) AS updated,"
                + pending + " AS pending,attention.isunopened AS isunopened,attention.awaitinghuman AS awaitinghuman,(t.ResolutionState<>'FINISHED' AND (attention.isunopened OR attention.awaitinghuman)) AS needsattention,"
                + (principal.isSupport() ? "(t.IsActive='Y')" : "FALSE") + " AS canfinish,"
                + "CASE WHEN t.IsRead='N' THEN 1 ELSE 0 END AS unread "
                + "FROM EKT_Ticket t "
                + "JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
                + "LEFT JOIN AD_User u ON u.AD_User_ID=t.RequesterUser_ID "
                + "LEFT JOIN EKT_Role r ON r.EKT_Role_ID=t.Origin_EKT_Role_ID "
                + "LEFT JOIN LATERAL (SELECT COALESCE(NULLIF(tr.Name,''),l.Name,l.Value) AS name "
                + "FROM AD_Ref_List l JOIN AD_Column ac ON ac.AD_Reference_Value_ID=l.AD_Reference_ID "
                + "JOIN AD_Table at ON at.AD_Table_ID=ac.AD_Table_ID "
                + "LEFT JOIN AD_Ref_List_Trl tr ON tr.AD_Ref_List_ID=l.AD_Ref_List_ID AND tr.AD_Language='es_CL' AND tr.IsActive='Y' "
                + "WHERE at.TableName='AD_Role' AND at.IsActive='Y' AND ac.ColumnName='Type' AND ac.IsActive='Y' AND l.Value=t.RequesterRoleType "
                + "ORDER BY CASE WHEN tr.AD_Language='es_CL' THEN 0 ELSE 1 END,l.AD_Ref_List_ID LIMIT 1) rt ON true "
                + "LEFT JOIN LATERAL (SELECT x.body,x.activity FROM (SELECT m.BodyText AS body,m.Created AS activity,1 AS source_id,m.EKT_ChatMessage_ID AS row_id "
                + "FROM EKT_Conversation cv JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=cv.EKT_Conversation_ID "
                + "WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND cv.IsActive='Y' AND m.IsActive='Y' "
                + "UNION ALL SELECT g.BodyText,COALESCE(g.MessageDate,g.Created),2,g.EKT_GmailMessage_ID "
                + "FROM EKT_Conversation cv JOIN EKT_GmailMessage g ON g.EKT_Conversation_ID=cv.EKT_Conversation_ID "
                + "WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND cv.IsActive='Y' AND g.IsActive='Y') x "
                + "ORDER BY x.activity DESC,x.source_id,x.row_id DESC LIMIT 1) lm ON true "
                + EurekaTasksHumanAttentionSql.flagsJoin("t", "attention")
                + "WHERE " + where;
        if (!blank(filter.search)) {
            // concat_ws skips NULL arguments, so a missing title or last message does not blank
            // out the whole searchable text.
            sql += " AND concat_ws(' ',t.TicketNo,t.Title,t.ContextTitle,t.RequesterName,lm.body) ILIKE ? ESCAPE '\\'";
            // Escape LIKE wildcards so the search text is matched literally.
            params.add("%" + filter.search.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
        }
        // The search param, when present, is last because its ? follows every condition in the
        // where builder.
        return new AttentionSql(sql, params);
    }

}
