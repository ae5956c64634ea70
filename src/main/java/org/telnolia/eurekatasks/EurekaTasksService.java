/*
 * Serves the Eureka Tasks boards, tickets and mail directory from system-client rows
 * (AD_Client_ID=0), mostly by building SQL text and binding its parameters in placeholder order.
 * ensureDefaults creates the standard boards and their statuses in one transaction, and the
 * getBoard variants then read the active boards, the selected board's statuses and, optionally,
 * its tickets. Ticket and mail queries splice in an AccessScope predicate and append its
 * parameters exactly where its text lands. The remaining methods list picker options, build a mail
 * contact directory from Gmail data and client rules, soft-delete unmatched inbox rows, archive
 * tickets and build archived or trashed predicates.
 */
package org.telnolia.eurekatasks;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import org.telnolia.eurekatasks.google.EurekaTasksGmailSyncService;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Trx;

/** Service for Eureka Tasks boards, tickets and the mail directory. */
public final class EurekaTasksService {

  /** SQL predicate plus its bind parameters restricting tickets to what a principal may see. */
  static final class AccessScope {
    /**
     * SQL fragment, qualified with the alias passed to ticketScope, that callers splice after an
     * AND.
     */
    final String sql;
    /**
     * Values for the fragment's placeholders, in order. Callers must concatenate them at the
     * position where the fragment appears in the full statement.
     */
    final Object[] params;

    AccessScope(final String sql, final Object[] params) {
      this.sql = sql;
      this.params = params;
    }
  }

  private static final CLogger LOG = CLogger.getCLogger(EurekaTasksService.class);
  private static final String CHAT_WINDOW_CONTEXT = "TASKS_WINDOW:";
  private static final Pattern EMAIL_ADDRESS =
      Pattern.compile("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}", Pattern.CASE_INSENSITIVE);

