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
package org.telnolia.eurekatasks;

import java.util.List;
import java.util.Map;

public final class EurekaTasksService {
  /**
   * Immutable pair of the window id and label chosen for a linked document, passed from the
   * reference helpers into getChatHeader.
   */
  private static final class DocumentReference {
    final int windowId; final String label;
    DocumentReference(int windowId, String label) { this.windowId = windowId; this.label = label; }
  }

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
    try { return Integer.parseInt(snapshot.substring("TASKS_WINDOW:".length())); }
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

}
