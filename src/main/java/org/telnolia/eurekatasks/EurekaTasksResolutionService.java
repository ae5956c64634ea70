/*
 * Sends confirmation reminders for tickets in the CLOSED resolution state and later moves expired
 * ones to FINISHED. process first claims each reminder candidate by setting ReminderStatus to
 * SENDING. It then mails the requester and records SENT with an AutoFinishAt deadline, or stores
 * the failure status so the ticket is not picked again. Next it calls finishExpired, which
 * finishes each due ticket in its own transaction after re-reading it under a row lock. Every SQL
 * step repeats the CLOSED, ClosedAt and chat-closure conditions, so a ticket changed in between is
 * skipped; canResolve and canFinish are separate static permission checks.
 */
package org.telnolia.eurekatasks;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.telnolia.email.EurekaMailRequest;
import org.telnolia.email.EurekaMailResult;
import org.telnolia.email.EurekaMailService;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Trx;

/**
 * Avisos de confirmación de cierre y término automático de chats y
 * requerimientos vencidos.
 */
public final class EurekaTasksResolutionService {
    private final EurekaMailService mailService = new EurekaMailService();

    /**
     * Returns false for a null principal or detail, an unsaved id, or a ticket already FINISHED.
     * Support can resolve a chat unless it is CLOSED with its closure already confirmed; for
     * example, a CLOSED chat with closureConfirmed false still allows it. Any other ticket type is
     * resolvable by support only while OPEN.
     */
    public static boolean canResolve(final EurekaTasksDtos.Principal principal, final
            EurekaTasksDtos.TicketDetail detail) {
        if (principal == null || detail == null || detail.id <= 0 ||
                "FINISHED".equals(detail.resolutionState))
            return false;
        if ("CHAT".equals(detail.ticketType))
            return principal.isSupport() &&
                    (!"CLOSED".equals(
                            detail.resolutionState) ||
                            !detail.closureConfirmed);
        return principal.isSupport() &&
                "OPEN".equals(detail.resolutionState);
    }

    /**
     * Uses the same guards as canResolve. Support may always finish. For a chat, a non-support
     * principal may finish only once it is CLOSED and the closure is confirmed, while other types
     * are finished by support only.
     */
    public static boolean canFinish(final EurekaTasksDtos.Principal principal, final
            EurekaTasksDtos.TicketDetail detail) {
        if (principal == null || detail == null || detail.id <= 0 ||
                "FINISHED".equals(detail.resolutionState))
            return false;
        if ("CHAT".equals(detail.ticketType))
            return principal.isSupport() ||
                    ("CLOSED".equals(
                            detail.resolutionState) && detail.closureConfirmed);
        return principal.isSupport();
    }

    /**
     * Display labels for the two actions checked above.
     */
    public static String resolveLabel() { return "Resuelto"; }
    public static String finishLabel() { return "Terminado"; }

