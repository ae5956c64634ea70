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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.compiere.util.DB;
import org.compiere.util.Trx;

public final class EurekaTasksService {
  /**
   * Picks the first address-like token out of free text; the top-level part needs at least two
   * letters, and matching ignores case.
   */
  private static final Pattern EMAIL_ADDRESS = Pattern
      .compile("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}", Pattern.CASE_INSENSITIVE);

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

}