  /**
   * Ensures the default boards and their statuses exist. A failure is only raised when the default
   * boards are still missing afterwards.
   */
  public void ensureDefaults(final EurekaTasksDtos.Principal principal) {
    // Checked before any transaction is opened, so a rejected principal leaves nothing to roll
    // back.
    requireAdmin(principal);
    final String trxName = Trx.createTrxName("EKTDefaults");
    // Every board and status below is written under this one transaction, so a failure part way
    // leaves none of this call's rows behind.
    final Trx trx = Trx.get(trxName, true);
    try {
      // Each ensureBoard returns the existing or new board ID, and the statuses that follow attach
      // to it. The board Value and BoardType are passed the same text.
      final int client =
          ensureBoard(
              principal,
              "CLIENT",
              "Requerimientos cliente",
              "Mesa de ayuda Eureka",
              "CLIENT",
              10,
              trxName);
      // Status sequences step by 10 and order the columns. On this board only CLOSED carries the
      // closed flag.
      ensureStatus(
          client, principal, "RECEIVED", "Requerimiento recibido", "#5b8def", 10, false, trxName);
      ensureStatus(
          client,
          principal,
          "DEVELOPMENT",
          "Técnico asignado en desarrollo",
          "#8068e8",
          20,
          false,
          trxName);
      ensureStatus(
          client,
          principal,
          "VALIDATION",
          "Desarrollo terminado en validación funcional",
          "#14a6b8",
          30,
          false,
          trxName);
      ensureStatus(
          client,
          principal,
          "CLIENT_CLOSE",
          "Resuelto con cliente",
          "#2da66f",
          40,
          false,
          trxName);
      ensureStatus(
          client, principal, "CLOSED", "Resuelto con respuesta", "#64748b", 50, true, trxName);
      final int quick =
          ensureBoard(
              principal,
              "QUICK",
              "Requerimientos rápidos",
              "Solicitudes de resolución rápida",
              "QUICK",
              20,
              trxName);
      ensureStatus(quick, principal, "ENTERED", "Ingresado", "#5b8def", 10, false, trxName);
      ensureStatus(quick, principal, "WORKING", "Trabajando", "#8068e8", 20, false, trxName);
      ensureStatus(quick, principal, "CLOSED", "Resuelto", "#14a6b8", 30, true, trxName);
      final int internal =
          ensureBoard(
              principal,
              "INTERNAL",
              "Requerimientos interno",
              "Trabajo interno del equipo",
              "INTERNAL",
              30,
              trxName);
      ensureStatus(internal, principal, "PENDING", "Pendiente", "#5b8def", 10, false, trxName);
      ensureStatus(internal, principal, "DONE", "Completado", "#2da66f", 20, true, trxName);
      // Sequence 15 places Chats between CLIENT (10) and QUICK (20) when getBoard orders boards by
      // SeqNo.
      final int chats =
          ensureBoard(principal, "CHAT", "Chats", "Conversaciones activas con clientes", "CHAT", 15,
              trxName);
      ensureStatus(chats, principal, "OPEN", "Abierto", "#5b8def", 10, false, trxName);
      ensureStatus(
          chats, principal, "IN_PROGRESS", "En proceso", "#8068e8", 15, false, trxName);
      // On the chat board CLOSED is not flagged closed; only FINISHED is.
      ensureStatus(chats, principal, "CLOSED", "Resuelto", "#14a6b8", 20, false, trxName);
      ensureStatus(chats, principal, "FINISHED", "Terminado", "#64748b", 30, true, trxName);
      // Nothing is visible to other sessions until this commit.
      trx.commit(true);
    } catch (Exception exception) {
      trx.rollback();
      // Counted with a null transaction name, so only committed rows are seen, not the rolled-back
      // work. If another caller already committed all four boards, the exception is dropped and
      // the call returns normally; with fewer than four the failure is raised with the original
      // cause.
      if (DB.getSQLValue(
              null,
              "SELECT COUNT(*) FROM EKT_Board WHERE AD_Client_ID=0 AND Value IN ('CLIENT','QUICK','INTERNAL','CHAT')")
          < 4) {
        throw new IllegalStateException("No fue posible inicializar Eureka Tasks", exception);
      }
    } finally {
      // Runs after both commit and rollback paths, so the named transaction is always released.
      trx.close();
    }
  }

