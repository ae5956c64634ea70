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
package org.telnolia.eurekatasks;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.SystemAutomationSchedule;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

public final class EurekaTasksService {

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
        ? "TASKS_WINDOW:" + body.documentWindowId.intValue() : body.contextSnapshot;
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

}