    /**
     * Handles at most 20 reminder candidates per call, then runs the auto-finish pass, and returns
     * the counts of both.
     */
    public Result process(final int technicalUserId) {
        final Result result = new Result();
        for (final Candidate candidate : reminderCandidates()) {
            // Claims the ticket. The update matches only if the ticket is still CLOSED with the
            // same ClosedAt and no reminder status. A ticket that was reopened, re-closed or
            // claimed by another run returns 0 and is skipped without sending.
            final int marked = DB.executeUpdateEx(
                    "UPDATE EKT_Ticket SET ReminderStatus='SENDING' " +
                    "WHERE EKT_Ticket_ID=? AND ClosedAt=? " +
                    "AND ResolutionState='CLOSED" +
                    "' AND ReminderSentAt IS NULL AND ReminderStatus IS " +
                    "NULL AND (TicketType<>'CHAT' OR " +
                    EurekaTasksChatClosurePolicy.systemClosureSql(
                            "EKT_Ticket") + ")",
                    new Object[] { candidate.ticketId, candidate.closedAt },
                    null);
            if (marked != 1) continue;
            try {
                final EurekaMailRequest request =
                        new EurekaMailRequest();
                request.adClientId = candidate.clientId;
                // Mail goes out under the ticket's source client with organization 0, on behalf of
                // the technical user.
                request.adOrgId = 0;
                request.adUserId = technicalUserId;
                request.origin = "EUREKA_TASK_REMINDER";
                request.to.add(candidate.email);
                request.subject = "Confirmación pendiente · " +
                        candidate.code + " · " + candidate.title;
                // Name, code and title pass through escape before they enter the HTML body.
                request.htmlBody = "<p>Hola " +
                        escape(candidate.name) + ",</p><p>El requerimiento " +
                        "<strong>" + escape(candidate.code) + " · " +
                        escape(candidate.title) + "</strong> fue marcado como " +
                        "resuelto por soporte y espera tu confirmación." +
                        "</p><p>Abre Chats en Eureka y pulsa Terminar para " +
                        "confirmar. Si necesitas continuar, responde en el " +
                        "chat o conviértelo en requerimiento. Los chats se " +
                        "dan por terminados automáticamente a las 48 horas " +
                        "desde que soporte lo marcó como resuelto; los " +
                        "requerimientos conservan su plazo de " +
                        "confirmación.</p>";
                final EurekaMailResult sent = mailService.send(request);
                // A failed send stores the mail status name in ReminderStatus. Candidates need
                // ReminderStatus IS NULL, so this ticket is not retried automatically.
                if (!sent.isSent()) {
                    DB.executeUpdateEx(
                            "UPDATE EKT_Ticket SET ReminderStatus=? " +
                            "WHERE EKT_Ticket_ID=? AND ReminderStatus=" +
                            "'SENDING'", new Object[] {
                            sent.status.name(), candidate.ticketId}, null);
                    result.failed++;
                    continue;
                }
                // Records the sent reminder and the auto-finish deadline. Chats keep any existing
                // AutoFinishAt or get ClosedAt plus 2 days, while other types get 2 days from now;
                // a ticket closed on day 0 and reminded on day 5 is due on day 7. The same guards
                // as the claim apply, so a ticket changed during sending is not counted.
                final int confirmed = DB.executeUpdateEx(
                        "UPDATE EKT_Ticket SET ReminderStatus='SENT'," +
                        "ReminderSentAt=CURRENT_TIMESTAMP," +
                        "AutoFinishAt=CASE WHEN TicketType='CHAT' THEN " +
                        "COALESCE(AutoFinishAt,ClosedAt+INTERVAL '2 days') " +
                        "ELSE CURRENT_TIMESTAMP+INTERVAL '2 days' END," +
                        "Updated=CURRENT_TIMESTAMP,UpdatedBy=? " +
                        "WHERE EKT_Ticket_ID=? AND ClosedAt=? AND " +
                        "ResolutionState='CLOSED' AND ReminderSentAt IS " +
                        "NULL AND ReminderStatus='SENDING' AND " +
                        "(TicketType<>'CHAT' OR " +
                        EurekaTasksChatClosurePolicy.systemClosureSql(
                                "EKT_Ticket") + ")",
                        new Object[] { technicalUserId,
                                candidate.ticketId, candidate.closedAt },
                        null);
                if (confirmed == 1) result.reminders++;
            } catch (final RuntimeException exception) {
                DB.executeUpdateEx(
                        "UPDATE EKT_Ticket SET ReminderStatus='UNCERTAIN' " +
                        "WHERE EKT_Ticket_ID=? AND ReminderStatus='SENDING'",
                        new Object[] { candidate.ticketId }, null);
                CLogger.getCLogger(getClass()).log(Level.WARNING,
                        "No se pudo confirmar el aviso de cierre",
                        exception);
                result.failed++;
            }
        }
        // Runs after the reminders, so tickets due now are finished in the same call; an exception
        // here propagates out of process.
        result.finished = finishExpired(technicalUserId);
        return result;
    }

    /**
     * Finishes up to 20 due tickets and counts only those actually changed. A failure in finish
     * stops the loop by propagating.
     */
    public int finishExpired(final int technicalUserId) {
        int total = 0;
        for (final Integer ticketId : finishCandidates())
            if (finish(ticketId.intValue(), technicalUserId)) total++;
        return total;
    }