  /**
   * Finds a system-client board by Value and returns its ID, or inserts it and returns the new ID.
   * An existing board keeps its stored name, description, type and sequence; the arguments only
   * apply to a new row.
   */
  private int ensureBoard(
      final EurekaTasksDtos.Principal principal,
      final String value,
      final String name,
      final String description,
      final String type,
      final int sequence,
      final String trxName)
      throws SQLException {
    int id =
        DB.getSQLValue(
            trxName,
            "SELECT EKT_Board_ID FROM EKT_Board WHERE AD_Client_ID=0 AND Value=?",
            value);
    if (id > 0) {
      return id;
    }
    // The new ID comes from next() with the sequence name ekt_board_seq, read inside the same
    // transaction as the insert.
    id = next("ekt_board_seq", trxName);
    final String sql =
        "INSERT INTO EKT_Board(EKT_Board_ID,AD_Client_ID,AD_Org_ID,Value,Name,Description,BoardType,SeqNo,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(?,0,0,?,?,?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
    // Bind order follows the placeholders: ID, Value, Name, Description, BoardType, SeqNo, then
    // the principal's user as both CreatedBy and UpdatedBy.
    try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
      ps.setInt(1, id);
      ps.setString(2, value);
      ps.setString(3, name);
      ps.setString(4, description);
      ps.setString(5, type);
      ps.setInt(6, sequence);
      ps.setInt(7, principal.adUserId);
      ps.setInt(8, principal.adUserId);
      ps.executeUpdate();
    }
    return id;
  }

  /**
   * Looks for the status by board and Value, so the same Value, such as CLOSED, can exist once on
   * each board. An existing status is left unchanged even if name, color, sequence or closed flag
   * differ.
   */
  private void ensureStatus(
      final int boardId,
      final EurekaTasksDtos.Principal principal,
      final String value,
      final String name,
      final String color,
      final int sequence,
      final boolean closed,
      final String trxName)
      throws SQLException {
    if (DB.getSQLValue(
            trxName,
            "SELECT COUNT(*) FROM EKT_Status WHERE EKT_Board_ID=? AND Value=?",
            boardId,
            value)
        > 0) {
      return;
    }
    insertStatus(boardId, principal, value, name, color, sequence, closed, trxName);
  }

  /** Returns the board response with boards, selected statuses, and tickets. */
  public EurekaTasksDtos.BoardResponse getBoard(
      final EurekaTasksDtos.Principal principal, final Integer boardId) {
    return getBoard(principal, boardId, true);
  }

  /** Returns the board selection metadata without loading the selected board's ticket list. */
  public EurekaTasksDtos.BoardResponse getBoardMetadata(
      final EurekaTasksDtos.Principal principal, final Integer boardId) {
    return getBoard(principal, boardId, false);
  }

  private EurekaTasksDtos.BoardResponse getBoard(
      final EurekaTasksDtos.Principal principal,
      final Integer boardId,
      final boolean includeTickets) {
    requirePrincipal(principal);
    // A null, zero or negative board ID falls back to defaultBoard(), so callers can ask for the
    // board without choosing one.
    final int selected = boardId == null || boardId <= 0 ? defaultBoard() : boardId;
    // The selected ID is validated before any list is built, so an invalid board yields no partial
    // response.
    validateBoard(selected, null);
    final EurekaTasksDtos.BoardResponse response = new EurekaTasksDtos.BoardResponse();
    // The board list is all active system-client boards ordered by SeqNo then ID; it is not
    // filtered by the principal.
    response.boards =
        query(
            "SELECT EKT_Board_ID AS id,Value AS value,Name AS name,BoardType AS type FROM EKT_Board WHERE AD_Client_ID=0 AND IsActive='Y' ORDER BY SeqNo,EKT_Board_ID");
    // Only statuses of the selected board are returned, with ties in SeqNo broken by ID.
    response.statuses =
        query(
            "SELECT EKT_Status_ID AS id,EKT_Board_ID AS boardId,Value AS value,Name AS name,Color AS color,IsClosed AS closed FROM EKT_Status WHERE AD_Client_ID=0 AND EKT_Board_ID=? AND IsActive='Y' ORDER BY SeqNo,EKT_Status_ID",
            selected);
    // The metadata variant returns an empty list rather than null, so callers can iterate either
    // response.
    response.tickets = includeTickets ? listTickets(principal, selected) : new ArrayList<>();
    return response;
  }

  /** Returns the clients visible to the principal. */
  public List<Map<String, Object>> listSourceClients(final EurekaTasksDtos.Principal principal) {
    requirePrincipal(principal);
    // Visibility rules for this list belong to the workbench service; this method only checks that
    // a principal is present.
    return new EurekaTasksWorkbenchService().listVisibleClients(principal);
  }

  /**
   * Returns the source-client options for editable ticket fields. Principals that can view all
   * clients receive every active client, while scoped users only get their own source client.
   * Ordering is by name and then by identifier.
   */
  public List<Map<String, Object>> listSourceClientOptions(
      final EurekaTasksDtos.Principal principal) {
    requirePrincipal(principal);
    // With full visibility every client except system client 0 qualifies; otherwise a placeholder
    // restricts the list to the principal's own source client.
    final String clientClause =
        principal.canViewAllClients ? "c.AD_Client_ID>0" : "c.AD_Client_ID=?";
    // The first two values bind to the visibility join's scope client and org, which come first in
    // the statement; the optional third binds to the clientClause placeholder.
    final Object[] parameters =
        principal.canViewAllClients
            ? new Object[] {principal.clientId, principal.orgId}
            : new Object[] {principal.clientId, principal.orgId, principal.sourceClientId};
    // The LEFT JOIN plus COALESCE(v.IsVisible,'Y') shows a client that has no visibility row for
    // this scope. Only an active row with IsVisible='N' hides it, and an inactive row is ignored.
    return query(
        "SELECT c.AD_Client_ID AS id,c.Name AS name "
            + "FROM AD_Client c "
            + "LEFT JOIN EKT_EntityVisibility v ON v.Scope_AD_Client_ID=? AND v.Scope_AD_Org_ID=? "
            + "AND v.EntityType='CLIENT' AND v.Entity_ID=c.AD_Client_ID AND v.IsActive='Y' "
            + "WHERE c.IsActive='Y' AND "
            + clientClause
            + " AND COALESCE(v.IsVisible,'Y')='Y' "
            + "ORDER BY c.Name,c.AD_Client_ID",
        parameters);
  }

  /** Active requester users belonging to a client that is visible to the principal. */
  public List<Map<String, Object>> listRequestersForClient(
      final EurekaTasksDtos.Principal principal, final int clientId) {
    requirePrincipal(principal);
    // Visibility is checked before the query, so a hidden or unknown client fails with
    // SecurityException instead of returning an empty list.
    if (!isVisibleClient(principal, clientId, null)) {
      throw new SecurityException("Empresa no disponible");
    }
    return query(
        "SELECT u.AD_User_ID AS id,u.Name AS name "
            + "FROM AD_User u "
            + "WHERE u.IsActive='Y' AND u.AD_Client_ID=? "
            + "ORDER BY u.Name,u.AD_User_ID",
        clientId);
  }

  /** Active role-type values for the requester field, plus the current value if inactive. */
  public List<Map<String, Object>> listRequesterRoleTypes(
      final EurekaTasksDtos.Principal principal, final String currentValue) {
    requirePrincipal(principal);
    // Reads the list values of the Type column of AD_Role. The name uses the es_CL translation
    // when present and non-empty, then the list name, then the raw value. An inactive value is
    // included only when it equals the bound current value, and it sorts after all active values.
    final String sql =
        "SELECT l.Value AS value,"
            + "COALESCE(NULLIF(t.Name,''),l.Name,l.Value) AS name,"
            + "l.IsActive AS active "
            + "FROM AD_Ref_List l "
            + "JOIN AD_Column c ON c.AD_Reference_Value_ID=l.AD_Reference_ID "
            + "JOIN AD_Table d ON d.AD_Table_ID=c.AD_Table_ID "
            + "LEFT JOIN AD_Ref_List_Trl t ON t.AD_Ref_List_ID=l.AD_Ref_List_ID "
            + "AND t.AD_Language='es_CL' AND t.IsTranslated='Y' AND t.IsActive='Y' "
            + "WHERE d.TableName='AD_Role' AND d.IsActive='Y' "
            + "AND c.ColumnName='Type' AND c.IsActive='Y' "
            + "AND (l.IsActive='Y' OR l.Value=?) "
            + "ORDER BY CASE WHEN l.IsActive='Y' THEN 0 ELSE 1 END,"
            + "name,l.Value,l.AD_Ref_List_ID";
    // The single placeholder is the l.Value=? test, so a null result matches no inactive value.
    return query(sql, normalizeRequesterRoleType(currentValue));
  }

  /**
   * Active tickets on a board visible to the principal, ordered by updated date descending.
   *
   * @param boardId target board identifier
   */
  public List<Map<String, Object>> listTickets(
      final EurekaTasksDtos.Principal principal, final int boardId) {
    requirePrincipal(principal);
    validateBoard(boardId, null);
    // The alias t matches the ticket alias in the statement below, so the scope predicate applies
    // to the same rows.
    final AccessScope scope = ticketScope(principal, "t");
    // The inner join on an active status drops tickets whose status was deactivated. The LEFT
    // JOINs keep unassigned tickets and tickets without a source client. lastDirection is the
    // Direction of the newest active message across the ticket's active conversations, with ties
    // broken by the highest message ID. The LATERAL subquery takes the ticket's lowest-ID active
    // link, and ON true keeps ticket rows with no link, with null document fields.
    final String sql =
        "SELECT t.EKT_Ticket_ID AS id,t.TicketNo AS code,"
            + "t.Title AS title,t.Description AS description,t.Area AS area,"
            + "t.IsImportant AS isImportant,t.IsUrgent AS isUrgent,"
            + "t.CardColor AS cardColor,t.EKT_Status_ID AS statusId,"
            + "t.EKT_Board_ID AS boardId,t.StartDate AS startDate,"
            + "t.DueDate AS dueDate,t.IsRead AS isRead,"
            + "t.RequesterName AS requesterName,t.RequesterEmail AS requesterEmail,"
            + "t.RequesterRoleType AS requesterRoleType,"
            + "t.AssignedUser_ID AS assignedUserId,"
            + EurekaTasksDisplayNameService.displayNameSql("au")
            + " AS assignedName,"
            + "c.Name AS clientName,"
            + "st.IsClosed AS statusClosed,"
            + "(SELECT gm.Direction FROM EKT_Conversation cv "
            + "JOIN EKT_GmailMessage gm ON gm.EKT_Conversation_ID=cv.EKT_Conversation_ID "
            + "AND gm.IsActive='Y' WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND cv.IsActive='Y' "
            + "ORDER BY COALESCE(gm.MessageDate,gm.Created) DESC,"
            + "gm.EKT_GmailMessage_ID DESC LIMIT 1) AS lastDirection,"
            + "t.Source_AD_Client_ID AS sourceClientId,"
            + "ln.AD_Table_ID AS documentTableId,ln.Record_ID AS documentRecordId "
            + "FROM EKT_Ticket t "
            + "JOIN EKT_Status st ON st.EKT_Status_ID=t.EKT_Status_ID AND st.IsActive='Y' "
            + "LEFT JOIN AD_User au ON au.AD_User_ID=t.AssignedUser_ID "
            + "LEFT JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
            + "LEFT JOIN LATERAL (SELECT l.AD_Table_ID,l.Record_ID FROM EKT_TicketLink l "
            + "WHERE l.EKT_Ticket_ID=t.EKT_Ticket_ID AND l.IsActive='Y' "
            + "ORDER BY l.EKT_TicketLink_ID LIMIT 1) ln ON true "
            + "WHERE t.AD_Client_ID=0 AND t.EKT_Board_ID=? AND t.IsActive='Y' "
            + "AND "
            + scope.sql
            + " ORDER BY t.Updated DESC,t.EKT_Ticket_ID DESC";
    // The board ID comes first because its placeholder precedes the scope fragment in the text;
    // the scope's values follow.
    return query(sql, concat(new Object[] {boardId}, scope.params));
  }

  /**
   * Inbound Gmail messages of the current environment that matched no ticket. Only metadata is
   * returned, never message bodies.
   */
  public List<Map<String, Object>> listUnmatchedGmail(final EurekaTasksDtos.Principal principal) {
    requireAdmin(principal);
    // The environment key keeps other environments' inbox rows out of this list. At most the 200
    // newest rows are returned, with ties on MessageDate broken by Created.
    return query(
        "SELECT GmailMessageId AS gmailmessageid,FromAddress AS fromaddress,Subject AS subject,"
            + "MessageDate AS messagedate,LastError AS lasterror,AttemptCount AS attemptcount "
            + "FROM EKT_GmailInbox WHERE AD_Client_ID=0 AND EnvironmentKey=? AND IsActive='Y' "
            + "AND Status='UNMATCHED' ORDER BY MessageDate DESC,Created DESC LIMIT 200",
        EurekaTasksGmailSyncService.environmentKey());
  }

  /**
   * Distinct email addresses taken from inbound messages on visible tickets, the Gmail inbox of the
   * current environment, email client rules and active users. Each address is resolved to a client
   * by exact rule, domain rule, default rule or matching user, in that order. Ordering is by
   * normalized address.
   */
  public List<Map<String, Object>> listMailDirectoryContacts(
      final EurekaTasksDtos.Principal principal) {
    requireAdmin(principal);
    final AccessScope scope = ticketScope(principal, "t");
    final String address = "'[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}'";
    // Ticket messages get priority 1 and inbox rows priority 2. DISTINCT ON(messagekey) keeps the
    // ticket copy when a Gmail ID appears in both, so the message counts once and, with pending 0,
    // not as pending. Rows with an empty ID get a table-prefixed key and never merge. Senders keep
    // their newest non-blank subject. Users join the directory only when the whole trimmed field
    // is one address. A resolved client comes from the lowest-ID exact rule, then a domain rule (a
    // leading '@' is stripped), then the lowest-ID default rule, then the most recently updated
    // user. User names are used only when no rule matched, and otherwise names fall back to the
    // address's local part. Scoped principals see their source client plus unresolved addresses
    // (client 0).
    final String sql =
        "WITH raw_messages AS ("
            + "SELECT COALESCE(NULLIF(g.GmailMessageId,''),'MESSAGE-'||g.EKT_GmailMessage_ID::text) AS messagekey,"
            + "g.FromAddress AS fromaddress,g.Subject AS subject,"
            + "COALESCE(g.MessageDate,g.Created) AS activity,1 AS priority,0 AS pending "
            + "FROM EKT_GmailMessage g "
            + "JOIN EKT_Conversation cv ON cv.EKT_Conversation_ID=g.EKT_Conversation_ID "
            + "AND cv.IsActive='Y' "
            + "JOIN EKT_Ticket t ON t.EKT_Ticket_ID=cv.EKT_Ticket_ID "
            + "AND t.AD_Client_ID=0 AND t.IsActive='Y' "
            + "WHERE g.AD_Client_ID=0 AND g.IsActive='Y' "
            + "AND g.Direction='IN' AND "
            + scope.sql
            + " UNION ALL "
            + "SELECT COALESCE(NULLIF(i.GmailMessageId,''),'INBOX-'||i.EKT_GmailInbox_ID::text),"
            + "i.FromAddress,i.Subject,COALESCE(i.MessageDate,i.Created),2,"
            + "CASE WHEN i.Status='UNMATCHED' THEN 1 ELSE 0 END "
            + "FROM EKT_GmailInbox i "
            + "WHERE i.AD_Client_ID=0 AND i.EnvironmentKey=? AND i.IsActive='Y'),"
            + "messages AS ("
            + "SELECT DISTINCT ON(messagekey) messagekey,fromaddress,subject,activity,pending "
            + "FROM raw_messages ORDER BY messagekey,priority),"
            + "normalized AS ("
            + "SELECT lower(substring(fromaddress FROM "
            + address
            + ")) AS email,subject,activity,pending "
            + "FROM messages),"
            + "senders AS ("
            + "SELECT email,COUNT(*) AS messagecount,SUM(pending) AS pendingcount,"
            + "MAX(activity) AS lastactivity,"
            + "(array_agg(subject ORDER BY activity DESC NULLS LAST) "
            + "FILTER (WHERE NULLIF(BTRIM(subject),'') IS NOT NULL))[1] AS lastsubject "
            + "FROM normalized WHERE email IS NOT NULL GROUP BY email),"
            + "directory_emails AS ("
            + "SELECT email FROM senders UNION "
            + "SELECT lower(trim(r.MatchValue)) FROM EKT_EmailClientRule r "
            + "WHERE r.AD_Client_ID=0 AND r.AD_Org_ID=0 AND r.IsActive='Y' "
            + "AND r.MatchType='EMAIL' UNION "
            + "SELECT lower(trim(u.EMail)) FROM AD_User u "
            + "WHERE u.IsActive='Y' AND lower(trim(u.EMail))="
            + "lower(substring(u.EMail FROM "
            + address
            + "))),"
            + "active_rules AS ("
            + "SELECT r.EKT_EmailClientRule_ID AS ruleid,r.MatchType AS matchtype,"
            + "lower(trim(r.MatchValue)) AS matchvalue,"
            + "r.Target_AD_Client_ID AS clientid,c.Name AS clientname,"
            + "r.ContactName AS contactname,r.PrintName AS printname "
            + "FROM EKT_EmailClientRule r "
            + "JOIN AD_Client c ON c.AD_Client_ID=r.Target_AD_Client_ID AND c.IsActive='Y' "
            + "WHERE r.AD_Client_ID=0 AND r.AD_Org_ID=0 AND r.IsActive='Y'),"
            + "exact_rules AS ("
            + "SELECT DISTINCT ON(matchvalue) ruleid,matchvalue,clientid,clientname,"
            + "contactname,printname FROM active_rules WHERE matchtype='EMAIL' "
            + "ORDER BY matchvalue,ruleid),"
            + "domain_rules AS ("
            + "SELECT DISTINCT ON(trim(leading '@' from matchvalue)) "
            + "trim(leading '@' from matchvalue) AS domain,clientid,clientname "
            + "FROM active_rules WHERE matchtype='DOMAIN' ORDER BY trim(leading '@' from matchvalue),ruleid),"
            + "default_rule AS ("
            + "SELECT clientid,clientname FROM active_rules WHERE matchtype='DEFAULT' "
            + "ORDER BY ruleid LIMIT 1),"
            + "user_matches AS ("
            + "SELECT DISTINCT ON(lower(trim(u.EMail))) "
            + "lower(trim(u.EMail)) AS email,u.AD_Client_ID AS clientid,c.Name AS clientname,u.Name AS contactname,"
            + "u.PrintName AS printname FROM AD_User u "
            + "JOIN AD_Client c ON c.AD_Client_ID=u.AD_Client_ID AND c.IsActive='Y' "
            + "WHERE u.IsActive='Y' AND lower(trim(u.EMail))="
            + "lower(substring(u.EMail FROM "
            + address
            + ")) "
            + "ORDER BY lower(trim(u.EMail)),u.Updated DESC,u.AD_User_ID) "
            + "SELECT e.email,COALESCE(s.messagecount,0) AS messagecount,"
            + "COALESCE(s.pendingcount,0) AS pendingcount,"
            + "s.lastactivity,s.lastsubject,"
            + "COALESCE(exact.clientid,domain.clientid,fallback.clientid,"
            + "usr.clientid,0) AS clientid,"
            + "COALESCE(exact.clientname,domain.clientname,fallback.clientname,"
            + "usr.clientname,'') AS clientname,"
            + "exact.ruleid AS exactruleid,"
            + "COALESCE(NULLIF(BTRIM(exact.contactname),''),"
            + "CASE WHEN exact.clientid IS NULL AND domain.clientid IS NULL "
            + "AND fallback.clientid IS NULL THEN NULLIF(BTRIM(usr.contactname),'') END,"
            + "split_part(e.email,'@',1)) AS contactname,"
            + "COALESCE(NULLIF(BTRIM(exact.printname),''),"
            + "NULLIF(BTRIM(exact.contactname),''),"
            + "CASE WHEN exact.clientid IS NULL AND domain.clientid IS NULL "
            + "AND fallback.clientid IS NULL THEN NULLIF(BTRIM(usr.printname),'') END,"
            + "CASE WHEN exact.clientid IS NULL AND domain.clientid IS NULL "
            + "AND fallback.clientid IS NULL THEN NULLIF(BTRIM(usr.contactname),'') END,"
            + "split_part(e.email,'@',1)) AS printname "
            + "FROM directory_emails e "
            + "LEFT JOIN senders s ON s.email=e.email "
            + "LEFT JOIN exact_rules exact ON exact.matchvalue=e.email "
            + "LEFT JOIN domain_rules domain ON exact.clientid IS NULL "
            + "AND domain.domain=split_part(e.email,'@',2) "
            + "LEFT JOIN default_rule fallback ON exact.clientid IS NULL "
            + "AND domain.clientid IS NULL "
            + "LEFT JOIN user_matches usr ON usr.email=e.email "
            + (principal.canViewAllClients
                ? ""
                : "WHERE COALESCE(exact.clientid,domain.clientid,fallback.clientid,"
                    + "usr.clientid,0) IN (0,?) ")
            + "ORDER BY e.email";
    // Bind order follows the text: scope values inside the ticket-message branch, then the inbox
    // environment key, then the optional source client in the final WHERE.
    Object[] parameters = concat(scope.params, EurekaTasksGmailSyncService.environmentKey());
    // The source client is appended only when the WHERE clause that uses it was added to the
    // statement.
    if (!principal.canViewAllClients) {
      parameters = concat(parameters, principal.sourceClientId);
    }
    return query(sql, parameters);
  }

  /**
   * Deactivates an unmatched inbox message of the current environment. The UNMATCHED predicate
   * leaves messages that have since been matched untouched.
   */
  public void deleteUnmatchedGmail(
      final EurekaTasksDtos.Principal principal, final String gmailMessageId) {
    requireAdmin(principal);
    // A null or blank ID is rejected before the update, so an empty value never reaches the WHERE
    // clause.
    if (blank(gmailMessageId)) {
      throw new IllegalArgumentException("El correo a eliminar es obligatorio");
    }
    // A soft delete under a null transaction name. Because of the IsActive='Y' and UNMATCHED
    // conditions, a repeated call or an unknown ID updates no row and raises nothing, since the
    // update count is ignored.
    DB.executeUpdateEx(
        "UPDATE EKT_GmailInbox SET IsActive='N',Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
            + "WHERE EnvironmentKey=? AND GmailMessageId=? AND Status='UNMATCHED' AND IsActive='Y'",
        new Object[] {
          principal.adUserId, EurekaTasksGmailSyncService.environmentKey(), gmailMessageId
        },
        null);
  }

  /** Archives the given tickets. */
  public void archiveTickets(
      final EurekaTasksDtos.Principal principal, final Collection<Integer> ticketIds) {
    // ARCHIVED is the same event type that archivedSql matches when it checks a ticket's latest
    // lifecycle event.
    deactivateTickets(principal, ticketIds, 500, "ARCHIVED", false);
  }

  /**
   * Returns a parenthesized predicate for the given alias that is true for archived tickets.
   */
  static String archivedSql(final String alias) {
    return inactiveLifecycleSql(alias, "ARCHIVED");
  }

  /**
   * Same as archivedSql, but true for tickets whose latest lifecycle event is TRASHED.
   */
  static String trashedSql(final String alias) {
    return inactiveLifecycleSql(alias, "TRASHED");
  }

  /** Predicate matching inactive tickets whose latest lifecycle event is the given type. */
  private static String inactiveLifecycleSql(final String alias, final String eventType) {
    final String ticket = identifier(alias);
    // The subquery takes the newest active ARCHIVED, TRASHED or RESTORED event, with ties broken
    // by event ID, and the ticket must also be inactive. For example, an event ARCHIVED followed
    // by TRASHED matches trashedSql but not archivedSql, and a later RESTORED matches neither. A
    // ticket with no such event compares against null and never matches. The event type is placed
    // inside the quoted literal as given; both callers here pass constants.
    return "("
        + ticket
        + ".IsActive='N' AND (SELECT lifecycle.EventType FROM adempiere.EKT_TicketEvent lifecycle "
        + "WHERE lifecycle.EKT_Ticket_ID="
        + ticket
        + ".EKT_Ticket_ID AND lifecycle.AD_Client_ID=0 AND lifecycle.IsActive='Y' "
        + "AND lifecycle.EventType IN ('ARCHIVED','TRASHED','RESTORED') "
        + "ORDER BY lifecycle.Created DESC,lifecycle.EKT_TicketEvent_ID DESC LIMIT 1)='"
        + eventType
        + "')";
  }
}
