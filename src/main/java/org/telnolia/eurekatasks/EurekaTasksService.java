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
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.compiere.db.DB_PostgreSQL;
import org.compiere.model.MClientCustomization;
import org.compiere.model.SystemAutomationSchedule;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.telnolia.ai.AssistantSecurity;
import org.telnolia.apps.form.dashboard.ABIRichText;
import org.telnolia.eurekatasks.google.EurekaTasksGmailSyncService;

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

  /**
	 * Used only in ticket creation, to log unexpected technical failures before they are wrapped;
	 * validation errors are not logged.
	 */
	private static final CLogger LOG = CLogger.getCLogger(EurekaTasksService.class);
  private static final String CHAT_WINDOW_CONTEXT = "TASKS_WINDOW:";
  /**
     * Finds email addresses inside free text, with case ignored, so a header such as a display
     * name followed by an address in angle brackets still yields the bare address.
     */
    private static final Pattern EMAIL_ADDRESS = Pattern.compile("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}", Pattern.CASE_INSENSITIVE);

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

/*
 * Performs administrative operations on Tasks tickets and on the rules that attribute incoming
 * mail to companies, all through SQL against the EKT tables. Ticket restore and move-to-trash
 * share one pattern: they take the "EurekaTasksChatAutomation" schedule lock, open a named
 * transaction, lock the ticket rows with FOR UPDATE, check and update each row under guard
 * conditions, record an event, commit, and only then notify EurekaTasksEvents. Access to tickets
 * is always filtered by the AccessScope fragment from ticketScope, whose parameters are bound
 * after the ticket id. Email rule saving validates the match type, value and target company, then
 * updates or inserts a rule. The detail loaders choose active, archived or trashed rows and add an
 * authorized document reference.
 */

    /**
     * Pairs the window id and label returned by authorizedDocumentReference; getTicketDetail uses
     * the window id only when it is positive.
     */
    private static final class DocumentReference {
        final int windowId;
        final String label;
        DocumentReference(int windowId, String label) {
            this.windowId = windowId;
            this.label = label;
        }
    }

    /**
     * Makes a ticket active again using optimistic concurrency: the caller passes the Updated
     * timestamp it last saw, and the restore fails if the stored timestamp differs.
     */
    public void restoreTicket(EurekaTasksDtos.Principal principal, int ticketId, Timestamp expectedUpdated) {
        requireAdmin(principal);
        // Ids of zero or less and a missing timestamp are rejected before any lock or transaction
        // is taken.
        if (ticketId <= 0 || expectedUpdated == null) {
            throw new IllegalArgumentException("La tarjeta y su versión son obligatorias para restaurar.");
        }
        // A null guard means the automation holds the lock; the call fails at once instead of
        // waiting. The try-with-resources releases the guard after the transaction and the change
        // notification.
        try (SystemAutomationSchedule.Guard g = SystemAutomationSchedule.tryLock(
            "EurekaTasksChatAutomation")) {
            if (g == null) {
                throw new IllegalStateException("La revisión automática de Tasks está en curso. Vuelve a intentar.");
            }
            String trx = Trx.createTrxName("EKTRestore");
            Trx t = Trx.get(trx, true);
            try {
                requireAdmin(principal);
                // The alias "t" must match the alias used in the locking query, because the scope
                // fragment refers to it.
                AccessScope scope = ticketScope(principal, "t");
                // The row is locked only if it is in scope and matches the archived or trashed
                // condition. An active or out-of-scope ticket therefore yields no row and is
                // reported as a SecurityException.
                String lock = "SELECT t.Updated FROM adempiere.EKT_Ticket t WHERE t.EKT_Ticket_ID=? "
                    + "AND t.AD_Client_ID=0 AND " + scope.sql + " AND (" + archivedSql("t")
                    + " OR " + trashedSql("t") + ") FOR UPDATE OF t";
                Timestamp current;
                try (PreparedStatement ps = DB.prepareStatement(lock, trx)) {
                    ps.setInt(1, ticketId);
                    // Example: with two scope parameters, they go to placeholders 2 and 3 after
                    // the ticket id at 1.
                    for (int i = 0; i < scope.params.length; i++) {
                        ps.setObject(i + 2, scope.params[i]);
                    }
                    try (ResultSet rs = ps.executeQuery()) {
                        if (!rs.next()) {
                            throw new SecurityException("Tarjeta inexistente, fuera de alcance o ya restaurada.");
                        }
                        current = rs.getTimestamp(1);
                    }
                }
                // Compares the caller's timestamp with the locked value; equals on Timestamp
                // includes nanoseconds, so the caller must send back the exact value it read.
                if (!expectedUpdated.equals(current)) {
                    throw new IllegalStateException(
                        "El requerimiento cambió en otra sesión. Actualiza el tablero y vuelve a intentar.");
                }
                // The update repeats IsActive='N' and Updated=expected as guards, so exactly one
                // row must change; any other count aborts the transaction.
                if (DB.executeUpdateEx("UPDATE adempiere.EKT_Ticket SET IsActive='Y',"
                        + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=? "
                        + "AND AD_Client_ID=0 AND IsActive='N' AND Updated=?",
                        new Object[]{principal.adUserId, ticketId, expectedUpdated}, trx) != 1) {
                    throw new IllegalStateException("La tarjeta cambió durante la restauración.");
                }
                // The event records the transition from "N" to "Y" inside the same transaction, so
                // it is rolled back together with the update on failure.
                insertEvent(principal, ticketId, "RESTORED", "N", "Y", "Requerimiento restaurado", trx);
                t.commit(true);
            } catch (Exception e) {
                // Any failure, including the validation exceptions above, undoes the lock and
                // update. Runtime exceptions keep their type and message; checked ones are
                // wrapped.
                t.rollback();
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
                throw new IllegalStateException("No fue posible restaurar el requerimiento", e);
            } finally {
                t.close();
            }
            // Runs only after a successful commit, because every failure path throws before
            // reaching it.
            EurekaTasksEvents.changed(ticketId);
        }
    }


    /**
     * Caps a single trash request at 5000 tickets and records each change as a "TRASHED" event.
     */
    public void moveTicketsToTrash(EurekaTasksDtos.Principal principal, Collection<Integer> ticketIds) {
        deactivateTickets(principal, ticketIds, 5000, "TRASHED", true);
    }

    /**
     * Deactivates every selected ticket in one transaction; if any ticket fails a check, none of
     * the selection is changed.
     */
    private void deactivateTickets(EurekaTasksDtos.Principal principal, Collection<Integer> ticketIds, int max,
            String eventType, boolean trashVisibility) {
        requireAdmin(principal);
        // The size limit counts the raw collection, duplicates included, before they are
        // collapsed.
        if (ticketIds == null || ticketIds.isEmpty() || ticketIds.size() > max) {
            throw new IllegalArgumentException("Selecciona entre 1 y " + max + " tarjetas.");
        }
        // The TreeSet drops duplicates and sorts ids ascending, so rows are always locked in the
        // same order. Example: [7, 3, 7] becomes {3, 7}.
        TreeSet<Integer> ids = new TreeSet<>();
        for (Integer id : ticketIds) {
            if (id == null || id <= 0) {
                throw new IllegalArgumentException("Selección inválida.");
            }
            ids.add(id);
        }
        // Uses the same schedule lock as restoreTicket, so these changes never overlap the
        // automation run.
        try (SystemAutomationSchedule.Guard g = SystemAutomationSchedule.tryLock(
            "EurekaTasksChatAutomation")) {
            if (g == null) {
                throw new IllegalStateException("La revisión automática de Tasks está en curso. Vuelve a intentar.");
            }
            String trx = Trx.createTrxName("EKTDeactivate");
            Trx t = Trx.get(trx, true);
            try {
                // When trashVisibility is false the row is locked through lockTicketAccess instead
                // of the trash-specific check.
                for (Integer id : ids) {
                    if (trashVisibility) {
                        lockTicketForTrash(principal, id, trx);
                    } else {
                        lockTicketAccess(principal, id, trx);
                    }
                    // A ticket whose reminder is SENDING or UNCERTAIN blocks the whole selection.
                    if (DB.getSQLValueEx(trx, "SELECT COUNT(*) FROM adempiere.EKT_Ticket WHERE EKT_Ticket_ID=? AND ReminderStatus IN ('SENDING','UNCERTAIN')", id) > 0) {
                        throw new IllegalStateException("Hay un aviso de resolución en curso o por confirmar.");
                    }
                    // Selecting with FOR UPDATE locks every draft of the ticket in id order. The
                    // loop only drains the result, so the status check that follows sees rows no
                    // other transaction can change until commit.
                    try (PreparedStatement drafts = DB.prepareStatement(
                            "SELECT EKT_TaskDraft_ID FROM adempiere.EKT_TaskDraft WHERE EKT_Ticket_ID=? ORDER BY EKT_TaskDraft_ID FOR UPDATE", trx)) {
                        drafts.setInt(1, id);
                        try (ResultSet rows = drafts.executeQuery()) {
                            while (rows.next()) {
                                // Solo bloquea (FOR UPDATE) los borradores del ticket.
                            }
                        }
                    }
                    // Runs after the drafts are locked, so a draft cannot enter SENDING between
                    // this check and the commit.
                    if (DB.getSQLValueEx(trx, "SELECT COUNT(*) FROM adempiere.EKT_TaskDraft WHERE EKT_Ticket_ID=? AND Status IN ('SENDING','UNCERTAIN')", id) > 0) {
                        throw new IllegalStateException("Hay un envío de correo en curso o por confirmar.");
                    }
                    // The earlier value is kept so the update can use it as a guard and the event
                    // can record it. Anything other than "Y" or "N", including a missing row,
                    // aborts the operation.
                    String previous = DB.getSQLValueStringEx(trx, "SELECT IsActive FROM adempiere.EKT_Ticket WHERE EKT_Ticket_ID=?", id);
                    if (!"Y".equals(previous) && !"N".equals(previous)) {
                        throw new IllegalStateException("La tarjeta cambió durante la operación.");
                    }
                    // IsActive=previous makes the update fail if the flag changed after it was
                    // read. An archived ticket that is already "N" is still rewritten, which
                    // refreshes Updated and UpdatedBy.
                    if (DB.executeUpdateEx("UPDATE adempiere.EKT_Ticket SET IsActive='N',"
                            + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=? "
                            + "AND AD_Client_ID=0 AND IsActive=?",
                            new Object[]{principal.adUserId, id, previous}, trx) != 1) {
                        throw new IllegalStateException("La tarjeta cambió durante la operación.");
                    }
                    // The event stores the earlier flag and "N"; its text depends on eventType,
                    // and every type other than "TRASHED" is labelled as archived.
                    insertEvent(principal, id, eventType, previous, "N",
                        "TRASHED".equals(eventType)
                            ? "Requerimiento enviado a la papelera"
                            : "Requerimiento archivado", trx);
                }
                // One commit covers every ticket in the set.
                t.commit(true);
            } catch (Exception e) {
                t.rollback();
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
                throw new IllegalStateException("No fue posible actualizar la selección", e);
            } finally {
                t.close();
            }
            // Notifications go out per id in ascending order and only after the commit succeeds.
            for (Integer id : ids) {
                EurekaTasksEvents.changed(id);
            }
        }
    }

    /**
     * Locks one ticket for trashing. It throws SecurityException unless the ticket is in scope, is
     * active or matches the archived condition, and does not already match the trashed condition.
     */
    private static void lockTicketForTrash(EurekaTasksDtos.Principal p, int id, String trx) throws SQLException {
        requirePrincipal(p);
        AccessScope scope = ticketScope(p, "t");
        // Both the IsActive test and the archived and trashed fragments use alias "t", and the
        // scope parameters are bound after the ticket id at placeholder 1.
        String sql = "SELECT t.EKT_Ticket_ID FROM adempiere.EKT_Ticket t WHERE t.EKT_Ticket_ID=? "
            + "AND t.AD_Client_ID=0 AND " + scope.sql + " AND (t.IsActive='Y' OR "
            + archivedSql("t") + ") AND NOT " + trashedSql("t") + " FOR UPDATE OF t";
        try (PreparedStatement ps = DB.prepareStatement(sql, trx)) {
            ps.setInt(1, id);
            for (int i = 0; i < scope.params.length; i++) {
                ps.setObject(i + 2, scope.params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SecurityException("Tarjeta inexistente, fuera de alcance o ya está en la papelera.");
                }
            }
        }
    }


    /**
     * Trashes one ticket through the batch path, so it gets the same locking, checks and event as
     * a selection of one.
     */
    public void deleteTicket(EurekaTasksDtos.Principal principal, int ticketId) {
        moveTicketsToTrash(principal, Collections.singletonList(ticketId));
    }

    // ===================== Reglas de correo =====================
    /** Lista las reglas de atribución de correo entrante a compañías. */
    public List<Map<String, Object>> listEmailClientRules(EurekaTasksDtos.Principal principal) {
        requireAdmin(principal);
        // Rules are listed EMAIL first, then DOMAIN, then all other types such as DEFAULT, each
        // group ordered by MatchValue; inactive rules are included.
        return query("SELECT r.EKT_EmailClientRule_ID AS id,r.MatchType AS matchtype,"
            + "r.MatchValue AS matchvalue,r.Target_AD_Client_ID AS clientid,"
            + "c.Name AS clientname,r.ContactName AS contactname,"
            + "r.PrintName AS printname,r.Description AS description,r.IsActive AS isactive "
            + "FROM EKT_EmailClientRule r JOIN AD_Client c ON c.AD_Client_ID=r.Target_AD_Client_ID "
            + "WHERE r.AD_Client_ID=0 AND r.AD_Org_ID=0 "
            + "ORDER BY CASE r.MatchType WHEN 'EMAIL' THEN 1 WHEN 'DOMAIN' THEN 2 ELSE 3 END," 
            + "r.MatchValue");
    }

    /** Crea o actualiza una regla. */
    public void saveEmailClientRule(EurekaTasksDtos.Principal principal, Integer ruleId, String matchType,
            String matchValue, Integer targetClientId, String description, boolean active) {
        // Passes a null transaction name, so the rule is written outside any named transaction.
        requireAdmin(principal);
        saveEmailClientRule(principal, ruleId, matchType, matchValue, targetClientId,
            description, active, null);
    }

    /**
     * Guarda un contacto de directorio como una regla EMAIL activa, con su nombre de
     * contacto y su nombre de impresión.
     */
    public int saveMailDirectoryContact(EurekaTasksDtos.Principal principal, Integer ruleId, String email,
            Integer targetClientId, String contactName, String printName) {
        requireAdmin(principal);
        // The contact name is trimmed before both the blank check and the 255-character limit.
        String contact = contactName == null ? "" : contactName.trim();
        if (blank(contact)) {
            throw new IllegalArgumentException("Ingresa el nombre del contacto");
        }
        if (contact.length() > 255) {
            throw new IllegalArgumentException("El nombre del contacto admite hasta 255 caracteres");
        }
        String printable = printName == null ? "" : printName.trim();
        // A blank print name falls back to the contact name. Example: printName "  " with contact
        // "Ana" stores "Ana" in both fields.
        if (blank(printable)) {
            printable = contact;
        }
        if (printable.length() > 255) {
            throw new IllegalArgumentException("El nombre de impresión admite hasta 255 caracteres");
        }
        String trxName = Trx.createTrxName("EKTMailContact");
        Trx trx = Trx.get(trxName, true);
        // The rule save and the name update share one transaction, so a failed update also undoes
        // a newly inserted rule.
        try {
            int savedRuleId = saveEmailClientRule(principal, ruleId, "EMAIL", email,
                targetClientId, "Asignación desde el directorio de clientes", true, trxName);
            // Updates the row that was just saved; rows other than 1 mean the rule id no longer
            // matches a system-level rule.
            int rows = DB.executeUpdateEx("UPDATE EKT_EmailClientRule SET ContactName=?,"
                    + "PrintName=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
                    + "WHERE EKT_EmailClientRule_ID=? AND AD_Client_ID=0 AND AD_Org_ID=0",
                new Object[]{contact, printable, principal.adUserId, savedRuleId}, trxName);
            if (rows != 1) {
                throw new IllegalArgumentException("El contacto ya no existe");
            }
            trx.commit(true);
            return savedRuleId;
        } catch (Exception exception) {
            trx.rollback();
            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }
            throw new IllegalStateException("No fue posible guardar el contacto", exception);
        } finally {
            trx.close();
        }
    }

    /**
     * Validates and then updates the rule when ruleId is positive, or inserts a new one otherwise,
     * and returns the rule id in both cases. Callers must check administrator rights first.
     */
    private int saveEmailClientRule(EurekaTasksDtos.Principal principal, Integer ruleId, String matchType,
            String matchValue, Integer targetClientId, String description, boolean active,
            String trxName) {
        // The type is trimmed and upper-cased with the root locale, so " email " is accepted as
        // "EMAIL"; null becomes empty and is rejected.
        String type = matchType == null ? "" : matchType.trim().toUpperCase(Locale.ROOT);
        if (!"EMAIL".equals(type) && !"DOMAIN".equals(type) && !"DEFAULT".equals(type)) {
            throw new IllegalArgumentException("Seleccione un tipo de coincidencia válido");
        }
        // The target company must be positive and match exactly one active AD_Client row, checked
        // within the caller's transaction.
        if (targetClientId == null || targetClientId <= 0 || DB.getSQLValue(trxName,
                "SELECT COUNT(*) FROM AD_Client WHERE AD_Client_ID=? AND IsActive='Y'",
                targetClientId.intValue()) != 1) {
            throw new IllegalArgumentException("Seleccione una compañía activa");
        }
        // DEFAULT rules always store "*" and ignore matchValue; other types store the value
        // trimmed and lower-cased.
        String value = "DEFAULT".equals(type) ? "*"
            : matchValue == null ? "" : matchValue.trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) {
            throw new IllegalArgumentException("Ingrese el correo o dominio");
        }
        if ("EMAIL".equals(type) && !EMAIL_ADDRESS.matcher(value).matches()) {
            throw new IllegalArgumentException("Ingrese un correo electrónico válido");
        }
        // The domain pattern is tested on the value with one leading "@" removed. Example:
        // "ACME.com" becomes "acme.com" and passes.
        if ("DOMAIN".equals(type) && !value.replaceFirst("^@", "")
                .matches("[a-z0-9.-]+\\.[a-z]{2,}")) {
            throw new IllegalArgumentException("Ingrese un dominio válido, sin @");
        }
        // An update must change exactly one system-level row, so the id of a deleted or foreign
        // rule fails.
        if (ruleId != null && ruleId > 0) {
            int rows = DB.executeUpdateEx("UPDATE EKT_EmailClientRule SET MatchType=?,MatchValue=?,"
                    + "Target_AD_Client_ID=?,Description=?,IsActive=?,"
                    + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
                    + "WHERE EKT_EmailClientRule_ID=? AND AD_Client_ID=0 AND AD_Org_ID=0",
                new Object[]{type, value, targetClientId, truncate(description, 500),
                    active ? "Y" : "N", principal.adUserId, ruleId}, trxName);
            if (rows != 1) {
                throw new IllegalArgumentException("La regla ya no existe");
            }
            return ruleId;
        }
        // The id is taken from the sequence before the insert; a non-positive result aborts the
        // save.
        int createdId = DB.getSQLValue(trxName, "SELECT nextval('ekt_emailclientrule_seq')");
        if (createdId <= 0) {
            throw new IllegalStateException("No fue posible reservar el identificador de la regla");
        }
        // New rules are always created at client 0 and org 0, with the same user as creator and
        // updater.
        DB.executeUpdateEx("INSERT INTO EKT_EmailClientRule(EKT_EmailClientRule_ID,AD_Client_ID,"
                + "AD_Org_ID,MatchType,MatchValue,Target_AD_Client_ID,Description,IsActive,"
                + "Created,CreatedBy,Updated,UpdatedBy) VALUES(?,0,0,?,?,?,?,?,"
                + "CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)",
            new Object[]{createdId, type, value, targetClientId, truncate(description, 500),
                active ? "Y" : "N", principal.adUserId, principal.adUserId}, trxName);
        return createdId;
    }

    /** Desactiva una regla sin borrarla. */
    public void deleteEmailClientRule(EurekaTasksDtos.Principal principal, int ruleId) {
        requireAdmin(principal);
        if (ruleId <= 0) {
            throw new IllegalArgumentException("La regla a eliminar es obligatoria");
        }
        // Marks the rule inactive without deleting it. The row count is not checked, so an unknown
        // or already inactive id changes nothing and does not raise an error.
        DB.executeUpdateEx("UPDATE EKT_EmailClientRule SET IsActive='N',"
                + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_EmailClientRule_ID=? "
                + "AND AD_Client_ID=0 AND AD_Org_ID=0 AND IsActive='Y'",
            new Object[]{principal.adUserId, ruleId}, null);
    }

    // ===================== Detalle =====================
    public EurekaTasksDtos.TicketDetail getTicketDetail(EurekaTasksDtos.Principal principal, int ticketId) {
        // Loads a ticket only while IsActive is 'Y'.
        return getTicketDetail(principal, ticketId, false);
    }

    /**
     * Loads only rows that match the archived condition.
     */
    public EurekaTasksDtos.TicketDetail getArchivedTicketDetail(EurekaTasksDtos.Principal principal, int ticketId) {
        return getTicketDetail(principal, ticketId, "ARCHIVED");
    }

    /**
     * Loads only rows that match the trashed condition.
     */
    public EurekaTasksDtos.TicketDetail getTrashedTicketDetail(EurekaTasksDtos.Principal principal, int ticketId) {
        return getTicketDetail(principal, ticketId, "TRASHED");
    }

    /**
     * Maps the flag to "ARCHIVED" or "ACTIVE"; trashed rows are not reachable through this
     * overload.
     */
    private EurekaTasksDtos.TicketDetail getTicketDetail(EurekaTasksDtos.Principal principal, int ticketId, boolean archived) {
        return getTicketDetail(principal, ticketId, archived ? "ARCHIVED" : "ACTIVE");
    }

    /**
     * Any visibility other than "ARCHIVED" or "TRASHED" is treated as active. The query runs
     * outside any transaction and returns one detail object, or fails if the ticket is missing or
     * out of scope.
     */
    private EurekaTasksDtos.TicketDetail getTicketDetail(EurekaTasksDtos.Principal principal, int ticketId, String visibility) {
        requirePrincipal(principal); AccessScope scope = ticketScope(principal, "t");
        // The lateral join takes only the first active link of the ticket, the one with the lowest
        // link id. ClosureConfirmed is true for every non-CHAT ticket and, for CHAT tickets, only
        // when the system closure condition holds.
        String sql = "SELECT t.EKT_Ticket_ID,t.EKT_Board_ID,t.EKT_Status_ID,t.Source_AD_Client_ID,t.Source_AD_Org_ID,t.TicketNo,t.Title,t.Description,"
            + "COALESCE(t.DescriptionFormat,'TEXT') AS DescriptionFormat,t.Area,t.RequesterRoleType,t.IsImportant,t.IsUrgent,t.CardColor,t.AssignedUser_ID,"
            + "t.OwnerUser_ID,"
            + EurekaTasksDisplayNameService.displayNameSql("ou") + " AS OwnerName,"
            + EurekaTasksDisplayNameService.displayNameSql("au") + " AS AssignedUserName,COALESCE(au.IsActive,'N') AS AssignedUserActive,"
            + "t.StartDate,t.DueDate,t.Created,t.Updated,t.RequesterName,t.RequesterEmail,c.Name AS ClientName,b.Name AS BoardName,s.Name AS StatusName,"
            + "t.IsRead,t.TicketType,t.ResolutionState,t.ContextTitle,"
            + "ln.AD_Table_ID,ln.Record_ID,ln.AD_Window_ID,"
            + "(t.TicketType<>'CHAT' OR (" + EurekaTasksChatClosurePolicy.systemClosureSql("t") + ")) AS ClosureConfirmed "
            + "FROM EKT_Ticket t JOIN EKT_Board b ON b.EKT_Board_ID=t.EKT_Board_ID JOIN EKT_Status s ON s.EKT_Status_ID=t.EKT_Status_ID "
            + "JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
            + "LEFT JOIN AD_User au ON au.AD_User_ID=t.AssignedUser_ID "
            + "LEFT JOIN AD_User ou ON ou.AD_User_ID=t.OwnerUser_ID "
            + "LEFT JOIN LATERAL (SELECT l.AD_Table_ID,l.Record_ID,l.AD_Window_ID FROM EKT_TicketLink l "
            + "WHERE l.EKT_Ticket_ID=t.EKT_Ticket_ID AND l.IsActive='Y' "
            + "ORDER BY l.EKT_TicketLink_ID LIMIT 1) ln ON true "
            + "WHERE t.EKT_Ticket_ID=? AND t.AD_Client_ID=0 AND "
            + ("ARCHIVED".equals(visibility) ? archivedSql("t")
                : "TRASHED".equals(visibility) ? trashedSql("t") : "t.IsActive='Y'")
            + " AND " + scope.sql;
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            // The ticket id is bound first because its placeholder comes before the scope fragment
            // at the end of the WHERE clause.
            ps.setInt(1, ticketId); for (int i = 0; i < scope.params.length; i++) ps.setObject(i + 2, scope.params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                // A row outside the scope looks the same as a missing ticket, so the caller cannot
                // tell them apart.
                if (!rs.next()) throw new IllegalArgumentException("Ticket inexistente");
                EurekaTasksDtos.TicketDetail d = new EurekaTasksDtos.TicketDetail(); d.id = rs.getInt("EKT_Ticket_ID"); d.boardId = rs.getInt("EKT_Board_ID"); d.statusId = rs.getInt("EKT_Status_ID");
                d.sourceClientId = rs.getInt("Source_AD_Client_ID"); d.sourceOrgId = rs.getInt("Source_AD_Org_ID");
                d.code = rs.getString("TicketNo"); d.created = rs.getTimestamp("Created"); d.title = rs.getString("Title"); d.description = rs.getString("Description");
                d.descriptionFormat = rs.getString("DescriptionFormat");
                d.area = rs.getString("Area"); d.requesterRoleType = rs.getString("RequesterRoleType");
                d.important = "Y".equals(rs.getString("IsImportant")); d.urgent = "Y".equals(rs.getString("IsUrgent"));
                d.cardColor = rs.getString("CardColor"); d.assignedUserId = nullableInt(rs, "AssignedUser_ID");
                d.ownerUserId = nullableInt(rs, "OwnerUser_ID"); d.ownerName = rs.getString("OwnerName");
                d.assignedUserName = rs.getString("AssignedUserName"); d.assignedUserActive = "Y".equals(rs.getString("AssignedUserActive"));
                d.startDate = rs.getTimestamp("StartDate"); d.dueDate = rs.getTimestamp("DueDate");
                d.updated = rs.getTimestamp("Updated");
                d.requesterName = rs.getString("RequesterName"); d.requesterEmail = rs.getString("RequesterEmail");
                d.clientName = rs.getString("ClientName"); d.boardName = rs.getString("BoardName"); d.statusName = rs.getString("StatusName");
                d.read = "Y".equals(rs.getString("IsRead")); d.ticketType = rs.getString("TicketType");
                d.resolutionState = rs.getString("ResolutionState");
                // The boolean comes straight from the SQL expression; it can be false only for
                // CHAT tickets.
                d.closureConfirmed = rs.getBoolean("ClosureConfirmed");
                d.documentTableId = nullableInt(rs, "AD_Table_ID");
                d.documentRecordId = nullableInt(rs, "Record_ID");
                d.documentWindowId = nullableInt(rs, "AD_Window_ID");
                // A document reference is resolved only when the link has both a table and a
                // record; a missing window id is passed as 0.
                if (d.documentTableId != null && d.documentRecordId != null) {
                    DocumentReference document = authorizedDocumentReference(principal,
                        d.sourceClientId, d.sourceOrgId, d.documentTableId,
                        d.documentRecordId, d.documentWindowId == null ? 0 : d.documentWindowId.intValue(),
                        rs.getString("ContextTitle"));
                    // A positive window id from authorizedDocumentReference replaces the one from
                    // the link; otherwise the link's value, which may be null, is kept.
                    d.documentWindowId = document.windowId > 0 ? Integer.valueOf(document.windowId) : d.documentWindowId;
                    d.documentLabel = document.label;
                }
                return d;
            }
        } catch (SQLException e) { throw new IllegalStateException("No fue posible cargar el detalle del ticket", e); }
    }

/*
 * Serves ticket data to a principal: each read method builds SQL over the EKT tables, limited to
 * active rows of client 0, and appends the SQL fragment from ticketScope. The fragment's
 * parameters are bound after whatever placeholders come before it in the final text. Reads run
 * outside any transaction and wrap SQLException in IllegalStateException. The two writers that
 * open a transaction, markHumanOpened and addComment, follow the same order: open a named Trx,
 * call lockTicketAccess, check and write, commit, then call EurekaTasksEvents.changed. On any
 * failure they roll back, and checked exceptions are wrapped.
 */

	/**
	 * Returns the ticket's events newest first, using the event id to break ties on Created. If
	 * the ticket is inactive or outside the scope, the join leaves no rows, so the result is an
	 * empty list rather than an error. When CreatedBy has no AD_User row, the user name falls back
	 * to 'Sistema'.
	 */
	public List<EurekaTasksDtos.TicketEvent> listTicketEvents(EurekaTasksDtos.Principal principal, int ticketId) {
		requirePrincipal(principal);
		AccessScope access = ticketScope(principal, "t");
		String sql = "SELECT e.EKT_TicketEvent_ID,e.EventType,e.OldValue,e.NewValue,e.Description,"
				+ "e.Created,COALESCE(u.Name,'Sistema') AS UserName FROM EKT_TicketEvent e "
				+ "JOIN EKT_Ticket t ON t.EKT_Ticket_ID=e.EKT_Ticket_ID AND t.AD_Client_ID=0 AND t.IsActive='Y' "
				+ "LEFT JOIN AD_User u ON u.AD_User_ID=e.CreatedBy WHERE e.EKT_Ticket_ID=? AND e.AD_Client_ID=0 "
				+ "AND e.IsActive='Y' AND (e.EventType<>'COMMENT' OR "
				+ (principal.isSupport() ? "TRUE" : "FALSE") + ") AND "
				+ access.sql + " ORDER BY e.Created DESC,e.EKT_TicketEvent_ID DESC";
		List<EurekaTasksDtos.TicketEvent> events = new ArrayList<EurekaTasksDtos.TicketEvent>();
		try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
			// The ticket id is placeholder 1 because it comes before the access fragment, so scope
			// value 0 goes to parameter 2, value 1 to parameter 3, and so on.
			ps.setInt(1, ticketId);
			for (int index = 0; index < access.params.length; index++) {
				ps.setObject(index + 2, access.params[index]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					EurekaTasksDtos.TicketEvent event = new EurekaTasksDtos.TicketEvent();
					event.id = rs.getInt(1);
					event.type = rs.getString(2);
					event.oldValue = rs.getString(3);
					event.newValue = rs.getString(4);
					event.description = rs.getString(5);
					event.created = rs.getTimestamp(6);
					event.userName = rs.getString(7);
					events.add(event);
				}
			}
			return events;
		} catch (SQLException ex) {
			throw new IllegalStateException("No fue posible cargar la actividad", ex);
		}
	}

	/**
	 * Builds one timeline from six UNION ALL branches: ticket events, task notes, chat messages, a
	 * synthetic creation row, outgoing Gmail messages and sent drafts. Every branch joins the
	 * authorized CTE, which holds at most the requested ticket, so an inaccessible ticket yields
	 * an empty list. All branches must emit the same twelve columns in the same order, so a new
	 * column has to be added to each one.
	 */
	public List<Map<String, Object>> listTicketActivity(EurekaTasksDtos.Principal principal, int ticketId) {
		requirePrincipal(principal);
		AccessScope access = ticketScope(principal, "t");
		String authorName = EurekaTasksDisplayNameService.displayNameSql("u");
		// This is inlined as a SQL literal. For a non-support principal it drops COMMENT events
		// and the whole task-note branch, while chat messages and mail remain visible.
		String internalKind = principal.isSupport() ? "TRUE" : "FALSE";
		// A purely numeric OldValue or NewValue is resolved to a status name through the
		// old_status and new_status joins, and any other text is shown as is. For example,
		// OldValue '5' with NewValue 'Cerrado' gives the name of status 5, or 'Estado anterior' if
		// no such status exists, followed by ' → Cerrado'. The TICKET branch appears only when no
		// creation-type event exists, so the creation shows once. A sent draft is skipped when an
		// active outgoing Gmail message carries the same message id. Rows come oldest first, with
		// activitykey as the tie-breaker.
		String sql = "WITH authorized AS (SELECT t.EKT_Ticket_ID FROM EKT_Ticket t "
				+ "WHERE t.EKT_Ticket_ID=? AND t.AD_Client_ID=0 AND t.IsActive='Y' AND "
				+ access.sql + "),activity AS ("
				+ "SELECT 'EVENT-'||e.EKT_TicketEvent_ID AS activitykey,"
				+ "e.EKT_TicketEvent_ID AS sourceid,CASE WHEN e.EventType='COMMENT' THEN 'COMMENT' "
				+ "WHEN e.EventType IN ('STATUS_CHANGED','CLOSED','FINISHED','REOPENED','RESTORED','UNCOMPLETED') THEN 'STATUS' ELSE 'CREATED' END AS category,"
				+ "COALESCE(" + authorName + ",'Sistema') AS author,"
				+ "CASE WHEN e.EventType='COMMENT' THEN 'Comentario' "
				+ "WHEN e.EventType='CLOSED' THEN 'Chat resuelto' "
				+ "WHEN e.EventType='FINISHED' THEN 'Chat terminado' "
				+ "WHEN e.EventType='REOPENED' THEN 'Chat reabierto' "
				+ "WHEN e.EventType='RESTORED' THEN 'Requerimiento restaurado' "
				+ "WHEN e.EventType='UNCOMPLETED' THEN 'T\u00e9rmino deshecho' "
				+ "WHEN e.EventType='STATUS_CHANGED' THEN 'Cambio de estado' ELSE 'Creaci\u00f3n' END AS kind,"
				+ "e.Created AS created,NULL::varchar AS subject,"
				+ "CASE WHEN e.EventType='STATUS_CHANGED' THEN "
				+ "(CASE WHEN e.OldValue~'^[0-9]+$' THEN COALESCE(old_status.Name,'Estado anterior') "
				+ "ELSE COALESCE(NULLIF(e.OldValue,''),'Estado anterior') END)"
				+ "||' → '||"
				+ "(CASE WHEN e.NewValue~'^[0-9]+$' THEN COALESCE(new_status.Name,'Estado nuevo') "
				+ "ELSE COALESCE(NULLIF(e.NewValue,''),'Estado nuevo') END) "
				+ "WHEN e.EventType IN ('CLOSED','FINISHED','REOPENED','RESTORED','UNCOMPLETED') THEN COALESCE(NULLIF(e.Description,''),COALESCE(e.OldValue,'')||' → '||COALESCE(e.NewValue,'')) "
				+ "WHEN e.EventType='COMMENT' THEN e.Description ELSE 'Solicitud creada' END AS body,"
				+ "NULL::text AS bodyhtml,"
				+ "CASE WHEN e.EventType='STATUS_CHANGED' THEN CASE WHEN e.OldValue~'^[0-9]+$' THEN COALESCE(old_status.Name,'Estado anterior') ELSE e.OldValue END WHEN e.EventType IN ('CLOSED','FINISHED','REOPENED') THEN e.OldValue END AS oldvalue,"
				+ "CASE WHEN e.EventType='STATUS_CHANGED' THEN CASE WHEN e.NewValue~'^[0-9]+$' THEN COALESCE(new_status.Name,'Estado nuevo') ELSE e.NewValue END WHEN e.EventType IN ('CLOSED','FINISHED','REOPENED') THEN e.NewValue END AS newvalue,NULL::numeric AS chatmessageid "
				+ "FROM EKT_TicketEvent e JOIN authorized a ON a.EKT_Ticket_ID=e.EKT_Ticket_ID "
				+ "LEFT JOIN AD_User u ON u.AD_User_ID=e.CreatedBy "
				+ "LEFT JOIN EKT_Status old_status ON old_status.EKT_Status_ID=CASE WHEN e.OldValue~'^[0-9]+$' THEN e.OldValue::numeric END "
				+ "LEFT JOIN EKT_Status new_status ON new_status.EKT_Status_ID=CASE WHEN e.NewValue~'^[0-9]+$' THEN e.NewValue::numeric END "
				+ "WHERE e.AD_Client_ID=0 AND e.IsActive='Y' AND e.EventType IN ('CREATED','CREATED_FROM_GMAIL','CHAT_CREATED',"
				+ "'COMMENT','STATUS_CHANGED','CLOSED','FINISHED','REOPENED','RESTORED','UNCOMPLETED') AND (e.EventType<>'COMMENT' OR "
				+ internalKind + ") "
				+ "UNION ALL SELECT 'NOTE-'||n.EKT_TaskNote_ID,n.EKT_TaskNote_ID,'COMMENT',"
				+ "COALESCE(" + authorName + ",'Sistema'),'Comentario',n.Created,NULL::varchar,NULL::text,n.BodyHTML,NULL::varchar,NULL::varchar,NULL::numeric "
				+ "FROM EKT_TaskNote n JOIN authorized a ON a.EKT_Ticket_ID=n.EKT_Ticket_ID "
				+ "LEFT JOIN AD_User u ON u.AD_User_ID=n.CreatedBy WHERE " + internalKind
				+ " UNION ALL SELECT 'CHAT-'||m.EKT_ChatMessage_ID,m.EKT_ChatMessage_ID,'COMMENT',"
				+ "COALESCE(" + authorName + ",NULLIF(m.AuthorName,''),'Sistema'),"
				+ "'Mensaje de chat',m.Created,NULL::varchar,m.BodyText,CASE WHEN m.BodyFormat='HTML' THEN m.BodyText ELSE NULL::text END,NULL::varchar,NULL::varchar,m.EKT_ChatMessage_ID FROM EKT_ChatMessage m "
				+ "JOIN EKT_Conversation c ON c.EKT_Conversation_ID=m.EKT_Conversation_ID "
				+ "AND c.Channel='CHAT' AND c.IsActive='Y' JOIN authorized a "
				+ "ON a.EKT_Ticket_ID=c.EKT_Ticket_ID LEFT JOIN AD_User u ON u.AD_User_ID=m.Author_AD_User_ID "
				+ "WHERE m.IsActive='Y' AND COALESCE(m.IsAI,'N')='N' "
				+ "UNION ALL SELECT 'TICKET-'||t.EKT_Ticket_ID,t.EKT_Ticket_ID,'CREATED',"
				+ "COALESCE(" + authorName + ",'Sistema'),'Creación',t.Created,NULL::varchar,"
				+ "'Solicitud creada',NULL::text,NULL::varchar,NULL::varchar,NULL::numeric "
				+ "FROM EKT_Ticket t "
				+ "JOIN authorized a ON a.EKT_Ticket_ID=t.EKT_Ticket_ID "
				+ "LEFT JOIN AD_User u ON u.AD_User_ID=t.CreatedBy "
				+ "WHERE NOT EXISTS(SELECT 1 FROM EKT_TicketEvent e "
				+ "WHERE e.EKT_Ticket_ID=t.EKT_Ticket_ID AND e.AD_Client_ID=0 AND e.IsActive='Y' "
				+ "AND e.EventType IN ('CREATED','CREATED_FROM_GMAIL','CHAT_CREATED')) "
				+ "UNION ALL SELECT 'MAIL-'||g.EKT_GmailMessage_ID,g.EKT_GmailMessage_ID,'SENT_MAIL',"
				+ "COALESCE(" + authorName + ",'Eureka'),'Correo enviado',"
				+ "COALESCE(g.MessageDate,g.Created),g.Subject,g.BodyText,g.BodyHtml,NULL,NULL,NULL::numeric "
				+ "FROM EKT_GmailMessage g "
				+ "JOIN EKT_Conversation c ON c.EKT_Conversation_ID=g.EKT_Conversation_ID "
				+ "JOIN authorized a ON a.EKT_Ticket_ID=c.EKT_Ticket_ID "
				+ "LEFT JOIN AD_User u ON u.AD_User_ID=g.CreatedBy "
				+ "WHERE c.IsActive='Y' AND g.IsActive='Y' AND g.Direction='OUT' "
				+ "UNION ALL SELECT 'DRAFT-'||d.EKT_TaskDraft_ID,d.EKT_TaskDraft_ID,"
				+ "'SENT_MAIL',COALESCE(" + authorName + ",'Eureka'),"
				+ "'Correo enviado',COALESCE(d.SentAt,d.Updated),d.Subject,NULL,d.BodyHTML,NULL,NULL,NULL::numeric "
				+ "FROM EKT_TaskDraft d "
				+ "JOIN authorized a ON a.EKT_Ticket_ID=d.EKT_Ticket_ID "
				+ "LEFT JOIN AD_User u ON u.AD_User_ID=d.UpdatedBy "
				+ "WHERE d.Status='SENT' AND NOT EXISTS("
				+ "SELECT 1 FROM EKT_GmailMessage g JOIN EKT_Conversation c "
				+ "ON c.EKT_Conversation_ID=g.EKT_Conversation_ID "
				+ "WHERE c.EKT_Ticket_ID=d.EKT_Ticket_ID AND c.IsActive='Y' AND g.IsActive='Y' "
				+ "AND g.Direction='OUT' AND g.GmailMessageId=d.MessageID)) "
				+ "SELECT * FROM activity ORDER BY created,activitykey";
		// The ticket id fills the single placeholder inside the CTE, which comes before the access
		// fragment.
		return query(sql, concat(new Object[]{ticketId}, access.params));
	}

	/**
	 * Only support principals may call this. The list itself comes from the workbench service's
	 * visible-people query.
	 */
	public List<Map<String, Object>> listAssignableUsers(EurekaTasksDtos.Principal principal) {
		requireSupport(principal);
		return new EurekaTasksWorkbenchService().listVisiblePeople(principal);
	}

	/**
	 * Produces all counters in one pass, using FILTER clauses over the scoped tickets. The inner
	 * join drops tickets whose status is inactive. Unread and unanswered also count closed
	 * tickets, while every other counter needs an open status. A ticket is unanswered when the
	 * latest active Gmail message across its active conversations, by MessageDate or else Created
	 * and then by id, is inbound. Due dates are compared by date only: due yesterday counts as
	 * overdue, due today as dueToday, and due in one to seven days as dueNext7.
	 */
	public EurekaTasksDtos.Summary getSummary(EurekaTasksDtos.Principal principal) {
		requirePrincipal(principal);
		AccessScope access = ticketScope(principal, "t");
		String sql = "SELECT COUNT(*) FILTER (WHERE t.DueDate IS NOT NULL AND t.DueDate::date<CURRENT_DATE AND s.IsClosed='N') AS overdue,"
				+ "COUNT(*) FILTER (WHERE (SELECT gm.Direction FROM EKT_Conversation cv JOIN EKT_GmailMessage gm ON gm.EKT_Conversation_ID=cv.EKT_Conversation_ID AND gm.IsActive='Y' WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND cv.IsActive='Y' ORDER BY COALESCE(gm.MessageDate,gm.Created) DESC,gm.EKT_GmailMessage_ID DESC LIMIT 1)='IN') AS unanswered,"
				+ "COUNT(*) FILTER (WHERE t.IsRead='N') AS unread,"
				+ "COUNT(*) FILTER (WHERE t.DueDate::date=CURRENT_DATE AND s.IsClosed='N') AS dueToday,"
				+ "COUNT(*) FILTER (WHERE t.DueDate::date>CURRENT_DATE AND t.DueDate::date<=CURRENT_DATE+7 AND s.IsClosed='N') AS dueNext7,"
				+ "COUNT(*) FILTER (WHERE s.IsClosed='N') AS active,"
				+ "COUNT(*) FILTER (WHERE t.IsImportant='Y' AND s.IsClosed='N') AS highPriority,"
				+ "COUNT(*) FILTER (WHERE t.AssignedUser_ID IS NULL AND s.IsClosed='N') AS unassigned "
				+ "FROM EKT_Ticket t JOIN EKT_Status s ON s.EKT_Status_ID=t.EKT_Status_ID AND s.IsActive='Y' "
				+ "WHERE t.AD_Client_ID=0 AND t.IsActive='Y' AND "
				+ access.sql;
		try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
			// This query has no placeholder before the fragment, so scope value 0 binds to
			// parameter 1.
			for (int index = 0; index < access.params.length; index++) {
				ps.setObject(index + 1, access.params[index]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				// An aggregate with no GROUP BY always returns exactly one row, so when no ticket
				// matches, every counter reads 0.
				rs.next();
				EurekaTasksDtos.Summary summary = new EurekaTasksDtos.Summary();
				summary.overdue = rs.getInt("overdue");
				summary.unanswered = rs.getInt("unanswered");
				summary.unread = rs.getInt("unread");
				summary.dueToday = rs.getInt("dueToday");
				summary.dueNext7 = rs.getInt("dueNext7");
				summary.active = rs.getInt("active");
				summary.highPriority = rs.getInt("highPriority");
				summary.unassigned = rs.getInt("unassigned");
				return summary;
			}
		} catch (SQLException ex) {
			throw new IllegalStateException("No fue posible calcular el resumen", ex);
		}
	}

	/** Closed tickets, ordered by client and most recently updated first. */
	public List<Map<String, Object>> listClosedTickets(EurekaTasksDtos.Principal principal) {
		// Each row is a map keyed by the column aliases. statusClosed is fixed to 'Y' and
		// lastDirection to NULL because the status join already limits rows to closed states. The
		// inner join on AD_Client drops any ticket whose Source_AD_Client_ID has no client row.
		requirePrincipal(principal);
		AccessScope access = ticketScope(principal, "t");
		String sql = "SELECT t.EKT_Ticket_ID AS id,t.TicketNo AS code,t.Title AS title,"
				+ "t.Description AS description,t.Area AS area,t.IsImportant AS isImportant,"
				+ "t.IsUrgent AS isUrgent,t.EKT_Status_ID AS statusId,t.EKT_Board_ID AS boardId,"
				+ "t.StartDate AS startDate,t.DueDate AS dueDate,t.IsRead AS isRead,"
				+ "t.AssignedUser_ID AS assignedUserId,"
				+ EurekaTasksDisplayNameService.displayNameSql("au")
				+ " AS assignedName,"
				+ "c.Name AS clientName,t.Source_AD_Client_ID AS sourceClientId,'Y' AS statusClosed,"
				+ "NULL AS lastDirection FROM EKT_Ticket t "
				+ "JOIN EKT_Status s ON s.EKT_Status_ID=t.EKT_Status_ID AND s.IsClosed='Y' "
				+ "LEFT JOIN AD_User au ON au.AD_User_ID=t.AssignedUser_ID "
				+ "JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
				+ "WHERE t.AD_Client_ID=0 AND t.IsActive='Y' AND " + access.sql
				+ " ORDER BY c.Name,t.Updated DESC";
		return query(sql, access.params);
	}

	/** Open tickets due within the next seven days (or already overdue), at most eight. */
	public List<Map<String, Object>> listUpcomingTickets(EurekaTasksDtos.Principal principal) {
		// DueDate is compared as a full timestamp with no lower bound. With now at 10:00, a ticket
		// due seven days later at 09:00 is included and one due at 11:00 is not.
		requirePrincipal(principal);
		AccessScope access = ticketScope(principal, "t");
		String sql = "SELECT t.EKT_Ticket_ID AS id,t.TicketNo AS code,t.Title AS title,"
				+ "t.StartDate AS startDate,t.DueDate AS dueDate,c.Name AS clientName "
				+ "FROM EKT_Ticket t "
				+ "JOIN EKT_Status s ON s.EKT_Status_ID=t.EKT_Status_ID AND s.IsClosed='N' "
				+ "JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
				+ "WHERE t.AD_Client_ID=0 AND t.IsActive='Y' AND t.DueDate IS NOT NULL "
				+ "AND t.DueDate<=CURRENT_TIMESTAMP+INTERVAL '7 days' AND " + access.sql
				+ " ORDER BY t.DueDate LIMIT 8";
		return query(sql, access.params);
	}

	/**
	 * Returns one row per active user of client 0 with id above 0 who is not hidden for the
	 * principal's client and organization. If a user has no visibility row, COALESCE treats them
	 * as visible. The scope fragment sits in the ticket ON clause, not in WHERE, so a user with no
	 * matching open ticket still appears with count 0. COUNT(DISTINCT) keeps a ticket from being
	 * counted twice if the visibility join repeats a user.
	 */
	public List<Map<String, Object>> listTeamWorkload(EurekaTasksDtos.Principal principal) {
		requireSupport(principal);
		AccessScope access = ticketScope(principal, "t");
		String sql = "SELECT u.AD_User_ID AS id,"
				+ EurekaTasksDisplayNameService.displayNameSql("u")
				+ " AS name,COUNT(DISTINCT t.EKT_Ticket_ID) AS count "
				+ "FROM AD_User u LEFT JOIN EKT_EntityVisibility v ON v.Scope_AD_Client_ID=? AND "
				+ "v.Scope_AD_Org_ID=? AND v.EntityType='PERSON' AND v.Entity_ID=u.AD_User_ID AND v.IsActive='Y' "
				+ "LEFT JOIN EKT_Ticket t ON t.AssignedUser_ID=u.AD_User_ID "
				+ "AND t.AD_Client_ID=0 AND t.IsActive='Y' "
				+ "AND EXISTS (SELECT 1 FROM EKT_Status s WHERE s.EKT_Status_ID=t.EKT_Status_ID AND s.IsClosed='N') "
				+ "AND " + access.sql + " WHERE u.AD_Client_ID=0 AND u.AD_User_ID>0 "
				+ "AND u.IsActive='Y' AND COALESCE(v.IsVisible,'Y')='Y' "
				+ "GROUP BY u.AD_User_ID,u.Name,u.PrintName ORDER BY "
				+ EurekaTasksDisplayNameService.displayNameSql("u")
				+ ",u.AD_User_ID";
		// clientId and orgId fill the two visibility placeholders, which come before the scope
		// fragment in the text.
		return query(sql, concat(new Object[]{principal.clientId, principal.orgId}, access.params));
	}

	/**
	 * Runs the update outside any transaction and records no event and sends no notification. An
	 * inactive ticket simply matches zero rows.
	 */
	public void markTicketRead(EurekaTasksDtos.Principal principal, int ticketId) {
		requirePrincipal(principal);
		validateTicketAccess(principal, ticketId, null);
		DB.executeUpdateEx("UPDATE EKT_Ticket SET IsRead='Y',UpdatedBy=? WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'", new Object[]{principal.adUserId, ticketId}, null);
	}

	/** A support user opened the ticket: mark it read and register the opening once. */
	public void markHumanOpened(EurekaTasksDtos.Principal principal, int ticketId) {
		// Rejects a non-positive ticket id before a transaction is opened.
		requireSupport(principal);
		if (ticketId <= 0) {
			throw new IllegalArgumentException("Ticket inválido");
		}
		// The second argument to Trx.get asks for the transaction to be created when none exists
		// under this name.
		String trxName = Trx.createTrxName("EKTHumanOpen");
		Trx trx = Trx.get(trxName, true);
		try {
			requireSupport(principal);
			// The support check and the access check both run again on trxName before any read or
			// write that depends on them.
			lockTicketAccess(principal, ticketId, trxName);
			// Takes the highest active chat message id across the ticket's active conversations,
			// or 0 when there is none. In that case no participant row is written.
			int lastMessage = DB.getSQLValue(trxName,
					"SELECT COALESCE(MAX(m.EKT_ChatMessage_ID),0) "
							+ "FROM EKT_Conversation c JOIN EKT_ChatMessage m "
							+ "ON m.EKT_Conversation_ID=c.EKT_Conversation_ID AND m.IsActive='Y' "
							+ "WHERE c.EKT_Ticket_ID=? AND c.IsActive='Y'",
					ticketId);
			if (lastMessage > 0) {
				upsertParticipant(principal, ticketId, lastMessage, false, trxName);
			}
			DB.executeUpdateEx("UPDATE EKT_Ticket SET IsRead='Y',UpdatedBy=? WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'", new Object[]{principal.adUserId, ticketId}, trxName);
			// The count ignores who opened the ticket, so only the first support opening ever
			// records USER_OPENED. Later openings still mark the ticket as read.
			int openedEvents = DB.getSQLValue(trxName,
					"SELECT COUNT(*) FROM EKT_TicketEvent WHERE EKT_Ticket_ID=? AND EventType='USER_OPENED' AND IsActive='Y'",
					ticketId);
			if (openedEvents == 0) {
				insertEvent(principal, ticketId, "USER_OPENED", null,
						Integer.toString(principal.adUserId),
						"Requerimiento abierto por soporte", trxName);
			}
			// The change notification fires only after a successful commit, so it never announces
			// work that was rolled back.
			trx.commit(true);
			EurekaTasksEvents.changed(ticketId);
		} catch (Exception exception) {
			// Runtime exceptions are rethrown as they are, and checked ones are wrapped. The
			// finally block closes the transaction on both paths.
			trx.rollback();
			if (exception instanceof RuntimeException) {
				throw (RuntimeException) exception;
			}
			throw new IllegalStateException("No fue posible registrar la apertura del requerimiento", exception);
		} finally {
			trx.close();
		}
	}

	/**
	 * Access and writability are checked before the text, so a blank comment on an inaccessible
	 * ticket fails with the access error. The length limit applies after trimming: '  hola  ' is
	 * stored as 'hola', and 1001 characters after trimming are rejected.
	 */
	public void addComment(EurekaTasksDtos.Principal principal, int ticketId, String description) {
		requirePrincipal(principal);
		validateTicketAccess(principal, ticketId, null);
		requireWritableTicket(ticketId, null);
		String value = blank(description) ? null : description.trim();
		if (value == null) {
			throw new IllegalArgumentException("El comentario no puede estar vacío");
		}
		if (value.length() > 1000) {
			throw new IllegalArgumentException("El comentario no puede superar 1000 caracteres");
		}
		String trxName = Trx.createTrxName("EKTComment");
		Trx trx = Trx.get(trxName, true);
		try {
			lockTicketAccess(principal, ticketId, trxName);
			// The first check fails fast without opening a transaction. This repeat runs on
			// trxName after lockTicketAccess and before the insert.
			requireWritableTicket(ticketId, trxName);
			insertEvent(principal, ticketId, "COMMENT", null, null, value, trxName);
			// Updating Updated moves the ticket in any list sorted by Updated, such as the
			// closed-ticket list.
			DB.executeUpdateEx("UPDATE EKT_Ticket SET Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=? AND AD_Client_ID=0", new Object[]{principal.adUserId, ticketId}, trxName);
			trx.commit(true);
			EurekaTasksEvents.changed(ticketId);
		} catch (Exception ex) {
			trx.rollback();
			if (ex instanceof RuntimeException) throw (RuntimeException) ex;
			throw new IllegalStateException("No fue posible agregar el comentario", ex);
		} finally {
			trx.close();
		}
	}

/*
 * Applies support-side edits to EKT_Ticket rows: full field edits, conversion between CHAT and
 * REQUEST, the important and urgent marks, and the card color. Each public method checks the
 * principal and its arguments, then opens its own named Trx and reads the current ticket inside
 * it. It compares that ticket against caller-supplied expected values to reject stale edits, then
 * writes the change and its audit events through the same trxName and commits. On any failure it
 * rolls back, rethrows runtime exceptions unchanged and wraps checked ones in
 * IllegalStateException; the transaction is closed on every path. EurekaTasksEvents.changed runs
 * only after a successful commit.
 */

	/**
	 * Rewrites every editable field in one statement. Staleness is checked twice: against the
	 * loaded old.updated before any write, and again by adding "AND Updated=?" to the UPDATE so
	 * the row count catches a change made between the read and the write.
	 */
	public void updateTicket(EurekaTasksDtos.Principal principal, EurekaTasksDtos.TicketUpdateRequest request) {
		requireSupport(principal);
		// Argument checks run before a transaction is opened, so rejected input never creates a
		// Trx.
		if ((request == null) || (request.ticketId <= 0) || blank(request.title))
			throw new IllegalArgumentException("Ticket y título son obligatorios");

		// A blank format defaults to HTML before normalizing, and the description is normalized
		// against the resolved format, so these two lines must stay in this order.
		request.bodyFormat = normalizeBodyFormat(blank(request.bodyFormat) ? "HTML" : request.bodyFormat);
		request.description = normalizeBody(request.description, request.bodyFormat);
		String trxName = Trx.createTrxName("EKTUpdate");
		Trx trx = Trx.get(trxName, true);
		try {
			requireSupport(principal);
			// The returned snapshot supplies the before-values for every audit entry below and the
			// fallback start date.
			EurekaTasksDtos.TicketDetail old = loadTicketForUpdate(principal, request.ticketId, trxName);
			requireWritableTicket(request.ticketId, trxName);
			// When expectedUpdated is null this check is skipped and the UPDATE carries no Updated
			// condition, so the write succeeds whatever the current timestamp is.
			if ((request.expectedUpdated != null) && !request.expectedUpdated.equals(old.updated))
				throw new IllegalStateException(
						"El ticket cambió mientras lo editaba. Recargue el detalle antes de guardar nuevamente.");
			validateStatus(request.statusId, old.boardId, trxName);
			int sourceClientId = sourceClient(principal, request.sourceClientId);
			validateSource(sourceClientId, 0, trxName);
			validateVisibleClientChange(principal, sourceClientId, old.sourceClientId, trxName);
			// The linked document is revalidated only when the source client actually changes and
			// the ticket has both a document table and a record.
			if ((sourceClientId != old.sourceClientId) && (old.documentTableId != null) && (old.documentRecordId != null))
				validateDocument(principal, sourceClientId, old.documentTableId, old.documentRecordId,
						old.documentWindowId);
			validateAssignableUser(principal, request.assignedUserId, old.assignedUserId, trxName);
			request.requesterRoleType = normalizeRequesterRoleType(request.requesterRoleType);
			validateRequesterRoleType(request.requesterRoleType, old.requesterRoleType, trxName);
			// An unspecified start date keeps the stored one rather than clearing it, and the
			// range check runs on the merged pair.
			if (!request.startDateSpecified)
				request.startDate = old.startDate;
			validateCommitmentRange(request.startDate, request.dueDate);
			String newStatusName = lookupName("EKT_Status", "EKT_Status_ID", request.statusId, trxName);
			// The "Sin asignar" placeholder matches the one used for the old assignee below, so
			// clearing or keeping no assignee audits like with like.
			String newAssigneeName = positive(request.assignedUserId)
					? lookupName("AD_User", "AD_User_ID", request.assignedUserId, trxName)
					: "Sin asignar";
			// A completion snapshot is taken only when the status really changes and the new
			// status is FINISHED on the CHAT board. It runs before the UPDATE, so it sees the row
			// as it was.
			if ((old.statusId != request.statusId)
					&& (DB.getSQLValue(trxName,
							"SELECT COUNT(*) FROM EKT_Status s JOIN EKT_Board b ON b.EKT_Board_ID=s.EKT_Board_ID WHERE s.EKT_Status_ID=? AND s.Value='FINISHED' AND b.Value='CHAT'",
							request.statusId) == 1))
				recordCompletionSnapshot(principal, request.ticketId, trxName);
			// In SQL the CASE reads the column's pre-update value, which is why parameters 4 and 5
			// both bind sourceClientId. For example, a stored client 11 moved to 12 resets the org
			// to 0, while keeping 11 leaves the org unchanged.
			String sql = "UPDATE EKT_Ticket SET Title=?,Description=?,DescriptionFormat=?,Source_AD_Client_ID=?,Source_AD_Org_ID=CASE WHEN Source_AD_Client_ID<>? THEN 0 ELSE Source_AD_Org_ID END,Area=?,RequesterRoleType=?,AssignedUser_ID=?,DueDate=?,StartDate=?,EKT_Status_ID=?,IsImportant=?,IsUrgent=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=? AND AD_Client_ID=0"
					+ (request.expectedUpdated == null ? "" : " AND Updated=?");
			try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
				ps.setString(1, truncate(request.title.trim(), 255));
				ps.setString(2, request.description);
				ps.setString(3, request.bodyFormat);
				ps.setInt(4, sourceClientId);
				ps.setInt(5, sourceClientId);
				ps.setString(6, truncate(request.area, 80));
				ps.setString(7, request.requesterRoleType);
				setNullableInt(ps, 8, request.assignedUserId);
				ps.setTimestamp(9, request.dueDate);
				ps.setTimestamp(10, request.startDate);
				ps.setInt(11, request.statusId);
				ps.setString(12, request.important ? "Y" : "N");
				ps.setString(13, request.urgent ? "Y" : "N");
				ps.setInt(14, principal.adUserId);
				ps.setInt(15, request.ticketId);
				if (request.expectedUpdated != null)
					ps.setTimestamp(16, request.expectedUpdated);
				// Zero rows means Updated moved after it was read, or the row is not under
				// AD_Client_ID=0. Throwing here rolls back the completion snapshot as well.
				if (ps.executeUpdate() != 1)
					throw new IllegalStateException(
							"El ticket cambió mientras lo editaba. Recargue el detalle antes de guardar nuevamente.");
			}
			// Active links follow the ticket to its new client, with their org reset to 0, only
			// when the client changed.
			if (sourceClientId != old.sourceClientId)
				DB.executeUpdateEx(
						"UPDATE EKT_TicketLink SET Source_AD_Client_ID=?,Source_AD_Org_ID=0,Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=? AND IsActive='Y'",
						new Object[] { Integer.valueOf(sourceClientId), Integer.valueOf(principal.adUserId),
								Integer.valueOf(request.ticketId) },
						trxName);
			if (old.statusId != request.statusId)
				syncResolutionFromStatus(principal, request.ticketId, request.statusId, trxName);
			// Each auditChange receives the before and after values. The description is logged
			// only as a change marker, without its text, and only when it differs.
			auditChange(principal, request.ticketId, "TITLE_CHANGED", old.title, request.title, "Título actualizado",
					trxName);
			auditChange(principal, request.ticketId, "CLIENT_CHANGED", old.clientName,
					lookupName("AD_Client", "AD_Client_ID", sourceClientId, trxName), "Empresa actualizada",
					trxName);
			if (!same(old.description, request.description))
				insertEvent(principal, request.ticketId, "DESCRIPTION_CHANGED", null, null, "Descripción actualizada",
						trxName);
			auditChange(principal, request.ticketId, "IMPORTANT_CHANGED", old.important ? "Y" : "N",
					request.important ? "Y" : "N", "Marca Importante actualizada", trxName);
			auditChange(principal, request.ticketId, "URGENT_CHANGED", old.urgent ? "Y" : "N",
					request.urgent ? "Y" : "N", "Marca Urgente actualizada", trxName);
			auditChange(principal, request.ticketId, "AREA_CHANGED", old.area, request.area, "Área actualizada",
					trxName);
			auditChange(principal, request.ticketId, "REQUESTER_ROLE_TYPE_CHANGED", old.requesterRoleType,
					request.requesterRoleType, "Tipo del solicitante actualizado", trxName);
			auditChange(principal, request.ticketId, "ASSIGNEE_CHANGED",
					blank(old.assignedUserName) ? "Sin asignar" : old.assignedUserName, newAssigneeName,
					"Técnico actualizado", trxName);
			auditChange(principal, request.ticketId, "START_DATE_CHANGED", string(old.startDate),
					string(request.startDate), "Inicio del compromiso actualizado", trxName);
			auditChange(principal, request.ticketId, "DUE_DATE_CHANGED", string(old.dueDate), string(request.dueDate),
					"Fecha compromiso actualizada", trxName);
			auditChange(principal, request.ticketId, "STATUS_CHANGED", old.statusName, newStatusName,
					"Estado actualizado", trxName);
			// Runs last, inside the same transaction, after all audit rows are written.
			advanceAssignedTicket(request.ticketId, principal.adUserId, trxName);
			// Commit comes before the notification, so listeners never hear about a change that
			// was rolled back.
			trx.commit(true);
			EurekaTasksEvents.changed(request.ticketId);
		} catch (Exception e) {
			trx.rollback();
			// Runtime exceptions keep their Spanish user-facing messages; only checked ones such
			// as SQLException get the generic wrapper.
			if ((e instanceof RuntimeException))
				throw ((RuntimeException) e);
			throw new IllegalStateException("No fue posible actualizar el ticket", e);
		} finally {
			trx.close();
		}
	}

	/**
	 * Switches a ticket between CHAT and REQUEST. It moves the ticket to the target board, picks a
	 * status consistent with the old ResolutionState, renumbers TicketNo and, for REQUEST, fixes
	 * an owner.
	 */
	public void convertTicketType(EurekaTasksDtos.Principal principal, int ticketId, String targetType) {
		requireSupport(principal);
		if (ticketId <= 0)
			throw new IllegalArgumentException("El requerimiento es obligatorio");
		// The target is case-insensitive, so " chat " becomes "CHAT".
		String target = targetType == null ? "" : targetType.trim().toUpperCase(java.util.Locale.ROOT);
		if (!"CHAT".equals(target) && !"REQUEST".equals(target))
			throw new IllegalArgumentException("El tipo destino debe ser CHAT o REQUEST");
		String trxName = Trx.createTrxName("EKTConvert");
		Trx trx = Trx.get(trxName, true);
		try {
			lockTicketAccess(principal, ticketId, trxName);
			requireWritableTicket(ticketId, trxName);
			String oldType = DB.getSQLValueString(trxName, "SELECT TicketType FROM EKT_Ticket WHERE EKT_Ticket_ID=?",
					ticketId);
			String oldResolution = DB.getSQLValueString(trxName,
					"SELECT ResolutionState FROM EKT_Ticket WHERE EKT_Ticket_ID=?", ticketId);
			if (!"CHAT".equals(oldType) && !"REQUEST".equals(oldType))
				throw new IllegalArgumentException("El tipo actual no se puede convertir");
			// Converting to the current type commits and returns with no event and no
			// notification; finally still closes the Trx.
			if (target.equals(oldType)) {
				trx.commit(true);
				return;
			}
			// The board is chosen by its Value: the CHAT board, or the CLIENT board for REQUEST. A
			// non-positive result means no active board was found.
			int boardId = "CHAT".equals(target)
					? DB.getSQLValue(trxName,
							"SELECT EKT_Board_ID FROM EKT_Board WHERE AD_Client_ID=0 AND Value='CHAT' AND IsActive='Y'")
					: DB.getSQLValue(trxName,
							"SELECT EKT_Board_ID FROM EKT_Board WHERE AD_Client_ID=0 AND Value='CLIENT' AND IsActive='Y'");
			if (boardId <= 0)
				throw new IllegalStateException("Falta configurar el tablero destino");
			int statusId;
			if ("CHAT".equals(target)) {
				// A CLOSED resolution maps to the board's CLOSED status; anything else maps to
				// OPEN.
				statusId = statusId(boardId, "CLOSED".equals(oldResolution) ? "CLOSED" : "OPEN", trxName);
			} else {
				// Closed tickets take the first closed status ordered by SeqNo, then by id; open
				// ones take firstStatus. A non-positive id means the board has none.
				statusId = "CLOSED".equals(oldResolution)
						? DB.getSQLValue(trxName,
								"SELECT EKT_Status_ID FROM EKT_Status WHERE EKT_Board_ID=? AND AD_Client_ID=0 AND IsActive='Y' AND IsClosed='Y' ORDER BY SeqNo,EKT_Status_ID LIMIT 1",
								boardId)
						: firstStatus(boardId);
				if (statusId <= 0)
					throw new IllegalStateException("El tablero destino no posee un estado coherente");
			}
			// Board and status names are read before the UPDATE so the audit can show the values
			// from before the conversion.
			String oldBoard = DB.getSQLValueString(trxName,
					"SELECT b.Name FROM EKT_Ticket t JOIN EKT_Board b ON b.EKT_Board_ID=t.EKT_Board_ID WHERE t.EKT_Ticket_ID=?",
					ticketId);
			String oldStatus = DB.getSQLValueString(trxName,
					"SELECT s.Name FROM EKT_Ticket t JOIN EKT_Status s ON s.EKT_Status_ID=t.EKT_Status_ID WHERE t.EKT_Ticket_ID=?",
					ticketId);
			Integer owner = null;
			if ("REQUEST".equals(target)) {
				// Owner fallback order: OwnerUser_ID, then AssignedUser_ID, then the author of the
				// latest active, non-AI EUREKA-side chat message, then 0. A 0 makes the converting
				// user the owner.
				int currentOwner = DB.getSQLValue(trxName,
						"SELECT COALESCE(t.OwnerUser_ID,t.AssignedUser_ID,(SELECT m.Author_AD_User_ID FROM EKT_Conversation c JOIN EKT_ChatMessage m USING(EKT_Conversation_ID) WHERE c.EKT_Ticket_ID=t.EKT_Ticket_ID AND m.AuthorSide='EUREKA' AND COALESCE(m.IsAI,'N')='N' AND m.Author_AD_User_ID>0 AND m.IsActive='Y' ORDER BY m.Created DESC,m.EKT_ChatMessage_ID DESC LIMIT 1),0) FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=?",
						ticketId);
				owner = Integer.valueOf(currentOwner > 0 ? currentOwner : principal.adUserId);
			}
			String oldCode = DB.getSQLValueStringEx(trxName,
					"SELECT TicketNo FROM EKT_Ticket WHERE EKT_Ticket_ID=?", Integer.valueOf(ticketId));
			String newCode = EurekaTasksTicketNumber.convert(oldCode, target);
			// For REQUEST the statement also sets the owner and fills RequesterEmail from the
			// requester user only when it is null or empty. The parameter arrays below must match
			// this: seven values for REQUEST, six for CHAT.
			String update = "UPDATE EKT_Ticket SET TicketNo=?,TicketType=?,EKT_Board_ID=?,EKT_Status_ID=?"
					+ ("REQUEST".equals(target)
							? ",OwnerUser_ID=?,RequesterEmail=COALESCE(NULLIF(RequesterEmail,''),(SELECT EMail FROM AD_User WHERE AD_User_ID=EKT_Ticket.RequesterUser_ID))"
							: "")
					+ ",Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=? AND AD_Client_ID=0";
			Object[] updateParams = "REQUEST".equals(target)
					? new Object[] { newCode, target, Integer.valueOf(boardId), Integer.valueOf(statusId), owner,
							Integer.valueOf(principal.adUserId), Integer.valueOf(ticketId) }
					: new Object[] { newCode, target, Integer.valueOf(boardId), Integer.valueOf(statusId),
							Integer.valueOf(principal.adUserId), Integer.valueOf(ticketId) };
			int changed = DB.executeUpdateEx(update, updateParams, trxName);
			if (changed != 1)
				throw new IllegalStateException("No se encontró el requerimiento");
			// Active conversations on the REQUEST channel are moved to CHAT, then a CHAT
			// conversation titled after the ticket is ensured before the resolution is synced from
			// the new status.
			if ("CHAT".equals(target))
				DB.executeUpdateEx(
						"UPDATE EKT_Conversation SET Channel='CHAT',Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=? AND Channel='REQUEST' AND IsActive='Y'",
						new Object[] { Integer.valueOf(principal.adUserId), Integer.valueOf(ticketId) }, trxName);
			if ("CHAT".equals(target)) {
				ensureMessageConversation(principal, ticketId, "CHAT",
						DB.getSQLValueStringEx(trxName, "SELECT Title FROM adempiere.EKT_Ticket WHERE EKT_Ticket_ID=?",
								Integer.valueOf(ticketId)),
						trxName);
				syncResolutionFromStatus(principal, ticketId, statusId, trxName);
			} else {
				// REQUEST keeps a CLOSED resolution and reopens anything else. Reopening clears
				// the closing, finishing and reminder fields, and AutoFinishAt is cleared in both
				// cases.
				String resolution = "CLOSED".equals(oldResolution) ? "CLOSED" : "OPEN";
				String lifecycle = "CLOSED".equals(resolution)
						? "ResolutionState=?,AutoFinishAt=NULL,UpdatedBy=?"
						: "ResolutionState=?,ClosedAt=NULL,ClosedBy=NULL,FinishedAt=NULL,FinishedBy=NULL,FinishReason=NULL,ReminderSentAt=NULL,ReminderStatus=NULL,AutoFinishAt=NULL,UpdatedBy=?";
				DB.executeUpdateEx("UPDATE EKT_Ticket SET " + lifecycle + " WHERE EKT_Ticket_ID=?",
						new Object[] { resolution, Integer.valueOf(principal.adUserId), Integer.valueOf(ticketId) },
						trxName);
			}
			// One TYPE_CHANGED event, plus board and status audits, records the conversion.
			insertEvent(principal, ticketId, "TYPE_CHANGED", oldType, target,
					"Tipo convertido de " + oldType + " a " + target, trxName);
			auditChange(principal, ticketId, "BOARD_CHANGED", oldBoard,
					lookupName("EKT_Board", "EKT_Board_ID", boardId, trxName), "Tablero actualizado por conversión",
					trxName);
			auditChange(principal, ticketId, "STATUS_CHANGED", oldStatus,
					lookupName("EKT_Status", "EKT_Status_ID", statusId, trxName), "Estado actualizado por conversión",
					trxName);
			trx.commit(true);
			EurekaTasksEvents.changed(ticketId);
		} catch (Exception e) {
			trx.rollback();
			if ((e instanceof RuntimeException))
				throw ((RuntimeException) e);
			throw new IllegalStateException("No fue posible convertir el tipo del requerimiento", e);
		} finally {
			trx.close();
		}
	}

	/**
	 * Sets IsImportant or IsUrgent only if the caller's expected flag matches the stored one,
	 * which rejects toggles made from another view.
	 */
	public void updateTicketMark(EurekaTasksDtos.Principal principal, int ticketId, String kind, boolean expected,
			boolean value) {
		requireSupport(principal);
		if (ticketId <= 0)
			throw new IllegalArgumentException("El requerimiento es obligatorio");
		String normalized = kind == null ? "" : kind.trim().toUpperCase(java.util.Locale.ROOT);
		// Only these two column-name literals can reach the concatenated SQL below; any other kind
		// is rejected.
		String column = "IMPORTANT".equals(normalized) ? "IsImportant"
				: ("URGENT".equals(normalized) ? "IsUrgent" : null);
		if (column == null)
			throw new IllegalArgumentException("La marca solicitada no es válida");
		String trxName = Trx.createTrxName("EKTMark");
		Trx trx = Trx.get(trxName, true);
		try {
			EurekaTasksDtos.TicketDetail old = loadTicketForUpdate(principal, ticketId, trxName);
			requireWritableTicket(ticketId, trxName);
			boolean current = "IMPORTANT".equals(normalized) ? old.important : old.urgent;
			if (current != expected)
				throw new IllegalStateException(
						"La marca cambió en otra vista. Actualice el backlog y reintente.");
			// If the flag already equals value, nothing is written and no event is logged, but the
			// commit and notification still happen.
			if (current != value) {
				DB.executeUpdateEx(
						"UPDATE EKT_Ticket SET " + column + "=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=?",
						new Object[] { value ? "Y" : "N", Integer.valueOf(principal.adUserId),
								Integer.valueOf(ticketId) },
						trxName);
				// The event type, for example IMPORTANT_CHANGED, is the same one updateTicket uses
				// when it audits the marks.
				insertEvent(principal, ticketId, normalized + "_CHANGED", current ? "Y" : "N", value ? "Y" : "N",
						"Marca " + ("IMPORTANT".equals(normalized) ? "Importante" : "Urgente") + " actualizada",
						trxName);
			}
			trx.commit(true);
			EurekaTasksEvents.changed(ticketId);
		} catch (Exception error) {
			trx.rollback();
			if ((error instanceof RuntimeException))
				throw ((RuntimeException) error);
			throw new IllegalStateException("No fue posible actualizar la marca", error);
		} finally {
			trx.close();
		}
	}

	/**
	 * Follows the same expected-then-write pattern for CardColor, where null means the card has no
	 * color.
	 */
	public void updateTicketColor(EurekaTasksDtos.Principal principal, int ticketId, String expectedColor, String color) {
		requireSupport(principal);
		if (ticketId <= 0)
			throw new IllegalArgumentException("El requerimiento es obligatorio");
		// Both colors are normalized before the transaction so an invalid name fails early. A
		// blank expected color becomes null and matches an uncolored card.
		String expected = normalizeCardColor(expectedColor);
		String value = normalizeCardColor(color);
		String trxName = Trx.createTrxName("EKTColor");
		Trx trx = Trx.get(trxName, true);
		try {
			EurekaTasksDtos.TicketDetail old = loadTicketForUpdate(principal, ticketId, trxName);
			requireWritableTicket(ticketId, trxName);
			// The stored color goes through the same normalizer; a stored value outside the
			// allowed list throws here and rolls back.
			String current = normalizeCardColor(old.cardColor);
			if (!Objects.equals(current, expected))
				throw new IllegalStateException(
						"El color cambió en otra vista. Actualice el backlog y reintente.");
			// Objects.equals treats null as equal to null, so removing a color that is already
			// absent writes nothing.
			if (!Objects.equals(current, value)) {
				DB.executeUpdateEx(
						"UPDATE EKT_Ticket SET CardColor=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
						new Object[] { value, Integer.valueOf(principal.adUserId), Integer.valueOf(ticketId) },
						trxName);
				insertEvent(principal, ticketId, "CARD_COLOR_CHANGED", current, value,
						value == null ? "Color de tarjeta quitado" : "Color de tarjeta actualizado", trxName);
			}
			trx.commit(true);
			EurekaTasksEvents.changed(ticketId);
		} catch (Exception error) {
			trx.rollback();
			if ((error instanceof RuntimeException))
				throw ((RuntimeException) error);
			throw new IllegalStateException("No fue posible actualizar el color de la tarjeta", error);
		} finally {
			trx.close();
		}
	}

	/**
	 * Trims and upper-cases the color, so " lilac " becomes "LILAC". Null or blank returns null,
	 * and any name outside the six allowed colors throws IllegalArgumentException.
	 */
	private static String normalizeCardColor(String value) {
		if (blank(value))
			return null;
		String normalized = value.trim().toUpperCase(java.util.Locale.ROOT);
		if ("YELLOW".equals(normalized) || "BLUE".equals(normalized) || "GREEN".equals(normalized)
				|| "ORANGE".equals(normalized) || "RED".equals(normalized) || "LILAC".equals(normalized))
			return normalized;
		throw new IllegalArgumentException("El color de tarjeta no es válido");
	}

/*
 * Creates, moves and finishes tickets on boards, each write in its own named transaction that is
 * rolled back on any failure and always closed. Visibility comes from an AccessScope SQL fragment
 * that is appended to ticket queries and bound after the ticket id; row locks taken with FOR
 * UPDATE OF t keep concurrent edits on the same ticket in order. Ticket creation validates
 * everything before the transaction opens. Inside the transaction it inserts the ticket, its
 * event, its document link, and, for requests, a conversation message with attachments. Listeners
 * are notified through EurekaTasksEvents.changed only after a successful commit.
 */

	/**
	 * Values read from the locked ticket row in completeTicket: updated drives the optimistic
	 * check, ticketType picks how the final status is found, and resolutionState detects an
	 * already finished ticket.
	 */
	private static final class CompletionState {
		final String ticketType;
		final String resolutionState;
		final int boardId;
		final Timestamp updated;

		CompletionState(String ticketType, String resolutionState, int boardId,
				Timestamp updated) {
			this.ticketType = ticketType;
			this.resolutionState = resolutionState;
			this.boardId = boardId;
			this.updated = updated;
		}
	}

	/** Loads a visible ticket with its first active document link and locks its row. */
	private EurekaTasksDtos.TicketDetail loadTicketForUpdate(EurekaTasksDtos.Principal principal,
			int ticketId, String trxName) throws SQLException {
		// The alias passed here must be the ticket alias used in the query, because scope.sql is
		// concatenated into its WHERE clause.
		AccessScope scope = ticketScope(principal, "t");
		// The lateral subquery takes the active link with the lowest id, and LEFT JOIN keeps
		// tickets that have no link, whose document ids then read as null; FOR UPDATE OF t locks
		// only the ticket row, not the joined rows.
		String sql = "SELECT t.EKT_Ticket_ID,t.EKT_Board_ID,t.EKT_Status_ID,t.Source_AD_Client_ID,"
				+ "t.Source_AD_Org_ID,t.Title,t.Description,COALESCE(t.DescriptionFormat,'TEXT') AS DescriptionFormat,"
				+ "t.Area,t.RequesterRoleType,t.IsImportant,t.IsUrgent,t.CardColor,t.AssignedUser_ID,"
				+ EurekaTasksDisplayNameService.displayNameSql("au")
				+ " AS AssignedUserName,COALESCE(au.IsActive,'N') AS AssignedUserActive,"
				+ "t.StartDate,t.DueDate,t.Updated,c.Name AS ClientName,s.Name AS StatusName,"
				+ "ln.AD_Table_ID,ln.Record_ID,ln.AD_Window_ID FROM EKT_Ticket t "
				+ "JOIN EKT_Status s ON s.EKT_Status_ID=t.EKT_Status_ID AND s.AD_Client_ID=0 "
				+ "JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
				+ "LEFT JOIN AD_User au ON au.AD_User_ID=t.AssignedUser_ID "
				+ "LEFT JOIN LATERAL (SELECT l.AD_Table_ID,l.Record_ID,l.AD_Window_ID FROM EKT_TicketLink l "
				+ "WHERE l.EKT_Ticket_ID=t.EKT_Ticket_ID AND l.IsActive='Y' "
				+ "ORDER BY l.EKT_TicketLink_ID LIMIT 1) ln ON true "
				+ "WHERE t.EKT_Ticket_ID=? AND t.AD_Client_ID=0 AND t.IsActive='Y' AND "
				+ scope.sql + " FOR UPDATE OF t";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, ticketId);
			for (int i = 0; i < scope.params.length; i++) {
				ps.setObject(i + 2, scope.params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				// A ticket that exists but falls outside the access scope gives the same message
				// as a missing one.
				if (!rs.next()) {
					throw new IllegalArgumentException("Ticket inexistente");
				}
				EurekaTasksDtos.TicketDetail detail = new EurekaTasksDtos.TicketDetail();
				detail.id = rs.getInt("EKT_Ticket_ID");
				detail.boardId = rs.getInt("EKT_Board_ID");
				detail.statusId = rs.getInt("EKT_Status_ID");
				detail.sourceClientId = rs.getInt("Source_AD_Client_ID");
				detail.sourceOrgId = rs.getInt("Source_AD_Org_ID");
				detail.title = rs.getString("Title");
				detail.description = rs.getString("Description");
				detail.descriptionFormat = rs.getString("DescriptionFormat");
				detail.area = rs.getString("Area");
				detail.requesterRoleType = rs.getString("RequesterRoleType");
				detail.important = "Y".equals(rs.getString("IsImportant"));
				detail.urgent = "Y".equals(rs.getString("IsUrgent"));
				detail.cardColor = rs.getString("CardColor");
				detail.assignedUserId = nullableInt(rs, "AssignedUser_ID");
				detail.assignedUserName = rs.getString("AssignedUserName");
				// With no assigned user, the COALESCE yields 'N', so assignedUserActive is false.
				detail.assignedUserActive = "Y".equals(rs.getString("AssignedUserActive"));
				detail.startDate = rs.getTimestamp("StartDate");
				detail.dueDate = rs.getTimestamp("DueDate");
				detail.updated = rs.getTimestamp("Updated");
				detail.clientName = rs.getString("ClientName");
				detail.statusName = rs.getString("StatusName");
				detail.documentTableId = nullableInt(rs, "AD_Table_ID");
				detail.documentRecordId = nullableInt(rs, "Record_ID");
				detail.documentWindowId = nullableInt(rs, "AD_Window_ID");
				return detail;
			}
		}
	}

	/**
	 * One UPDATE both checks and moves a CLIENT-board ticket from RECEIVED to DEVELOPMENT, only if
	 * it has an owner and a due date; if any condition fails, no row changes and nothing else
	 * happens.
	 */
	static void advanceAssignedTicket(int ticketId, int userId, String trxName) {
		int changed = DB.executeUpdateEx("UPDATE adempiere.EKT_Ticket t "
						+ "SET EKT_Status_ID=ns.EKT_Status_ID,Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
						+ "FROM adempiere.EKT_Status old,adempiere.EKT_Status ns,adempiere.EKT_Board b "
						+ "WHERE t.EKT_Ticket_ID=? AND old.EKT_Status_ID=t.EKT_Status_ID "
						+ "AND b.EKT_Board_ID=t.EKT_Board_ID AND b.Value='CLIENT' "
						+ "AND old.Value='RECEIVED' AND ns.EKT_Board_ID=t.EKT_Board_ID "
						+ "AND ns.Value='DEVELOPMENT' AND ns.IsActive='Y' "
						+ "AND t.OwnerUser_ID IS NOT NULL AND t.DueDate IS NOT NULL AND t.IsActive='Y'",
				new Object[]{userId, ticketId}, trxName);
		// The event is written only when exactly one row moved, so a repeated call after the move
		// adds no duplicate event, because old.Value is no longer RECEIVED.
		if (changed == 1) {
			DB.executeUpdateEx("INSERT INTO adempiere.EKT_TicketEvent"
					+ "(EKT_TicketEvent_ID,AD_Client_ID,AD_Org_ID,EKT_Ticket_ID,EventType,Description,"
					+ "IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(nextval('adempiere.ekt_ticketevent_seq'),"
					+ "0,0,?,'STATUS_CHANGED','Paso a desarrollo por asignaci\u00f3n de consultor y fecha',"
					+ "'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)",
					new Object[]{ticketId, userId, userId}, trxName);
		}
	}

	/** Creates a ticket for an authenticated principal. */
	public EurekaTasksDtos.IdResponse createTicket(EurekaTasksDtos.Principal principal,
			EurekaTasksDtos.TicketRequest request) {
		requirePrincipal(principal);
		validateTicketRequest(request);
		// Passing false lets the caller's board, status and source fields be used, subject to the
		// validations in the shared core.
		return createTicketForAuthorizedPrincipal(principal, request, false);
	}

	/**
	 * Creates a company request. Source identity is always derived from the
	 * principal and never accepted from the caller. When a request key is
	 * provided, an existing request with that key is returned instead of
	 * creating a new one.
	 */
	public EurekaTasksDtos.IdResponse createCompanyRequest(EurekaTasksDtos.Principal principal,
			EurekaTasksDtos.TicketRequest request) {
		if (!EurekaTasksSecurity.isValidPrincipal(principal)) {
			throw new SecurityException(
					"El usuario no tiene un rol activo en la compañía actual");
		}
		if (request == null) {
			throw new IllegalArgumentException("Debe indicar los datos del requerimiento");
		}
		// Caller-supplied source, requester, board, status and assignee values are overwritten
		// here, so anything sent for them is ignored.
		request.sourceClientId = principal.sourceClientId;
		request.sourceOrgId = principal.sourceOrgId;
		request.requesterUserId = principal.adUserId;
		request.requesterName = principal.name;
		request.requesterRoleType = requesterRoleType(principal, null);
		request.boardId = clientRequestBoard();
		// A null status makes the shared core fall back to firstStatus of the board.
		request.statusId = null;
		request.assignedUserId = null;
		request.ticketType = "REQUEST";
		request.originChannel = "FORM";
		validateTicketRequest(request);
		return createTicketForAuthorizedPrincipal(principal, request, true);
	}

	/** Shared creation core for principals already checked by the caller. */
	private EurekaTasksDtos.IdResponse createTicketForAuthorizedPrincipal(EurekaTasksDtos.Principal principal,
			EurekaTasksDtos.TicketRequest request, boolean companyRequest) {
		// Runs again even though both public entry points already validated, so the core keeps its
		// own precondition.
		validateTicketRequest(request);
		// The key may contain only ASCII letters, digits and hyphens, 1 to 60 characters;
		// "abc-123" passes, while "a b" or a 61-character key is rejected.
		if (!blank(request.clientRequestKey)
				&& !request.clientRequestKey.matches("[A-Za-z0-9-]{1,60}")) {
			throw new IllegalArgumentException("La clave del requerimiento no es válida");
		}
		// The format is normalized first because body normalization depends on it.
		request.bodyFormat = normalizeBodyFormat(request.bodyFormat);
		request.description = normalizeBody(request.description, request.bodyFormat);
		int sourceClientId = sourceClient(principal, request.sourceClientId);
		validateVisibleClientChange(principal, sourceClientId, -1, null);
		// A null organization is treated as 0.
		int sourceOrgId = request.sourceOrgId == null ? 0 : request.sourceOrgId.intValue();
		validateSource(sourceClientId, sourceOrgId, null);
		// Company requests always use clientRequestBoard; otherwise a boardId of 0 or less falls
		// back to defaultBoard, so boardId 0 becomes the default board.
		int boardId = companyRequest ? clientRequestBoard()
				: request.boardId > 0 ? request.boardId : defaultBoard();
		validateBoard(boardId, null);
		// A null or non-positive status falls back to the board's first status, and the result is
		// then checked against that board.
		int statusId = request.statusId == null || request.statusId.intValue() <= 0
				? firstStatus(boardId) : request.statusId.intValue();
		validateStatus(statusId, boardId, null);
		validateOptionalReferences(principal, sourceClientId, request);
		// Either id being positive triggers validation, but a link is inserted below only when the
		// table id is positive.
		if (positive(request.documentTableId) || positive(request.documentRecordId)) {
			validateDocument(principal, sourceClientId, request.documentTableId,
					request.documentRecordId, request.documentWindowId);
		}
		// All checks above run without a transaction name, so they read outside the transaction
		// opened here.
		String trxName = Trx.createTrxName("EKTTicket");
		Trx trx = Trx.get(trxName, true);
		// Collects the files written by insertRequestAttachments, so they can be deleted if the
		// transaction rolls back.
		List<Path> savedFiles = new ArrayList<>();
		try {
			// The lock is taken before the replay lookup, so the lookup and any insert that
			// follows run while it is held; a replay commits only to end the transaction and
			// returns the earlier ticket without new events.
			if (companyRequest && !blank(request.clientRequestKey)) {
				lockChatCreation(principal, sourceClientId,
						"request:" + request.clientRequestKey, trxName);
				EurekaTasksDtos.IdResponse replay = findInitialRequestReplay(principal, sourceClientId,
						request, trxName);
				if (replay != null) {
					trx.commit(true);
					return replay;
				}
			}
			EurekaTasksDtos.IdResponse response = insertTicket(principal, request, boardId, statusId,
					sourceClientId, sourceOrgId, trxName);
			insertEvent(principal, response.id, "CREATED", null, response.code,
					"Ticket creado", trxName);
			if (positive(request.documentTableId)) {
				insertLink(principal, response.id, sourceClientId, sourceOrgId,
						request.documentTableId, request.documentRecordId,
						request.documentWindowId, trxName);
			}
			// The first message is created only for REQUEST tickets that have a description,
			// attachments or a key; a request with attachments alone gets the body "Adjuntos del
			// requerimiento".
			if ("REQUEST".equalsIgnoreCase(request.ticketType)
					&& (!blank(request.description)
							|| request.attachments != null
									&& !request.attachments.isEmpty()
							|| !blank(request.clientRequestKey))) {
				int conversationId = ensureMessageConversation(principal,
						response.id, "REQUEST", request.title, trxName);
				String firstBody = blank(request.description) ? "Adjuntos del requerimiento"
						: request.description;
				int messageId = insertChatMessage(principal, conversationId,
						firstBody,
						blank(request.clientRequestKey) ? UUID.randomUUID().toString()
								: "request:" + request.clientRequestKey,
						request.bodyFormat, trxName);
				insertRequestAttachments(principal, messageId, sourceClientId,
						request, savedFiles, trxName);
			}
			trx.commit(true);
			// The notification fires only after commit, so no event is published for a rolled-back
			// ticket.
			EurekaTasksEvents.changed(response.id);
			return response;
		} catch (Exception exception) {
			trx.rollback();
			// Files are removed after the rollback so that no saved file outlives its database
			// rows.
			deleteFiles(savedFiles, exception);
			// Only IllegalArgumentException reaches the caller unchanged; any other exception,
			// including SecurityException, is logged and wrapped in IllegalStateException.
			if (exception instanceof IllegalArgumentException) {
				throw (IllegalArgumentException) exception;
			}
			LOG.log(Level.SEVERE, "Fallo técnico al crear requerimiento [usuarioId="
					+ principal.adUserId + ", sourceClientId=" + sourceClientId
					+ ", boardId=" + boardId + ", statusId=" + statusId
					+ ", trxName=" + trxName + "]", exception);
			throw new IllegalStateException("No fue posible crear el ticket", exception);
		} finally {
			trx.close();
		}
	}

	/** Moves a ticket to another status of its current board. */
	public void moveTicket(EurekaTasksDtos.Principal principal, int ticketId, int newStatusId) {
		// A null expected status disables the concurrent-change check.
		moveTicket(principal, ticketId, newStatusId, null);
	}

	/**
	 * Moves a ticket; when an expected status is given, only if the ticket is
	 * still in that status.
	 */
	public void moveTicket(EurekaTasksDtos.Principal principal, int ticketId, int newStatusId,
			Integer expectedStatusId) {
		requireSupport(principal);
		String trxName = Trx.createTrxName("EKTMove");
		Trx trx = Trx.get(trxName, true);
		try {
			// Access is locked first, so the board and status reads below see the row under that
			// lock.
			lockTicketAccess(principal, ticketId, trxName);
			requireWritableTicket(ticketId, trxName);
			int boardId = DB.getSQLValue(trxName, "SELECT EKT_Board_ID FROM EKT_Ticket "
					+ "WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'", ticketId);
			int oldStatusId = DB.getSQLValue(trxName, "SELECT EKT_Status_ID FROM EKT_Ticket "
					+ "WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'", ticketId);
			// A missing or inactive ticket yields a non-positive value from either read and is
			// rejected here.
			if (boardId <= 0 || oldStatusId <= 0) {
				throw new IllegalArgumentException("Ticket inexistente");
			}
			// For example, expecting status 5 while the ticket is in 7 aborts and rolls back, so
			// another session's move is not overwritten.
			if (expectedStatusId != null && expectedStatusId.intValue() != oldStatusId) {
				throw new IllegalStateException("El requerimiento cambió de etapa en otra sesión. Se actualizará el tablero; vuelve a intentar.");
			}
			// Moving to the current status commits with no update and no event.
			if (oldStatusId == newStatusId) {
				trx.commit(true);
				return;
			}
			validateStatus(newStatusId, boardId, trxName);
			// A snapshot is recorded only when the target is the FINISHED status of a CHAT board,
			// and before the status changes.
			if (DB.getSQLValue(trxName, "SELECT COUNT(*) FROM EKT_Status s "
					+ "JOIN EKT_Board b ON b.EKT_Board_ID=s.EKT_Board_ID "
					+ "WHERE s.EKT_Status_ID=? AND s.Value='FINISHED' AND b.Value='CHAT'",
					newStatusId) == 1) {
				recordCompletionSnapshot(principal, ticketId, trxName);
			}
			try (PreparedStatement ps = DB.prepareStatement(
					"UPDATE EKT_Ticket SET EKT_Status_ID=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
							+ "WHERE EKT_Ticket_ID=? AND AD_Client_ID=0", trxName)) {
				ps.setInt(1, newStatusId);
				ps.setInt(2, principal.adUserId);
				ps.setInt(3, ticketId);
				if (ps.executeUpdate() != 1) {
					throw new IllegalArgumentException("No se encontró el ticket");
				}
			}
			// Resolution fields are synchronized after the status update; the event then stores
			// the old and new ids as text, for example "3" to "8".
			syncResolutionFromStatus(principal, ticketId, newStatusId, trxName);
			insertEvent(principal, ticketId, "STATUS_CHANGED", Integer.toString(oldStatusId),
					Integer.toString(newStatusId), "Cambio de estado", trxName);
			trx.commit(true);
			EurekaTasksEvents.changed(ticketId);
		} catch (Exception exception) {
			trx.rollback();
			// Runtime exceptions keep their type and message; checked ones such as SQLException
			// are wrapped.
			if (exception instanceof RuntimeException) {
				throw (RuntimeException) exception;
			}
			throw new IllegalStateException("No fue posible mover el ticket", exception);
		} finally {
			trx.close();
		}
	}

	/**
	 * Finishes a ticket in one transaction: snapshot, final status,
	 * resolution timestamps and audit events are committed together.
	 */
	public void completeTicket(EurekaTasksDtos.Principal principal, int ticketId,
			Timestamp expectedUpdated) {
		requireSupport(principal);
		// Non-positive ids are rejected before any transaction is opened.
		if (ticketId <= 0) {
			throw new IllegalArgumentException("Ticket inválido");
		}
		String trxName = Trx.createTrxName("EKTComplete");
		Trx trx = Trx.get(trxName, true);
		try {
			requireSupport(principal);
			AccessScope scope = ticketScope(principal, "t");
			CompletionState current = null;
			// The row is locked under the access scope, so an invisible ticket finds no row and is
			// reported as a SecurityException.
			String lock = "SELECT t.TicketType,t.ResolutionState,t.EKT_Board_ID,t.Updated "
					+ "FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=? AND t.AD_Client_ID=0 "
					+ "AND t.IsActive='Y' AND " + scope.sql + " FOR UPDATE OF t";
			try (PreparedStatement ps = DB.prepareStatement(lock, trxName)) {
				ps.setInt(1, ticketId);
				for (int i = 0; i < scope.params.length; i++) {
					ps.setObject(i + 2, scope.params[i]);
				}
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						current = new CompletionState(rs.getString(1), rs.getString(2),
								rs.getInt(3), rs.getTimestamp(4));
					}
				}
			}
			if (current == null) {
				throw new SecurityException("No tiene acceso al ticket indicado");
			}
			// Timestamp.equals compares down to nanoseconds, so any later update of the ticket
			// fails the check; a null expectation skips it.
			if (expectedUpdated != null && !expectedUpdated.equals(current.updated)) {
				throw new IllegalStateException("El requerimiento cambió en otra sesión. Actualiza el tablero y vuelve a intentar.");
			}
			// Finishing an already finished ticket commits and returns without events, so repeated
			// calls are harmless.
			if ("FINISHED".equals(current.resolutionState)) {
				trx.commit(true);
				return;
			}
			// CHAT tickets use the board's FINISHED status; other tickets take the active closed
			// status with the highest SeqNo, ties going to the higher id, so closed statuses at
			// SeqNo 40 and 50 give the one at 50.
			int finalStatus = "CHAT".equals(current.ticketType)
					? statusId(current.boardId, "FINISHED", trxName)
					: DB.getSQLValue(trxName, "SELECT EKT_Status_ID FROM EKT_Status "
							+ "WHERE EKT_Board_ID=? AND AD_Client_ID=0 AND IsActive='Y' "
							+ "AND IsClosed='Y' ORDER BY SeqNo DESC,EKT_Status_ID DESC "
							+ "LIMIT 1", current.boardId);
			if (finalStatus <= 0) {
				throw new IllegalStateException("El tablero no posee un estado final activo");
			}
			// The snapshot is recorded before the ticket is marked finished.
			recordCompletionSnapshot(principal, ticketId, trxName);
			// The flag is true only for CHAT tickets for which hasSystemClosure returns true.
			boolean hasHumanClosure = "CHAT".equals(current.ticketType)
					&& EurekaTasksChatClosurePolicy.hasSystemClosure(ticketId, trxName);
			// When a closure is required first, a CLOSED event from the current resolution state
			// is written before the FINISHED one.
			if (requiresClosureBeforeFinish(current.ticketType, current.resolutionState,
					hasHumanClosure)) {
				insertEvent(principal, ticketId, "CLOSED", current.resolutionState,
						"CLOSED", "Chat marcado como resuelto por soporte", trxName);
			}
			// COALESCE keeps any earlier close time and closer, while the finish time and finisher
			// are always set now; reminder and auto-finish fields are cleared.
			int changed = DB.executeUpdateEx("UPDATE EKT_Ticket "
					+ "SET ResolutionState='FINISHED',EKT_Status_ID=?,"
					+ "ClosedAt=COALESCE(ClosedAt,CURRENT_TIMESTAMP),ClosedBy=COALESCE(ClosedBy,?),"
					+ "FinishedAt=CURRENT_TIMESTAMP,FinishedBy=?,FinishReason='CONSULTANT',"
					+ "ReminderSentAt=NULL,ReminderStatus=NULL,AutoFinishAt=NULL,"
					+ "Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
					+ "WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
					new Object[]{finalStatus, principal.adUserId, principal.adUserId,
							principal.adUserId, ticketId}, trxName);
			// Any count other than one aborts the whole completion, snapshot and events included.
			if (changed != 1) {
				throw new IllegalStateException("No fue posible terminar el requerimiento");
			}
			insertEvent(principal, ticketId, "FINISHED",
					finishedAuditOldState(current.ticketType, current.resolutionState),
					"FINISHED", "CHAT".equals(current.ticketType)
							? "Chat terminado por soporte" : "Requerimiento terminado por soporte",
					trxName);
			trx.commit(true);
			EurekaTasksEvents.changed(ticketId);
		} catch (Exception exception) {
			trx.rollback();
			if (exception instanceof RuntimeException) {
				throw (RuntimeException) exception;
			}
			throw new IllegalStateException("No fue posible terminar el requerimiento", exception);
		} finally {
			trx.close();
		}
	}

/*
 * Handles support tickets and chat tickets stored in EKT_Ticket. Every write runs in its own named
 * Trx: it is committed on success and rolled back on any failure, and checked exceptions are
 * wrapped in IllegalStateException. uncompleteTicket returns a FINISHED ticket to the board status
 * and OPEN/CLOSED state it had before finishing, which previousCompletion recovers from
 * EKT_TicketEvent audit rows, preferring the COMPLETION_SNAPSHOT row that recordCompletionSnapshot
 * writes. resolveTicket sends chats to closeChat and other tickets to moveTicket. createChat and
 * addChatMessage create or extend chat conversations, and EurekaTasksEvents.changed is called only
 * after a successful commit.
 */

  /**
   * expectedUpdated is the Updated value the caller last saw, and it acts as an optimistic
   * version. The ticket is changed only if it is still FINISHED and still carries that exact
   * timestamp.
   */
  public void uncompleteTicket(EurekaTasksDtos.Principal p, int ticketId, Timestamp expectedUpdated) {
    requireSupport(p);
    if (ticketId <= 0 || expectedUpdated == null)
      throw new IllegalArgumentException("La tarjeta y su versión son obligatorias para deshacer el término.");
    // tryLock returns null while the EurekaTasksChatAutomation lock is held elsewhere, and the
    // call is refused rather than waiting. try-with-resources keeps the guard until after the
    // change notification.
    try (SystemAutomationSchedule.Guard guard = SystemAutomationSchedule.tryLock("EurekaTasksChatAutomation")) {
      if (guard == null)
        throw new IllegalStateException("La revisión automática de Tasks está en curso. Vuelve a intentar.");
      String trxName = Trx.createTrxName("EKTUncomplete");
      Trx trx = Trx.get(trxName, true);
      try {
        // The support role is checked again once the guard is held and the transaction is open.
        requireSupport(p);
        lockTicketAccess(p, ticketId, trxName);
        int boardId = 0; String type = null; Timestamp updated = null;
        // Requiring ResolutionState='FINISHED' here means a ticket that another session already
        // uncompleted, or one that is inactive, yields no row.
        try (PreparedStatement ps = DB.prepareStatement("""
            SELECT EKT_Board_ID,TicketType,Updated FROM EKT_Ticket
            WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y' AND ResolutionState='FINISHED'""",
            trxName)) {
          ps.setInt(1, ticketId);
          try (ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) throw new IllegalStateException("El requerimiento ya no está terminado. Actualiza el tablero.");
            boardId = rs.getInt(1); type = rs.getString(2); updated = rs.getTimestamp(3);
          }
        }
        // Timestamp.equals compares down to nanoseconds, so any later write to the row, including
        // a new chat message, makes this check fail.
        if (!expectedUpdated.equals(updated))
          throw new IllegalStateException("El requerimiento cambió en otra sesión. Actualiza el tablero y vuelve a intentar.");
        PreviousCompletion previous = previousCompletion(ticketId, boardId, type, trxName);
        validateStatus(previous.statusId, boardId, trxName);
        // When the previous state was CLOSED, the chat is closed again with new deadlines, so the
        // actor must be an active user of client 0.
        boolean closed = "CLOSED".equals(previous.state);
        if (closed && "CHAT".equals(type) && DB.getSQLValueEx(trxName,
            "SELECT COUNT(*) FROM AD_User WHERE AD_User_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
            p.adUserId) != 1)
          throw new SecurityException("Sólo un usuario activo de System puede confirmar de nuevo el cierre del chat.");
        // The closed variant adds a ClosedBy placeholder, which is why args then holds p.adUserId
        // twice, in this order: status, state, ClosedBy, UpdatedBy, ticket, expected Updated.
        String closureFields = uncompletionClosureSql(closed);
        Object[] args = closed
            ? new Object[] { previous.statusId, previous.state, p.adUserId, p.adUserId, ticketId, expectedUpdated }
            : new Object[] { previous.statusId, previous.state, p.adUserId, ticketId, expectedUpdated };
        // The WHERE clause repeats the FINISHED and Updated checks, so a change made between the
        // read above and this update affects zero rows and rolls everything back.
        if (DB.executeUpdateEx(
            "UPDATE EKT_Ticket SET EKT_Status_ID=?,ResolutionState=?," + closureFields
                + "FinishedAt=NULL,FinishedBy=NULL,FinishReason=NULL,ReminderSentAt=NULL,ReminderStatus=NULL,"
                + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 "
                + "AND IsActive='Y' AND ResolutionState='FINISHED' AND Updated=?",
            args, trxName) != 1)
          throw new IllegalStateException("El requerimiento cambió durante la operación.");
        insertEvent(p, ticketId, "UNCOMPLETED", "FINISHED", previous.state,
            "Término deshecho; etapa anterior " + previous.statusId, trxName);
        // A second CLOSED event records the renewed closure, so the audit shows both the
        // uncompletion and the restarted confirmation window.
        if (closed) insertEvent(p, ticketId, "CLOSED", "FINISHED", "CLOSED",
            "Soporte confirmó de nuevo el cierre al deshacer el término; se reiniciaron los plazos de confirmación",
            trxName);
        trx.commit(true);
      } catch (Exception e) { trx.rollback(); if (e instanceof RuntimeException re) throw re;
        throw new IllegalStateException("No fue posible deshacer el término", e);
      } finally { trx.close(); }
      // This runs after the commit and close, so listeners only hear about committed changes. A
      // failure throws before this line and sends no notification.
      EurekaTasksEvents.changed(ticketId);
    }
  }

  /**
   * Builds the fragment that is spliced in before FinishedAt, so it must end with a comma. Closed
   * gives ClosedAt now, ClosedBy as a bind parameter, and AutoFinishAt 48 hours ahead for CHAT
   * tickets only. Not closed clears all three columns and adds no parameter.
   */
  static String uncompletionClosureSql(boolean closed) {
    return closed
        ? "ClosedAt=CURRENT_TIMESTAMP,ClosedBy=?,"
            + "AutoFinishAt=CASE WHEN TicketType='CHAT' THEN CURRENT_TIMESTAMP+INTERVAL "
            + "'48 hours' ELSE NULL END,"
        : "ClosedAt=NULL,ClosedBy=NULL,AutoFinishAt=NULL,";
  }

  private void recordCompletionSnapshot(EurekaTasksDtos.Principal p, int ticketId, String trxName) {
    recordCompletionSnapshot(p.adUserId, ticketId, trxName);
  }
  /**
   * Copies the ticket's current EKT_Status_ID (as text) into OldValue and its ResolutionState into
   * NewValue of a COMPLETION_SNAPSHOT event. It must share the finishing transaction, because
   * PostgreSQL's CURRENT_TIMESTAMP is fixed per transaction, and previousCompletion pairs the
   * snapshot with the FINISHED event by equal Created. A missing or inactive ticket inserts zero
   * rows and throws.
   */
  static void recordCompletionSnapshot(int actorId, int ticketId, String trxName) {
    if (trxName == null || actorId <= 0)
      throw new IllegalArgumentException("La captura de término requiere transacción y actor.");
    if (DB.executeUpdateEx("""
      INSERT INTO EKT_TicketEvent(EKT_TicketEvent_ID,AD_Client_ID,AD_Org_ID,EKT_Ticket_ID,EventType,
        OldValue,NewValue,Description,IsActive,Created,CreatedBy,Updated,UpdatedBy)
      SELECT nextval('ekt_ticketevent_seq'),0,0,EKT_Ticket_ID,'COMPLETION_SNAPSHOT',EKT_Status_ID::text,
        ResolutionState,'Etapa y resolución previas al término','Y',CURRENT_TIMESTAMP,?,
        CURRENT_TIMESTAMP,? FROM EKT_Ticket WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'""",
        new Object[] { actorId, actorId, ticketId }, trxName) != 1)
      throw new IllegalStateException("No fue posible conservar el estado previo al término.");
  }

  /**
   * Takes the latest FINISHED or FINISHED_AUTO event. The lateral join finds a snapshot with the
   * same Created and a smaller id, meaning it was written earlier in the same transaction. If such
   * a snapshot exists, it supplies both the status and the state. Without one, the state comes
   * from the finish event's OldValue and the status from the status-change history.
   */
  private PreviousCompletion previousCompletion(int ticketId, int boardId, String type, String trxName)
      throws SQLException {
    String sql = """
        SELECT f.EKT_TicketEvent_ID,f.Created,f.OldValue,s.OldValue,s.NewValue
        FROM EKT_TicketEvent f LEFT JOIN LATERAL (
          SELECT e.OldValue,e.NewValue FROM EKT_TicketEvent e
          WHERE e.EKT_Ticket_ID=f.EKT_Ticket_ID AND e.AD_Client_ID=0 AND e.IsActive='Y'
            AND e.EventType='COMPLETION_SNAPSHOT' AND e.Created=f.Created AND e.EKT_TicketEvent_ID<f.EKT_TicketEvent_ID
          ORDER BY e.EKT_TicketEvent_ID DESC LIMIT 1) s ON TRUE
        WHERE f.EKT_Ticket_ID=? AND f.AD_Client_ID=0 AND f.IsActive='Y'
          AND f.EventType IN ('FINISHED','FINISHED_AUTO')
        ORDER BY f.Created DESC,f.EKT_TicketEvent_ID DESC LIMIT 1""";
    Integer status = null;
    int finishId; Timestamp finishedAt; String state;
    try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
      ps.setInt(1, ticketId);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) throw missingCompletionHistory();
        finishId = rs.getInt(1); finishedAt = rs.getTimestamp(2);
        state = rs.getString(3);
        // A non-null snapshot OldValue means a snapshot was found, and it replaces the state taken
        // from the finish event.
        if (rs.getString(4) != null) { status = parseHistoricalStatus(rs.getString(4)); state = rs.getString(5); }
      }
    }
    // This is the fallback for finishes that have no snapshot.
    if (status == null) {
      if ("CHAT".equals(type)) {
        // Un término posterior al cierre guarda OPEN/CLOSED anterior, no la etapa del tablero.
        String beforeClosure = DB.getSQLValueStringEx(trxName, """
            SELECT OldValue FROM EKT_TicketEvent
            WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'
              AND EventType='CLOSED' AND Created=? AND EKT_TicketEvent_ID<?
            ORDER BY EKT_TicketEvent_ID DESC LIMIT 1""", ticketId, finishedAt, finishId);
        // If no CLOSED event precedes the finish within its transaction, the finish event's own
        // OldValue is kept as the state.
        if (beforeClosure != null) state = beforeClosure;
        if (!"OPEN".equals(state) && !"CLOSED".equals(state)) throw missingCompletionHistory();
      }
      // Finds the most recent status change at or before the finish time, breaking ties by the
      // highest id.
      try (PreparedStatement ps = DB.prepareStatement("""
          SELECT OldValue,NewValue,Created FROM EKT_TicketEvent
          WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'
            AND EventType='STATUS_CHANGED' AND Created<=?
          ORDER BY Created DESC,EKT_TicketEvent_ID DESC LIMIT 1""", trxName)) {
        ps.setInt(1, ticketId); ps.setTimestamp(2, finishedAt);
        try (ResultSet rs = ps.executeQuery()) {
          if (!rs.next()) throw missingCompletionHistory();
          // If that change shares the finish's Created, it happened in the finishing transaction,
          // so the status before it (OldValue) is used. Otherwise the ticket was already sitting
          // in NewValue. Example: a move to Review at 10:00 followed by a finish at 11:00 gives
          // Review. A move from Doing inside the 11:00 finish gives Doing.
          status = historicalStatus(finishedAt.equals(rs.getTimestamp(3)) ? rs.getString(1) : rs.getString(2),
              boardId, trxName);
        }
      }
    }
    // This is the final gate for both paths. A non-positive id, such as a parsed "-3", or a state
    // other than OPEN/CLOSED makes the history unusable.
    if (status == null || status <= 0 || !("OPEN".equals(state) || "CLOSED".equals(state)))
      throw missingCompletionHistory();
    return new PreviousCompletion(status, state);
  }

  /**
   * Turns a non-numeric or overflowing value into the audit error instead of a
   * NumberFormatException.
   */
  private static Integer parseHistoricalStatus(String value) {
    try { return Integer.valueOf(value); }
    catch (NumberFormatException e) { throw missingCompletionHistory(); }
  }

  /**
   * History may hold either a numeric status id or a status name. A digits-only value is parsed,
   * while a name is resolved only when exactly one active status on this board has it. Null,
   * unknown or duplicated names throw.
   */
  private static Integer historicalStatus(String value, int boardId, String trxName) {
    if (value != null && value.matches("[0-9]+")) return parseHistoricalStatus(value);
    if (value != null && DB.getSQLValueEx(trxName, """
        SELECT COUNT(*) FROM EKT_Status WHERE EKT_Board_ID=? AND AD_Client_ID=0
        AND IsActive='Y' AND Name=?""", boardId, value) == 1) return DB.getSQLValueEx(trxName,
        "SELECT EKT_Status_ID FROM EKT_Status WHERE EKT_Board_ID=? AND AD_Client_ID=0 "
            + "AND IsActive='Y' AND Name=?", boardId, value);
    throw missingCompletionHistory();
  }

  /**
   * Returns rather than throws, so call sites can write throw missingCompletionHistory() and the
   * compiler sees the branch end.
   */
  private static IllegalStateException missingCompletionHistory() {
    return new IllegalStateException("La auditoría no permite recuperar con seguridad "
        + "la etapa anterior de este requerimiento.");
  }

  private static final class PreviousCompletion {
    final int statusId; final String state;
    PreviousCompletion(int id,String s){statusId=id;state=s;}
  }

  /**
   * A ticket that is already FINISHED returns silently, which makes repeated calls harmless. Chats
   * are closed through closeChat instead of being moved to a board status.
   */
  public void resolveTicket(EurekaTasksDtos.Principal p, int ticketId, Integer expectedUpdatedStatusId) {
    requireSupport(p);
    if (ticketId <= 0)
      throw new IllegalArgumentException("Ticket inválido");
    // A null detail is reported as missing access.
    EurekaTasksDtos.TicketDetail ticket = getTicketDetail(p, ticketId);
    if (ticket == null)
      throw new SecurityException("No tiene acceso al ticket indicado");
    if ("FINISHED".equals(ticket.resolutionState))
      return;
    if ("CHAT".equals(ticket.ticketType)) {
      closeChat(p, ticketId);
      return;
    }
    // Among the active closed statuses, the one whose Value is CLOSED is preferred, then the
    // lowest SeqNo, then the lowest id, so the choice is stable.
    int closedStatus = DB.getSQLValue(null, "SELECT EKT_Status_ID FROM EKT_Status WHERE "
        + "EKT_Board_ID=? AND AD_Client_ID=0 AND IsActive='Y' AND IsClosed='Y' "
        + "ORDER BY CASE WHEN Value='CLOSED' THEN 0 ELSE 1 END,SeqNo,EKT_Status_ID LIMIT 1", ticket.boardId);
    if (closedStatus <= 0)
      throw new IllegalStateException("El tablero no posee un estado resuelto activo");
    // Without an explicit expectation, the ticket's current status is passed as the expected one.
    moveTicket(p, ticketId, closedStatus,
        expectedUpdatedStatusId == null ? Integer.valueOf(ticket.statusId) : expectedUpdatedStatusId);
  }

  public EurekaTasksDtos.IdResponse createChat(EurekaTasksDtos.Principal p, EurekaTasksDtos.ChatRequest body) { return createChat(p, body, null); }

  /**
   * All validation runs before the transaction opens. requestedBy lets support staff file the chat
   * on behalf of another user of the selected client.
   */
  public EurekaTasksDtos.IdResponse createChat(EurekaTasksDtos.Principal p, EurekaTasksDtos.ChatRequest body, Integer requestedBy) {
    requirePrincipal(p);
    if (body == null || blank(body.message)) throw new IllegalArgumentException("Escribe el primer mensaje del chat");
    body.bodyFormat = normalizeBodyFormat(body.bodyFormat);
    body.message = normalizeBody(body.message, body.bodyFormat);
    // The blank check is repeated because normalization can reduce a non-empty message to nothing.
    if (blank(body.message)) throw new IllegalArgumentException("Escribe el primer mensaje del chat");
    // The 10,000-character limit applies to the normalized text, counted in Java chars.
    if (body.message.length() > 10000)
      throw new IllegalArgumentException("El mensaje no puede superar 10.000 caracteres");
    int boardId = DB.getSQLValue(null, "SELECT EKT_Board_ID FROM EKT_Board WHERE AD_Client_ID=0 AND Value='CHAT' AND IsActive='Y'");
    if (boardId <= 0) throw new IllegalStateException("Falta configurar el tablero de chats");
    int statusId = statusId(boardId, "OPEN", null);
    // Only support may pick the initial status, and only an open OPEN or IN_PROGRESS status on the
    // chat board is accepted.
    if (body.statusId != null) {
        if (!p.isSupport()) throw new SecurityException("Sólo soporte puede crear un chat directamente en En proceso");
        int selected = DB.getSQLValue(null, """
            SELECT EKT_Status_ID FROM EKT_Status
            WHERE EKT_Status_ID=? AND EKT_Board_ID=? AND AD_Client_ID=0
              AND IsActive='Y' AND IsClosed='N' AND Value IN ('OPEN','IN_PROGRESS')""",
            body.statusId.intValue(), boardId);
        if (selected <= 0) throw new IllegalArgumentException("El estado inicial del chat no es válido");
        statusId = selected;
    }
      boolean explicitClient = body.sourceClientId != null && body.sourceClientId.intValue() > 0;
      int requestedClient = sourceClient(p, body.sourceClientId);
      validateVisibleClientChange(p, requestedClient, p.sourceClientId, null);
      // When support targets a client other than its own, the org becomes 0 and the principal's
      // org is not carried over. Example: principal client 11, org 50, body client 20 gives org 0;
      // no body client gives org 50. Negative orgs are clamped to 0.
      int requestedOrg = explicitClient && requestedClient != p.sourceClientId
          ? 0 : Math.max(0, p.sourceOrgId);
      // Soporte no depende de que el cliente tenga activadas las consultas de Tasks.
      if (!p.isSupport()) requireTaskConsultationsEnabled(requestedClient);
      validateSource(requestedClient, requestedOrg, null);
      // The document is validated when either the table or the record is given, but a link is only
      // inserted below when the table id is positive.
      if (positive(body.documentTableId) || positive(body.documentRecordId))
        validateDocument(p, requestedClient, body.documentTableId, body.documentRecordId,
            body.documentWindowId);
      boolean windowOnly = positive(body.documentWindowId)
          && !positive(body.documentTableId) && !positive(body.documentRecordId);
      if (windowOnly) {
        // Una ventana sin registro debe ser de la compañía de la sesión y legible por el rol.
        if (requestedClient != Env.getAD_Client_ID(Env.getCtx()))
          throw new SecurityException("La ventana no pertenece a la compañía de la sesión.");
        AssistantSecurity.requireWindowRead(Env.getCtx(), body.documentWindowId);
      }
    EurekaTasksDtos.TicketRequest ticket = new EurekaTasksDtos.TicketRequest();
    // An untitled chat is named after the principal, not after the requestedBy user.
    ticket.title = blank(body.title) ? "Consulta de " + p.name : body.title.trim();
    ticket.description = body.message; ticket.bodyFormat = body.bodyFormat;
    ticket.priority = "MEDIUM"; ticket.area = "General";
    ticket.requesterUserId = p.adUserId; ticket.requesterName = p.name;
    if (positive(requestedBy)) {
      if (!p.isSupport()) throw new SecurityException("El rol no puede crear chats a nombre de otro solicitante.");
      String name = DB.getSQLValueStringEx(null, "SELECT Name FROM AD_User WHERE AD_User_ID=? AND AD_Client_ID=? AND IsActive='Y'",
          requestedBy, requestedClient);
      if (blank(name)) throw new IllegalArgumentException("El solicitante no pertenece al cliente seleccionado.");
      ticket.requesterUserId = requestedBy; ticket.requesterName = name;
    }
    ticket.requesterRoleType = requesterRoleType(p, null);
    ticket.documentTableId = body.documentTableId; ticket.documentRecordId = body.documentRecordId;
    ticket.documentWindowId = body.documentWindowId; ticket.ticketType = "CHAT";
    ticket.originChannel = "CHAT"; ticket.contextTitle = body.contextTitle;
    // A window-only chat with no snapshot is tagged with its window, e.g. window 143 gives
    // TASKS_WINDOW:143.
    ticket.contextSnapshot = windowOnly && blank(body.contextSnapshot)
        ? CHAT_WINDOW_CONTEXT + body.documentWindowId.intValue() : body.contextSnapshot;
    String trxName = Trx.createTrxName("EKTChat");
    Trx trx = Trx.get(trxName, true);
    try {
      if (!blank(body.clientMessageKey)) {
        // Con la misma clave de mensaje se devuelve el chat ya creado en vez de duplicarlo.
        lockChatCreation(p, requestedClient, body.clientMessageKey, trxName);
        EurekaTasksDtos.IdResponse replay = findInitialChatReplay(p, requestedClient, body.clientMessageKey,
            body.message, trxName);
        // Even a replay re-checks access to the ticket it found before returning it, and the
        // commit ends the transaction.
        if (replay != null) { validateTicketAccess(p, replay.id, trxName);
          trx.commit(true); return replay; }
      }
      EurekaTasksDtos.IdResponse created = insertTicket(p, ticket, boardId, statusId, requestedClient, requestedOrg, trxName);
      if (positive(body.documentTableId)) insertLink(p, created.id, requestedClient, requestedOrg, body.documentTableId,
          body.documentRecordId, body.documentWindowId, trxName);
      // The conversation id comes from a sequence, while ConversationKey is a random md5 generated
      // in the database.
      int conversationId = next("ekt_conversation_seq", trxName);
      String conversationSql = """
      INSERT INTO EKT_Conversation(EKT_Conversation_ID,AD_Client_ID,AD_Org_ID,EKT_Ticket_ID,
        Channel,ConversationKey,Subject,IsActive,Created,CreatedBy,Updated,UpdatedBy)
      VALUES(?,0,0,?,'CHAT',md5(random()::text||clock_timestamp()::text),?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)""";
      try (PreparedStatement ps = DB.prepareStatement(conversationSql, trxName)) {
        ps.setInt(1, conversationId); ps.setInt(2, created.id); ps.setString(3, truncate(ticket.title, 500));
        ps.setInt(4, p.adUserId); ps.setInt(5, p.adUserId); ps.executeUpdate(); }
      int messageId = insertChatMessage(p, conversationId, body.message, body.clientMessageKey, body.bodyFormat, trxName);
      upsertParticipant(p, created.id, messageId, true, trxName);
      // Abre la espera para la alerta de chat sin respuesta, sólo si aún no existe.
      DB.executeUpdateEx("""
          UPDATE EKT_Ticket
          SET UnansweredAlertEligibleAt=CURRENT_TIMESTAMP+INTERVAL '7 minutes'
          WHERE EKT_Ticket_ID=? AND UnansweredAlertEligibleAt IS NULL""",
          new Object[] { Integer.valueOf(created.id) }, trxName);
      // The creation event stores the new ticket code as its NewValue.
      insertEvent(p, created.id, "CHAT_CREATED", null, created.code, "Chat creado", trxName);
      trx.commit(true); EurekaTasksEvents.changed(created.id); return created;
    } catch (Exception e) { trx.rollback(); if (e instanceof RuntimeException re) throw re;
      throw new IllegalStateException("No fue posible crear el chat", e);
    } finally { trx.close(); }
  }

  /**
   * Appends a message to an existing chat. The returned IdResponse carries the message id, with
   * the ticket id as its code text.
   */
  public EurekaTasksDtos.IdResponse addChatMessage(EurekaTasksDtos.Principal p, EurekaTasksDtos.ChatMessageRequest body) {
    requirePrincipal(p);
    if (body == null || body.ticketId <= 0 || blank(body.message))
      throw new IllegalArgumentException("El mensaje es obligatorio");
    body.bodyFormat = normalizeBodyFormat(body.bodyFormat);
    body.message = normalizeBody(body.message, body.bodyFormat);
    if (blank(body.message)) throw new IllegalArgumentException("El mensaje es obligatorio");
    if (body.message.length() > 10000)
      throw new IllegalArgumentException("El mensaje no puede superar 10.000 caracteres");
    String trxName = Trx.createTrxName("EKTChatMessage");
    Trx trx = Trx.get(trxName, true);
    try {
      lockTicketAccess(p, body.ticketId, trxName);
      // FOR UPDATE locks the ticket row until commit, so this message and any state change to the
      // same ticket are serialized.
      String state = DB.getSQLValueString(trxName, "SELECT ResolutionState FROM EKT_Ticket "
          + "WHERE EKT_Ticket_ID=? FOR UPDATE", body.ticketId);
      // Finished chats are read-only.
      if ("FINISHED".equals(state))
        throw new IllegalStateException("El chat está terminado y es de solo lectura");
      int conversationId = DB.getSQLValue(trxName, "SELECT EKT_Conversation_ID FROM EKT_Conversation "
          + "WHERE EKT_Ticket_ID=? AND Channel='CHAT' AND IsActive='Y' ORDER BY EKT_Conversation_ID LIMIT 1", body.ticketId);
      if (conversationId <= 0) throw new IllegalArgumentException("El chat no tiene una conversación activa");
      // Un mensaje del cliente en un chat cerrado lo reabre en la misma transacción.
      if ("CLOSED".equals(state) && !p.isSupport()) reopenChatInternal(p, body.ticketId, "Respuesta del cliente", trxName);
      int id = insertChatMessage(p, conversationId, body.message, body.clientMessageKey, body.bodyFormat, trxName);
      assignFirstHumanConsultant(p, body.ticketId, trxName);
      upsertParticipant(p, body.ticketId, id, true, trxName);
      // Bumping Updated invalidates any expectedUpdated an uncompleteTicket caller is holding, so
      // their next attempt fails with the changed-in-another-session error.
      DB.executeUpdateEx("UPDATE EKT_Ticket SET Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=?",
          new Object[] { Integer.valueOf(p.adUserId), Integer.valueOf(body.ticketId) }, trxName);
      trx.commit(true); EurekaTasksEvents.changed(body.ticketId); return new EurekaTasksDtos.IdResponse(id, Integer.toString(body.ticketId));
    } catch (Exception e) { trx.rollback(); if (e instanceof RuntimeException re) throw re;
      throw new IllegalStateException("No fue posible enviar el mensaje", e);
    } finally { trx.close(); }
  }

/*
 * Serves a ticket's conversation to an authenticated principal and records a few side effects.
 * Public readers first call requirePrincipal and then validateTicketAccess, and only then query;
 * listRequestConversationMessages also re-applies the ticket scope inside its own SQL. The
 * conversation readers merge chat rows, Gmail rows, sent drafts and the ticket description into
 * one timeline keyed by a prefixed text key and ordered by creation time, so it can be paged with
 * a (created, key) cursor. Attachment readers load files from storage and flag any row whose file
 * cannot be read as MISSING. The remaining writers claim a chat ticket for its first human
 * consultant and store PIA messages.
 */
  /**
   * Only support principals take part. All conditions sit in the UPDATE's own WHERE, so the check
   * and the claim are one statement, and once a call sets OwnerUser_ID, later calls match no row.
   * The count must be exactly 1 active, non-AI EUREKA message, so the reply being answered must
   * already be inserted in trxName. For example, with one human reply the ticket is claimed; with
   * a second reply the count is 2 and nothing changes.
   */
  private void assignFirstHumanConsultant(EurekaTasksDtos.Principal principal,int ticketId,String trxName){if(!principal.isSupport())return;
    int changed=DB.executeUpdateEx("UPDATE adempiere.EKT_Ticket t SET OwnerUser_ID=?,AssignedUser_ID=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE t.EKT_Ticket_ID=? AND t.TicketType='CHAT' AND t.IsActive='Y' AND t.OwnerUser_ID IS NULL AND t.AssignedUser_ID IS NULL AND (SELECT COUNT(*) FROM adempiere.EKT_Conversation c JOIN adempiere.EKT_ChatMessage m USING(EKT_Conversation_ID) WHERE c.EKT_Ticket_ID=t.EKT_Ticket_ID AND c.IsActive='Y' AND m.IsActive='Y' AND m.AuthorSide='EUREKA' AND COALESCE(m.IsAI,'N')='N')=1",new Object[]{principal.adUserId,principal.adUserId,principal.adUserId,ticketId},trxName);
    // Only a successful claim adds the technician row and the audit event. ON CONFLICT DO NOTHING
    // makes an existing technician row harmless. The checked SQLException is rethrown unchecked so
    // the failure still reaches the caller that owns trxName.
    if(changed!=1)return;DB.executeUpdateEx("INSERT INTO adempiere.EKT_TaskTechnician(EKT_Ticket_ID,AD_User_ID) VALUES(?,?) ON CONFLICT DO NOTHING",new Object[]{ticketId,principal.adUserId},trxName);try{insertEvent(principal,ticketId,"TEAM_CHANGED",null,Integer.toString(principal.adUserId),"Asignado automáticamente con la primera respuesta del consultor",trxName);}catch(SQLException failure){throw new IllegalStateException("No fue posible auditar la asignación inicial",failure);}}
  /**
   * Incremental chat polling returns only rows whose id is greater than afterMessageId, in
   * ascending order. For example, 120 yields message 121 onward, and 0 yields every active
   * message.
   */
  public List<Map<String,Object>> listChatMessages(EurekaTasksDtos.Principal principal,int ticketId,int afterMessageId){requirePrincipal(principal);validateTicketAccess(principal,ticketId,null);
    return query("SELECT m.EKT_ChatMessage_ID AS id,m.AuthorName AS author,m.AuthorSide AS side,m.BodyText AS body,COALESCE(m.BodyFormat,'TEXT') AS bodyformat,m.Created AS created FROM EKT_ChatMessage m JOIN EKT_Conversation c ON c.EKT_Conversation_ID=m.EKT_Conversation_ID WHERE c.EKT_Ticket_ID=? AND m.EKT_ChatMessage_ID>? AND m.IsActive='Y' ORDER BY m.EKT_ChatMessage_ID",ticketId,afterMessageId);}
  /**
   * Returns the whole merged timeline, oldest first, with no cursor and no limit.
   */
  public List<Map<String,Object>> listConversationMessages(EurekaTasksDtos.Principal principal,int ticketId){requirePrincipal(principal);validateTicketAccess(principal,ticketId,null);
    return queryConversationMessages(ticketId,null,null,false,0,false);}
  /**
   * The limit is clamped to 1..200, so 0 or -5 become 1 and 500 becomes 200. With no cursor the
   * newest page is returned; with a cursor, the page strictly older than it.
   */
  public List<Map<String,Object>> listRecentConversationMessages(EurekaTasksDtos.Principal principal,int ticketId,Timestamp beforeCreated,String beforeKey,int limit){requirePrincipal(principal);validateTicketAccess(principal,ticketId,null);validateConversationCursor(beforeCreated,beforeKey);int boundedLimit=Math.max(1,Math.min(200,limit));
    return queryConversationMessages(ticketId,beforeCreated,beforeKey,true,boundedLimit,false);}
  /**
   * The cursor here is inclusive and ascending with no limit, so the message at the cursor is
   * itself returned again.
   */
  public List<Map<String,Object>> listConversationMessagesSince(EurekaTasksDtos.Principal principal,int ticketId,Timestamp fromCreated,String fromKey){requirePrincipal(principal);validateTicketAccess(principal,ticketId,null);validateConversationCursor(fromCreated,fromKey);
    return queryConversationMessages(ticketId,fromCreated,fromKey,false,0,true);}
  /**
   * The description becomes a TICKET- pseudo-message only while no active chat or mail message
   * exists in an active conversation. Incoming mail is shown as the CLIENT side, named by its
   * sender or 'Cliente'. Ordering by created and then messagekey gives a total order. Because
   * messagekey is text, ties compare lexically, so 'CHAT-9' sorts after 'CHAT-10'; the ORDER BY
   * and the cursor test use the same comparison, so pages neither skip nor repeat rows.
   */
  private List<Map<String,Object>> queryConversationMessages(int ticketId,Timestamp cursorCreated,String cursorKey,boolean descending,int limit,boolean inclusive){String sql="SELECT x.messagekey,x.id,x.chatmessageid,x.author,x.side,x.body,x.bodyformat,x.created FROM ("
        + "SELECT 'CHAT-'||m.EKT_ChatMessage_ID AS messagekey,m.EKT_ChatMessage_ID AS id,m.EKT_ChatMessage_ID AS chatmessageid,m.AuthorName AS author,m.AuthorSide AS side,m.BodyText AS body,COALESCE(m.BodyFormat,'TEXT') AS bodyformat,m.Created AS created FROM EKT_ChatMessage m JOIN EKT_Conversation c ON c.EKT_Conversation_ID=m.EKT_Conversation_ID WHERE c.EKT_Ticket_ID=? AND c.IsActive='Y' AND m.IsActive='Y'"
        + " UNION ALL SELECT 'MAIL-'||g.EKT_GmailMessage_ID,g.EKT_GmailMessage_ID,NULL,CASE WHEN g.Direction='IN' THEN COALESCE(NULLIF(g.FromAddress,''),'Cliente') ELSE 'Eureka' END,CASE WHEN g.Direction='IN' THEN 'CLIENT' ELSE 'EUREKA' END,g.BodyText,'TEXT',COALESCE(g.MessageDate,g.Created) FROM EKT_GmailMessage g JOIN EKT_Conversation c ON c.EKT_Conversation_ID=g.EKT_Conversation_ID WHERE c.EKT_Ticket_ID=? AND c.IsActive='Y' AND g.IsActive='Y'"
        + " UNION ALL SELECT 'TICKET-'||t.EKT_Ticket_ID,t.EKT_Ticket_ID,NULL,COALESCE(NULLIF(t.RequesterName,''),'Solicitante'),'CLIENT',t.Description,COALESCE(t.DescriptionFormat,'TEXT'),t.Created FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=? AND NULLIF(BTRIM(t.Description),'') IS NOT NULL AND NOT EXISTS(SELECT 1 FROM EKT_Conversation c LEFT JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=c.EKT_Conversation_ID AND m.IsActive='Y' LEFT JOIN EKT_GmailMessage g ON g.EKT_Conversation_ID=c.EKT_Conversation_ID AND g.IsActive='Y' WHERE c.EKT_Ticket_ID=t.EKT_Ticket_ID AND c.IsActive='Y' AND (m.EKT_ChatMessage_ID IS NOT NULL OR g.EKT_GmailMessage_ID IS NOT NULL))"
        + ") x";
    // The three ticketId values fill the three union placeholders in order, and the cursor values
    // follow them. Descending pages use strict less-than, and since queries use >= from the
    // cursor. A descending page is reversed before returning. For example, with 500 messages and
    // limit 50, the newest 50 are fetched newest-first and returned oldest-first, and the first
    // row's created and key become the next cursor.
    List<Object> params=new ArrayList<>();params.add(ticketId);params.add(ticketId);params.add(ticketId);if(cursorCreated!=null){sql+=inclusive?" WHERE (x.created>? OR (x.created=? AND x.messagekey>=?))":" WHERE (x.created<? OR (x.created=? AND x.messagekey<?))";params.add(cursorCreated);params.add(cursorCreated);params.add(cursorKey);}sql+=" ORDER BY x.created"+(descending?" DESC":" ASC")+",x.messagekey"+(descending?" DESC":" ASC");if(limit>0)sql+=" LIMIT "+Integer.toString(limit);List<Map<String,Object>> rows=query(sql,params.toArray());if(descending)java.util.Collections.reverse(rows);return rows;}
  /**
   * Java reads this as (created==null)!=(key==null), so it throws when exactly one half of the
   * cursor is present. A present key must also be non-blank.
   */
  private static void validateConversationCursor(Timestamp created,String key){if(created==null!=(key==null))throw new IllegalArgumentException("El cursor de conversación debe incluir fecha y clave juntos");if(key!=null&&blank(key))throw new IllegalArgumentException("La clave del cursor de conversación no puede estar vacía");}
  /**
   * The authorized CTE returns the ticket only if it is active, has AD_Client_ID 0 and passes the
   * scope filter; otherwise every branch joins to nothing and the result is empty. Bind values are
   * the ticketId followed by scope.params, so the displayNameSql fragments must add no
   * placeholders. The description, or the title if it is empty, appears unless an initial
   * REQUEST/CHAT message repeats it with the same Created, CreatedBy and body. Only outbound mail
   * is included, HTML preferred. A SENT draft shows only until an outbound Gmail row with its
   * MessageID exists, so each sent reply appears once.
   */
  public List<Map<String,Object>> listRequestConversationMessages(EurekaTasksDtos.Principal principal,int ticketId){requirePrincipal(principal);validateTicketAccess(principal,ticketId,null);AccessScope scope=ticketScope(principal,"t");String sql="WITH authorized AS (SELECT t.* FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=? AND t.AD_Client_ID=0 AND t.IsActive='Y' AND "+scope.sql+"),messages AS ("
        + "SELECT 'TICKET-'||t.EKT_Ticket_ID AS messagekey,t.EKT_Ticket_ID AS id,NULL::numeric AS chatmessageid,COALESCE(NULLIF(BTRIM(ru.PrintName),''),NULLIF(t.RequesterName,''),ru.Name,'Solicitante') AS author,'CLIENT' AS side,COALESCE(NULLIF(t.Description,''),t.Title) AS body,COALESCE(t.DescriptionFormat,'TEXT') AS bodyformat,t.Created AS created FROM authorized t LEFT JOIN AD_User ru ON ru.AD_User_ID=t.RequesterUser_ID WHERE NOT EXISTS(SELECT 1 FROM EKT_Conversation initial_channel JOIN EKT_ChatMessage initial_message ON initial_message.EKT_Conversation_ID=initial_channel.EKT_Conversation_ID WHERE initial_channel.EKT_Ticket_ID=t.EKT_Ticket_ID AND initial_channel.Channel IN ('REQUEST','CHAT') AND initial_channel.IsActive='Y' AND initial_message.IsActive='Y' AND initial_message.Created=t.Created AND initial_message.CreatedBy=t.CreatedBy AND initial_message.BodyText=COALESCE(NULLIF(t.Description,''),t.Title))"
        + " UNION ALL "
        + "SELECT 'CHAT-'||m.EKT_ChatMessage_ID,m.EKT_ChatMessage_ID,m.EKT_ChatMessage_ID,COALESCE("+EurekaTasksDisplayNameService.displayNameSql("u")+",m.AuthorName),m.AuthorSide,m.BodyText,COALESCE(m.BodyFormat,'TEXT'),m.Created FROM EKT_ChatMessage m JOIN EKT_Conversation c ON c.EKT_Conversation_ID=m.EKT_Conversation_ID JOIN authorized t ON t.EKT_Ticket_ID=c.EKT_Ticket_ID LEFT JOIN AD_User u ON u.AD_User_ID=m.Author_AD_User_ID WHERE c.IsActive='Y' AND m.IsActive='Y'"
        + " UNION ALL "
        + "SELECT 'MAIL-'||g.EKT_GmailMessage_ID,g.EKT_GmailMessage_ID,NULL,COALESCE("+EurekaTasksDisplayNameService.displayNameSql("u")+",'Eureka'),'EUREKA',COALESCE(NULLIF(g.BodyHtml,''),g.BodyText),CASE WHEN NULLIF(g.BodyHtml,'') IS NOT NULL THEN 'HTML' ELSE 'TEXT' END,COALESCE(g.MessageDate,g.Created) FROM EKT_GmailMessage g JOIN EKT_Conversation c ON c.EKT_Conversation_ID=g.EKT_Conversation_ID JOIN authorized t ON t.EKT_Ticket_ID=c.EKT_Ticket_ID LEFT JOIN AD_User u ON u.AD_User_ID=g.CreatedBy WHERE c.IsActive='Y' AND g.IsActive='Y' AND g.Direction='OUT'"
        + " UNION ALL "
        + "SELECT 'DRAFT-'||d.EKT_TaskDraft_ID,d.EKT_TaskDraft_ID,NULL,COALESCE("+EurekaTasksDisplayNameService.displayNameSql("u")+",'Eureka'),'EUREKA',d.BodyHTML,'HTML',COALESCE(d.SentAt,d.Updated) FROM EKT_TaskDraft d JOIN authorized t ON t.EKT_Ticket_ID=d.EKT_Ticket_ID LEFT JOIN AD_User u ON u.AD_User_ID=d.UpdatedBy WHERE d.Status='SENT' AND NOT EXISTS(SELECT 1 FROM EKT_GmailMessage g JOIN EKT_Conversation c ON c.EKT_Conversation_ID=g.EKT_Conversation_ID WHERE c.EKT_Ticket_ID=d.EKT_Ticket_ID AND c.IsActive='Y' AND g.IsActive='Y' AND g.Direction='OUT' AND g.GmailMessageId=d.MessageID)"
        + ") SELECT * FROM messages ORDER BY created,messagekey";return query(sql,concat(new Object[]{ticketId},scope.params));}
  /**
   * Drafts take the negated draft id, so draft 7 appears as -7 and cannot clash with a Gmail id; a
   * negative id marks a draft row. Drafts get their recipient from the ticket's RequesterEmail and
   * take the Eureka sender label. The two ticketId arguments fill the two union placeholders.
   */
  public List<Map<String,Object>> listMailMessages(EurekaTasksDtos.Principal principal,int ticketId){requirePrincipal(principal);validateTicketAccess(principal,ticketId,null);
    return query("SELECT mail.* FROM (SELECT g.EKT_GmailMessage_ID AS id,g.GmailMessageId AS gmailmessageid,g.GmailThreadId AS gmailthreadid,g.Direction AS direction,g.FromAddress AS fromaddress,g.ToAddress AS toaddress,g.CcAddress AS ccaddress,g.Subject AS subject,g.BodyText AS bodytext,g.BodyHtml AS bodyhtml,COALESCE(g.BodyFormat,'TEXT') AS bodyformat,COALESCE(g.SourceState,'AVAILABLE') AS sourcestate,COALESCE(g.MessageDate,g.Created) AS created FROM EKT_GmailMessage g JOIN EKT_Conversation c ON c.EKT_Conversation_ID=g.EKT_Conversation_ID WHERE c.EKT_Ticket_ID=? AND c.IsActive='Y' AND g.IsActive='Y' UNION ALL SELECT -d.EKT_TaskDraft_ID,NULL,NULL,'OUT','Eureka',t.RequesterEmail,NULL,d.Subject,NULL,d.BodyHTML,'HTML','AVAILABLE',COALESCE(d.SentAt,d.Updated) FROM EKT_TaskDraft d JOIN EKT_Ticket t ON t.EKT_Ticket_ID=d.EKT_Ticket_ID WHERE d.EKT_Ticket_ID=? AND d.Status='SENT' AND NOT EXISTS(SELECT 1 FROM EKT_GmailMessage g JOIN EKT_Conversation c ON c.EKT_Conversation_ID=g.EKT_Conversation_ID WHERE c.EKT_Ticket_ID=d.EKT_Ticket_ID AND g.GmailMessageId=d.MessageID AND g.IsActive='Y')) mail ORDER BY mail.created,mail.id",ticketId,ticketId);}
  /**
   * This is for support principals only. Exactly one active matching Gmail row in an active
   * conversation of the ticket must exist; zero rows or duplicates both raise SecurityException.
   */
  public void validateGmailOriginalAccess(EurekaTasksDtos.Principal principal,int ticketId,String gmailMessageId){requireSupport(principal);if(ticketId<=0||blank(gmailMessageId))throw new IllegalArgumentException("El correo original es obligatorio");validateTicketAccess(principal,ticketId,null);int count=DB.getSQLValue(null,"SELECT COUNT(*) FROM EKT_GmailMessage g JOIN EKT_Conversation c ON c.EKT_Conversation_ID=g.EKT_Conversation_ID WHERE c.EKT_Ticket_ID=? AND c.IsActive='Y' AND g.GmailMessageId=? AND g.IsActive='Y'",ticketId,gmailMessageId);if(count!=1)throw new SecurityException("El correo original no pertenece al requerimiento");}

  /**
   * The joins accept an attachment only if its message belongs to the given ticket. gmailMessageId
   * here is the internal numeric row id, not the Gmail id string. sourceclientid selects the
   * storage root used by EurekaTasksFileStorage.resolve.
   */
  public List<Map<String,Object>> listMailAttachments(EurekaTasksDtos.Principal principal,int ticketId,int gmailMessageId){requirePrincipal(principal);validateTicketAccess(principal,ticketId,null);List<Map<String,Object>> rows=query("SELECT a.EKT_GmailAttachment_ID AS id,a.OriginalPartKey AS originalpartkey,a.ContentID AS contentid,a.Disposition AS disposition,a.FileName AS filename,a.ContentType AS contenttype,a.FileSize AS filesize,a.RelativePath AS relativepath,a.RetrievalStatus AS retrievalstatus,a.LastError AS lasterror,t.Source_AD_Client_ID AS sourceclientid FROM EKT_GmailAttachment a JOIN EKT_GmailMessage g ON g.EKT_GmailMessage_ID=a.EKT_GmailMessage_ID JOIN EKT_Conversation c ON c.EKT_Conversation_ID=g.EKT_Conversation_ID JOIN EKT_Ticket t ON t.EKT_Ticket_ID=c.EKT_Ticket_ID WHERE a.EKT_GmailMessage_ID=? AND t.EKT_Ticket_ID=? AND a.IsActive='Y' ORDER BY a.EKT_GmailAttachment_ID",gmailMessageId,ticketId);
    // Inline preview images with a content id get their bytes embedded; a file that can no
    // longer be read is marked as missing.
    for(Map<String,Object>row:rows){
      // All other rows, such as non-images, attachments without a content id, or ones already
      // MISSING, are returned without content.
      if("AVAILABLE".equals(string(row.get("retrievalstatus")))&&!blank(string(row.get("contentid")))&&isPreviewImage(string(row.get("contenttype")))){
        try{
          Path file=EurekaTasksFileStorage.resolve(number(row.get("sourceclientid")),string(row.get("relativepath")));
          // usableMailAttachmentFile also rejects files over 25 MiB (26214400 bytes), and that
          // rejection takes the same MISSING path.
          if(!usableMailAttachmentFile(file))throw new IllegalStateException("Archivo ausente o inválido");
          row.put("content",Files.readAllBytes(file));
        }catch(Exception error){
          // The returned row is updated in memory so the response shows the new status without a
          // reread.
          row.put("retrievalstatus","MISSING");row.put("lasterror","El archivo original ya no está disponible");
          // Guarding on RetrievalStatus='AVAILABLE' keeps repeat failures from rewriting the row.
          // The null transaction name runs this update outside any caller transaction. The loop
          // then carries on, so one bad file does not fail the whole list.
          DB.executeUpdateEx("UPDATE EKT_GmailAttachment SET RetrievalStatus='MISSING',LastError='El archivo original ya no está disponible',Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_GmailAttachment_ID=? AND RetrievalStatus='AVAILABLE'",new Object[]{principal.adUserId,number(row.get("id"))},null);
          LOG.log(Level.WARNING,"No fue posible leer imagen inline Gmail "+number(row.get("id")),error);
        }
      }
    }
    return rows;}
  /**
   * No row, because the attachment belongs to another ticket or is inactive, is reported as
   * SecurityException. A status other than AVAILABLE fails before storage is touched.
   */
  public Map<String,Object> getMailAttachment(EurekaTasksDtos.Principal principal,int ticketId,int attachmentId){requirePrincipal(principal);validateTicketAccess(principal,ticketId,null);List<Map<String,Object>> rows=query("SELECT a.EKT_GmailAttachment_ID AS id,a.FileName AS filename,a.ContentType AS contenttype,a.FileSize AS filesize,a.RelativePath AS relativepath,a.RetrievalStatus AS retrievalstatus,t.Source_AD_Client_ID AS sourceclientid FROM EKT_GmailAttachment a JOIN EKT_GmailMessage g ON g.EKT_GmailMessage_ID=a.EKT_GmailMessage_ID JOIN EKT_Conversation c ON c.EKT_Conversation_ID=g.EKT_Conversation_ID JOIN EKT_Ticket t ON t.EKT_Ticket_ID=c.EKT_Ticket_ID WHERE a.EKT_GmailAttachment_ID=? AND t.EKT_Ticket_ID=? AND a.IsActive='Y'",attachmentId,ticketId);if(rows.isEmpty())throw new SecurityException("El adjunto no pertenece al requerimiento");
    // Every failure inside the try, including the explicit IllegalStateException, marks the row
    // MISSING and is rethrown wrapped, so the caller never gets a partial row.
    Map<String,Object>row=rows.get(0);if(!"AVAILABLE".equals(string(row.get("retrievalstatus"))))throw new IllegalStateException("El archivo original no está disponible");try{Path file=EurekaTasksFileStorage.resolve(number(row.get("sourceclientid")),string(row.get("relativepath")));if(!usableMailAttachmentFile(file))throw new IllegalStateException("Archivo ausente o inválido");row.put("content",Files.readAllBytes(file));return row;}catch(Exception error){DB.executeUpdateEx("UPDATE EKT_GmailAttachment SET RetrievalStatus='MISSING',LastError='El archivo original ya no está disponible',Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_GmailAttachment_ID=? AND RetrievalStatus='AVAILABLE'",new Object[]{principal.adUserId,attachmentId},null);throw new IllegalStateException("No fue posible recuperar el archivo original",error);}}
  /**
   * The match is exact and case-insensitive, so a value with parameters such as "image/png;
   * name=a" does not count, and null counts as "".
   */
  private static boolean isPreviewImage(String contentType){String mime=contentType==null?"":contentType.toLowerCase(java.util.Locale.ROOT);return mime.equals("image/png")||mime.equals("image/jpeg")||mime.equals("image/gif")||mime.equals("image/webp");}
  /**
   * Null, a non-regular file, any I/O error, or a size above 26214400 bytes (25 × 1024 × 1024)
   * gives false; exactly 26214400 is accepted.
   */
  static boolean usableMailAttachmentFile(Path file){try{return file!=null&&Files.isRegularFile(file)&&Files.size(file)<=26214400L;}catch(Exception error){return false;}}
  /**
   * The principal comes from the current security context, not from an argument. The same
   * fiveMinuteForMessageId fills two arguments of persistPiaMessage.
   */
  public int addPiaMessage(int ticketId,String body,Integer fiveMinuteForMessageId){EurekaTasksDtos.Principal principal=EurekaTasksSecurity.resolveCurrentPrincipal();
    requirePrincipal(principal);validateTicketAccess(principal,ticketId,null);return persistPiaMessage(ticketId,body,null,fiveMinuteForMessageId,fiveMinuteForMessageId,false,false);}
  /**
   * The principal captured earlier must be session-bound and still match the current one on user,
   * role, client and org; any change raises SecurityException before writing. Access is then
   * checked against the current principal, and expectedClientMessageId must be positive.
   */
  public int addSessionPiaMessageIfPending(EurekaTasksDtos.Principal expected,int ticketId,int expectedClientMessageId,String body){requirePrincipal(expected);if(!expected.sessionBound)throw new SecurityException("La respuesta automática requiere una sesión interactiva vigente");if(expectedClientMessageId<=0)throw new IllegalArgumentException("El episodio cliente esperado es obligatorio");EurekaTasksDtos.Principal current=EurekaTasksSecurity.resolveCurrentPrincipal();requirePrincipal(current);if(current.adUserId!=expected.adUserId||current.adRoleId!=expected.adRoleId||current.clientId!=expected.clientId||current.orgId!=expected.orgId)throw new SecurityException("La sesión o el rol cambió antes de registrar la respuesta automática");validateTicketAccess(current,ticketId,null);return persistPiaMessage(ticketId,body,null,null,expectedClientMessageId,true,true);}

/*
 * Records chat messages on tickets and builds chat headers, using iDempiere's DB and Trx helpers.
 * Public entry points first require a principal and check ticket access. Writes open a named
 * transaction and lock the ticket row with FOR UPDATE, then re-check its state inside that
 * transaction. They insert into EKT_ChatMessage with the next ekt_chatmessage_seq id, commit, and
 * only then call EurekaTasksEvents.changed. Automatic assistant replies go through
 * persistPiaMessage, whose flags choose which eligibility conditions join one SQL check, so an
 * ineligible reply writes nothing and returns 0. Read paths turn the ticket's first active
 * document link into a label and window id.
 */

  public int currentClientChatMessageId(EurekaTasksDtos.Principal principal, int ticketId) {
    requirePrincipal(principal);
    validateTicketAccess(principal, ticketId, null);
    // Picks the newest active client-side message across the ticket's active conversations,
    // breaking equal Created times by the higher message id; with no such message the result is
    // whatever getSQLValue returns for an empty query.
    return org.compiere.util.DB.getSQLValue(null,
        "SELECT m.EKT_ChatMessage_ID FROM EKT_Conversation c "
            + "JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=c.EKT_Conversation_ID "
            + "WHERE c.EKT_Ticket_ID=? AND c.IsActive='Y' AND m.IsActive='Y' "
            + "AND m.AuthorSide='CLIENT' ORDER BY m.Created DESC,m.EKT_ChatMessage_ID DESC "
            + "LIMIT 1", ticketId);
  }

  /**
   * Package-private entry point without a principal check. The same id serves as both the
   * five-minute marker and the expected latest client message. With 42, the reply is stored only
   * if the ticket's marker is not already 42 and the newest client message is still 42; the marker
   * is then set to 42, so a repeat call for 42 returns 0. A null id drops both conditions.
   */
  int addAutomatedPiaMessage(int ticketId, String body,
      String suggestionSection, Integer fiveMinuteForMessageId) {
    return persistPiaMessage(ticketId, body,
        suggestionSection, fiveMinuteForMessageId,
        fiveMinuteForMessageId, true, false);
  }

  /**
   * Inserts an assistant message into the ticket's open chat conversation.
   * The ticket row is locked first, then the eligibility conditions selected
   * by the flags are checked in the same transaction; an ineligible ticket
   * yields 0 without writing anything.
   */
  private int persistPiaMessage(int ticketId, String body,
      String suggestionSection, Integer fiveMinuteForMessageId,
      Integer expectedClientMessageId,
      boolean requirePending, boolean requireAutomaticImprovement) {
    // Checked before any transaction is opened, so invalid input never takes a row lock.
    if (ticketId <= 0 || blank(body))
      throw new IllegalArgumentException("La respuesta de Pía está vacía");
    String trxName = org.compiere.util.Trx.createTrxName("EKTPiaMessage");
    org.compiere.util.Trx trx = org.compiere.util.Trx.get(trxName, true);
    try {
      // The row lock serialises concurrent replies for one ticket, so the eligibility check and
      // the insert below cannot interleave with another writer. A missing ticket yields a
      // non-positive value here.
      int locked = org.compiere.util.DB.getSQLValue(trxName,
          "SELECT EKT_Ticket_ID FROM EKT_Ticket WHERE EKT_Ticket_ID=? FOR UPDATE",
          ticketId);
      if (locked <= 0) { trx.commit(true); return 0; }
      String eligibleSql =
          "SELECT t.EKT_Ticket_ID FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=? "
              + "AND t.TicketType='CHAT' AND t.ResolutionState='OPEN' "
              + "AND t.IsActive='Y'"
              + (requirePending
              ? " AND COALESCE(t.PIAOptOut,'N')='N' AND "
              + taskConsultationsEnabledSql("t.Source_AD_Client_ID")
              + " AND "
              + pendingChatSql("t") : "")
              + (requireAutomaticImprovement
              ? " AND 'Y'=(SELECT c.ImproveAutomaticResponses"
              + " FROM adempiere.EKT_PIAConfiguration c"
              + " WHERE c.AD_Client_ID IN (0,t.Source_AD_Client_ID)"
              + " AND c.IsActive='Y'"
              + " ORDER BY CASE WHEN c.AD_Client_ID=t.Source_AD_Client_ID"
              + " THEN 0 ELSE 1 END LIMIT 1)" : "")
              + (fiveMinuteForMessageId == null ? ""
              : " AND t.PIAFiveMinuteMessage_ID IS DISTINCT FROM ?")
              + (expectedClientMessageId == null ? ""
              : " AND ?=(SELECT m.EKT_ChatMessage_ID"
                  + " FROM EKT_Conversation cv"
                  + " JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID="
                  + "cv.EKT_Conversation_ID"
                  + " WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID"
                  + " AND cv.IsActive='Y' AND m.AuthorSide='CLIENT'"
                  + " AND m.IsActive='Y'"
                  + " ORDER BY m.Created DESC,m.EKT_ChatMessage_ID DESC"
                  + " LIMIT 1)");
      // Parameters are added in the same order as the optional placeholders appear in eligibleSql:
      // ticket, then marker, then expected message. Changing one without the other misbinds the
      // query.
      java.util.List<Object> eligibility = new java.util.ArrayList<>();
      eligibility.add(ticketId);
      if (fiveMinuteForMessageId != null)
        eligibility.add(fiveMinuteForMessageId);
      if (expectedClientMessageId != null)
        eligibility.add(expectedClientMessageId);
      int eligible = org.compiere.util.DB.getSQLValue(trxName,
          eligibleSql, eligibility.toArray());
      if (eligible <= 0) {
        trx.commit(true);
        return 0;
      }
      // The suggestion text is added only on the pending path and only when the resolved assistant
      // level is not OFF.
      if (requirePending && !blank(suggestionSection)
          && automaticPiaSuggestionsEnabled(ticketId, trxName))
        body += suggestionSection;
      // Re-checks that the ticket is an open chat while resolving the oldest active chat
      // conversation. No conversation rolls back and returns 0, because nothing useful was
      // written.
      int conversationId = org.compiere.util.DB.getSQLValue(trxName,
          "SELECT c.EKT_Conversation_ID FROM EKT_Conversation c "
              + "JOIN EKT_Ticket t ON t.EKT_Ticket_ID=c.EKT_Ticket_ID "
              + "WHERE c.EKT_Ticket_ID=? AND t.TicketType='CHAT' "
              + "AND t.ResolutionState='OPEN' AND c.Channel='CHAT' "
              + "AND c.IsActive='Y' ORDER BY c.EKT_Conversation_ID LIMIT 1",
          ticketId);
      if (conversationId <= 0) {
        trx.rollback();
        return 0;
      }
      int id = next("ekt_chatmessage_seq", trxName);
      // A fresh random ClientMessageKey gives each assistant message its own key.
      String key = "PIA-" + java.util.UUID.randomUUID();
      String sql = "INSERT INTO EKT_ChatMessage("
          + "EKT_ChatMessage_ID,AD_Client_ID,AD_Org_ID,EKT_Conversation_ID,"
          + "Author_AD_User_ID,AuthorName,AuthorSide,ClientMessageKey,BODYTEXT,"
          + "BODYFORMAT,IsAI,IsActive,Created,CreatedBy,Updated,UpdatedBy) "
          + "VALUES(?,0,0,?,0,'Asistente','EUREKA',?,?,'BASIC_MARKDOWN',"
          + "'Y','Y',CURRENT_TIMESTAMP,0,CURRENT_TIMESTAMP,0)";
      try (java.sql.PreparedStatement ps = org.compiere.util.DB.prepareStatement(
          sql, trxName)) {
        ps.setInt(1, id);
        ps.setInt(2, conversationId);
        ps.setString(3, key);
        ps.setString(4, body.trim());
        ps.executeUpdate();
      }
      // The marker is written in the same transaction as the message, so a failed insert leaves
      // the ticket's marker unchanged.
      if (fiveMinuteForMessageId != null)
        org.compiere.util.DB.executeUpdateEx(
            "UPDATE EKT_Ticket SET PIAFiveMinuteMessage_ID=?,"
                + "Updated=CURRENT_TIMESTAMP WHERE EKT_Ticket_ID=? "
                + "AND ResolutionState='OPEN'",
            new Object[] { fiveMinuteForMessageId, ticketId }, trxName);
      trx.commit(true);
      // Called only after a successful commit, so change events are never raised for rolled-back
      // writes.
      EurekaTasksEvents.changed(ticketId);
      return id;
    } catch (Exception e) {
      trx.rollback();
      // Runtime errors, including the IllegalArgumentException above, propagate unchanged; checked
      // exceptions such as SQLException from the prepared statement are wrapped.
      if (e instanceof RuntimeException)
        throw (RuntimeException) e;
      throw new IllegalStateException(
          "No fue posible registrar la respuesta de Pía", e);
    } finally {
      // Always releases the transaction, including on the early-return paths.
      trx.close();
    }
  }

  /**
   * Opts the chat out of Pía and appends the assistant's confirmation message
   * to the chat conversation, both in one transaction. Returns 0 when the chat
   * was already opted out.
   */
  public int requestHumanAttention(EurekaTasksDtos.Principal principal, int ticketId, String body) {
    requirePrincipal(principal);
    if (ticketId <= 0 || blank(body))
      throw new IllegalArgumentException("La confirmación de atención humana es obligatoria");
    String trxName = org.compiere.util.Trx.createTrxName("EKTPiaHumanRequest");
    org.compiere.util.Trx trx = org.compiere.util.Trx.get(trxName, true);
    try {
      // Access is checked inside the write transaction, before the lock.
      validateTicketAccess(principal, ticketId, trxName);
      // Unlike the automatic path, this accepts any state except FINISHED, so a CLOSED chat can
      // still be handed to a human.
      int locked = org.compiere.util.DB.getSQLValue(trxName,
          "SELECT EKT_Ticket_ID FROM EKT_Ticket WHERE EKT_Ticket_ID=? "
              + "AND TicketType='CHAT' AND ResolutionState<>'FINISHED' "
              + "AND IsActive='Y' FOR UPDATE", ticketId);
      if (locked <= 0)
        throw new IllegalStateException(
            "El chat ya no admite solicitudes de atención humana");
      // Read after the lock, so when two requests race, the second sees 'Y', commits nothing and
      // returns 0 instead of posting a second confirmation.
      if ("Y".equals(org.compiere.util.DB.getSQLValueString(trxName,
          "SELECT COALESCE(PIAOptOut,'N') FROM EKT_Ticket WHERE EKT_Ticket_ID=?",
          ticketId))) {
        trx.commit(true);
        return 0;
      }
      int conversationId = org.compiere.util.DB.getSQLValue(trxName,
          "SELECT EKT_Conversation_ID FROM EKT_Conversation WHERE EKT_Ticket_ID=? "
              + "AND Channel='CHAT' AND IsActive='Y' ORDER BY EKT_Conversation_ID LIMIT 1",
          ticketId);
      if (conversationId <= 0)
        throw new IllegalStateException("El chat no tiene una conversación activa");
      // The opt-out flag and the confirmation message share this transaction: a failing insert
      // also undoes the flag.
      org.compiere.util.DB.executeUpdateEx(
          "UPDATE EKT_Ticket SET PIAOptOut='Y',Updated=CURRENT_TIMESTAMP,"
              + "UpdatedBy=? WHERE EKT_Ticket_ID=?",
          new Object[] { principal.adUserId, ticketId }, trxName);
      int id = next("ekt_chatmessage_seq", trxName);
      String key = "PIA-HUMAN-" + java.util.UUID.randomUUID();
      String sql = "INSERT INTO EKT_ChatMessage("
          + "EKT_ChatMessage_ID,AD_Client_ID,AD_Org_ID,EKT_Conversation_ID,"
          + "Author_AD_User_ID,AuthorName,AuthorSide,ClientMessageKey,BODYTEXT,"
          + "BODYFORMAT,IsAI,IsActive,Created,CreatedBy,Updated,UpdatedBy) "
          + "VALUES(?,0,0,?,0,'Asistente','EUREKA',?,?,'BASIC_MARKDOWN',"
          + "'Y','Y',CURRENT_TIMESTAMP,0,CURRENT_TIMESTAMP,0)";
      try (java.sql.PreparedStatement ps = org.compiere.util.DB.prepareStatement(sql, trxName)) {
        ps.setInt(1, id);
        ps.setInt(2, conversationId);
        ps.setString(3, key);
        ps.setString(4, body.trim());
        ps.executeUpdate();
      }
      trx.commit(true);
      EurekaTasksEvents.changed(ticketId);
      return id;
    } catch (Exception e) {
      trx.rollback();
      if (e instanceof RuntimeException) throw (RuntimeException) e;
      throw new IllegalStateException(
          "No fue posible registrar la solicitud de atención humana", e);
    } finally {
      trx.close();
    }
  }

  private boolean automaticPiaSuggestionsEnabled(int ticketId, String trxName) {
    // Resolves the level with the same preference as the configuration lookup: the client's own
    // org-0 row first, then client 0. A missing row becomes 'OFF', and the comparison ignores case
    // and surrounding spaces.
    String level = org.compiere.util.DB.getSQLValueString(trxName,
        "SELECT COALESCE((SELECT x.PIALevel FROM adempiere.AJ_ClientCustomization x "
            + "WHERE x.AD_Client_ID IN (0,t.Source_AD_Client_ID) AND x.AD_Org_ID=0 "
            + "AND x.IsActive='Y' "
            + "ORDER BY CASE WHEN x.AD_Client_ID=t.Source_AD_Client_ID THEN 0 ELSE 1 END "
            + "LIMIT 1),'OFF') FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=?", ticketId);
    return level != null && !"OFF".equalsIgnoreCase(level.trim());
  }

  public void optOutPia(EurekaTasksDtos.Principal principal, int ticketId) {
    requirePrincipal(principal);
    validateTicketAccess(principal, ticketId, null);
    // Autocommit write with no row lock. The TicketType filter leaves non-chat tickets unchanged,
    // yet the change event is still raised.
    requireWritableTicket(ticketId, null);
    org.compiere.util.DB.executeUpdateEx("UPDATE EKT_Ticket SET PIAOptOut='Y',Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=? AND TicketType='CHAT'", new Object[] { principal.adUserId, ticketId }, null);
    EurekaTasksEvents.changed(ticketId);
  }

  public boolean isPiaOptedOut(EurekaTasksDtos.Principal principal, int ticketId) {
    requirePrincipal(principal);
    validateTicketAccess(principal, ticketId, null);
    // Reads the raw column without COALESCE, so null and 'N' both report false.
    return "Y".equals(org.compiere.util.DB.getSQLValueString(null, "SELECT PIAOptOut FROM EKT_Ticket WHERE EKT_Ticket_ID=?", ticketId));
  }

  public EurekaTasksDtos.IdResponse addConversationMessage(EurekaTasksDtos.Principal principal,
                                                           EurekaTasksDtos.ChatMessageRequest request) {
    requirePrincipal(principal);
    if (request == null || request.ticketId <= 0 || blank(request.message)) throw new IllegalArgumentException("El mensaje es obligatorio");
    request.bodyFormat = normalizeBodyFormat(request.bodyFormat);
    // The message is normalised before the second blank check and the length limit, so text that
    // normalises to nothing is rejected and the 10,000-character limit applies to the stored form.
    request.message = normalizeBody(request.message, request.bodyFormat);
    if (blank(request.message)) throw new IllegalArgumentException("El mensaje es obligatorio");
    if (request.message.length() > 10000) throw new IllegalArgumentException("El mensaje no puede superar 10.000 caracteres");
    String trxName = org.compiere.util.Trx.createTrxName("EKTConversationMessage");
    org.compiere.util.Trx trx = org.compiere.util.Trx.get(trxName, true);
    try {
      validateTicketAccess(principal, request.ticketId, trxName);
      // Locks the active ticket so the state read, possible reopen and message insert see one
      // consistent row.
      if (org.compiere.util.DB.getSQLValue(trxName, "SELECT EKT_Ticket_ID FROM EKT_Ticket WHERE EKT_Ticket_ID=? AND IsActive='Y' FOR UPDATE", request.ticketId) <= 0)
        throw new IllegalArgumentException("El requerimiento no existe");
      String state = org.compiere.util.DB.getSQLValueString(trxName, "SELECT ResolutionState FROM EKT_Ticket WHERE EKT_Ticket_ID=?", request.ticketId);
      if ("FINISHED".equals(state)) throw new IllegalStateException("El requerimiento está terminado y es de solo lectura");
      // Only non-support principals reopen a CLOSED ticket by replying. Support replies leave it
      // closed.
      if ("CLOSED".equals(state) && !principal.isSupport()) reopenChatInternal(principal, request.ticketId, "Respuesta del cliente", trxName);
      String type = org.compiere.util.DB.getSQLValueString(trxName, "SELECT TicketType FROM EKT_Ticket WHERE EKT_Ticket_ID=?", request.ticketId);
      String title = org.compiere.util.DB.getSQLValueString(trxName, "SELECT Title FROM EKT_Ticket WHERE EKT_Ticket_ID=?", request.ticketId);
      // Chat tickets get a CHAT conversation; every other type gets a REQUEST conversation.
      int conversationId = ensureMessageConversation(principal, request.ticketId, "CHAT".equals(type) ? "CHAT" : "REQUEST", title, trxName);
      int messageId = insertChatMessage(principal, conversationId, request.message, request.clientMessageKey, request.bodyFormat, trxName);
      upsertParticipant(principal, request.ticketId, messageId, true, trxName);
      // Touches the ticket's Updated and UpdatedBy fields even though only a message was added.
      org.compiere.util.DB.executeUpdateEx("UPDATE EKT_Ticket SET Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=?", new Object[] { principal.adUserId, request.ticketId }, trxName);
      trx.commit(true);
      EurekaTasksEvents.changed(request.ticketId);
      return new EurekaTasksDtos.IdResponse(messageId, Integer.toString(request.ticketId));
    } catch (Exception e) {
      trx.rollback(); if (e instanceof RuntimeException) throw (RuntimeException) e;
      throw new IllegalStateException("No fue posible enviar la respuesta", e);
    } finally { trx.close(); }
  }

  public Map<String, Object> getChatHeader(EurekaTasksDtos.Principal principal, int ticketId) {
    requirePrincipal(principal); validateTicketAccess(principal, ticketId, null);
    // closureconfirmed is always true for non-chat tickets; for chats it is the closure policy's
    // SQL condition. The LATERAL join takes only the lowest-id active link, and rows with no link
    // still appear with null link columns.
    List<Map<String, Object>> rows = query("SELECT t.Source_AD_Client_ID AS sourceclientid,t.Source_AD_Org_ID AS sourceorgid,t.ContextTitle AS contexttitle,t.ContextSnapshot AS contextwindow,t.Title AS title,t.TicketNo AS code,t.ResolutionState AS state,t.TicketType AS tickettype,t.EKT_Board_ID AS boardid,t.EKT_Status_ID AS statusid,t.Updated AS updated,(t.TicketType<>'CHAT' OR ("
        + EurekaTasksChatClosurePolicy.systemClosureSql("t")
        + ")) AS closureconfirmed,"
        + "l.AD_Table_ID AS documenttableid,l.Record_ID AS documentrecordid,l.AD_Window_ID AS documentwindowid "
        + "FROM EKT_Ticket t LEFT JOIN LATERAL (SELECT x.AD_Table_ID,x.Record_ID,x.AD_Window_ID FROM EKT_TicketLink x "
        + "WHERE x.EKT_Ticket_ID=t.EKT_Ticket_ID AND x.IsActive='Y' ORDER BY x.EKT_TicketLink_ID LIMIT 1) l ON true "
        + "WHERE t.EKT_Ticket_ID=?", ticketId);
    if (rows.isEmpty()) throw new IllegalArgumentException("Requerimiento inexistente");
    Map<String, Object> row = rows.get(0);
    int tableId = number(row.get("documenttableid"));
    int recordId = number(row.get("documentrecordid"));
    int windowId = number(row.get("documentwindowid"));
    // A linked record replaces both the label and the window id with the values from the
    // authorized reference, overriding the link's stored window.
    if (tableId > 0 && recordId > 0) {
      DocumentReference reference = authorizedDocumentReference(principal,
          number(row.get("sourceclientid")), number(row.get("sourceorgid")),
          tableId, recordId, windowId, string(row.get("contexttitle")));
      row.put("documentlabel", reference.label);
      row.put("documentwindowid", reference.windowId);
    } else if (windowId <= 0) {
      int contextWindow = chatContextWindow(string(row.get("contextwindow")));
      if (contextWindow > 0) row.put("documentwindowid", contextWindow);
    }
    // The raw snapshot column is always removed before the map is returned.
    row.remove("contextwindow");
    return row;
  }

  /** Extracts the window id from a "TASKS_WINDOW:<id>" context snapshot, or 0. */
  private static int chatContextWindow(String snapshot) {
    // The pattern rejects zero, signs and leading zeros. The catch covers digit strings too large
    // for int, such as "TASKS_WINDOW:99999999999", which return 0.
    if (snapshot == null || !snapshot.matches("TASKS_WINDOW:[1-9][0-9]*")) return 0;
    try { return Integer.parseInt(snapshot.substring(CHAT_WINDOW_CONTEXT.length())); }
    catch (NumberFormatException invalid) { return 0; }
  }

  public String getDocumentLabel(EurekaTasksDtos.Principal principal, int tableId, int recordId, int windowId) {
    requirePrincipal(principal);
    // Returns "General" without validation when no record is given.
    if (tableId <= 0 || recordId <= 0) return "General";
    // Validation runs against the principal's own source client rather than a ticket's client.
    validateDocument(principal, principal.sourceClientId, tableId, recordId, windowId);
    return documentReference(principal, tableId, recordId, windowId).label;
  }

/*
 * Chat ticket attachments are stored and served here, along with listings of chat tickets for an
 * inbox and for a requester. Writes run in their own Trx: the ticket is locked, editability and
 * ownership are checked, and then the database row and the file on disk are written or retired
 * together. Reads first check ticket access, then join attachment, message, conversation and
 * ticket rows under an AccessScope SQL fragment. Content is read from the Content column or,
 * failing that, from the stored RelativePath, with a check that the path's company matches the
 * ticket's source client. Ticket change events fire only after a write has committed.
 */

	/**
	 * Agrega un archivo adjunto a un mensaje de chat propio ya guardado.
	 * Si el chat estaba cerrado y quien adjunta no es soporte, lo reabre.
	 */
	public void addChatAttachment(EurekaTasksDtos.Principal principal, int ticketId, String clientMessageKey,
		String fileName, String contentType, byte[] content)
	{
		// Access is checked before the transaction opens and again inside it by lockTicketAccess,
		// which takes the lock that the limit checks below rely on.
		requirePrincipal(principal);
		validateTicketAccess(principal, ticketId, null);
		// The client key is the only way to find the caller's own message, so a blank key is
		// refused before any upload validation or I/O.
		if (blank(clientMessageKey))
			throw new IllegalArgumentException("Falta la clave del mensaje para adjuntar archivos");
		EurekaTasksAttachmentPolicy.ValidatedAttachment validated =
			EurekaTasksAttachmentPolicy.validateUpload(fileName, contentType, content);
		// From here on, the policy's normalized name and type are used instead of the raw
		// arguments, both for storage and for the row.
		fileName = validated.fileName;
		String type = validated.contentType;
		String trxName = Trx.createTrxName("EKTChatImage");
		Trx trx = Trx.get(trxName, true);
		// Stays null until a file is written; the catch block deletes the file only when this has
		// been set.
		Path saved = null;
		try
		{
			lockTicketAccess(principal, ticketId, trxName);
			// The FOR UPDATE row lock serializes concurrent uploads to the same ticket, so the
			// count and size checks below see a stable total.
			String state = DB.getSQLValueString(trxName,
				"SELECT ResolutionState FROM EKT_Ticket WHERE EKT_Ticket_ID=? FOR UPDATE",
				ticketId);
			if ("FINISHED".equals(state))
				throw new IllegalStateException("El chat está terminado y es de solo lectura");
			// Matches only an active message in this ticket whose author is the caller; a message
			// from another user yields no id and is refused.
			int messageId = DB.getSQLValue(trxName,
				"SELECT m.EKT_ChatMessage_ID FROM EKT_ChatMessage m "
					+ "JOIN EKT_Conversation c ON c.EKT_Conversation_ID=m.EKT_Conversation_ID "
					+ "WHERE c.EKT_Ticket_ID=? AND m.ClientMessageKey=? AND m.Author_AD_User_ID=? "
					+ "AND m.IsActive='Y'", ticketId, clientMessageKey, principal.adUserId);
			if (messageId <= 0)
				throw new SecurityException("No se encontró el mensaje propio para adjuntar el archivo");
			int sourceClientId = DB.getSQLValue(trxName,
				"SELECT Source_AD_Client_ID FROM EKT_Ticket WHERE EKT_Ticket_ID=?", ticketId);
			// A retry that re-sends the same name and bytes for the message commits without
			// writing anything, so the call is idempotent.
			if (hasSameAttachment(messageId, truncate(fileName, 255), content, sourceClientId, trxName))
			{
				trx.commit(true);
				return;
			}
			// Las comprobaciones de limites ocurren despues del candado del Ticket.
			if (DB.getSQLValueEx(trxName,
				"SELECT COUNT(*) FROM EKT_ChatAttachment "
					+ "WHERE EKT_ChatMessage_ID=? AND IsActive='Y'", messageId) >= 10)
				throw new IllegalArgumentException("Puedes adjuntar hasta diez archivos por mensaje");
			int savedBytes = DB.getSQLValueEx(trxName,
				"SELECT COALESCE(SUM(FileSize),0)::integer FROM EKT_ChatAttachment "
					+ "WHERE EKT_ChatMessage_ID=? AND IsActive='Y'", messageId);
			// The long cast keeps the sum from overflowing int. Example: 40 MiB already saved plus
			// a 12 MiB upload gives 54525952, which is over 52428800 (50 MiB), so it is refused.
			if (savedBytes + (long) content.length > 52428800L)
				throw new IllegalArgumentException("Los adjuntos del mensaje superan 50 MiB");
			// A client upload to a CLOSED chat reopens it within the same transaction, so the
			// reopen rolls back if the insert fails; support uploads leave the state as it is.
			if ("CLOSED".equals(state) && !principal.isSupport())
				reopenChatInternal(principal, ticketId, "Archivo enviado por el cliente", trxName);
			// The table and record of the ticket's first active link, by lowest link id, are
			// passed to storage; a ticket with no link gives 0 for both.
			int tableId = DB.getSQLValue(trxName,
				"SELECT COALESCE((SELECT l.AD_Table_ID FROM EKT_TicketLink l "
					+ "WHERE l.EKT_Ticket_ID=t.EKT_Ticket_ID AND l.IsActive='Y' "
					+ "ORDER BY l.EKT_TicketLink_ID LIMIT 1),0) "
					+ "FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=?", ticketId);
			int recordId = DB.getSQLValue(trxName,
				"SELECT COALESCE((SELECT l.Record_ID FROM EKT_TicketLink l "
					+ "WHERE l.EKT_Ticket_ID=t.EKT_Ticket_ID AND l.IsActive='Y' "
					+ "ORDER BY l.EKT_TicketLink_ID LIMIT 1),0) "
					+ "FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=?", ticketId);
			// The file is written before the row is inserted, so a failed insert or commit leaves
			// a file on disk, which the catch block removes.
			EurekaTasksFileStorage.StoredFile location = EurekaTasksFileStorage.store(
				sourceClientId, tableId, recordId, fileName, type, content);
			saved = location.absolutePath;
			String sql = "INSERT INTO EKT_ChatAttachment(EKT_ChatAttachment_ID,"
				+ "AD_Client_ID,AD_Org_ID,EKT_ChatMessage_ID,FileName,ContentType,FileSize,"
				+ "RelativePath,IsActive,Created,CreatedBy,Updated,UpdatedBy) "
				+ "VALUES(nextval('ekt_chatattachment_seq'),0,0,?,?,?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
			try (PreparedStatement ps = DB.prepareStatement(sql, trxName))
			{
				ps.setInt(1, messageId);
				ps.setString(2, truncate(fileName, 255));
				ps.setString(3, type);
				// FileSize records the byte length actually received; later limit checks and
				// preview budgets add up this column.
				ps.setInt(4, content.length);
				ps.setString(5, location.relativePath);
				ps.setInt(6, principal.adUserId);
				ps.setInt(7, principal.adUserId);
				ps.executeUpdate();
			}
			trx.commit(true);
			// The event fires only after a successful commit, so listeners never see an
			// uncommitted attachment.
			EurekaTasksEvents.changed(ticketId);
		}
		catch (Exception e)
		{
			trx.rollback();
			// If cleanup fails, that error is attached to the original exception as suppressed, so
			// the original cause is the one thrown.
			if (saved != null)
			{
				try { Files.deleteIfExists(saved); }
				catch (Exception cleanupFailure) { e.addSuppressed(cleanupFailure); }
			}
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			// Checked exceptions such as SQL or I/O failures reach callers as
			// IllegalStateException; runtime ones are rethrown unchanged.
			throw new IllegalStateException("No fue posible guardar el archivo", e);
		}
		finally
		{
			trx.close();
		}
	}

	/** Retira un adjunto de un chat editable; solo su autor o soporte pueden hacerlo. */
	public void removeChatAttachment(EurekaTasksDtos.Principal principal, int ticketId, int attachmentId)
	{
		requirePrincipal(principal);
		String trxName = Trx.createTrxName("EKTAttachmentRemove");
		Trx trx = Trx.get(trxName, true);
		try
		{
			// The ticket lock is taken before the writable check and the attachment lookup, which
			// keeps removals ordered with uploads on the same ticket.
			lockTicketAccess(principal, ticketId, trxName);
			requireWritableTicket(ticketId, trxName);
			// FOR UPDATE OF a locks only the attachment row, so a concurrent removal of the same
			// attachment waits and then sees IsActive='N'.
			String sql = "SELECT a.CreatedBy FROM EKT_ChatAttachment a "
				+ "JOIN EKT_ChatMessage m ON m.EKT_ChatMessage_ID=a.EKT_ChatMessage_ID "
				+ "JOIN EKT_Conversation c ON c.EKT_Conversation_ID=m.EKT_Conversation_ID "
				+ "WHERE a.EKT_ChatAttachment_ID=? AND c.EKT_Ticket_ID=? "
				+ "AND a.AD_Client_ID=0 AND m.AD_Client_ID=0 AND c.AD_Client_ID=0 "
				+ "AND a.IsActive='Y' AND m.IsActive='Y' AND c.IsActive='Y' FOR UPDATE OF a";
			int author = DB.getSQLValueEx(trxName, sql, attachmentId, ticketId);
			// A negative result, which covers no matching active attachment in this ticket, is
			// refused just like an author who is not the caller; support may remove any author's
			// file.
			if (author < 0 || (!principal.isSupport() && author != principal.adUserId))
				throw new SecurityException("No tienes permiso para eliminar este adjunto.");
			// A soft delete: the row is hidden and its inline Content cleared, while the file on
			// disk is left for the cleanup step after commit.
			DB.executeUpdateEx("UPDATE EKT_ChatAttachment SET IsActive='N',Content=NULL,"
				+ "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_ChatAttachment_ID=?",
				new Object[] {principal.adUserId, attachmentId}, trxName);
			trx.commit(true);
		}
		catch (Exception failure)
		{
			trx.rollback();
			if (failure instanceof RuntimeException)
				throw (RuntimeException) failure;
			throw new IllegalStateException("No se pudo eliminar el adjunto.", failure);
		}
		finally
		{
			trx.close();
		}
		try
		{
			// Runs after the transaction closes, so a failed physical cleanup cannot roll back the
			// hidden state of the attachment.
			EurekaTasksAttachmentRetentionService.cleanupRemovedAttachment(attachmentId);
		}
		catch (Exception failure)
		{
			// El adjunto ya está oculto; solo queda pendiente la limpieza física.
			LOG.log(Level.WARNING, "Limpieza física pendiente del adjunto Tasks "
				+ attachmentId, failure);
		}
		// Fires even when physical cleanup failed, since the attachment is already hidden from
		// listings.
		EurekaTasksEvents.changed(ticketId);
	}

	public List<Map<String, Object>> listChatAttachments(EurekaTasksDtos.Principal principal, int ticketId,
		int messageId)
	{
		// One message with full content; a message with no active attachments yields an empty
		// list, not null.
		return listChatAttachmentsByMessage(principal, ticketId, Collections.singletonList(messageId), true)
			.getOrDefault(messageId, Collections.emptyList());
	}

	public Map<Integer, List<Map<String, Object>>> listChatAttachmentsByMessage(
		EurekaTasksDtos.Principal principal, int ticketId, List<Integer> messageIds, boolean includeContent)
	{
		// Full listing mode: with includeContent, every row's bytes are loaded, and a file that
		// cannot be read makes the whole call fail.
		return listChatAttachmentRows(principal, ticketId, messageIds, includeContent, false);
	}

	/** Lista los adjuntos de los mensajes cargando solo el contenido de imágenes
	 * pequeñas como vista previa. */
	public Map<Integer, List<Map<String, Object>>> listChatAttachmentPreviews(
		EurekaTasksDtos.Principal principal, int ticketId, List<Integer> messageIds, boolean includeImages)
	{
		// Preview mode: only small images receive content, and a file that cannot be read drops
		// that one preview instead of failing the call.
		return listChatAttachmentRows(principal, ticketId, messageIds, includeImages, true);
	}

	private Map<Integer, List<Map<String, Object>>> listChatAttachmentRows(
		EurekaTasksDtos.Principal principal, int ticketId, List<Integer> messageIds, boolean includeContent,
		boolean previewsOnly)
	{
		requirePrincipal(principal);
		validateTicketAccess(principal, ticketId, null);
		// Presupuesto total de bytes de vistas previas por llamada.
		long remainingPreviewBytes = 20971520L;
		Map<Integer, List<Map<String, Object>>> grouped =
			new LinkedHashMap<Integer, List<Map<String, Object>>>();
		// Duplicates and non-positive ids are dropped while first-seen order is kept, so each
		// message appears at most once in the IN list.
		Set<Integer> unique = new LinkedHashSet<Integer>();
		if (messageIds != null)
			for (Integer id : messageIds)
				if (positive(id))
					unique.add(id);
		List<Integer> ids = new ArrayList<Integer>(unique);
		// Una consulta por lote une ticket, mensaje y adjunto con el alcance de acceso.
		AccessScope scope = ticketScope(principal, "t");
		// Batches of 500 ids cap the number of IN placeholders per statement; 1200 ids run as 500,
		// 500 and 200.
		for (int from = 0; from < ids.size(); from += 500)
		{
			List<Integer> batch = ids.subList(from, Math.min(ids.size(), from + 500));
			// Parameter order matches the SQL: ticket id, then the batch ids, then the scope
			// parameters that follow the final AND.
			List<Object> params = new ArrayList<Object>();
			params.add(ticketId);
			params.addAll(batch);
			Collections.addAll(params, scope.params);
			String placeholders = String.join(",", Collections.nCopies(batch.size(), "?"));
			String sql = "SELECT a.EKT_ChatAttachment_ID AS id,a.EKT_ChatMessage_ID AS messageid,"
				+ "a.FileName AS filename,a.ContentType AS contenttype,"
				+ (includeContent && !previewsOnly ? "a.Content" : "NULL")
				+ " AS content,a.FileSize AS filesize,a.CreatedBy AS createdby,"
				+ "a.RelativePath AS relativepath,t.Source_AD_Client_ID AS sourceclientid "
				+ "FROM EKT_ChatAttachment a "
				+ "JOIN EKT_ChatMessage m ON m.EKT_ChatMessage_ID=a.EKT_ChatMessage_ID "
				+ "JOIN EKT_Conversation c ON c.EKT_Conversation_ID=m.EKT_Conversation_ID "
				+ "JOIN EKT_Ticket t ON t.EKT_Ticket_ID=c.EKT_Ticket_ID "
				+ "WHERE c.EKT_Ticket_ID=? AND m.EKT_ChatMessage_ID IN (" + placeholders + ") "
				+ "AND a.IsActive='Y' AND m.IsActive='Y' AND c.IsActive='Y' "
				+ "AND t.AD_Client_ID=0 AND t.IsActive='Y' AND " + scope.sql
				+ " ORDER BY a.EKT_ChatMessage_ID,a.EKT_ChatAttachment_ID";
			List<Map<String, Object>> rows = query(sql, params.toArray());
			if (includeContent && !previewsOnly)
				loadAttachmentContent(rows);
			if (includeContent && previewsOnly)
			{
				List<Map<String, Object>> previews = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> row : rows)
				{
					// A missing or non-numeric FileSize becomes -1, which fails the size > 0 test,
					// so such rows are never previewed.
					long size = row.get("filesize") instanceof Number
						? ((Number) row.get("filesize")).longValue() : -1L;
					if (string(row.get("contenttype")).startsWith("image/")
						&& size > 0L && size <= 5242880L
						&& size <= remainingPreviewBytes)
					{
						previews.add(row);
						remainingPreviewBytes -= size;
					}
				}
				if (!previews.isEmpty())
				{
					List<Object> previewIds = new ArrayList<Object>();
					for (Map<String, Object> row : previews)
						previewIds.add(row.get("id"));
					String previewSlots = String.join(",", Collections
						.nCopies(previewIds.size(), "?"));
					// This second query is limited to ids taken from rows already filtered by
					// ticket and scope.
					List<Map<String, Object>> blobs = query("SELECT EKT_ChatAttachment_ID AS id,"
						+ "Content AS content FROM EKT_ChatAttachment WHERE "
						+ "EKT_ChatAttachment_ID IN (" + previewSlots + ")", previewIds.toArray());
					Map<Integer, Object> contentById = new HashMap<Integer, Object>();
					for (Map<String, Object> blob : blobs)
						contentById.put(((Number) blob.get("id")).intValue(), blob.get("content"));
					for (Map<String, Object> row : previews)
						row.put("content", contentById.get(((Number) row.get("id")).intValue()));
					for (Map<String, Object> row : previews)
					{
						try
						{
							// Each row is loaded on its own, so that a bad stored path removes
							// only that row's content.
							loadAttachmentContent(Collections.singletonList(row));
						}
						catch (RuntimeException unavailable)
						{
							// Una ruta inválida invalida solo la vista previa, no el historial.
							row.remove("content");
							LOG.log(Level.WARNING, "No se pudo cargar la vista previa del adjunto "
								+ row.get("id"), unavailable);
						}
					}
				}
			}
			for (Map<String, Object> row : rows)
			{
				// Rows come ordered by message and then attachment id, so each message's list
				// keeps attachment order, and the LinkedHashMap keeps messages in first-seen
				// order.
				int id = ((Number) row.get("messageid")).intValue();
				grouped.computeIfAbsent(id, key -> new ArrayList<Map<String, Object>>()).add(row);
			}
		}
		return grouped;
	}

	public Map<String, Object> getChatAttachment(EurekaTasksDtos.Principal principal, int ticketId,
		int attachmentId)
	{
		requirePrincipal(principal);
		validateTicketAccess(principal, ticketId, null);
		List<Map<String, Object>> rows = query("SELECT a.EKT_ChatAttachment_ID AS id,a.FileName AS filename,"
			+ "a.ContentType AS contenttype,a.Content AS content,a.RelativePath AS relativepath,"
			+ "t.Source_AD_Client_ID AS sourceclientid "
			+ "FROM EKT_ChatAttachment a "
			+ "JOIN EKT_ChatMessage m ON m.EKT_ChatMessage_ID=a.EKT_ChatMessage_ID "
			+ "JOIN EKT_Conversation c ON c.EKT_Conversation_ID=m.EKT_Conversation_ID "
			+ "JOIN EKT_Ticket t ON t.EKT_Ticket_ID=c.EKT_Ticket_ID "
			+ "WHERE a.EKT_ChatAttachment_ID=? AND t.EKT_Ticket_ID=? "
			+ "AND a.IsActive='Y' AND m.IsActive='Y' AND c.IsActive='Y' "
			+ "AND t.IsActive='Y' AND t.AD_Client_ID=0", attachmentId, ticketId);
		// Zero rows, meaning inactive or outside this ticket, are reported as an access error
		// rather than not found.
		if (rows.size() != 1)
			throw new SecurityException("El archivo no pertenece a una conversación accesible");
		loadAttachmentContent(rows);
		Map<String, Object> result = rows.get(0);
		Object content = result.get("content");
		if (!(content instanceof byte[]))
			throw new IllegalStateException("El archivo adjunto no está disponible");
		// Name and type are re-validated against the stored bytes, and the normalized values
		// replace the stored ones in the result.
		EurekaTasksAttachmentPolicy.ValidatedAttachment valid =
			EurekaTasksAttachmentPolicy.validate(string(result.get("filename")),
				string(result.get("contenttype")), (byte[]) content);
		result.put("filename", valid.fileName);
		result.put("contenttype", valid.contentType);
		return result;
	}

	private void loadAttachmentContent(List<Map<String, Object>> rows)
	{
		for (Map<String, Object> row : rows)
		{
			// Rows that already hold bytes, or that have no stored path, are left as they are; a
			// path-less row with no inline content keeps a null content.
			if (row.get("content") instanceof byte[] || blank(string(row.get("relativepath"))))
				continue;
			try
			{
				int clientId = ((Number) row.get("sourceclientid")).intValue();
				String relative = string(row.get("relativepath"));
				String normalized = relative.replace('\\', '/');
				int storageClientId = clientId;
				// A path such as Task/1000000/f.png carries its company as the second segment,
				// which must equal the ticket's source client; a path with only two segments falls
				// back to the ticket's client.
				if (normalized.startsWith("Task/"))
				{
					String[] parts = normalized.split("/", 3);
					if (parts.length == 3)
					{
						try { storageClientId = Integer.parseInt(parts[1]); }
						catch (NumberFormatException invalid)
						{
							throw new SecurityException("La compañía del archivo adjunto no es válida");
						}
					}
				}
				if (storageClientId != clientId)
					throw new SecurityException("El archivo adjunto pertenece a otra compañía");
				// Task/ paths go through file storage; any other path is resolved by the legacy
				// lookup with the raw, unnormalized string.
				Path file = normalized.startsWith("Task/")
					? EurekaTasksFileStorage.resolve(storageClientId, normalized)
					: legacyAttachmentFile(clientId, relative);
				// Files over 25 MiB (26214400) or that are not regular files are refused instead
				// of being read into memory.
				if (!Files.isRegularFile(file) || Files.size(file) > 26214400L)
					throw new SecurityException("Ruta o tamaño de adjunto inválido");
				row.put("content", Files.readAllBytes(file));
			}
			catch (Exception e)
			{
				// Every failure, including the company checks above, reaches callers as
				// IllegalStateException with the cause attached.
				throw new IllegalStateException("No fue posible recuperar el archivo adjunto", e);
			}
		}
	}

	public List<Map<String, Object>> listChatInbox(EurekaTasksDtos.Principal principal, String filter,
		int clientId, int offset, int limit)
	{
		requirePrincipal(principal);
		// A blank filter defaults to OPEN; other values are trimmed and uppercased with ROOT, so "
		// closed " becomes CLOSED.
		String selected = blank(filter) ? "OPEN" : filter.trim().toUpperCase(Locale.ROOT);
		if (!"ALL".equals(selected) && !"PENDING".equals(selected)
			&& !"OPEN".equals(selected)
			&& !"IN_PROGRESS".equals(selected)
			&& !"CLOSED".equals(selected)
			&& !"FINISHED".equals(selected))
			throw new IllegalArgumentException("Filtro de chat inválido");
		// A clientId of 0 or less means no company filter; a positive one must be the caller's own
		// company unless the caller can view all clients.
		if (clientId > 0 && !principal.canViewAllClients && clientId != principal.sourceClientId)
			throw new SecurityException("No puede consultar chats de otra compañía");
		AccessScope scope = ticketScope(principal, "t");
		List<Object> parameters = new ArrayList<Object>();
		// Scope parameters come first because scope.sql is the first placeholder-bearing part of
		// the WHERE clause, followed by clientId and the status.
		for (Object value : scope.params)
			parameters.add(value);
		StringBuilder where = new StringBuilder(" WHERE t.AD_Client_ID=0 AND t.TicketType='CHAT' "
			+ "AND t.IsActive='Y' AND ").append(scope.sql);
		if (clientId > 0)
		{
			where.append(" AND t.Source_AD_Client_ID=?");
			parameters.add(clientId);
		}
		if ("PENDING".equals(selected))
			where.append(" AND s.Value='OPEN' AND ").append(pendingChatSql("t"));
		else if (!"ALL".equals(selected))
		{
			where.append(" AND s.Value=?");
			parameters.add(selected);
		}
		int safeOffset = Math.max(0, offset);
		// El filtro ALL se limita a los 30 chats más recientes.
		if ("ALL".equals(selected) && safeOffset >= 30)
			return new ArrayList<Map<String, Object>>();
		// Example for ALL: offset 25 with limit 10 gives min(10, 30-25) = 5 rows, so paging never
		// goes past the 30th chat. Other filters are capped at 100 rows.
		int safeLimit = "ALL".equals(selected)
			? Math.min(Math.max(1, limit), 30 - safeOffset)
			: Math.min(Math.max(1, limit), 100);
		// Only PENDING and OPEN join the pending subquery, so every other filter returns a typed
		// null for oldestpendingat.
		String pendingAt = "PENDING".equals(selected)
			|| "OPEN".equals(selected)
			? "pending.pendingat" : "NULL::timestamp";
		String sql = "SELECT t.EKT_Ticket_ID AS id,t.TicketNo AS code,t.Title AS title,"
			+ "t.ResolutionState AS state,t.ContextTitle AS contexttitle,t.Source_AD_Client_ID AS sourceclientid,"
			+ "c.Name AS clientname,COALESCE(u.Name,t.RequesterName,'Cliente') AS requestername,"
			+ "COALESCE(lm.created,t.Updated) AS lastactivity,lm.body AS lastbody,t.Description AS previewbody,"
			+ pendingAt + " AS oldestpendingat,"
			+ "attention.isunopened AS isunopened,attention.awaitinghuman AS awaitinghuman,"
			+ "(t.ResolutionState<>'FINISHED' AND (attention.isunopened OR attention.awaitinghuman)) "
			+ "AS needsattention,"
			+ (principal.isSupport() ? "(t.IsActive='Y')" : "FALSE") + " AS canfinish "
			+ "FROM EKT_Ticket t "
			+ "JOIN EKT_Status s ON s.EKT_Status_ID=t.EKT_Status_ID AND s.AD_Client_ID=0 "
			+ "JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
			+ "LEFT JOIN AD_User u ON u.AD_User_ID=t.RequesterUser_ID "
			+ "LEFT JOIN LATERAL (SELECT m.BodyText AS body,m.Created AS created "
			+ "FROM EKT_Conversation cv JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=cv.EKT_Conversation_ID "
			+ "WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND cv.IsActive='Y' AND m.IsActive='Y' "
			+ "ORDER BY m.Created DESC,m.EKT_ChatMessage_ID DESC LIMIT 1) lm ON true "
			+ EurekaTasksHumanAttentionSql.flagsJoin("t", "attention")
			+ ("PENDING".equals(selected)
				? oldestPendingClientJoin("t", "pending")
				: ("OPEN".equals(selected)
					? oldestPendingClientJoin("t", "pending", true) : ""))
			+ where
			+ " ORDER BY COALESCE(lm.created,t.Updated) DESC,t.EKT_Ticket_ID DESC LIMIT "
			+ safeLimit + " OFFSET " + safeOffset;
		return query(sql, parameters.toArray());
	}

	/** Obtiene el chat abierto, en curso o cerrado más reciente del usuario solicitante. */
	public int latestOwnedOpenOrResolvedChat(EurekaTasksDtos.Principal principal)
	{
		requirePrincipal(principal);
		AccessScope scope = ticketScope(principal, "t");
		List<Object> parameters = new ArrayList<Object>();
		// The requester id is bound first because its placeholder comes before scope.sql in the
		// WHERE clause.
		parameters.add(principal.adUserId);
		for (Object value : scope.params)
			parameters.add(value);
		// Ordena por el último mensaje activo o, si no hay, por la actualización del Ticket.
		String sql = "SELECT t.EKT_Ticket_ID AS id FROM EKT_Ticket t "
			+ "JOIN EKT_Status s ON s.EKT_Status_ID=t.EKT_Status_ID AND s.AD_Client_ID=0 "
			+ "WHERE t.AD_Client_ID=0 AND t.TicketType='CHAT' AND t.IsActive='Y' "
			+ "AND t.RequesterUser_ID=? AND s.Value IN ('OPEN','IN_PROGRESS','CLOSED') "
			+ "AND " + scope.sql + " "
			+ "ORDER BY COALESCE((SELECT m.Created FROM EKT_Conversation cv "
			+ "JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=cv.EKT_Conversation_ID "
			+ "WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND cv.IsActive='Y' AND m.IsActive='Y' "
			+ "ORDER BY m.Created DESC,m.EKT_ChatMessage_ID DESC LIMIT 1),t.Updated) DESC,"
			+ "t.EKT_Ticket_ID DESC LIMIT 1";
		List<Map<String, Object>> rows = query(sql, parameters.toArray());
		// Returns 0 when the user has no active chat in OPEN, IN_PROGRESS or CLOSED state.
		return rows.isEmpty() ? 0 : number(rows.get(0).get("id"));
	}

	public List<Map<String, Object>> listOwnOpenChats(EurekaTasksDtos.Principal principal, int limit)
	{
		// Delegates with 0 as the second argument.
		return listOwnOpenChats(principal, 0, limit);
	}

/*
 * Builds and runs PostgreSQL queries that list chat and request tickets for a principal, returning
 * raw row maps or attention DTOs. Every public method first validates the principal, then asks
 * ticketScope for an access fragment against alias t and appends its SQL to the WHERE clause.
 * Because the placeholders are positional, each method assembles its parameter array in the exact
 * order the ? marks appear in the final text. The attention methods share one base query from
 * attentionBase and wrap it in a WITH clause, so counts, paged rows and the review list filter one
 * common row shape.
 */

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
                + "LEFT JOIN EKT_Status s ON s.EKT_Status_ID=t.EKT_Status_ID AND s.AD_Client_ID=0 "
                + EurekaTasksHumanAttentionSql.flagsJoin("t", "attention") + "WHERE t.AD_Client_ID=0 AND t.TicketType='CHAT' AND "
                + ("IN_PROGRESS".equals(state) ? "s.Value=?" : "t.ResolutionState=?") + " AND t.IsActive='Y' AND " + scope.sql + " ";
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

/*
 * Runs the ticket-resolution and Gmail workflows for the ticket tables and turns attention-list
 * filters into SQL fragments. Chats move from OPEN to CLOSED, set by support, and then to
 * FINISHED, set by the client or by support in one step; reopening moves them back. Each public
 * mutating method opens its own named Trx, locks or checks ticket access, writes rows and events,
 * then commits. Only after the commit does it call EurekaTasksEvents.changed. On failure it rolls
 * back, deletes any attachment files already written, and rethrows.
 */
/**
 * Holds no fields, so every method depends only on its arguments and the database.
 */

  /**
   * Only support may close; the work and the CONSULTANT reason are passed to changeResolution.
   */
  public void closeChat(EurekaTasksDtos.Principal principal, int ticketId) {
    requireSupport(principal);
    changeResolution(
        principal, ticketId, "CLOSED", "CONSULTANT", "Chat marcado como resuelto por soporte");
  }

  /**
   * The client-side confirmation: support principals are refused, and the chat must already be
   * CLOSED.
   */
  public void finishChat(EurekaTasksDtos.Principal principal, int ticketId) {
    requirePrincipal(principal);
    if (principal.isSupport())
      throw new SecurityException("La confirmación final corresponde al cliente");
    validateTicketAccess(principal, ticketId, null);
    // Passes only when the ticket matches and the caller is its requester or an active participant
    // with a FirstParticipatedAt set. Any count other than 1 is refused.
    if (DB.getSQLValue(null, "SELECT COUNT(*) FROM EKT_Ticket t "
        + "WHERE t.EKT_Ticket_ID=? AND (t.RequesterUser_ID=? OR EXISTS "
        + "(SELECT 1 FROM EKT_ChatParticipant p WHERE p.EKT_Ticket_ID=t.EKT_Ticket_ID "
        + "AND p.AD_User_ID=? AND p.FirstParticipatedAt IS NOT NULL AND p.IsActive='Y'))",
        ticketId, principal.adUserId, principal.adUserId) != 1)
      throw new SecurityException("Debes ser el solicitante o participar antes de terminarlo");
    // Read without a transaction; a null state, as for a missing row, also fails this check.
    if (!"CLOSED".equals(
        DB.getSQLValueString(null, "SELECT ResolutionState FROM EKT_Ticket WHERE EKT_Ticket_ID=?",
            ticketId)))
      throw new IllegalStateException(
          "El consultor debe marcar el chat como resuelto antes de terminarlo");
    changeResolution(principal, ticketId, "FINISHED", "CLIENT", "Chat terminado por el cliente");
  }

  /**
   * Lets support take a chat from OPEN or CLOSED straight to FINISHED in one transaction, without
   * waiting for the client.
   */
  public void closeAndFinishChat(EurekaTasksDtos.Principal principal, int ticketId) {
    requireSupport(principal);
    String trxName = Trx.createTrxName("EKTCloseFinish");
    Trx trx = Trx.get(trxName, true);
    try {
      // Access is locked before the state is read, so two concurrent transitions cannot both act
      // on the same old state.
      lockTicketAccess(principal, ticketId, trxName);
      // FOR UPDATE holds the ticket row until commit or rollback.
      String old = DB.getSQLValueString(trxName,
          "SELECT ResolutionState FROM EKT_Ticket WHERE EKT_Ticket_ID=? FOR UPDATE", ticketId);
      if (!"CHAT".equals(DB.getSQLValueString(trxName,
          "SELECT TicketType FROM EKT_Ticket WHERE EKT_Ticket_ID=?", ticketId)))
        throw new IllegalArgumentException("La operación sólo corresponde a chats");
      // Calling again on a finished chat commits and returns with no event and no notification.
      if ("FINISHED".equals(old)) {
        trx.commit(true);
        return;
      }
      // Any other state, null included, is refused.
      if (!"OPEN".equals(old) && !"CLOSED".equals(old))
        throw new IllegalStateException("El estado del chat no permite terminarlo");
      recordCompletionSnapshot(principal, ticketId, trxName);
      int board = DB.getSQLValue(trxName,
          "SELECT EKT_Board_ID FROM EKT_Ticket WHERE EKT_Ticket_ID=?", ticketId);
      // The CLOSED step runs for an OPEN chat, or for a CLOSED one when hasSystemClosure returns
      // false. Example: an OPEN chat gets a CLOSED event (OPEN to CLOSED) and then a FINISHED
      // event (CLOSED to FINISHED). The AutoFinishAt set here is cleared by the next update.
      if ("OPEN".equals(old) || !EurekaTasksChatClosurePolicy.hasSystemClosure(ticketId, trxName)) {
        DB.executeUpdateEx(
            "UPDATE EKT_Ticket SET ResolutionState='CLOSED',EKT_Status_ID=?,ClosedAt=CURRENT_TIMESTAMP,ClosedBy=?,FinishedAt=NULL,FinishedBy=NULL,FinishReason=NULL,ReminderSentAt=NULL,ReminderStatus=NULL,AutoFinishAt=CURRENT_TIMESTAMP+INTERVAL '48 hours',Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=?",
            new Object[] {statusId(board, "CLOSED", trxName), principal.adUserId,
                principal.adUserId, ticketId},
            trxName);
        insertEvent(principal, ticketId, "CLOSED", old, "CLOSED",
            "Chat marcado como resuelto por soporte", trxName);
      }
      // COALESCE keeps a ClosedAt and ClosedBy written earlier, so the original close time and
      // closer survive the finish.
      DB.executeUpdateEx(
          "UPDATE EKT_Ticket SET ResolutionState='FINISHED',EKT_Status_ID=?,ClosedAt=COALESCE(ClosedAt,CURRENT_TIMESTAMP),ClosedBy=COALESCE(ClosedBy,?),FinishedAt=CURRENT_TIMESTAMP,FinishedBy=?,FinishReason='CONSULTANT',AutoFinishAt=NULL,Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=?",
          new Object[] {statusId(board, "FINISHED", trxName), principal.adUserId,
              principal.adUserId, principal.adUserId, ticketId},
          trxName);
      insertEvent(
          principal, ticketId, "FINISHED", "CLOSED", "FINISHED", "Chat terminado por soporte",
          trxName);
      trx.commit(true);
      // Listeners are told only after the commit, so they read committed data.
      EurekaTasksEvents.changed(ticketId);
    } catch (Exception e) {
      trx.rollback();
      // Runtime exceptions keep their type for callers; checked ones are wrapped.
      if (e instanceof RuntimeException)
        throw (RuntimeException) e;
      throw new IllegalStateException("No fue posible terminar el chat", e);
    } finally {
      trx.close();
    }
  }

  /**
   * Access is checked with no transaction, before the reopen transaction starts.
   */
  public void reopenChat(EurekaTasksDtos.Principal principal, int ticketId) {
    requirePrincipal(principal);
    validateTicketAccess(principal, ticketId, null);
    String trxName = Trx.createTrxName("EKTReopen");
    Trx trx = Trx.get(trxName, true);
    try {
      // The same helper reopens a chat when an incoming Gmail reply arrives, so both paths record
      // their reason in the same way.
      reopenChatInternal(principal, ticketId, "Reapertura manual", trxName);
      trx.commit(true);
      EurekaTasksEvents.changed(ticketId);
    } catch (Exception e) {
      trx.rollback();
      if (e instanceof RuntimeException)
        throw (RuntimeException) e;
      throw new IllegalStateException(e);
    } finally {
      trx.close();
    }
  }

  public EurekaTasksDtos.IdResponse ingestGmail(EurekaTasksDtos.Principal principal,
      EurekaTasksDtos.GmailMessageRequest request) {
    // Uses the environment key from the Gmail sync service as the default mailbox environment.
    return ingestGmail(principal, request, EurekaTasksGmailSyncService.environmentKey());
  }

  /**
   * Stores one Gmail message under the ticket and conversation of its thread. A new thread
   * resolves or creates a ticket first. Returns the message id with the ticket id as text, or the
   * existing id with DUPLICATE.
   */
  public EurekaTasksDtos.IdResponse ingestGmail(EurekaTasksDtos.Principal principal,
      EurekaTasksDtos.GmailMessageRequest request, String environment) {
    requireSupport(principal);
    if (blank(environment))
      throw new IllegalArgumentException("El ambiente Gmail es obligatorio");
    if (request == null || blank(request.messageId) || blank(request.threadId)
        || blank(request.subject) || blank(request.direction))
      throw new IllegalArgumentException("messageId, threadId, direction y subject son obligatorios");
    String support = supportAddress(environment);
    // The configured support address must appear in To or Cc; otherwise nothing is stored.
    if (!containsSupportAddress(request.to, support) && !containsSupportAddress(request.cc, support))
      throw new IllegalArgumentException(
          "El mensaje no está dirigido a la casilla de soporte configurada");
    // Normalised before checking, so " in " becomes "IN".
    String direction = request.direction.trim().toUpperCase(Locale.ROOT);
    if (!"IN".equals(direction) && !"OUT".equals(direction))
      throw new IllegalArgumentException("direction debe ser IN u OUT");
    // Checked before the transaction opens, keyed only by the Gmail message id. A repeat delivery
    // returns the stored id and writes nothing.
    int existing = DB.getSQLValue(null,
        "SELECT EKT_GmailMessage_ID FROM EKT_GmailMessage WHERE AD_Client_ID=0 AND GmailMessageId=?",
        request.messageId);
    if (existing > 0)
      return new EurekaTasksDtos.IdResponse(existing, "DUPLICATE");
    String trxName = Trx.createTrxName("EKTGmail");
    Trx trx = Trx.get(trxName, true);
    List<Path> savedFiles = new ArrayList<>();
    try {
      int conversationId = DB.getSQLValue(trxName,
          "SELECT EKT_Conversation_ID FROM EKT_Conversation WHERE AD_Client_ID=0 AND GmailThreadId=? AND IsActive='Y'",
          request.threadId);
      int ticketId;
      // A non-positive id means no active conversation exists for the thread, so one is created
      // here and bound to the resolved ticket.
      if (conversationId <= 0) {
        ticketId = resolveOrCreateGmailTicket(principal, request, trxName);
        conversationId = next("ekt_conversation_seq", trxName);
        String sql = "INSERT INTO EKT_Conversation(EKT_Conversation_ID,AD_Client_ID,AD_Org_ID,"
            + "EKT_Ticket_ID,Channel,GmailThreadId,Subject,IsActive,Created,CreatedBy,Updated,UpdatedBy) "
            + "VALUES(?,0,0,?,'GMAIL',?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
        try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
          ps.setInt(1, conversationId);
          ps.setInt(2, ticketId);
          ps.setString(3, request.threadId);
          ps.setString(4, truncate(request.subject, 500));
          ps.setInt(5, principal.adUserId);
          ps.setInt(6, principal.adUserId);
          ps.executeUpdate();
        }
      } else
        ticketId = DB.getSQLValue(trxName,
            "SELECT EKT_Ticket_ID FROM EKT_Conversation WHERE EKT_Conversation_ID=? AND AD_Client_ID=0",
            conversationId);
      // Both new and existing threads must pass the lock and the writability check before the
      // message row is added.
      lockTicketAccess(principal, ticketId, trxName);
      requireWritableTicket(ticketId, trxName);
      // Only an incoming message reopens a chat, and only one that is CLOSED; outgoing mail and
      // FINISHED chats keep their state.
      if ("IN".equals(direction) && "CLOSED".equals(DB.getSQLValueString(trxName,
          "SELECT ResolutionState FROM EKT_Ticket WHERE EKT_Ticket_ID=?", ticketId)))
        reopenChatInternal(principal, ticketId, "Respuesta recibida por correo", trxName);
      int messageId = next("ekt_gmailmessage_seq", trxName);
      String sql = "INSERT INTO EKT_GmailMessage(EKT_GmailMessage_ID,AD_Client_ID,AD_Org_ID,"
          + "EKT_Conversation_ID,GmailMessageId,GmailThreadId,Direction,FromAddress,ToAddress,"
          + "CcAddress,Subject,BodyText,BodyHtml,BodyFormat,SourceState,MessageDate,IsRead,IsActive,"
          + "Created,CreatedBy,Updated,UpdatedBy) VALUES(?,0,0,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'Y',"
          + "CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
      try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
        ps.setInt(1, messageId);
        ps.setInt(2, conversationId);
        ps.setString(3, request.messageId);
        ps.setString(4, request.threadId);
        ps.setString(5, direction);
        ps.setString(6, truncate(request.from, 320));
        ps.setString(7, join(request.to));
        ps.setString(8, join(request.cc));
        ps.setString(9, truncate(request.subject, 500));
        ps.setString(10, request.bodyText);
        ps.setString(11, request.bodyHtml);
        // The format is HTML whenever an HTML body is present, even if a text body is also
        // present.
        ps.setString(12, blank(request.bodyHtml) ? "TEXT" : "HTML");
        ps.setString(13, "AVAILABLE");
        ps.setTimestamp(14, parseTimestamp(request.messageDate));
        // Incoming mail starts unread ("N"); outgoing mail was written by us, so it is stored as
        // read.
        ps.setString(15, "IN".equals(direction) ? "N" : "Y");
        ps.setInt(16, principal.adUserId);
        ps.setInt(17, principal.adUserId);
        ps.executeUpdate();
      }
      // Every file written is added to savedFiles, so the catch block can remove it; the database
      // rollback does not touch the filesystem.
      persistGmailAttachments(
          principal, ticketId, messageId, request.attachments, savedFiles, trxName);
      // Incoming mail also marks the whole ticket unread.
      if ("IN".equals(direction))
        DB.executeUpdateEx(
            "UPDATE EKT_Ticket SET IsRead='N',Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=? AND AD_Client_ID=0",
            new Object[] {principal.adUserId, ticketId}, trxName);
      insertEvent(principal, ticketId, "GMAIL_MESSAGE", null, request.messageId,
          "Mensaje Gmail " + direction, trxName);
      trx.commit(true);
      EurekaTasksEvents.changed(ticketId);
      return new EurekaTasksDtos.IdResponse(messageId, Integer.toString(ticketId));
    } catch (Exception exception) {
      trx.rollback();
      // A cleanup failure is kept as a suppressed exception, so the original cause stays the one
      // thrown.
      for (Path file : savedFiles)
        try {
          Files.deleteIfExists(file);
        } catch (Exception cleanup) {
          exception.addSuppressed(cleanup);
        }
      // Only argument and security errors keep their type; every other failure, runtime ones
      // included, is wrapped in IllegalStateException.
      if (exception instanceof IllegalArgumentException)
        throw (IllegalArgumentException) exception;
      if (exception instanceof SecurityException)
        throw (SecurityException) exception;
      throw new IllegalStateException("No fue posible registrar el mensaje Gmail", exception);
    } finally {
      trx.close();
    }
  }

  /**
   * Fills in a stored Gmail message from a freshly fetched original and adds any attachments. The
   * message must already belong to the ticket.
   */
  public void enrichGmailMessage(EurekaTasksDtos.Principal principal, int ticketId,
      EurekaTasksDtos.GmailMessageRequest request) {
    requireSupport(principal);
    if (ticketId <= 0 || request == null || blank(request.messageId))
      throw new IllegalArgumentException("El correo original es obligatorio");
    String trxName = Trx.createTrxName("EKTGmailRecover");
    Trx trx = Trx.get(trxName, true);
    List<Path> savedFiles = new ArrayList<>();
    try {
      lockTicketAccess(principal, ticketId, trxName);
      int messageId = -1;
      String existingBodyText = null;
      String existingBodyHtml = null;
      String existingSourceState = null;
      // The message is reached only through an active conversation of this ticket, and FOR UPDATE
      // OF g locks only the message row.
      String sql = "SELECT g.EKT_GmailMessage_ID,g.BodyText,g.BodyHtml,g.SourceState "
          + "FROM EKT_GmailMessage g JOIN EKT_Conversation c "
          + "ON c.EKT_Conversation_ID=g.EKT_Conversation_ID WHERE c.EKT_Ticket_ID=? "
          + "AND c.IsActive='Y' AND g.GmailMessageId=? AND g.IsActive='Y' FOR UPDATE OF g";
      try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
        ps.setInt(1, ticketId);
        ps.setString(2, request.messageId);
        try (ResultSet rs = ps.executeQuery()) {
          if (rs.next()) {
            messageId = rs.getInt(1);
            existingBodyText = rs.getString(2);
            existingBodyHtml = rs.getString(3);
            existingSourceState = rs.getString(4);
          }
        }
      }
      // A message id that exists but sits under another ticket also lands here.
      if (messageId <= 0)
        throw new SecurityException("El correo original no pertenece al requerimiento");
      // && binds tighter than ||. Example: state RECOVERED, stored text "a", request text "b"
      // gives false and no update. State null always gives true.
      boolean changed = !"RECOVERED".equals(existingSourceState)
          || blank(existingBodyText) && !blank(request.bodyText)
          || blank(existingBodyHtml) && !blank(request.bodyHtml);
      // The SQL fills only blank body columns, so existing content is never overwritten. The
      // format switches to HTML only when the stored HTML was blank and the new HTML is not.
      if (changed)
        DB.executeUpdateEx("UPDATE EKT_GmailMessage SET "
            + "BodyText=CASE WHEN NULLIF(BTRIM(BodyText),'') IS NULL THEN ? ELSE BodyText END,"
            + "BodyHtml=CASE WHEN NULLIF(BTRIM(BodyHtml),'') IS NULL THEN ? ELSE BodyHtml END,"
            + "BodyFormat=CASE WHEN NULLIF(BTRIM(BodyHtml),'') IS NULL AND NULLIF(BTRIM(?),'') IS "
            + "NOT NULL THEN 'HTML' ELSE BodyFormat END,SourceState='RECOVERED',"
            + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_GmailMessage_ID=?",
            new Object[] {request.bodyText, request.bodyHtml, request.bodyHtml, principal.adUserId,
                messageId},
            trxName);
      // Attachments are persisted whether or not the body changed, and any new file also counts as
      // a change.
      changed |= persistGmailAttachments(
          principal, ticketId, messageId, request.attachments, savedFiles, trxName);
      // The event is written only when something changed, but the commit and the notification
      // always happen.
      if (changed)
        insertEvent(principal, ticketId, "GMAIL_ORIGINAL_RECOVERED", request.messageId, null,
            "Original Gmail recuperado de forma explícita", trxName);
      trx.commit(true);
      EurekaTasksEvents.changed(ticketId);
    } catch (Exception error) {
      trx.rollback();
      for (Path file : savedFiles)
        try {
          Files.deleteIfExists(file);
        } catch (Exception cleanup) {
          error.addSuppressed(cleanup);
        }
      if (error instanceof RuntimeException)
        throw (RuntimeException) error;
      throw new IllegalStateException("No fue posible recuperar el correo original", error);
    } finally {
      trx.close();
    }
  }

  /**
   * Returns a WHERE fragment over the aliases pending, state and updated. PENDING returns before
   * attentionDate runs, so it adds no parameters. OPEN also keeps pending rows of any date.
   */
  private static String attentionState(EurekaTasksDtos.AttentionFilter filter, List<Object> params) {
    if ("PENDING".equals(filter.state)) return "pending";
    String date = attentionDate(filter, params);
    if ("OPEN".equals(filter.state)) return "state='OPEN' AND (pending OR (" + date + "))";
    if ("CLOSED".equals(filter.state)) return "state='CLOSED' AND (" + date + ")";
    if ("FINISHED".equals(filter.state)) return "state='FINISHED' AND (" + date + ")";
    return "pending OR (" + date + ")";
  }

  /**
   * Appends bind values to params in the same order as the ? marks. Any range other than ALL, 90
   * or CUSTOM falls through to the 60-day window.
   */
  private static String attentionDate(EurekaTasksDtos.AttentionFilter filter, List<Object> params) {
    if ("ALL".equals(filter.dateRange)) return "1=1";
    if ("90".equals(filter.dateRange)) return "updated>=CURRENT_TIMESTAMP-INTERVAL '90 days'";
    if ("CUSTOM".equals(filter.dateRange)) {
      StringBuilder sql = new StringBuilder("1=1");
      if (filter.dateFrom != null) {
        sql.append(" AND updated>=?");
        params.add(filter.dateFrom);
      }
      if (filter.dateTo != null) {
        // dateTo becomes an exclusive bound one calendar day later, in the JVM default time zone.
        // A dateTo at midnight of a day therefore includes every update on that day.
        Calendar nextDay = Calendar.getInstance();
        nextDay.setTimeInMillis(filter.dateTo.getTime());
        nextDay.add(Calendar.DATE, 1);
        sql.append(" AND updated<?");
        params.add(new Timestamp(nextDay.getTimeInMillis()));
      }
      return sql.toString();
    }
    return "updated>=CURRENT_TIMESTAMP-INTERVAL '60 days'";
  }

  /**
   * Edits the given filter in place and returns it; a null becomes a new filter with every default
   * applied.
   */
  private static EurekaTasksDtos.AttentionFilter validateAttentionFilter(
      EurekaTasksDtos.AttentionFilter value) {
    EurekaTasksDtos.AttentionFilter filter =
        value == null ? new EurekaTasksDtos.AttentionFilter() : value;
    filter.type = choice(filter.type, "ALL", new String[] {"ALL", "CHAT", "REQUEST"});
    filter.state = choice(filter.state, "ALL", new String[] {"ALL", "PENDING", "OPEN", "CLOSED",
        "FINISHED"});
    filter.dateRange = choice(filter.dateRange, "60", new String[] {"60", "90", "CUSTOM", "ALL"});
    filter.grouping = choice(filter.grouping, "REQUESTER",
        new String[] {"REQUESTER", "ROLE", "ROLE_TYPE", "STATE", "NONE"});
    filter.order = choice(filter.order, "NEWEST", new String[] {"NEWEST", "OLDEST"});
    // A blank search becomes null; otherwise it is trimmed and cut to 120 characters.
    filter.search = blank(filter.search) ? null : filter.search.trim();
    if (filter.search != null && filter.search.length() > 120)
      filter.search = filter.search.substring(0, 120);
    filter.page = Math.max(0, filter.page);
    // Clamped to 10..100, so 0 becomes 10 and 500 becomes 100.
    filter.pageSize = Math.max(10, Math.min(100, filter.pageSize));
    return filter;
  }

  /**
   * A blank value becomes the fallback; others are trimmed and upper-cased before the match. "
   * chat " becomes "CHAT", and an unknown value such as "X" throws.
   */
  private static String choice(String value, String fallback, String[] allowed) {
    String normalized = blank(value) ? fallback : value.trim().toUpperCase(Locale.ROOT);
    for (String item : allowed)
      if (item.equals(normalized)) return normalized;
    throw new IllegalArgumentException("Filtro de atención inválido");
  }

  /**
   * Reads the lower-case column aliases of one result row. A flag is true only when its value is
   * Boolean.TRUE, so a null or missing column reads as false.
   */
  private static EurekaTasksDtos.AttentionItem attentionItem(Map<String, Object> row) {
    EurekaTasksDtos.AttentionItem item = new EurekaTasksDtos.AttentionItem();
    item.id = number(row.get("id"));
    item.type = string(row.get("type"));
    item.state = string(row.get("state"));
    item.code = string(row.get("code"));
    item.title = string(row.get("title"));
    item.requesterName = string(row.get("requester_name"));
    item.roleName = string(row.get("role_name"));
    item.roleTypeName = string(row.get("role_type_name"));
    item.clientName = string(row.get("client_name"));
    item.contextTitle = string(row.get("context_title"));
    item.lastMessage = string(row.get("last_message"));
    item.updated = (Timestamp) row.get("updated");
    item.pending = Boolean.TRUE.equals(row.get("pending"));
    item.unopened = Boolean.TRUE.equals(row.get("isunopened"));
    item.awaitingHuman = Boolean.TRUE.equals(row.get("awaitinghuman"));
    item.needsAttention = Boolean.TRUE.equals(row.get("needsattention"));
    item.canFinish = Boolean.TRUE.equals(row.get("canfinish"));
    item.unread = number(row.get("unread"));
    return item;
  }

/*
 * Persists ticket data for a support tracker in three areas: Gmail attachments stored against a
 * mail message, a ticket found or created for an incoming mail by matching its sender to a client,
 * and chat messages recorded idempotently under a client-supplied message key. Almost every query
 * and insert runs under the caller's trxName, so sequence draws, rows and the advisory lock commit
 * or roll back together. Chat creation is serialized by a transaction-scoped advisory lock, and
 * replay lookups return the earlier ticket or message when the same key arrives again with the
 * same content. The same key with different content is rejected with an IllegalArgumentException.
 * Files written to storage are appended to the caller's savedFiles list.
 */

	/**
	 * Cap on the summed content length of one message's attachments: 50 × 1024 × 1024 = 52,428,800
	 * bytes. Only attachments that carry content and are not skipped count toward it.
	 */
	private static final long MAX_GMAIL_ATTACHMENT_BYTES = 50L * 1024L * 1024L;

	/**
	 * Checked against the raw list size before null or keyless entries are skipped, so a list of
	 * 11 fails even if several entries would have been ignored.
	 */
	private static final int MAX_GMAIL_ATTACHMENTS_PER_MESSAGE = 10;

	/**
   * Rule matches carry a null user id and user name, while user matches fill both. matchType holds
   * a short text label followed by the rule type or the user name.
   */
  private static final class GmailClientResolution {
    private final String email;
    private final int clientId;
    private final String clientName;
    private final String matchType;
    private final Integer userId;
    private final String userName;

    private GmailClientResolution(final String email, final int clientId, final String clientName,
        final String matchType, final Integer userId, final String userName) {
      this.email = email;
      this.clientId = clientId;
      this.clientName = clientName;
      this.matchType = matchType;
      this.userId = userId;
      this.userName = userName;
    }
  }

	/**
	 * Returns true when at least one attachment row was inserted or updated, and false for a null
	 * or empty list or when every entry was skipped. Rows are keyed by message id plus
	 * OriginalPartKey, which holds the attachment's externalId. An over-limit list throws before
	 * any row is touched.
	 */
	private boolean persistGmailAttachments(EurekaTasksDtos.Principal principal, int ticketId, int gmailMessageId,
			List<EurekaTasksDtos.GmailAttachmentRequest> attachments, List<Path> savedFiles, String trxName) throws Exception {
		if (attachments == null || attachments.isEmpty()) {
			return false;
		}
		if (attachments.size() > MAX_GMAIL_ATTACHMENTS_PER_MESSAGE) {
			throw new IllegalArgumentException("El correo supera el máximo de adjuntos permitido");
		}
		// Stored files are partitioned by the ticket's source client. The table id is passed as
		// null when the lookup yields no positive id.
		int sourceClientId = DB.getSQLValue(trxName, "SELECT Source_AD_Client_ID FROM EKT_Ticket WHERE EKT_Ticket_ID=?",
				ticketId);
		int tableId = DB.getSQLValue(trxName,
				"SELECT AD_Table_ID FROM AD_Table WHERE lower(TableName)='ekt_gmailmessage' AND IsActive='Y' ORDER BY AD_Table_ID LIMIT 1");
		boolean changed = false;
		long totalBytes = 0;
		for (EurekaTasksDtos.GmailAttachmentRequest attachment : attachments) {
			// An entry without an externalId has no key to match an existing row, so it is skipped
			// rather than stored.
			if (attachment == null || blank(attachment.externalId)) {
				continue;
			}
			int existingId = DB.getSQLValue(trxName,
					"SELECT EKT_GmailAttachment_ID FROM EKT_GmailAttachment WHERE EKT_GmailMessage_ID=? AND OriginalPartKey=? AND IsActive='Y'",
					gmailMessageId, attachment.externalId);
			String existingStatus = existingId > 0
					? DB.getSQLValueString(trxName, "SELECT RetrievalStatus FROM EKT_GmailAttachment WHERE EKT_GmailAttachment_ID=?",
							existingId)
					: null;
			// An existing row is rewritten only when shouldRefreshAttachment allows it. Otherwise
			// it is left as is, and the next entry is processed.
			if (existingId > 0 && !shouldRefreshAttachment(existingStatus, attachment.content)) {
				continue;
			}
			// Without content the row is recorded as MISSING and keeps the retrieval error,
			// truncated to 500 characters, with size 0 and no path.
			String status = "MISSING";
			String relativePath = null;
			String error = truncate(attachment.retrievalError, 500);
			long size = 0;
			if (attachment.content != null) {
				// The running total is checked before the file is written. For example, with 30
				// MiB then 25 MiB, the second attachment throws while the first file is already
				// listed in savedFiles.
				totalBytes += attachment.content.length;
				if (totalBytes > MAX_GMAIL_ATTACHMENT_BYTES) {
					throw new IllegalArgumentException("Los adjuntos del correo superan el máximo total permitido");
				}
				EurekaTasksFileStorage.StoredFile file = EurekaTasksFileStorage.store(sourceClientId,
						tableId > 0 ? Integer.valueOf(tableId) : null, gmailMessageId,
						attachment.fileName, attachment.contentType, attachment.content);
				savedFiles.add(file.absolutePath);
				relativePath = file.relativePath;
				size = attachment.content.length;
				status = "AVAILABLE";
				error = null;
			}
			// The update rewrites content metadata and status but keeps the row's OriginalPartKey
			// and creation columns.
			if (existingId > 0) {
				DB.executeUpdateEx(
						"UPDATE EKT_GmailAttachment SET ContentID=?,Disposition=?,FileName=?,ContentType=?,FileSize=?,RelativePath=?,RetrievalStatus=?,LastError=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_GmailAttachment_ID=?",
						new Object[] { truncate(attachment.contentId, 500), truncate(attachment.disposition, 80),
								truncate(attachment.fileName, 255), truncate(attachment.contentType, 255), java.math.BigDecimal.valueOf(size), relativePath, status,
								error, principal.adUserId, existingId },
						trxName);
				changed = true;
			} else {
				int id = next("ekt_gmailattachment_seq", trxName);
				try (PreparedStatement ps = DB.prepareStatement(
						"INSERT INTO EKT_GmailAttachment(EKT_GmailAttachment_ID,AD_Client_ID,AD_Org_ID,EKT_GmailMessage_ID,OriginalPartKey,ContentID,Disposition,FileName,ContentType,FileSize,RelativePath,RetrievalStatus,LastError,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(?,0,0,?,?,?,?,?,?,?,?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)",
						trxName)) {
					ps.setInt(1, id);
					ps.setInt(2, gmailMessageId);
					ps.setString(3, truncate(attachment.externalId, 500));
					ps.setString(4, truncate(attachment.contentId, 500));
					ps.setString(5, truncate(attachment.disposition, 80));
					ps.setString(6, truncate(attachment.fileName, 255));
					ps.setString(7, truncate(attachment.contentType, 255));
					ps.setLong(8, size);
					ps.setString(9, relativePath);
					ps.setString(10, status);
					ps.setString(11, error);
					ps.setInt(12, principal.adUserId);
					ps.setInt(13, principal.adUserId);
					ps.executeUpdate();
					changed = true;
				}
			}
		}
		return changed;
	}

	/**
	 * True only when the stored status is not AVAILABLE, including null, and new bytes are
	 * present. A MISSING row plus content refreshes; an AVAILABLE row never does; a MISSING row
	 * with null content stays as is.
	 */
	static boolean shouldRefreshAttachment(String existingStatus, byte[] recoveredContent) {
		return !"AVAILABLE".equals(existingStatus) && recoveredContent != null;
	}

	/**
	 * A ticketId above zero must name an active ticket in client 0 that the principal may access,
	 * and is returned unchanged. A null or non-positive ticketId instead creates a new ticket from
	 * the sender, subject and body, and logs two events.
	 */
	private int resolveOrCreateGmailTicket(EurekaTasksDtos.Principal principal, EurekaTasksDtos.GmailMessageRequest request,
			String trxName) throws SQLException {
		if (request.ticketId != null && request.ticketId.intValue() > 0) {
			int ticketId = DB.getSQLValue(trxName,
					"SELECT EKT_Ticket_ID FROM EKT_Ticket WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
					request.ticketId.intValue());
			if (ticketId <= 0) {
				throw new IllegalArgumentException("El ticket indicado no existe");
			}
			validateTicketAccess(principal, ticketId, trxName);
			return ticketId;
		}
		GmailClientResolution resolution = resolveGmailClient(principal, request.from, trxName);
		EurekaTasksDtos.TicketRequest ticket = new EurekaTasksDtos.TicketRequest();
		// A request without a board falls back to defaultBoard(). The chosen board is validated
		// before the insert, and its first status becomes the new ticket's status.
		ticket.boardId = request.boardId == null ? defaultBoard() : request.boardId.intValue();
		ticket.sourceClientId = resolution.clientId;
		ticket.title = truncate(request.subject, 255);
		ticket.description = request.bodyText;
		ticket.priority = "MEDIUM";
		ticket.requesterEmail = resolution.email;
		ticket.requesterUserId = resolution.userId;
		ticket.requesterName = resolution.userName;
		validateBoard(ticket.boardId, trxName);
		EurekaTasksDtos.IdResponse created = insertTicket(principal, ticket, ticket.boardId, firstStatus(ticket.boardId),
				resolution.clientId, 0, trxName);
		// The Gmail message id is kept in the creation event, and the resolution event records the
		// email, client name and match type.
		insertEvent(principal, created.id, "CREATED_FROM_GMAIL", null, request.messageId, "Ticket creado desde Gmail", trxName);
		insertEvent(principal, created.id, "CLIENT_RESOLVED_FROM_EMAIL", resolution.email, resolution.clientName,
				"Compañía resuelta mediante " + resolution.matchType, trxName);
		return created.id;
	}

	/**
	 * A matching rule takes precedence over a matching user. With no '@' in the address,
	 * lastIndexOf returns -1 and substring(0) makes the whole address the domain. Throws when
	 * neither a rule nor a user matches.
	 */
	private GmailClientResolution resolveGmailClient(EurekaTasksDtos.Principal principal, String from, String trxName)
			throws SQLException {
		String email = normalizeEmail(from);
		int at = email.lastIndexOf('@');
		String domain = email.substring(at + 1);
		GmailClientResolution user = findGmailUser(email, trxName);
		GmailClientResolution rule = findGmailRule(email, domain, trxName);
		GmailClientResolution resolution = rule != null ? rule : user;
		if (resolution == null) {
			throw new IllegalArgumentException("No existe una regla correo-cliente activa ni un usuario activo para " + email);
		}
		// A principal without canViewAllClients may only create tickets for its own source client,
		// so the check happens before any row is written.
		if (!principal.canViewAllClients && resolution.clientId != principal.sourceClientId) {
			throw new SecurityException("El rol de integración no puede crear tickets para la compañía resuelta");
		}
		// When both match, the rule's client wins and the user is kept only if it belongs to that
		// client. For example, a user in client 11 and a rule for client 12 give client 12 with no
		// requester user.
		if (user != null && rule != null) {
			Integer userId = user.clientId == resolution.clientId ? user.userId : null;
			String userName = userId == null ? null : user.userName;
			return new GmailClientResolution(email, resolution.clientId, resolution.clientName, resolution.matchType, userId,
					userName);
		}
		return resolution;
	}

	/**
	 * Returns the lowest-id active conversation for the ticket and channel. Only when none exists
	 * does it insert one, with a random UUID as its ConversationKey and the subject truncated to
	 * 500 characters.
	 */
	private int ensureMessageConversation(EurekaTasksDtos.Principal principal, int ticketId, String channel, String subject,
			String trxName) throws SQLException {
		int conversationId = DB.getSQLValue(trxName,
				"SELECT EKT_Conversation_ID FROM EKT_Conversation WHERE EKT_Ticket_ID=? AND Channel=? AND IsActive='Y' ORDER BY EKT_Conversation_ID LIMIT 1",
				ticketId, channel);
		if (conversationId > 0) {
			return conversationId;
		}
		conversationId = next("ekt_conversation_seq", trxName);
		try (PreparedStatement ps = DB.prepareStatement(
				"INSERT INTO EKT_Conversation(EKT_Conversation_ID,AD_Client_ID,AD_Org_ID,EKT_Ticket_ID,Channel,ConversationKey,Subject,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(?,0,0,?,?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)",
				trxName)) {
			ps.setInt(1, conversationId);
			ps.setInt(2, ticketId);
			ps.setString(3, channel);
			ps.setString(4, UUID.randomUUID().toString());
			ps.setString(5, truncate(subject, 500));
			ps.setInt(6, principal.adUserId);
			ps.setInt(7, principal.adUserId);
			ps.executeUpdate();
		}
		return conversationId;
	}

	/**
	 * Blocks until no other transaction holds the same key, which is built from user, client and
	 * the first 80 characters of the message key. hashtextextended with seed 0 turns that text
	 * into the bigint the lock function needs.
	 */
	private void lockChatCreation(EurekaTasksDtos.Principal principal, int sourceClientId, String clientMessageKey,
			String trxName) throws SQLException {
		String lockKey = "EKT_CHAT_CREATE:" + principal.adUserId + ":" + sourceClientId + ":"
				+ truncate(clientMessageKey, 80);
		// Transaction-scoped advisory lock, released on commit or rollback
		try (PreparedStatement ps = DB.prepareStatement("SELECT pg_advisory_xact_lock(hashtextextended(?,0))", trxName)) {
			ps.setString(1, lockKey);
			try (ResultSet ignored = ps.executeQuery()) {
				if (ignored.next()) {
					return;
				}
			}
		}
		// Reached only if the lock query returns no row.
		throw new SQLException("No fue posible bloquear la creación del chat");
	}

	/**
	 * Finds this requester's newest active CHAT ticket for the client whose conversation opens
	 * with a message by the same author and key. The opening message is the earliest by Created,
	 * with ties broken by lower id. Returns null when none matches, and throws when the stored
	 * body differs from the trimmed body.
	 */
	private EurekaTasksDtos.IdResponse findInitialChatReplay(EurekaTasksDtos.Principal principal, int sourceClientId,
			String clientMessageKey, String body, String trxName) throws SQLException {
		String sql = "SELECT t.EKT_Ticket_ID,t.TicketNo,m.BodyText FROM EKT_Ticket t "
				+ "JOIN EKT_Conversation c ON c.EKT_Ticket_ID=t.EKT_Ticket_ID AND c.Channel='CHAT' AND c.IsActive='Y' "
				+ "JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=c.EKT_Conversation_ID AND m.IsActive='Y' "
				+ "WHERE t.AD_Client_ID=0 AND t.Source_AD_Client_ID=? AND t.RequesterUser_ID=? "
				+ "AND t.TicketType='CHAT' AND t.IsActive='Y' AND m.Author_AD_User_ID=? AND m.ClientMessageKey=? "
				+ "AND NOT EXISTS (SELECT 1 FROM EKT_ChatMessage firstm WHERE firstm.EKT_Conversation_ID=m.EKT_Conversation_ID "
				+ "AND firstm.IsActive='Y' AND (firstm.Created<m.Created OR (firstm.Created=m.Created AND firstm.EKT_ChatMessage_ID<m.EKT_ChatMessage_ID))) "
				+ "ORDER BY t.EKT_Ticket_ID DESC LIMIT 1";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, sourceClientId);
			ps.setInt(2, principal.adUserId);
			ps.setInt(3, principal.adUserId);
			ps.setString(4, truncate(clientMessageKey, 80));
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				// Stored bodies were trimmed on insert, so trimming here lets a resend with extra
				// whitespace still match.
				if (!body.trim().equals(rs.getString(3))) {
					throw new IllegalArgumentException("La clave del mensaje inicial ya fue utilizada con otro contenido");
				}
				return new EurekaTasksDtos.IdResponse(rs.getInt(1), rs.getString(2));
			}
		}
	}

	/**
	 * Request keys are stored with a "request:" prefix so they stay apart from chat keys. Any
	 * active message carrying the key matches, not only the first. Access is validated before
	 * content is compared.
	 */
	private EurekaTasksDtos.IdResponse findInitialRequestReplay(EurekaTasksDtos.Principal principal, int sourceClientId,
			EurekaTasksDtos.TicketRequest request, String trxName) throws SQLException {
		String sql = "SELECT t.EKT_Ticket_ID,t.TicketNo,t.Title,t.Description FROM EKT_Ticket t "
				+ "JOIN EKT_Conversation c ON c.EKT_Ticket_ID=t.EKT_Ticket_ID AND c.IsActive='Y' "
				+ "JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=c.EKT_Conversation_ID AND m.IsActive='Y' "
				+ "WHERE t.AD_Client_ID=0 AND t.Source_AD_Client_ID=? AND t.RequesterUser_ID=? "
				+ "AND t.TicketType='REQUEST' AND t.IsActive='Y' AND m.Author_AD_User_ID=? AND m.ClientMessageKey=?";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, sourceClientId);
			ps.setInt(2, principal.adUserId);
			ps.setInt(3, principal.adUserId);
			ps.setString(4, "request:" + request.clientRequestKey);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				int ticketId = rs.getInt(1);
				validateTicketAccess(principal, ticketId, trxName);
				// Objects.equals treats two nulls as equal, and no trimming happens here, so any
				// whitespace difference in title or description counts as different content.
				if (!Objects.equals(request.title, rs.getString(3)) || !Objects.equals(request.description, rs.getString(4))) {
					throw new IllegalArgumentException("El requerimiento ya se creó con otro contenido. Revísalo antes de continuar.");
				}
				return new EurekaTasksDtos.IdResponse(ticketId, rs.getString(2));
			}
		}
	}

	/**
	 * Idempotent per conversation and key, with the key truncated to 80 characters. A pre-check
	 * returns the earlier id when the body matches. Otherwise it inserts with ON CONFLICT DO
	 * NOTHING, and a zero row count means another writer got in first, so the row is read back and
	 * compared. A sequence value is used up even when the insert does nothing.
	 */
	private int insertChatMessage(EurekaTasksDtos.Principal principal, int conversationId, String body, String clientMessageKey,
			String bodyFormat, String trxName) throws SQLException {
		String clientKey = truncate(clientMessageKey, 80);
		String normalizedBody = body.trim();
		ExistingChatMessage existing = findChatMessage(conversationId, clientKey, trxName);
		if (existing != null) {
			if (!normalizedBody.equals(existing.body)) {
				throw new IllegalArgumentException("La clave del mensaje ya fue utilizada con otro contenido");
			}
			return existing.id;
		}
		int messageId = next("ekt_chatmessage_seq", trxName);
		// Support principals write as EUREKA and everyone else as CLIENT.
		String authorSide = principal.isSupport() ? "EUREKA" : "CLIENT";
		String sql = "INSERT INTO EKT_ChatMessage(EKT_ChatMessage_ID,AD_Client_ID,AD_Org_ID,EKT_Conversation_ID,Author_AD_User_ID,AuthorName,AuthorSide,ClientMessageKey,BodyText,BodyFormat,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(?,0,0,?,?,?,?,?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?) "
				+ "ON CONFLICT(EKT_Conversation_ID,ClientMessageKey) DO NOTHING";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, messageId);
			ps.setInt(2, conversationId);
			ps.setInt(3, principal.adUserId);
			ps.setString(4, truncate(principal.name, 120));
			ps.setString(5, authorSide);
			ps.setString(6, clientKey);
			ps.setString(7, normalizedBody);
			ps.setString(8, normalizeBodyFormat(bodyFormat));
			ps.setInt(9, principal.adUserId);
			ps.setInt(10, principal.adUserId);
			if (ps.executeUpdate() != 0) {
				return messageId;
			}
			existing = findChatMessage(conversationId, clientKey, trxName);
			if (existing == null) {
				throw new SQLException("No fue posible registrar el mensaje idempotente");
			}
			if (!normalizedBody.equals(existing.body)) {
				throw new IllegalArgumentException("La clave del mensaje ya fue utilizada con otro contenido");
			}
			return existing.id;
		}
	}

	/**
	 * Id and stored body of a message already holding a given key.
	 */
	private static final class ExistingChatMessage {

		final int id;

		final String body;

		ExistingChatMessage(int id, String body) {
			this.id = id;
			this.body = body;
		}
	}

	/**
	 * A blank key returns null at once, so messages sent without a key are never matched as
	 * duplicates here.
	 */
	private ExistingChatMessage findChatMessage(int conversationId, String clientMessageKey, String trxName)
			throws SQLException {
		if (blank(clientMessageKey)) {
			return null;
		}
		String sql = "SELECT EKT_ChatMessage_ID,BodyText FROM EKT_ChatMessage WHERE EKT_Conversation_ID=? AND ClientMessageKey=? AND IsActive='Y' ORDER BY EKT_ChatMessage_ID LIMIT 1";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, conversationId);
			ps.setString(2, clientMessageKey);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? new ExistingChatMessage(rs.getInt(1), rs.getString(2)) : null;
			}
		}
	}

	/**
	 * Updates the participant row first and inserts one only when no active row changed. With
	 * participated set, FirstParticipatedAt is written on insert or filled through COALESCE, so
	 * the first value is never overwritten. LastReadMessage_ID is always set to messageId.
	 */
	private void upsertParticipant(EurekaTasksDtos.Principal principal, int ticketId, int messageId, boolean participated,
			String trxName) {
		int changed = DB.executeUpdateEx(
				"UPDATE EKT_ChatParticipant SET LastReadMessage_ID=?," + (participated
						? "FirstParticipatedAt=COALESCE(FirstParticipatedAt,CURRENT_TIMESTAMP)," : "")
						+ "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=? AND AD_User_ID=? AND IsActive='Y'",
				new Object[] { messageId, principal.adUserId, ticketId, principal.adUserId }, trxName);
		if (changed == 0) {
			DB.executeUpdateEx(
					"INSERT INTO EKT_ChatParticipant(EKT_ChatParticipant_ID,AD_Client_ID,AD_Org_ID,EKT_Ticket_ID,AD_User_ID,LastReadMessage_ID,FirstParticipatedAt,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(nextval('ekt_chatparticipant_seq'),0,0,?,?,?," + (participated ? "CURRENT_TIMESTAMP" : "NULL") + ",'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)",
					new Object[] { ticketId, principal.adUserId, messageId, principal.adUserId, principal.adUserId }, trxName);
		}
	}

	/**
	 * Uses the highest active message id across all the ticket's conversations as the read mark.
	 * It runs with a null trxName, outside any caller transaction. A ticket with no messages
	 * yields 0 and is left untouched.
	 */
	private void markChatRead(EurekaTasksDtos.Principal principal, int ticketId) {
		int last = DB.getSQLValue(null,
				"SELECT COALESCE(MAX(m.EKT_ChatMessage_ID),0) FROM EKT_Conversation c JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=c.EKT_Conversation_ID AND m.IsActive='Y' WHERE c.EKT_Ticket_ID=?",
				ticketId);
		if (last > 0) {
			upsertParticipant(principal, ticketId, last, false, null);
		}
	}

/*
 * Manages the resolution lifecycle of tickets, mainly chats, on top of iDempiere's DB and Trx
 * helpers: open, closed (resolved) and finished (read-only), with each change written to
 * EKT_Ticket and recorded through insertEvent. Row locks taken with SELECT ... FOR UPDATE
 * serialize concurrent changes to one ticket, and every write runs in a transaction named by
 * trxName. Chat attachments are deduplicated by comparing their bytes with rows stored either
 * inline or on disk, and disk paths are confined to the company's storage root. Email senders are
 * mapped to a company through rules (exact email, then domain, then default) or through a matching
 * active user.
 */

  /**
   * Runs in its own transaction: any exception rolls it back, runtime exceptions pass through
   * unchanged and checked ones are wrapped. Listeners are notified only after a successful commit.
   */
  private void changeResolution(final EurekaTasksDtos.Principal principal, final int ticketId, final String state,
      final String reason, final String description) {
    final String trxName = Trx.createTrxName("EKTResolution");
    final Trx trx = Trx.get(trxName, true);
    try {
      lockTicketAccess(principal, ticketId, trxName);
      // The FOR UPDATE lock makes two concurrent callers see the old state one after the other, so
      // both cannot finish or close the same chat.
      final String old =
          DB.getSQLValueString(trxName, "SELECT ResolutionState FROM EKT_Ticket WHERE EKT_Ticket_ID=? FOR UPDATE", ticketId);
      final String type =
          DB.getSQLValueString(trxName, "SELECT TicketType FROM EKT_Ticket WHERE EKT_Ticket_ID=?", ticketId);
      if (!"CHAT".equals(type)) {
        throw new IllegalArgumentException("La operación sólo corresponde a chats");
      }
      // A repeated state commits without writing anything. The exception is a repeated CLOSED when
      // hasSystemClosure is false: that case goes on and rewrites the close with a new ClosedAt,
      // ClosedBy and 48-hour AutoFinishAt.
      if (state.equals(old) && (!"CLOSED".equals(state)
          || EurekaTasksChatClosurePolicy.hasSystemClosure(ticketId, trxName))) {
        trx.commit(true);
        return;
      }
      if ("FINISHED".equals(old)) {
        throw new IllegalStateException("El chat está terminado y es de solo lectura");
      }
      // A client may only finish a chat that is already CLOSED. Any finish, including one by a
      // consultant, also requires a System closure.
      if ("FINISHED".equals(state) && "CLIENT".equals(reason) && !"CLOSED".equals(old)) {
        throw new IllegalStateException("El consultor debe marcar el chat como resuelto antes de terminarlo");
      }
      if ("FINISHED".equals(state)
          && !EurekaTasksChatClosurePolicy.hasSystemClosure(ticketId, trxName)) {
        throw new IllegalStateException("Un usuario de System debe marcar el chat como resuelto antes de terminarlo");
      }
      final int board =
          DB.getSQLValue(trxName, "SELECT EKT_Board_ID FROM EKT_Ticket WHERE EKT_Ticket_ID=?", ticketId);
      final int status = statusId(board, state, trxName);
      // The completion snapshot is recorded inside the same transaction as the state change.
      if ("FINISHED".equals(state)) {
        recordCompletionSnapshot(principal, ticketId, trxName);
      }
      // Placeholders vary by branch and must match the binding below. CLOSED binds state, status,
      // ClosedBy, UpdatedBy and id (5). FINISHED by CONSULTANT adds ClosedBy, FinishedBy and
      // reason (7). FINISHED for another reason binds 6. Any other state binds 4.
      final String sql =
          "UPDATE EKT_Ticket SET ResolutionState=?,EKT_Status_ID=?,"
          + ("CLOSED".equals(state)
              ? "ClosedAt=CURRENT_TIMESTAMP,ClosedBy=?,FinishedAt=NULL,FinishedBy=NULL,FinishReason=NULL,ReminderSentAt=NULL,ReminderStatus=NULL,AutoFinishAt=CASE WHEN TicketType='CHAT' THEN CURRENT_TIMESTAMP+INTERVAL '48 hours' ELSE NULL END,"
              : "FINISHED".equals(state) ? ("CONSULTANT".equals(reason)
                  ? "ClosedAt=COALESCE(ClosedAt,CURRENT_TIMESTAMP),ClosedBy=COALESCE(ClosedBy,?),FinishedAt=CURRENT_TIMESTAMP,"
                      + "FinishedBy=?,FinishReason=?,AutoFinishAt=NULL,"
                  : "FinishedAt=CURRENT_TIMESTAMP,FinishedBy=?,FinishReason=?,AutoFinishAt=NULL,")
              : "")
          + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=?";
      try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
        int p = 1;
        ps.setString(p++, state);
        ps.setInt(p++, status);
        if ("CLOSED".equals(state)) {
          ps.setInt(p++, principal.adUserId);
        } else if ("FINISHED".equals(state)) {
          // The extra binding feeds COALESCE(ClosedBy,?), which exists only in the consultant
          // variant of the SQL.
          if ("CONSULTANT".equals(reason)) {
            ps.setInt(p++, principal.adUserId);
          }
          ps.setInt(p++, principal.adUserId);
          ps.setString(p++, reason);
        }
        ps.setInt(p++, principal.adUserId);
        ps.setInt(p, ticketId);
        ps.executeUpdate();
      }
      // A null previous state is concatenated into the text "null" rather than passed on as null.
      insertEvent(principal, ticketId, state, "" + old, state, description,
          trxName);
      trx.commit(true);
      EurekaTasksEvents.changed(ticketId);
    } catch (Exception e) {
      trx.rollback();
      if (e instanceof RuntimeException)
        throw (RuntimeException) e;
      throw new IllegalStateException("No fue posible cambiar la resolución del chat", e);
    } finally {
      trx.close();
    }
  }

  /**
   * Runs inside the caller's transaction and never commits or rolls back itself. An OPEN chat
   * returns without writing an event.
   */
  private void reopenChatInternal(final EurekaTasksDtos.Principal principal, final int ticketId,
      final String description, final String trxName) throws SQLException {
    lockTicketAccess(principal, ticketId, trxName);
    final String old = DB.getSQLValueString(trxName,
        "SELECT ResolutionState FROM EKT_Ticket WHERE EKT_Ticket_ID=? FOR UPDATE", ticketId);
    if ("FINISHED".equals(old)) {
      throw new IllegalStateException("Un chat terminado es de solo lectura");
    }
    if ("OPEN".equals(old)) {
      return;
    }
    final int board = DB.getSQLValue(trxName,
        "SELECT EKT_Board_ID FROM EKT_Ticket WHERE EKT_Ticket_ID=?", ticketId);
    final String ticketType = DB.getSQLValueString(trxName,
        "SELECT TicketType FROM EKT_Ticket WHERE EKT_Ticket_ID=?", ticketId);
    // Chats reopen to the board status whose Value is OPEN. Other ticket types use the first
    // active non-closed status by SeqNo, with ties broken by the lowest id.
    final int openStatus = "CHAT".equals(ticketType) ? statusId(board, "OPEN", trxName)
        : DB.getSQLValue(trxName,
            "SELECT EKT_Status_ID FROM EKT_Status WHERE EKT_Board_ID=? AND IsActive='Y' AND IsClosed='N' ORDER BY SeqNo,EKT_Status_ID LIMIT 1",
            board);
    if (openStatus <= 0) {
      throw new IllegalStateException("El tablero no posee un estado abierto");
    }
    // Only chats clear ClosedAt, ClosedBy and the finish columns. Other types keep their close
    // data but lose reminder and auto-finish fields.
    DB.executeUpdateEx(
        "UPDATE EKT_Ticket SET ResolutionState='OPEN',EKT_Status_ID=?," + ("CHAT".equals(ticketType)
            ? "ClosedAt=NULL,ClosedBy=NULL,FinishedAt=NULL,FinishedBy=NULL,FinishReason=NULL,"
            : "")
            + "ReminderSentAt=NULL,ReminderStatus=NULL,AutoFinishAt=NULL,Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=?",
        new Object[] {openStatus, principal.adUserId, ticketId}, trxName);
    insertEvent(principal, ticketId, "REOPENED", old, "OPEN", description, trxName);
  }

  /**
   * Looks only at client-0 statuses. A non-positive result is treated as a missing row, so callers
   * never receive an unusable id.
   */
  private int statusId(final int boardId, final String value, final String trxName) {
    final int id = DB.getSQLValue(trxName,
        "SELECT EKT_Status_ID FROM EKT_Status WHERE EKT_Board_ID=? AND AD_Client_ID=0 AND Value=? AND IsActive='Y'",
        boardId, value);
    if (id <= 0) {
      throw new IllegalStateException("El tablero no posee el estado " + value);
    }
    return id;
  }

  /**
   * Derives ResolutionState from a board status the caller has chosen and runs inside the caller's
   * transaction. An unknown status id returns without changes.
   */
  private void syncResolutionFromStatus(final EurekaTasksDtos.Principal principal, final int ticketId,
      final int statusId, final String trxName) throws SQLException {
    final List<Map<String, Object>> status = query("SELECT s.Value AS value,s.IsClosed AS closed,"
        + "b.Value AS boardvalue FROM EKT_Status s JOIN EKT_Board b ON b.EKT_Board_ID=s.EKT_Board_ID "
        + "WHERE s.EKT_Status_ID=?", statusId);
    if (status.isEmpty()) {
      return;
    }
    final String value = string(status.get(0).get("value"));
    final String board = string(status.get(0).get("boardvalue"));
    // On a CHAT board only the Values CLOSED and FINISHED carry meaning. On other boards, any
    // status flagged IsClosed='Y' maps to CLOSED and everything else maps to OPEN.
    String state = "OPEN";
    if ("CHAT".equals(board)) {
      if ("CLOSED".equals(value)) {
        state = "CLOSED";
      } else if ("FINISHED".equals(value)) {
        state = "FINISHED";
      }
    } else if ("Y".equals(string(status.get(0).get("closed")))) {
      state = "CLOSED";
    }
    if ("CHAT".equals(board)) {
      requireSupport(principal);
      final String old = DB.getSQLValueString(trxName,
          "SELECT ResolutionState FROM EKT_Ticket WHERE EKT_Ticket_ID=? FOR UPDATE", ticketId);
      if ("FINISHED".equals(old)) {
        throw new IllegalStateException("El chat está terminado y es de solo lectura");
      }
      // These are the same guards as in changeResolution. Here, however, FINISHED also requires
      // that the stored state already be CLOSED, whatever the caller is.
      if (state.equals(old)
          && (!"CLOSED".equals(state) || EurekaTasksChatClosurePolicy.hasSystemClosure(ticketId, trxName))) {
        return;
      }
      if ("FINISHED".equals(state)
          && (!"CLOSED".equals(old) || !EurekaTasksChatClosurePolicy.hasSystemClosure(ticketId, trxName))) {
        throw new IllegalStateException("Un usuario de System debe marcar el chat como resuelto antes de terminarlo");
      }
      final String fields =
          "CLOSED".equals(state)
              ? "ClosedAt=CURRENT_TIMESTAMP,ClosedBy=?,FinishedAt=NULL,FinishedBy=NULL,"
                  + "FinishReason=NULL,ReminderSentAt=NULL,ReminderStatus=NULL,"
                  + "AutoFinishAt=CURRENT_TIMESTAMP+INTERVAL '48 hours',"
              : "FINISHED".equals(state)
                  ? "FinishedAt=CURRENT_TIMESTAMP,FinishedBy=?,FinishReason='CONSULTANT',AutoFinishAt=NULL,"
                  : "ClosedAt=NULL,ClosedBy=NULL,FinishedAt=NULL,FinishedBy=NULL,"
                      + "FinishReason=NULL,ReminderSentAt=NULL,ReminderStatus=NULL,AutoFinishAt=NULL,";
      // For OPEN the SQL binds state, UpdatedBy and id (3 parameters). For CLOSED or FINISHED the
      // actor is added after state (4 parameters).
      final List<Object> params = new ArrayList<Object>();
      params.add(state);
      if (!"OPEN".equals(state)) {
        params.add(principal.adUserId);
      }
      params.add(principal.adUserId);
      params.add(ticketId);
      DB.executeUpdateEx("UPDATE EKT_Ticket SET ResolutionState=?," + fields
          + "UpdatedBy=? WHERE EKT_Ticket_ID=?", params.toArray(), trxName);
      final String eventType = "OPEN".equals(state) ? "REOPENED" : state;
      insertEvent(principal, ticketId, eventType, old, state,
          "Resolución del chat actualizada desde el tablero", trxName);
      return;
    }
    // The WHERE clause leaves finished tickets untouched without raising an error. Moving to OPEN
    // writes only ResolutionState and UpdatedBy, so ClosedAt and ClosedBy keep their earlier
    // values.
    final String sql =
        "UPDATE EKT_Ticket SET ResolutionState=?,"
            + ("CLOSED".equals(state)
                ? "ClosedAt=CURRENT_TIMESTAMP,ClosedBy=?,ReminderSentAt=NULL,ReminderStatus=NULL,"
                    + "AutoFinishAt=CASE WHEN TicketType='CHAT' THEN CURRENT_TIMESTAMP+INTERVAL '48 hours' ELSE NULL END,"
                : "")
            + ("FINISHED".equals(state)
                ? "FinishedAt=CURRENT_TIMESTAMP," + "FinishedBy=?,FinishReason='CLIENT',"
                : "")
            + "UpdatedBy=? WHERE EKT_Ticket_ID=? AND ResolutionState<>'FINISHED'";
    final List<Object> values = new ArrayList<Object>();
    values.add(state);
    if (!"OPEN".equals(state)) {
      values.add(principal.adUserId);
    }
    values.add(principal.adUserId);
    values.add(ticketId);
    DB.executeUpdateEx(sql, values.toArray(), trxName);
  }

  static String pendingChatSql(final String ticketAlias) {
    return EurekaTasksHumanAttentionSql.pendingClientMessageSql(ticketAlias);
  }

  /**
   * Returns true for every chat unless it is CLOSED and has a human closure. For example, CHAT,
   * CLOSED and false gives true, while any other ticket type gives false.
   */
  static boolean requiresClosureBeforeFinish(final String ticketType,
      final String resolutionState, final boolean hasHumanClosure) {
    return "CHAT".equals(ticketType)
        && (!"CLOSED".equals(resolutionState) || !hasHumanClosure);
  }

  static String finishedAuditOldState(final String ticketType,
      final String resolutionState) {
    // For chats the audit always records CLOSED as the previous state, whatever resolutionState
    // holds.
    return "CHAT".equals(ticketType) ? "CLOSED" : resolutionState;
  }

  /**
   * Returns an SQL condition telling whether Tasks consultations are enabled for one client.
   * The company-specific row wins over client 0; without any row the result is disabled.
   */
  static String taskConsultationsEnabledSql(final String clientExpression) {
    // clientExpression is pasted into the SQL twice, so it must be an SQL expression such as a
    // column reference, not a bound value. Example: a client row 'N' sorts before the client-0 row
    // 'Y', giving false.
    return "COALESCE((SELECT x.IsTaskConsultationsEnabled FROM adempiere.AJ_ClientCustomization x "
        + "WHERE x.AD_Client_ID IN (0," + clientExpression + ") AND x.AD_Org_ID=0 AND x.IsActive='Y' "
        + "ORDER BY CASE WHEN x.AD_Client_ID=" + clientExpression
        + " THEN 0 ELSE 1 END LIMIT 1),'N')='Y'";
  }

  private Path legacyAttachmentFile(final int clientId, final String relative) {
    // The column depends on the server's file separator, so Windows hosts read
    // WindowsAttachmentPath and other hosts read UnixAttachmentPath.
    final String column = File.separatorChar == '\\' ? "WindowsAttachmentPath" : "UnixAttachmentPath";
    final String sql = "SELECT " + column + " FROM AD_Client WHERE AD_Client_ID=? AND IsActive='Y' "
        + "AND StoreAttachmentsOnFileSystem='Y'";
    try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
      ps.setInt(1, clientId);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next() || blank(rs.getString(1))) {
          throw new IllegalStateException("La compañía no tiene configurada la carpeta de adjuntos en sistema");
        }
        final Path root = new File(rs.getString(1).trim()).toPath().toAbsolutePath().normalize();
        // Normalizing before the prefix test rejects paths that climb out of the root. For
        // example, root /data/att with relative ../x resolves to /data/x, which fails startsWith.
        final Path file = root.resolve(relative).normalize();
        if (!file.startsWith(root)) {
          throw new SecurityException("La ruta histórica del adjunto no es válida");
        }
        EurekaTasksFileStorage.rejectSymlinks(root, file);
        return file;
      }
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException("No fue posible acceder a la carpeta de adjuntos de la compañía", e);
    }
  }

  /**
   * The query narrows candidates by message, file name and exact size. Inline content is compared
   * by SHA-256 digest; rows without content are compared byte by byte against the file at
   * RelativePath. Rows are checked in id order until one matches.
   */
  private boolean hasSameAttachment(final int messageId, final String fileName, final byte[] content,
      final int sourceClientId, final String trxName) throws SQLException {
    final String sql = "SELECT a.Content,a.RelativePath FROM EKT_ChatAttachment a "
        + "WHERE a.EKT_ChatMessage_ID=? AND a.FileName=? AND a.FileSize=? AND a.IsActive='Y' "
        + "ORDER BY a.EKT_ChatAttachment_ID";
    final byte[] expected = digest(content);
    try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
      ps.setInt(1, messageId);
      ps.setString(2, fileName);
      ps.setInt(3, content.length);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          final byte[] stored = rs.getBytes(1);
          if (stored == null) {
            final String relative = rs.getString(2);
            if (blank(relative)) {
              continue;
            }
            try {
              if (matchesAttachmentFile(resolveAttachmentFile(sourceClientId, relative), content)) {
                return true;
              }
            } catch (Exception ignored) {
              // A missing or unreadable stored file is not treated as a match.
            }
          } else if (MessageDigest.isEqual(expected, digest(stored))) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Reads in chunks of at most 8192 bytes. For 10000 expected bytes it reads 8192 and then 1808.
   * The final read must hit end of stream, which catches a file that grew after the size check.
   */
  static boolean matchesAttachmentFile(final Path file, final byte[] expected) throws IOException {
    if (!Files.isRegularFile(file) || Files.size(file) != expected.length) {
      return false;
    }
    try (InputStream input = Files.newInputStream(file)) {
      final byte[] buffer = new byte[8192];
      for (int offset = 0; offset < expected.length; ) {
        // The read length is capped by the bytes still expected, so buffer indices never run past
        // expected.
        final int count = input.read(buffer, 0, Math.min(buffer.length, expected.length - offset));
        if (count < 0) {
          return false;
        }
        for (int index = 0; index < count; index++) {
          if (buffer[index] != expected[offset + index]) {
            return false;
          }
        }
        offset += count;
      }
      return input.read() == -1;
    }
  }

  private Path resolveAttachmentFile(final int sourceClientId, final String relative) {
    // Backslashes are turned into slashes only to parse the prefix. The legacy branch still
    // receives the original relative text.
    final String normalized = relative.replace('\\', '/');
    int storageClientId = sourceClientId;
    if (normalized.startsWith("Task/")) {
      // Split limit 3 keeps the rest of the path whole: Task/12/a/b.pdf gives Task, 12 and
      // a/b.pdf, so the storage company is 12. Task/x yields two parts and is rejected.
      final String[] parts = normalized.split("/", 3);
      if (parts.length != 3) {
        throw new SecurityException("La ruta del archivo adjunto no es válida");
      }
      try {
        storageClientId = Integer.parseInt(parts[1]);
      } catch (NumberFormatException invalid) {
        throw new SecurityException("La compañía del archivo adjunto no es válida");
      }
    }
    // A Tasks storage path embeds its own company and must match the source company.
    if (storageClientId != sourceClientId) {
      throw new SecurityException("El archivo adjunto pertenece a otra compañía");
    }
    final Path file = normalized.startsWith("Task/")
        ? EurekaTasksFileStorage.resolve(storageClientId, normalized)
        : legacyAttachmentFile(sourceClientId, relative);
    if (!Files.isRegularFile(file)) {
      throw new SecurityException("Ruta de adjunto inválida");
    }
    return file;
  }

  private static byte[] digest(final byte[] value) {
    try {
      // Every Java platform is required to provide SHA-256, so the catch only converts the checked
      // exception.
      return MessageDigest.getInstance("SHA-256").digest(value);
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException("SHA-256 no está disponible", impossible);
    }
  }

  /**
   * Callers must pass email and domain already lowercased and trimmed, because they are compared
   * with lower(trim(...)) of the stored values. A stored domain with a leading @ still matches.
   * Priority is EMAIL, then DOMAIN, then DEFAULT, with ties broken by the lowest rule id. Returns
   * null when no rule, not even DEFAULT, applies.
   */
  private GmailClientResolution findGmailRule(final String email, final String domain,
      final String trxName) throws SQLException {
    final String sql = "SELECT r.Target_AD_Client_ID,c.Name,r.MatchType "
        + "FROM EKT_EmailClientRule r "
        + "JOIN AD_Client c ON c.AD_Client_ID=r.Target_AD_Client_ID AND c.IsActive='Y' "
        + "WHERE r.AD_Client_ID=0 AND r.AD_Org_ID=0 AND r.IsActive='Y' AND ("
        + "(r.MatchType='EMAIL' AND lower(trim(r.MatchValue))=?) OR "
        + "(r.MatchType='DOMAIN' AND lower(trim(leading '@' from r.MatchValue))=?) OR "
        + "r.MatchType='DEFAULT') "
        + "ORDER BY CASE r.MatchType WHEN 'EMAIL' THEN 1 WHEN 'DOMAIN' THEN 2 ELSE 3 END,"
        + "r.EKT_EmailClientRule_ID LIMIT 1";
    try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
      ps.setString(1, email);
      ps.setString(2, domain);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) {
          return null;
        }
        return new GmailClientResolution(email, rs.getInt(1), rs.getString(2),
            "regla " + rs.getString(3), null, null);
      }
    } catch (SQLException ex) {
      // An SQL error whose message names the rule table is reported as a setup problem. Other SQL
      // errors are rethrown unchanged.
      if (ex.getMessage() != null
          && ex.getMessage().toLowerCase(Locale.ROOT).contains("ekt_emailclientrule")) {
        throw new IllegalStateException("Falta ejecutar 20260906_EurekaTasks_EmailClientRules.sql", ex);
      }
      throw ex;
    }
  }

  private GmailClientResolution findGmailUser(final String email, final String trxName)
      throws SQLException {
    // When several active users in active companies share the address, the most recently updated
    // one wins, with ties broken by the lowest AD_User_ID.
    final String sql = "SELECT u.AD_User_ID,u.Name,u.AD_Client_ID,c.Name FROM AD_User u "
        + "JOIN AD_Client c ON c.AD_Client_ID=u.AD_Client_ID AND c.IsActive='Y' "
        + "WHERE u.IsActive='Y' AND lower(trim(u.EMail))=? "
        + "ORDER BY u.Updated DESC,u.AD_User_ID LIMIT 1";
    try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
      ps.setString(1, email);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) {
          return null;
        }
        return new GmailClientResolution(email, rs.getInt(3), rs.getString(4),
            "usuario " + rs.getString(2), rs.getInt(1), rs.getString(2));
      }
    }
  }

  private static String normalizeEmail(final String value) {
    if (blank(value)) {
      throw new IllegalArgumentException("El remitente Gmail es obligatorio");
    }
    final Matcher matcher = EMAIL_ADDRESS.matcher(value);
    if (!matcher.find()) {
      throw new IllegalArgumentException("El remitente Gmail no contiene un correo válido");
    }
    // Only the matched token is kept. A display name followed by an address in angle brackets
    // yields just the lowercased address.
    return matcher.group().toLowerCase(Locale.ROOT);
  }

/*
 * Creates support tickets and guards access to them. It inserts ticket rows and their document
 * links, and it builds display labels for linked documents. It also checks partners, users,
 * clients, organisations and documents against the session context from Env. Writes go through the
 * transaction named by trx, while many lookups pass a null transaction and so do not see rows
 * written earlier in trx. Access to existing tickets is checked or locked by appending an
 * AccessScope predicate to queries on EKT_Ticket. Failures surface as IllegalArgumentException,
 * SecurityException or IllegalStateException.
 */
/**
 * Each method works only through DB and Env with the transaction name it is given, so the caller
 * owns commit and rollback.
 */

  /**
   * Inserts one EKT_Ticket row and returns its new id together with the formatted TicketNo. It
   * validates and normalizes input before taking any sequence values, and it changes req in place.
   */
  private EurekaTasksDtos.IdResponse insertTicket(EurekaTasksDtos.Principal principal,
                                          EurekaTasksDtos.TicketRequest req, int boardId, int statusId, int sourceClientId,
                                          int sourceOrgId, String trx) throws SQLException {
    // The normalized value is written back into req so the RequesterRoleType column stores exactly
    // the value that was validated.
    req.requesterRoleType = normalizeRequesterRoleType(req.requesterRoleType);
    validateRequesterRoleType(req.requesterRoleType, null, trx);
    Timestamp start = parseTimestamp(req.startDate);
    Timestamp due = parseTimestamp(req.dueDate);
    // This runs before either sequence is advanced, so a bad date range fails without using up a
    // ticket id or number.
    validateCommitmentRange(start, due);
    int id = next("ekt_ticket_seq", trx);
    // The ticket number comes from its own sequence, separate from the row id, so TicketNo and
    // EKT_Ticket_ID advance independently.
    long sequence = DB.getSQLValueEx(trx, "SELECT nextval('adempiere.ekt_compactticketno_seq')");
    // Any ticketType other than CHAT (case-insensitive), including null, gets the REQUEST prefix.
    // The same test sets the TicketType column below, so prefix and type always agree.
    String code = EurekaTasksTicketNumber.format("CHAT".equalsIgnoreCase(req.ticketType) ? "CHAT" : "REQUEST",
        sequence);
    // AD_Client_ID and AD_Org_ID are fixed at 0, and the reporting company is kept in
    // Source_AD_Client_ID and Source_AD_Org_ID. IsRead starts as 'N'. The placeholder order must
    // match the p++ setter sequence below.
    String sql = "INSERT INTO EKT_Ticket(EKT_Ticket_ID,AD_Client_ID,AD_Org_ID,Source_AD_Client_ID,Source_AD_Org_ID,EKT_Board_ID,EKT_Status_ID,TicketNo,Title,Description,DescriptionFormat,Priority,Area,C_BPartner_ID,RequesterUser_ID,AssignedUser_ID,RequesterName,RequesterEmail,RequesterRoleType,DueDate,TicketType,OriginChannel,Origin_EKT_Role_ID,OriginGroupValue,ResolutionState,ContextTitle,ContextSnapshot,StartDate,IsRead,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(?,0,0,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'N','Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
    try (PreparedStatement ps = DB.prepareStatement(sql, trx)) {
      // p counts placeholders from 1. Adding or removing a column shifts every later setter, so
      // keep the setters in column order.
      int p = 1;
      ps.setInt(p++, id);
      ps.setInt(p++, sourceClientId);
      ps.setInt(p++, sourceOrgId);
      ps.setInt(p++, boardId);
      ps.setInt(p++, statusId);
      ps.setString(p++, code);
      ps.setString(p++, truncate(req.title, 255));
      ps.setString(p++, req.description);
      ps.setString(p++, normalizeBodyFormat(req.bodyFormat));
      // Priority is always MEDIUM and ResolutionState is always OPEN on creation, whatever the
      // request holds.
      ps.setString(p++, "MEDIUM");
      ps.setString(p++, truncate(req.area, 80));
      setNullableInt(ps, p++, req.businessPartnerId);
      setNullableInt(ps, p++, req.requesterUserId);
      setNullableInt(ps, p++, req.assignedUserId);
      ps.setString(p++, truncate(req.requesterName, 120));
      ps.setString(p++, truncate(req.requesterEmail, 320));
      ps.setString(p++, req.requesterRoleType);
      ps.setTimestamp(p++, due);
      ps.setString(p++, "CHAT".equalsIgnoreCase(req.ticketType) ? "CHAT" : "REQUEST");
      // A null or blank channel becomes FORM. Anything else is trimmed and upper-cased with
      // Locale.ROOT, so " chat " is stored as CHAT whatever the server locale.
      String o = blank(req.originChannel) ? "FORM" : req.originChannel.trim().toUpperCase(Locale.ROOT);
      ps.setString(p++, o);
      // A role id of 0 or less is stored as NULL rather than 0.
      setNullableInt(ps, p++, principal.ektRoleId > 0 ? Integer.valueOf(principal.ektRoleId) : null);
      ps.setString(p++, truncate(principal.groupValue, 60));
      ps.setString(p++, "OPEN");
      ps.setString(p++, truncate(req.contextTitle, 255));
      ps.setString(p++, req.contextSnapshot);
      ps.setTimestamp(p++, start);
      // Creator and updater are both the principal's AD_User_ID. The last setter uses p without
      // incrementing because nothing follows it.
      ps.setInt(p++, principal.adUserId);
      ps.setInt(p, principal.adUserId);
      ps.executeUpdate();
    }
    return new EurekaTasksDtos.IdResponse(id, code);
  }

  /**
   * Attaches a document to ticket id as a DOCUMENT link, with its own id from a separate sequence.
   * Table and record are written as given, with no existence or permission check here;
   * validateDocument performs those checks.
   */
  private void insertLink(EurekaTasksDtos.Principal principal,
                          int id, int sourceClientId, int sourceOrgId, int table, int record, Integer window,
                          String trx) throws SQLException {
    String sql = "INSERT INTO EKT_TicketLink(EKT_TicketLink_ID,AD_Client_ID,AD_Org_ID,EKT_Ticket_ID,Source_AD_Client_ID,Source_AD_Org_ID,AD_Table_ID,Record_ID,AD_Window_ID,LinkType,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(?,0,0,?,?,?,?,?,?,'DOCUMENT','Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
    try (PreparedStatement ps = DB.prepareStatement(sql, trx)) {
      ps.setInt(1, next("ekt_ticketlink_seq", trx));
      ps.setInt(2, id);
      ps.setInt(3, sourceClientId);
      ps.setInt(4, sourceOrgId);
      ps.setInt(5, table);
      ps.setInt(6, record);
      // A null window stores NULL in AD_Window_ID. The link row gets AD_Client_ID 0, like its
      // ticket.
      setNullableInt(ps, 7, window);
      ps.setInt(8, principal.adUserId);
      ps.setInt(9, principal.adUserId);
      ps.executeUpdate();
    }
  }

  /**
   * Builds a display label for a linked document and never throws. A context that does not match
   * the principal or the source client, or any RuntimeException from the read checks, yields
   * requestedWindow with fallbackLabel, or "Registro relacionado" when that label is blank.
   */
  private DocumentReference authorizedDocumentReference(EurekaTasksDtos.Principal principal,
      int sourceClientId, int sourceOrgId, int table, int record, int requestedWindow,
      String fallbackLabel) {
    try {
      // The document label is only resolved when the session context belongs to the principal and source client.
      Properties context = Env.getCtx();
      // principal.clientId must equal sourceClientId as well as the context client. A principal
      // looking at another company's ticket therefore always gets the fallback label.
      if (context == null || Env.getAD_User_ID(context) != principal.adUserId ||
          Env.getAD_Role_ID(context) != principal.adRoleId ||
          Env.getAD_Client_ID(context) != sourceClientId || principal.clientId != sourceClientId) {
        return new DocumentReference(requestedWindow, blank(fallbackLabel) ? "Registro relacionado" : fallbackLabel);
      }
      // Window access is checked first, then table, then record. The first denial jumps to the
      // catch below.
      AssistantSecurity.requireWindowRead(context, requestedWindow);
      AssistantSecurity.requireTableRead(context, table);
      AssistantSecurity.requireRecordRead(context, table, record);
      return documentReference(principal, table, record, requestedWindow);
    } catch (RuntimeException denied) {
      return new DocumentReference(requestedWindow,
          blank(fallbackLabel) ? "Registro relacionado" : fallbackLabel);
    }
  }

  /**
   * Looks up the table name, key column and a localized window name in one query, then finds a
   * readable label for the record. An unknown or inactive table, or any exception, gives
   * "Registro: " plus the record id, so this method never throws either.
   */
  private DocumentReference documentReference(EurekaTasksDtos.Principal principal,
                                              int table, int record, int requestedWindow) {
    String language = Env.getAD_Language(Env.getCtx());
    // The lateral join picks one active window that shows the table, preferring header tabs
    // (Tablevel 0), then the lowest SeqNo, then the lowest window id. The name falls back from
    // translated window, to window, to translated table, to table name.
    String metadata = "SELECT t.TableName,c.ColumnName,COALESCE(wt.Name,w.Name,tt.Name,t.Name),w.AD_Window_ID"
        + " FROM AD_Table t JOIN AD_Column c ON c.AD_Table_ID=t.AD_Table_ID AND c.IsKey='Y' AND c.IsActive='Y'"
        + " LEFT JOIN AD_Table_Trl tt ON tt.AD_Table_ID=t.AD_Table_ID AND tt.AD_Language=?"
        + " LEFT JOIN LATERAL (SELECT aw.AD_Window_ID,aw.Name FROM AD_Tab tab JOIN AD_Window aw ON aw.AD_Window_ID=tab.AD_Window_ID"
        + " AND aw.IsActive='Y' WHERE tab.AD_Table_ID=t.AD_Table_ID AND tab.IsActive='Y'"
        + " ORDER BY CASE WHEN tab.Tablevel=0 THEN 0 ELSE 1 END,tab.SeqNo,aw.AD_Window_ID LIMIT 1) w ON true"
        + " LEFT JOIN AD_Window_Trl wt ON wt.AD_Window_ID=w.AD_Window_ID AND wt.AD_Language=?"
        + " WHERE t.AD_Table_ID=? AND t.IsActive='Y' LIMIT 1";
    // Metadata reads pass a null transaction, so they run outside any caller transaction.
    try (PreparedStatement ps = DB.prepareStatement(metadata, null)) {
      ps.setString(1, language);
      ps.setString(2, language);
      ps.setInt(3, table);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) return new DocumentReference(requestedWindow, "Registro: " + record);
        String tableName = identifier(rs.getString(1));
        String keyColumn = identifier(rs.getString(2));
        String windowName = rs.getString(3);
        // A positive requestedWindow wins. With 0 the derived window is used, and getInt gives 0
        // when the lateral join found no window.
        int window = requestedWindow > 0 ? requestedWindow : rs.getInt(4);
        if (requestedWindow > 0) {
          // When the window is given explicitly, the name from the metadata query may belong to
          // another window. It is replaced by the requested window's own localized name when that
          // name is not blank.
          String localizedWindow = DB.getSQLValueString(null,
              "SELECT COALESCE(wt.Name,w.Name) FROM AD_Window w LEFT JOIN AD_Window_Trl wt ON wt.AD_Window_ID=w.AD_Window_ID"
                  + " AND wt.AD_Language=? WHERE w.AD_Window_ID=?", language, Integer.valueOf(requestedWindow));
          if (!blank(localizedWindow)) windowName = localizedWindow;
        }
        // First non-empty of Value, DocumentNo or Name identifies the record.
        String recordLabel = null;
        for (String candidate : new String[]{"Value", "DocumentNo", "Name"}) {
          // Only columns that are registered and active in AD_Column are queried. For example, a
          // table with no Value column but a DocumentNo of 1001 gets the label 1001.
          if (!hasColumn(table, candidate)) continue;
          // The value is cast to text and trimmed, and an empty result becomes NULL, so a
          // whitespace-only value falls through to the next candidate.
          recordLabel = DB.getSQLValueString(null, "SELECT NULLIF(trim(CAST(" + identifier(candidate)
              + " AS text)),'') FROM " + tableName + " WHERE " + keyColumn + "=?", record);
          if (!blank(recordLabel)) break;
        }
        // With no usable label the numeric id is shown: record 1234 under window name W becomes
        // "W: 1234".
        if (blank(recordLabel)) recordLabel = Integer.toString(record);
        if (blank(windowName)) windowName = "Registro";
        return new DocumentReference(window, windowName + ": " + recordLabel);
      }
    } catch (Exception e) {
      return new DocumentReference(requestedWindow, "Registro: " + record);
    }
  }

  /**
   * Matches active AD_Column rows case-insensitively. Any count above zero counts as present.
   */
  private boolean hasColumn(int table, String columnName) {
    return DB.getSQLValue(null, "SELECT COUNT(*) FROM AD_Column WHERE AD_Table_ID=?"
        + " AND lower(ColumnName)=lower(?) AND IsActive='Y'", table, columnName) > 0;
  }

  /**
   * Null and non-Number values become 0. Numbers are narrowed with intValue, so a Long outside the
   * int range wraps.
   */
  private static int number(Object value) {
    return value instanceof Number ? ((Number) value).intValue() : 0;
  }

  /**
   * Unlike authorizedDocumentReference, this method throws instead of falling back. It requires
   * positive ids, the same four-way context match, read access to table, record and any positive
   * window, and exactly one matching row in the document table.
   */
  private void validateDocument(EurekaTasksDtos.Principal principal,
                                int sourceClientId, Integer table, Integer record, Integer window) {
    // positive also rejects null, which matters because table and record are unboxed further down.
    if (!positive(table) || !positive(record))
      throw new IllegalArgumentException("Tabla y registro del documento son obligatorios");
    Properties context = Env.getCtx();
    if (context == null || Env.getAD_User_ID(context) != principal.adUserId ||
        Env.getAD_Role_ID(context) != principal.adRoleId ||
        Env.getAD_Client_ID(context) != sourceClientId || principal.clientId != sourceClientId)
      throw new SecurityException("El documento debe pertenecer a la compa\u00f1\u00eda activa");
    AssistantSecurity.requireTableRead(context, table);
    if (positive(window)) AssistantSecurity.requireWindowRead(context, window);
    AssistantSecurity.requireRecordRead(context, table.intValue(), record.intValue());
    String sql = "SELECT t.TableName,c.ColumnName FROM AD_Table t JOIN AD_Column c ON c.AD_Table_ID=t.AD_Table_ID AND c.IsKey='Y' AND c.IsActive='Y' WHERE t.AD_Table_ID=? AND t.IsActive='Y' LIMIT 1";
    try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
      ps.setInt(1, table);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next())
          throw new IllegalArgumentException("La tabla del documento no posee clave activa");
        String tableName = identifier(rs.getString(1));
        String key = identifier(rs.getString(2));
        // Tables without an AD_Client_ID column are checked by key alone, so their rows pass for
        // any source client.
        int hasClient = DB.getSQLValue(null,
            "SELECT COUNT(*) FROM AD_Column WHERE AD_Table_ID=? AND lower(ColumnName)='ad_client_id' AND IsActive='Y'",
            table.intValue());
        String check = "SELECT COUNT(*) FROM " + tableName + " WHERE " + key + "=?" +
            (hasClient > 0 ? " AND AD_Client_ID=?" : "");
        int found = hasClient > 0 ? DB.getSQLValue(null, check, record.intValue(), sourceClientId) :
            DB.getSQLValue(null, check, record.intValue());
        // found must be exactly 1. A count of zero means the record is missing, or is in another
        // company when the client filter applies.
        if (found != 1)
          throw new IllegalArgumentException("El documento no existe en la compa\u00f1\u00eda indicada");
      }
    } catch (SQLException e) {
      // Only SQLException is wrapped here. The IllegalArgumentException and SecurityException
      // thrown above pass through unchanged.
      throw new IllegalStateException("No fue posible validar el documento", e);
    }
  }

  /**
   * Null or non-positive ids are skipped by each callee. The partner must be active in
   * sourceClientId itself, the requester may be in that client or client 0, and the assignee must
   * be an active System user visible to the principal. A null retained id forces the full assignee
   * checks.
   */
  private void validateOptionalReferences(EurekaTasksDtos.Principal principal,
                                          int sourceClientId, EurekaTasksDtos.TicketRequest request) {
    validateReference("C_BPartner", "C_BPartner_ID", request.businessPartnerId, sourceClientId, true);
    validateRequesterReference(request.requesterUserId, sourceClientId);
    validateReference("AD_User", "AD_User_ID", request.assignedUserId, sourceClientId, false);
    validateAssignableUser(principal, request.assignedUserId, null, null);
  }

  /**
   * Client 0 is accepted alongside the source client, so System users can be requesters.
   */
  private void validateRequesterReference(Integer requester, int sourceClientId) {
    if (!positive(requester)) return;
    int visible = DB.getSQLValue(null, "SELECT COUNT(*) FROM AD_User"
        + " WHERE AD_User_ID=? AND IsActive='Y' AND AD_Client_ID IN (0,?)", requester.intValue(), sourceClientId);
    if (visible != 1) {
      throw new IllegalArgumentException("AD_User no es v\u00e1lido para el ticket");
    }
  }

  /**
   * With preserveSource true the row must belong to sourceClientId. With false, any active row in
   * any client passes.
   */
  private void validateReference(String table, String key, Integer id, int sourceClientId, boolean preserveSource) {
    if (!positive(id)) return;
    // Only these table/key pairs may be concatenated into the query.
    if (!("C_BPartner".equals(table) && "C_BPartner_ID".equals(key)) &&
        !("AD_User".equals(table) && "AD_User_ID".equals(key)))
      throw new IllegalArgumentException("Referencia de ticket no permitida");
    String sql = "SELECT COUNT(*) FROM " + table + " WHERE " + key + "=? AND IsActive='Y'" +
        (preserveSource ? " AND AD_Client_ID=?" : "");
    // The number of bind arguments follows the same flag as the SQL, so the optional AD_Client_ID
    // placeholder is always bound.
    int n = preserveSource ? DB.getSQLValue(null, sql, id.intValue(), sourceClientId)
        : DB.getSQLValue(null, sql, id.intValue());
    if (n != 1)
      throw new IllegalArgumentException(table + " no es v\u00e1lido para el ticket");
  }

  /**
   * A positive requested id overrides the principal's own source client, while null, 0 or a
   * negative value falls back to it. Only a negative result is rejected. Example: a principal with
   * source client 11 and no canViewAllClients who requests 12 gets a SecurityException, while a
   * request of 0 yields 11.
   */
  private int sourceClient(EurekaTasksDtos.Principal p, Integer requested) {
    int value = requested != null && requested.intValue() > 0 ? requested.intValue() : p.sourceClientId;
    if (value < 0) {
      throw new IllegalArgumentException("Debe indicar la compa\u00f1\u00eda reportante");
    }
    if (!p.canViewAllClients && value != p.sourceClientId) {
      throw new SecurityException("No puede crear tickets para otra compa\u00f1\u00eda");
    }
    return value;
  }

  /**
   * retainedUserId is the assignee already on the ticket. When it equals the new value, the user
   * only has to exist in client 0. A new assignee must be an active client-0 user who is visible
   * to the principal's client and org.
   */
  private void validateAssignableUser(EurekaTasksDtos.Principal principal,
                                      Integer assigned, Integer retainedUserId, String trx) {
    if (!positive(assigned)) return;
    // An unchanged assignee only has to still exist, even if inactive or hidden.
    if (retainedUserId != null && retainedUserId.intValue() == assigned.intValue()) {
      if (DB.getSQLValue(trx, "SELECT COUNT(*) FROM AD_User WHERE AD_User_ID=?"
          + " AND AD_Client_ID=0", assigned.intValue()) == 1) return;
      throw new IllegalArgumentException("El t\u00e9cnico asignado ya no existe");
    }
    int active = DB.getSQLValue(trx, "SELECT COUNT(*) FROM AD_User WHERE AD_User_ID=?"
        + " AND AD_Client_ID=0 AND IsActive='Y'", assigned.intValue());
    if (active != 1) {
      throw new IllegalArgumentException("El t\u00e9cnico debe ser un usuario activo de System");
    }
    if (!isVisiblePerson(principal, assigned, trx))
      throw new IllegalArgumentException("T\u00e9cnico no disponible");
  }

  /**
   * Only support principals are checked. Keeping the current client always passes, while switching
   * must land on a client that isVisibleClient allows.
   */
  private void validateVisibleClientChange(EurekaTasksDtos.Principal principal, int clientId,
                                           int currentClientId, String trx) {
    if (!principal.isSupport()) return;
    if (clientId != currentClientId && !isVisibleClient(principal, clientId, trx))
      throw new IllegalArgumentException("Empresa no disponible");
  }

  /**
   * Because of the left join, a user with no visibility row for the principal's client and org
   * counts as visible: COALESCE turns the missing value into 'Y' and the count is 1. An active row
   * with IsVisible other than 'Y' hides the user. Two matching active rows give a count of 2 and
   * also fail.
   */
  private boolean isVisiblePerson(EurekaTasksDtos.Principal principal, int userId, String trx) {
    return DB.getSQLValue(trx, "SELECT COUNT(*) FROM AD_User u LEFT JOIN EKT_EntityVisibility v"
        + " ON v.Scope_AD_Client_ID=? AND v.Scope_AD_Org_ID=? AND v.EntityType='PERSON'"
        + " AND v.Entity_ID=u.AD_User_ID AND v.IsActive='Y'"
        + " WHERE u.AD_User_ID=? AND u.AD_Client_ID=0 AND u.IsActive='Y'"
        + " AND COALESCE(v.IsVisible,'Y')='Y'",
        Integer.valueOf(principal.clientId), Integer.valueOf(principal.orgId), Integer.valueOf(userId)) == 1;
  }

  /**
   * Applies the same rule for CLIENT entities. Client 0 never passes because of c.AD_Client_ID>0.
   * Without canViewAllClients, any client other than the source client is refused before the query
   * runs.
   */
  private boolean isVisibleClient(EurekaTasksDtos.Principal principal, int clientId, String trx) {
    if (!principal.canViewAllClients && clientId != principal.sourceClientId) return false;
    return DB.getSQLValue(trx, "SELECT COUNT(*) FROM AD_Client c LEFT JOIN EKT_EntityVisibility v"
        + " ON v.Scope_AD_Client_ID=? AND v.Scope_AD_Org_ID=? AND v.EntityType='CLIENT'"
        + " AND v.Entity_ID=c.AD_Client_ID AND v.IsActive='Y'"
        + " WHERE c.AD_Client_ID=? AND c.AD_Client_ID>0 AND c.IsActive='Y'"
        + " AND COALESCE(v.IsVisible,'Y')='Y'",
        Integer.valueOf(principal.clientId), Integer.valueOf(principal.orgId), Integer.valueOf(clientId)) == 1;
  }

  /**
   * scope.sql is appended after AND, so it must be a complete boolean predicate over alias t, and
   * its placeholders follow the ticket id.
   */
  private void validateTicketAccess(EurekaTasksDtos.Principal principal, int id, String trx) {
    AccessScope scope = ticketScope(principal, "t");
    String sql = "SELECT COUNT(*) FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=?"
        + " AND t.AD_Client_ID=0 AND t.IsActive='Y' AND " + scope.sql;
    // The id comes first because its placeholder comes before those in scope.sql.
    int n = DB.getSQLValue(trx, sql, concat(new Object[] { Integer.valueOf(id) }, scope.params));
    if (n != 1)
      throw new SecurityException("No tiene acceso al ticket indicado");
  }

  /**
   * Applies the same access rule as validateTicketAccess but selects FOR UPDATE OF t. This locks
   * only the ticket row, for as long as the transaction named by trx stays open, so concurrent
   * writers to the same ticket wait.
   */
  static void lockTicketAccess(EurekaTasksDtos.Principal principal, int ticketId, String trx)
      throws SQLException {
    requirePrincipal(principal);
    AccessScope scope = ticketScope(principal, "t");
    String sql = "SELECT t.EKT_Ticket_ID FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=?"
        + " AND t.AD_Client_ID=0 AND t.IsActive='Y' AND " + scope.sql + " FOR UPDATE OF t";
    try (PreparedStatement ps = DB.prepareStatement(sql, trx)) {
      ps.setInt(1, ticketId);
      for (int i = 0; i < scope.params.length; i++) {
        // Scope parameters start at index 2 because index 1 holds the ticket id.
        ps.setObject(i + 2, scope.params[i]);
      }
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) throw new SecurityException("No tiene acceso al ticket indicado");
      }
    }
  }

  /**
   * Returns the ticket's sales fields as an ordered map with lower-case keys, under the same scope
   * check. A missing ticket and a forbidden ticket both throw SecurityException. Sales_C_Order_ID
   * is read with getObject so a missing order stays null, while the source ids use getInt and read
   * 0 when NULL.
   */
  static Map<String, Object> salesOrderState(EurekaTasksDtos.Principal principal,
                                                      int ticketId, String trx) {
    requirePrincipal(principal);
    AccessScope scope = ticketScope(principal, "t");
    String sql = "SELECT t.TicketNo,t.Title,t.ResolutionState,t.Sales_C_Order_ID,t.IsNoSalesOrder,"
        + "t.Source_AD_Client_ID,t.Source_AD_Org_ID"
        + " FROM adempiere.EKT_Ticket t WHERE t.EKT_Ticket_ID=? AND t.AD_Client_ID=0"
        + " AND t.IsActive='Y' AND " + scope.sql;
    try (PreparedStatement statement = DB.prepareStatement(sql, trx)) {
      statement.setInt(1, ticketId);
      for (int index = 0; index < scope.params.length; index++) {
        statement.setObject(index + 2, scope.params[index]);
      }
      try (ResultSet result = statement.executeQuery()) {
        if (!result.next()) {
          throw new SecurityException("No tiene acceso a la tarea indicada.");
        }
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("ticketno", result.getString("TicketNo"));
        row.put("title", result.getString("Title"));
        row.put("resolutionstate", result.getString("ResolutionState"));
        row.put("sales_c_order_id", result.getObject("Sales_C_Order_ID"));
        row.put("isnosalesorder", result.getString("IsNoSalesOrder"));
        row.put("sourceclientid", result.getInt("Source_AD_Client_ID"));
        row.put("sourceorgid", result.getInt("Source_AD_Org_ID"));
        return row;
      }
    } catch (SQLException failure) {
      throw new IllegalStateException(
          "No fue posible consultar el estado comercial de la tarea.", failure);
    }
  }

  /**
   * No access scope is applied here. A null state means no active row, and FINISHED makes the
   * ticket read-only. Every other state, including OPEN, passes.
   */
  void requireWritableTicket(int ticketId, String trx) {
    String state = DB.getSQLValueStringEx(trx,
        "SELECT ResolutionState FROM adempiere.EKT_Ticket WHERE EKT_Ticket_ID=? AND IsActive='Y'",
        Integer.valueOf(ticketId));
    if (state == null) {
      throw new IllegalStateException("El requerimiento ya no est\u00e1 activo.");
    }
    if ("FINISHED".equals(state)) {
      throw new IllegalStateException("El chat est\u00e1 terminado y es de solo lectura");
    }
  }

  /**
   * The client must be active. The org is checked only when positive, and then it must be active
   * and belong to that client, so org 0 is always accepted.
   */
  private void validateSource(int clientId, int orgId, String trx) {
    if (DB.getSQLValue(trx, "SELECT COUNT(*) FROM AD_Client WHERE AD_Client_ID=? AND IsActive='Y'", clientId) != 1)
      throw new IllegalArgumentException("Compa\u00f1\u00eda reportante inv\u00e1lida");
    if (orgId > 0 && DB.getSQLValue(trx,
        "SELECT COUNT(*) FROM AD_Org WHERE AD_Org_ID=? AND AD_Client_ID=? AND IsActive='Y'", orgId, clientId) != 1)
      throw new IllegalArgumentException("Organizaci\u00f3n reportante inv\u00e1lida");
  }

  /**
   * Takes the role type from the Type column of the principal's active AD_Role, then normalizes
   * and validates it the same way insertTicket treats a role type supplied in the request.
   */
  private String requesterRoleType(EurekaTasksDtos.Principal principal, String trx) {
    String value = DB.getSQLValueString(trx,
        "SELECT Type FROM AD_Role WHERE AD_Role_ID=? AND IsActive='Y'", principal.adRoleId);
    value = normalizeRequesterRoleType(value);
    validateRequesterRoleType(value, null, trx);
    return value;
  }

/*
 * Provides the database and validation helpers behind Eureka Tasks tickets: board and status
 * lookups, inserts of statuses, ticket events and chat attachments, parsing of dates and message
 * bodies, permission checks, and the SQL filter that limits which tickets a principal may see.
 * Writes take a transaction name and run inside it, while lookups such as query, defaultBoard and
 * firstStatus pass null and run outside it. Boards, statuses, events and attachments are all
 * stored with AD_Client_ID and AD_Org_ID 0, and the requesting client is carried in
 * Source_AD_Client_ID. Attachments are written to disk before their database row, and each stored
 * path is collected so the files can be removed later.
 */
    /**
     * Checks the code only when it is present and differs from the previous one, so an unchanged
     * or cleared value is never looked up. The code must be an active list value of the reference
     * behind the active Type column of AD_Role.
     */
    private void validateRequesterRoleType(final String value, final String previous, final String trx) {
        final String normalized = normalizeRequesterRoleType(value); if (normalized != null && !same(normalized, normalizeRequesterRoleType(previous))) {
            final int count = DB.getSQLValue(trx, "SELECT COUNT(*) FROM AD_Ref_List l JOIN AD_Column c ON c.AD_Reference_Value_ID=l.AD_Reference_ID JOIN AD_Table d ON d.AD_Table_ID=c.AD_Table_ID WHERE d.TableName='AD_Role' AND d.IsActive='Y' AND c.ColumnName='Type' AND c.IsActive='Y' AND l.Value=? AND l.IsActive='Y'", normalized); if (count <= 0) throw new IllegalArgumentException("Tipo del solicitante inválido o inactivo");
        }
    }
    private void requireTaskConsultationsEnabled(final int clientId) {
        // Builds a fresh context holding only the given client, so the customization read belongs
        // to that client and not to the current session's client.
        final Properties configurationContext = new Properties(); Env.setContext(configurationContext, "#AD_Client_ID", clientId); if (!MClientCustomization.read(configurationContext).isTaskConsultationsEnabled()) throw new SecurityException("Las consultas Task no están habilitadas para esta compañía");
    }
    private void validateBoard(final int id, final String trx) {
        // Boards are system-level rows (client 0), and exactly one active match is required.
        if (DB.getSQLValue(trx,"SELECT COUNT(*) FROM EKT_Board WHERE EKT_Board_ID=? AND AD_Client_ID=0 AND IsActive='Y'",id)!=1) throw new IllegalArgumentException("Tablero inexistente");
    }
    private void validateStatus(final int id,final int board,final String trx) {
        // Also requires the status to belong to the given board, so a status ID from another board
        // is rejected.
        if (DB.getSQLValue(trx,"SELECT COUNT(*) FROM EKT_Status WHERE EKT_Status_ID=? AND EKT_Board_ID=? AND AD_Client_ID=0 AND IsActive='Y'",id,board)!=1) throw new IllegalArgumentException("Estado inexistente o ajeno al tablero");
    }
    private int defaultBoard() {
        // Picks the active board with the lowest SeqNo, and the lowest ID among boards with equal
        // SeqNo.
        return DB.getSQLValue(null,"SELECT EKT_Board_ID FROM EKT_Board WHERE AD_Client_ID=0 AND IsActive='Y' ORDER BY SeqNo,EKT_Board_ID LIMIT 1");
    }
    private int clientRequestBoard() {
        // The client-request board is found by its Value, CLIENT, not by position, and the lowest
        // ID wins if several match.
        final int id=DB.getSQLValue(null,"SELECT EKT_Board_ID FROM EKT_Board WHERE AD_Client_ID=0 AND Value=? AND IsActive='Y' ORDER BY EKT_Board_ID LIMIT 1","CLIENT");
        if (id<=0) throw new IllegalStateException("No existe el tablero activo de requerimientos cliente"); return id;
    }
    private int firstStatus(final int board) {
        // The first status is the active one with the lowest SeqNo, with ties broken by ID, and a
        // board with no active status is rejected.
        final int id=DB.getSQLValue(null,"SELECT EKT_Status_ID FROM EKT_Status WHERE EKT_Board_ID=? AND AD_Client_ID=0 AND IsActive='Y' ORDER BY SeqNo,EKT_Status_ID LIMIT 1",board);
        if (id<=0) throw new IllegalArgumentException("El tablero no posee estados activos"); return id;
    }
    private void insertStatus(final int board,final EurekaTasksDtos.Principal p,final String value,final String name,final String color,final int seq,final boolean closed,final String trx) throws SQLException {
        final String sql="INSERT INTO EKT_Status(EKT_Status_ID,AD_Client_ID,AD_Org_ID,EKT_Board_ID,Value,Name,Color,SeqNo,IsClosed,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(?,0,0,?,?,?,?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
        // The ID comes from ekt_status_seq inside the same transaction, the closed flag is stored
        // as Y or N, and the principal is recorded as both creator and updater.
        try(PreparedStatement ps=DB.prepareStatement(sql,trx)){ps.setInt(1,next("ekt_status_seq",trx));ps.setInt(2,board);ps.setString(3,value);ps.setString(4,name);ps.setString(5,color);ps.setInt(6,seq);ps.setString(7,closed?"Y":"N");ps.setInt(8,p.adUserId);ps.setInt(9,p.adUserId);ps.executeUpdate();}
    }
    private void insertEvent(final EurekaTasksDtos.Principal p,final int ticket,final String type,final String oldValue,final String newValue,final String description,final String trx) throws SQLException {
        final String sql="INSERT INTO EKT_TicketEvent(EKT_TicketEvent_ID,AD_Client_ID,AD_Org_ID,EKT_Ticket_ID,EventType,OldValue,NewValue,Description,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(?,0,0,?,?,?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
        try(PreparedStatement ps=DB.prepareStatement(sql,trx)){ps.setInt(1,next("ekt_ticketevent_seq",trx));ps.setInt(2,ticket);ps.setString(3,type);ps.setString(4,oldValue);ps.setString(5,newValue);ps.setString(6,description);ps.setInt(7,p.adUserId);ps.setInt(8,p.adUserId);ps.executeUpdate();}
    }
    private void auditChange(final EurekaTasksDtos.Principal p,final int ticket,final String type,final String oldValue,final String newValue,final String description,final String trx) throws SQLException {
        // An event is written only when the value really changed; two nulls count as equal. Both
        // values are cut to 500 characters before storage.
        if(!same(oldValue,newValue)) insertEvent(p,ticket,type,truncate(oldValue,500),truncate(newValue,500),description,trx);
    }
    private String lookupName(final String table,final String key,final int id,final String trxName) {
        // Table and key names cannot be bound as parameters, so identifier limits them to plain
        // names before they are joined into the SQL.
        final String sql="SELECT Name FROM "+identifier(table)+" WHERE "+identifier(key)+"=?";
        // When no row matches, the ID itself is returned as text, so a missing reference still
        // shows something.
        try(PreparedStatement ps=DB.prepareStatement(sql,trxName)){ps.setInt(1,id);try(ResultSet rs=ps.executeQuery()){return rs.next()?rs.getString(1):Integer.toString(id);}}
        catch(SQLException e){throw new IllegalStateException("No fue posible resolver una referencia",e);}
    }
    private int next(final String sequence,final String trx){
        return DB.getSQLValue(trx,"SELECT nextval('"+sequence+"')");
    }
    private List<Map<String,Object>> query(final String sql,final Object... params){
        final List<Map<String,Object>> rows=new ArrayList<>();
        // Parameters are bound by position starting at 1. Each row maps column labels to values,
        // and LinkedHashMap keeps the select-list order; a duplicate label keeps only the last
        // column's value.
        try(PreparedStatement ps=DB.prepareStatement(sql,null)){for(int i=0;i<params.length;i++)ps.setObject(i+1,params[i]);try(ResultSet rs=ps.executeQuery()){final int count=rs.getMetaData().getColumnCount();while(rs.next()){final Map<String,Object> row=new LinkedHashMap<>();for(int i=1;i<=count;i++)row.put(rs.getMetaData().getColumnLabel(i),rs.getObject(i));rows.add(row);}return rows;}}
        catch(SQLException e){throw new IllegalStateException("No fue posible consultar Eureka Tasks",e);}
    }
    private String supportAddress(final String environment) {
        final String sql="SELECT MailboxAddress FROM EKT_GoogleMailbox WHERE EnvironmentKey=? AND IsActive='Y' ORDER BY EKT_GoogleMailbox_ID LIMIT 1";
        // Takes the first active mailbox for the environment by ID, and treats a blank address the
        // same as no row. The IllegalStateException thrown below is not caught by the SQLException
        // handler and reaches the caller.
        try(PreparedStatement ps=DB.prepareStatement(sql,null)){ps.setString(1,environment);try(ResultSet rs=ps.executeQuery()){if(rs.next()&&!blank(rs.getString(1))) return rs.getString(1).trim();}
        throw new IllegalStateException("Falta configurar la casilla Gmail en Conexión Gmail");}catch(SQLException e){throw new IllegalStateException("No fue posible consultar EKT_GoogleMailbox",e);}
    }
    // The two shared support mailboxes stand in for each other when one of them is the configured address.
    private static boolean containsSupportAddress(final List<String> values,final String configuredAddress){if (containsAddress(values,configuredAddress)) return true; if (!"helpdesk@support.example".equalsIgnoreCase(configuredAddress)&&!"service@support.example".equalsIgnoreCase(configuredAddress)) return false; return containsAddress(values,"helpdesk@support.example")||containsAddress(values,"service@support.example");}
    /**
     * Scans every address inside each entry, so an entry holding several recipients matches if any
     * one of them equals the expected address; null lists and null entries never match.
     */
    private static boolean containsAddress(final List<String> values,final String expected){if(values==null) return false;for(final String item:values){if(item==null) continue;final Matcher matcher=EMAIL_ADDRESS.matcher(item);while(matcher.find()){if(expected.equalsIgnoreCase(matcher.group())) return true;}}return false;}
    private void insertRequestAttachments(final EurekaTasksDtos.Principal p, final int messageId, final int sourceClientId, final EurekaTasksDtos.TicketRequest request, final List<Path> savedFiles, final String trxName) throws Exception {
        // A request with no attachments stores nothing and returns before any validation runs.
        if (request.attachments == null || request.attachments.isEmpty()) return;
        EurekaTasksAttachmentPolicy.validateBatch(request.attachments);
        // A missing or non-positive document table or record becomes 0 in the storage location.
        final int tableId = positive(request.documentTableId) ? request.documentTableId.intValue() : 0;
        final int recordId = positive(request.documentRecordId) ? request.documentRecordId.intValue() : 0;
        for (final EurekaTasksDtos.AttachmentInput item : request.attachments) {
            // The whole batch is checked first, then each file again; validateAttachment may
            // replace the file name and content type, and the stored file and row use the replaced
            // values.
            validateAttachment(item);
            final String contentType = item.contentType.toLowerCase(Locale.ROOT);
            final EurekaTasksFileStorage.StoredFile stored = EurekaTasksFileStorage.store(sourceClientId, tableId, recordId, item.fileName, contentType, item.content);
            // The path is recorded as soon as the file exists, before its row is inserted, so an
            // insert failure still leaves the file listed for removal.
            savedFiles.add(stored.absolutePath);
            final String linkSql = "INSERT INTO EKT_ChatAttachment(EKT_ChatAttachment_ID,AD_Client_ID,AD_Org_ID,EKT_ChatMessage_ID,FileName,ContentType,FileSize,RelativePath,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(nextval('ekt_chatattachment_seq'),0,0,?,?,?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
            try (PreparedStatement ps = DB.prepareStatement(linkSql, trxName)) {
                // FileSize is the byte length of the content, and the file name is cut to 255
                // characters.
                ps.setInt(1, messageId); ps.setString(2, truncate(item.fileName, 255)); ps.setString(3, contentType); ps.setInt(4, item.content.length); ps.setString(5, stored.relativePath); ps.setInt(6, p.adUserId); ps.setInt(7, p.adUserId); ps.executeUpdate();
            }
        }
    }
    private static void validateAttachment(final EurekaTasksDtos.AttachmentInput attachment){
        if(attachment==null) throw new IllegalArgumentException("Falta el archivo adjunto");
        // Writes the policy's checked file name and content type back into the input object, so
        // later steps see the checked values.
        final EurekaTasksAttachmentPolicy.ValidatedAttachment validated=EurekaTasksAttachmentPolicy.validateUpload(attachment.fileName,attachment.contentType,attachment.content);
        attachment.fileName=validated.fileName;attachment.contentType=validated.contentType;
    }
    private static void deleteFiles(final List<Path> files,final Throwable failure)
    {for(final Path file:files){try{Files.deleteIfExists(file);}catch(final Exception cleanupFailure){failure.addSuppressed(cleanupFailure);}}}
    private static void validateTicketRequest(final EurekaTasksDtos.TicketRequest request){
        if (request==null||blank(request.title)) throw new IllegalArgumentException("El título es obligatorio");
    }
    public static String normalizeBody(final String value,final String bodyFormat){
        // Only HTML bodies are sanitized; TEXT and BASIC_MARKDOWN are only trimmed, and a null
        // value becomes an empty string.
        final String format=normalizeBodyFormat(bodyFormat);
        final String body=value==null?"":value.trim();
        if(!"HTML".equals(format)) return body;
        final String safe=ABIRichText.sanitize(body);
        return safe==null?"":safe;
    }
    private static String normalizeBodyFormat(final String value){
        // A blank format defaults to TEXT; other values are compared in upper case, so "html" is
        // accepted as HTML.
        final String format=blank(value)?"TEXT":value.trim().toUpperCase(Locale.ROOT);
        if(!"TEXT".equals(format)&&!"BASIC_MARKDOWN".equals(format)&&!"HTML".equals(format))
            throw new IllegalArgumentException("Formato de mensaje inválido");
        return format;
    }
    /**
     * A date-only value such as 2024-03-05 becomes local midnight; a value with a zone such as
     * 2024-03-05T10:00:00Z is read as an instant; one without a zone is read as a local date-time.
     * Anything else fails.
     */
    private static Timestamp parseTimestamp(final String value)
    {if(blank(value)) return null;if(value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return Timestamp.valueOf(LocalDate.parse(value).atStartOfDay());try{return Timestamp.from(Instant.parse(value));}catch(final DateTimeParseException instantFailure){try{return Timestamp.valueOf(LocalDateTime.parse(value));}catch(final DateTimeParseException dateTimeFailure){throw new IllegalArgumentException("La fecha debe usar ISO-8601");}}}
    private static void validateCommitmentRange(final Timestamp start,final Timestamp due){
        // Only calendar dates are compared, so a start later in the day than the due time on the
        // same date is allowed; a start with no due date is always rejected.
        if(start!=null&&(due==null||start.toLocalDateTime().toLocalDate().isAfter(due.toLocalDateTime().toLocalDate())))
            throw new IllegalArgumentException("El inicio del compromiso debe ser anterior o igual al vencimiento");
    }
    /**
     * Null, zero and negative values are all stored as SQL NULL, so 0 never reaches the database
     * as a reference.
     */
    private static void setNullableInt(final PreparedStatement ps,final int index,final Integer value) throws SQLException{if(!positive(value)) ps.setNull(index,Types.NUMERIC);else ps.setInt(index,value);}
    private static boolean positive(final Integer value){return value!=null&&value.intValue()>0;}
    /**
     * Trims the value and requires exactly one character; a blank value means no role type and
     * returns null.
     */
    private static String normalizeRequesterRoleType(final String value){if(blank(value))return null;final String normalized=value.trim();if(normalized.length()!=1)throw new IllegalArgumentException("El tipo del solicitante debe ser un código de un carácter");return normalized;}
    private static String join(final List<String> values){return values==null?null:String.join(",",values);}
    private static void requirePrincipal(final EurekaTasksDtos.Principal principal){if(!EurekaTasksSecurity.isValidPrincipal(principal))throw new SecurityException("La sesión no posee un usuario y rol activos asignados para Eureka Tasks.");}
    private static void requireSupport(final EurekaTasksDtos.Principal p){requirePrincipal(p);if(!p.isSupport())throw new SecurityException("Sólo el equipo de soporte puede realizar esta acción");}
    private static void requireAdmin(final EurekaTasksDtos.Principal p){requirePrincipal(p);if(!p.isAdmin())throw new SecurityException("Sólo los administradores de Eureka Tasks pueden modificar tickets");}
    /**
     * getInt returns 0 for SQL NULL, so wasNull is needed to tell a stored 0 from a missing value.
     */
    private static Integer nullableInt(final ResultSet rs,final String column) throws SQLException{final int value=rs.getInt(column);return rs.wasNull()?null:Integer.valueOf(value);}
    private static boolean same(final Object a,final Object b){return a==null?b==null:a.equals(b);}
    private static String string(final Object value){return value==null?null:String.valueOf(value);}
    private static boolean blank(final String text){return text==null||text.trim().isEmpty();}
    /**
     * For example, a 600-character text with max 500 keeps its first 500 characters; null and
     * shorter texts are returned as they are.
     */
    private static String truncate(final String text,final int max){return text!=null&&text.length()>max?text.substring(0,max):text;}
    /**
     * Accepts a letter followed by letters, digits or underscores, so text with spaces, quotes or
     * dots is rejected before it is joined into SQL.
     */
    private static String identifier(final String text){if(text!=null&&text.matches("[A-Za-z][A-Za-z0-9_]*"))return text;throw new IllegalArgumentException("Identificador de documento inválido");}
    static AccessScope ticketScope(final EurekaTasksDtos.Principal p, final String alias) {
        final String safeAlias=identifier(alias);
        // Principals who may view all clients get a filter that matches every ticket and takes no
        // parameters.
        if(p.canViewAllClients) return new AccessScope("1=1",new Object[0]);
        // With an organization set, tickets of organization 0 stay visible together with that
        // organization's own tickets.
        final String orgScope = p.sourceOrgId > 0 ? " AND " + safeAlias + ".Source_AD_Org_ID IN (0,?)" : "";
        final List<Object> params = new ArrayList<>(); params.add(Integer.valueOf(p.sourceClientId)); if (p.sourceOrgId > 0) params.add(Integer.valueOf(p.sourceOrgId));
        // Group values 0 and 1 see every ticket of their client and organization with no further
        // condition.
        if("0".equals(p.groupValue)||"1".equals(p.groupValue)) return new AccessScope(safeAlias+".Source_AD_Client_ID=?"+orgScope,params.toArray());
        // With no group, chat tickets from the chat channel, including those with no channel, are
        // limited to ones the user created; other tickets stay visible. For user 100 in client 11
        // without an organization the parameters are 11 and 100.
        if(blank(p.groupValue)) { params.add(Integer.valueOf(p.adUserId)); return new AccessScope(safeAlias+".Source_AD_Client_ID=?"+orgScope+" AND ("+safeAlias+".TicketType<>'CHAT' OR COALESCE("+safeAlias+".OriginChannel,'CHAT')<>'CHAT' OR "+safeAlias+".CreatedBy=?)",params.toArray()); }
        // With a named group, chat-channel chat tickets are limited to those whose origin group
        // matches, and a null origin group matches a null group value.
        params.add(p.groupValue); return new AccessScope(safeAlias+".Source_AD_Client_ID=?"+orgScope+" AND ("+safeAlias+".TicketType<>'CHAT' OR COALESCE("+safeAlias+".OriginChannel,'CHAT')<>'CHAT' OR COALESCE("+safeAlias+".OriginGroupValue,'')=COALESCE(?,''))",params.toArray());
    }
    /**
     * Appends the second array after the first, so a scope's parameters can be followed by a
     * query's own; for example, {11} and {5} give {11, 5}.
     */
    private static Object[] concat(Object[] first,Object... second){Object[] values=new Object[first.length+second.length];System.arraycopy(first,0,values,0,first.length);System.arraycopy(second,0,values,first.length,second.length);return values;}
}