    private List<Candidate> reminderCandidates() {
        final List<Candidate> values = new ArrayList<Candidate>();
        // Chats qualify once they were closed on an earlier calendar day, other types after 5
        // days. The email is the trimmed RequesterEmail, with a blank value treated as absent,
        // falling back to the linked user's EMail; rows with neither are excluded. The name falls
        // back to the user's name, then to 'cliente'. Oldest closures come first, 20 per call.
        final String sql = "SELECT t.EKT_Ticket_ID," +
                "t.Source_AD_Client_ID,t.TicketNo,t.Title," +
                "COALESCE(t.RequesterName,u.Name,'cliente')," +
                "COALESCE(NULLIF(trim(t.RequesterEmail),''),u.EMail)," +
                "t.ClosedAt FROM EKT_Ticket t LEFT JOIN AD_User u " +
                "ON u.AD_User_ID=t.RequesterUser_ID WHERE t.IsActive='Y' " +
                "AND t.ResolutionState='CLOSED' AND t.ReminderSentAt IS " +
                "NULL AND t.ReminderStatus IS NULL AND " +
                "((t.TicketType='CHAT' AND t.ClosedAt::date<CURRENT_DATE) " +
                "OR (t.TicketType<>'CHAT' AND t.ClosedAt<=" +
                "CURRENT_TIMESTAMP-INTERVAL '5 days')) AND " +
                "(t.TicketType<>'CHAT' OR " +
                EurekaTasksChatClosurePolicy.systemClosureSql("t") +
                ") AND COALESCE(NULLIF(trim(t.RequesterEmail),''),u.EMail)" +
                " IS NOT NULL ORDER BY t.ClosedAt LIMIT 20";
        try (PreparedStatement ps =
                         DB.prepareStatement(sql, null);
                 ResultSet rs = ps.executeQuery()) {
            // Column positions match the order of the Candidate constructor.
            while (rs.next())
                values.add(new Candidate(rs.getInt(1), rs.getInt(2),
                        rs.getString(3), rs.getString(4), rs.getString(5),
                        rs.getString(6), rs.getTimestamp(7)));
        } catch (final Exception exception) {
            // Any query failure aborts the whole run instead of returning a partial list.
            throw new IllegalStateException(
                    "No fue posible consultar cierres pendientes",
                    exception);
        }
        return values;
    }

