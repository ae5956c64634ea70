/*
 * Runs the ticket-resolution and Gmail workflows for the ticket tables and turns attention-list
 * filters into SQL fragments. Chats move from OPEN to CLOSED, set by support, and then to
 * FINISHED, set by the client or by support in one step; reopening moves them back. Each public
 * mutating method opens its own named Trx, locks or checks ticket access, writes rows and events,
 * then commits. Only after the commit does it call EurekaTasksEvents.changed. On failure it rolls
 * back, deletes any attachment files already written, and rethrows.
 */
package org.telnolia.eurekatasks;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.telnolia.eurekatasks.google.EurekaTasksGmailSyncService;
import org.compiere.util.DB;
import org.compiere.util.Trx;

/**
 * Holds no fields, so every method depends only on its arguments and the database.
 */
public final class EurekaTasksService {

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

  /**
   * Pairs a SQL text with its bind values, which must stay in the order of the ? placeholders.
   */
  private static final class AttentionSql {
    final String sql;
    final List<Object> params;

    AttentionSql(String sql, List<Object> params) {
      this.sql = sql;
      this.params = params;
    }
  }

}
