/*
 * Creates support tickets and guards access to them. It inserts ticket rows and their document
 * links, and it builds display labels for linked documents. It also checks partners, users,
 * clients, organisations and documents against the session context from Env. Writes go through the
 * transaction named by trx, while many lookups pass a null transaction and so do not see rows
 * written earlier in trx. Access to existing tickets is checked or locked by appending an
 * AccessScope predicate to queries on EKT_Ticket. Failures surface as IllegalArgumentException,
 * SecurityException or IllegalStateException.
 */
package org.telnolia.eurekatasks;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Each method works only through DB and Env with the transaction name it is given, so the caller
 * owns commit and rollback.
 */
public final class EurekaTasksService {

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
   * Pairs the window id to open with the text shown for a linked document.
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

  /**
   * Holds a SQL predicate together with its bind values. Callers append sql after their own
   * placeholders and bind params, in order, right after their own values.
   */
  static final class AccessScope {
    final String sql;
    final Object[] params;
    AccessScope(String sql, Object[] params) {
      this.sql = sql;
      this.params = params;
    }
  }
}