    private List<Integer> finishCandidates() {
        final List<Integer> values = new ArrayList<Integer>();
        // Chats need only a passed AutoFinishAt, while other types also need a sent reminder. A
        // null AutoFinishAt never satisfies the comparison, so tickets without a deadline are not
        // returned.
        try (PreparedStatement ps = DB.prepareStatement(
                "SELECT EKT_Ticket_ID FROM EKT_Ticket WHERE IsActive='Y' " +
                "AND ResolutionState='CLOSED" +
                "' AND AutoFinishAt<=" +
                "CURRENT_TIMESTAMP AND (TicketType='CHAT" +
                "' OR ReminderSentAt IS NOT NULL) AND " +
                "(TicketType<>'CHAT' OR " +
                EurekaTasksChatClosurePolicy.systemClosureSql(
                        "EKT_Ticket") + ") " +
                "ORDER BY AutoFinishAt LIMIT 20",
                null); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) values.add(Integer.valueOf(rs.getInt(1)));
        } catch (final Exception exception) {
            throw new IllegalStateException(
                    "No fue posible consultar términos automáticos",
                    exception);
        }
        return values;
    }

    /**
     * Finishes one ticket in a dedicated transaction and returns true only when its row was
     * updated. Any exception rolls back and is rethrown.
     */
    private boolean finish(final int ticketId, final int userId) {
        final String trxName = Trx.createTrxName("EKTAutoFinish");
        final Trx trx = Trx.get(trxName, true);
        try {
            final String state;
            final String type;
            final Timestamp due;
            // FOR UPDATE holds the row lock until commit. Two runs finishing the same ticket
            // therefore take turns, and the second sees it no longer CLOSED.
            try (PreparedStatement lock = DB.prepareStatement(
                    "SELECT ResolutionState,TicketType,AutoFinishAt " +
                    "FROM EKT_Ticket WHERE EKT_Ticket_ID=? " +
                    "AND IsActive='Y' FOR UPDATE", trxName)) {
                lock.setInt(1, ticketId);
                try (ResultSet row = lock.executeQuery()) {
                    // A missing or inactive ticket is not an error: the empty transaction is
                    // committed and false is returned.
                    if (!row.next()) {
                        trx.commit(true);
                        return false;
                    }
                    state = row.getString(1);
                    type = row.getString(2);
                    due = row.getTimestamp(3);
                }
            }
            // Sólo termina si el plazo venció y, según el tipo, hubo cierre
            // del sistema (chat) o aviso enviado (requerimiento).
            if (!"CLOSED".equals(state) || due == null ||
                    due.after(new Timestamp(System.currentTimeMillis())) ||
                    ("CHAT".equals(type) &&
                            !EurekaTasksChatClosurePolicy.hasSystemClosure(
                                    ticketId, trxName)) ||
                    ("CHAT".equals(type) == false &&
                    DB.getSQLValue(trxName,
                            "SELECT COUNT(*) FROM EKT_Ticket " +
                            "WHERE EKT_Ticket_ID=? AND ReminderSentAt IS " +
                            "NOT NULL", ticketId) != 1)) {
                trx.commit(true);
                return false;
            }
            // Called within the same transaction, so it is undone along with the update if a later
            // step fails.
            EurekaTasksService.recordCompletionSnapshot(userId, ticketId, trxName);
            // Chats also move to the active status with value FINISHED on their board, while other
            // types keep their status. Clearing AutoFinishAt stops the ticket from qualifying
            // again.
            final int changed = DB.executeUpdateEx(
                    "UPDATE EKT_Ticket SET ResolutionState=" +
                    "'FINISHED'," +
                    "EKT_Status_ID=CASE WHEN TicketType='CHAT' THEN " +
                    "(SELECT s.EKT_Status_ID FROM EKT_Status s " +
                    "WHERE s.EKT_Board_ID=EKT_Ticket.EKT_Board_ID AND " +
                    "s.Value='FINISHED' AND s.IsActive='Y' LIMIT 1) " +
                    "ELSE EKT_Status_ID END," +
                    "FinishedAt=CURRENT_TIMESTAMP,FinishedBy=?," +
                    "FinishReason='AUTO',AutoFinishAt=NULL," +
                    "Updated=CURRENT_TIMESTAMP,UpdatedBy=? " +
                    "WHERE EKT_Ticket_ID=? AND ResolutionState=" +
                    "'CLOSED' AND " +
                    "AutoFinishAt<=CURRENT_TIMESTAMP AND " +
                    "(TicketType<>'CHAT' OR " +
                    EurekaTasksChatClosurePolicy.systemClosureSql(
                            "EKT_Ticket") + ")",
                    new Object[] {
                    Integer.valueOf(userId),
                    Integer.valueOf(userId),
                    Integer.valueOf(ticketId)}, trxName);
            // The history event is written only when the update matched, and in the same
            // transaction.
            if (changed == 1)
                DB.executeUpdateEx(
                        "INSERT INTO EKT_TicketEvent(EKT_TicketEvent_ID," +
                        "AD_Client_ID,AD_Org_ID,EKT_Ticket_ID,EventType," +
                        "OldValue,NewValue,Description,IsActive,Created," +
                        "CreatedBy,Updated,UpdatedBy) " +
                        "VALUES(nextval('ekt_ticketevent_seq'),0,0,?," +
                        "'FINISHED_AUTO','CLOSED','FINISHED'," +
                        "'Terminado automáticamente tras el plazo de " +
                        "resolución','Y',CURRENT_TIMESTAMP,?," +
                        "CURRENT_TIMESTAMP,?)", new Object[] {
                        Integer.valueOf(ticketId),
                        Integer.valueOf(userId),
                        Integer.valueOf(userId)}, trxName);
            trx.commit(true);
            // Notified only after commit, so listeners read the finished state.
            if (changed == 1) EurekaTasksEvents.changed(ticketId);
            return changed == 1;
        } catch (final Exception exception) {
            trx.rollback();
            throw new IllegalStateException(
                    "No fue posible terminar el chat o requerimiento " +
                    ticketId, exception);
        } finally {
            trx.close();
        }
    }

    /**
     * Replaces & first so the entities produced by later replacements are not escaped twice. For
     * example, "a<b" becomes "a&lt;b", and null becomes an empty string.
     */
    private static String escape(final String value) {
        return value == null ? "" : value.replace("&", "&amp;")
                .replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * One row of the reminder query. Both ticketId and closedAt act as guards in the claim and
     * confirm updates.
     */
    private static final class Candidate {
        final int ticketId;
        final int clientId;
        final String code;
        final String title;
        final String name;
        final String email;
        final Timestamp closedAt;

        Candidate(final int ticketId, final int clientId,
                  final String code,
                  final String title, final String name,
                  final String email, final Timestamp closedAt) {
            this.ticketId = ticketId;
            this.clientId = clientId;
            this.code = code;
            this.title = title;
            this.name = name;
            this.email = email;
            this.closedAt = closedAt;
        }
    }

    /**
     * Counters filled by process; failed counts both send failures and exceptions.
     */
    public static final class Result {
        public int reminders;
        public int finished;
        public int failed;

        @Override
        public String toString() {
            return "avisos=" + reminders + ", terminados=" + finished +
                    ", errores=" + failed;
        }
    }
}
