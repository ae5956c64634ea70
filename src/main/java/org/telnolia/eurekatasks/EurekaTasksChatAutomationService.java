/*
 * Runs one scheduled review of open client chats. It posts automated PIA messages into chats where
 * the client is waiting, emails a one-time alert for chats past their unanswered threshold, and
 * then hands off to resolution and automatic reply processing. executeScheduled takes a named
 * schedule lock and builds a fresh instance for each run. process stops early while an interactive
 * execution is active; otherwise it sends availability notices, then five-minute notices to
 * tickets not already notified, then email alerts, resolution and replies when a support mailbox
 * exists. Candidate chats come from SQL built on one shared CTE of open, enabled chat tickets, and
 * per-client settings are cached for the length of one cycle.
 */
package org.telnolia.eurekatasks;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.telnolia.email.EurekaMailRequest;
import org.telnolia.email.EurekaMailResult;
import org.telnolia.email.EurekaMailService;
import org.telnolia.eurekatasks.google.EurekaTasksGmailSyncService;
import org.compiere.model.SystemAutomationSchedule;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Scheduled PIA waiting notices and a one-time email alert per unanswered client chat. */
public final class EurekaTasksChatAutomationService {

    private static final CLogger LOG = CLogger.getCLogger(EurekaTasksChatAutomationService.class);
    /**
     * Static, so it is shared by every instance and run in the JVM. It lets the missing-mailbox
     * message be logged once, until a mailbox is found again and the flag is cleared.
     */
    private static final AtomicBoolean MISSING_MAILBOX_REPORTED = new AtomicBoolean();
    private final EurekaTasksService tasks = new EurekaTasksService();
    private final EurekaMailService mail = new EurekaMailService();
    private final EurekaTasksPiaAvailabilityService availabilityService = new EurekaTasksPiaAvailabilityService();

    private EurekaTasksChatAutomationService() {
    }

    /** Runs one scheduled cycle unless another execution already holds the lock. */
    public static String executeScheduled(final Properties ctx) {
        SystemAutomationSchedule.requireScheduled(ctx, "EurekaTasksChatAutomation");
        // tryLock yields null when another execution holds the lock. Try-with-resources skips
        // closing a null resource, so only a lock that was actually taken is released, including
        // when process throws.
        try (SystemAutomationSchedule.Guard guard = SystemAutomationSchedule.tryLock("EurekaTasksChatAutomation")) {
            if (guard == null)
                return "Revisión de chats omitida: otra ejecución sigue activa";
            try {
                return new EurekaTasksChatAutomationService()
                    .process(Env.getAD_User_ID(ctx)).toString();
            } finally {
                // Placed in finally so the reviewed event fires after every cycle that got the
                // lock, whether it was deferred, completed or threw. It does not fire when the
                // lock was refused.
                EurekaTasksEvents.reviewed();
            }
        }
    }

    /**
     * scheduledUserId is only used when no mailbox exists. Otherwise resolution and replies run as
     * the mailbox's sync user.
     */
    private CycleResult process(final int scheduledUserId) {
        final CycleResult result = new CycleResult();
        // Deferral returns before any notice, alert or resolution work, so the whole cycle waits
        // for the next scheduled run.
        if (hasActiveInteractiveExecution()) {
            result.deferred = true;
            return result;
        }
        // Settings cached by client id, including null results, and shared by both notice passes.
        // Each client's settings are therefore looked up at most once per cycle.
        final Map<Integer, EurekaTasksPiaAvailabilityService.Settings> policies = new HashMap<>();
        // Availability notices run first and return the ticket ids that received one. The
        // five-minute loop below skips those ids, so no chat gets both messages in the same cycle.
        final Set<Integer> notified = sendAvailabilityNotices(result, policies);
        for (final WaitingChat chat : fiveMinuteCandidates()) {
            if (notified.contains(chat.ticketId))
                continue;
            final EurekaTasksPiaAvailabilityService.Settings policy = policy(chat.clientId, policies);
            // A null policy skips the chat without counting it.
            if (policy != null && sendFiveMinuteNotice(chat, policy))
                result.notices++;
        }
        final Mailbox mailbox = mailboxOrNull();
        if (mailbox == null) {
            // Without a mailbox, email alerts, the reminder part of resolution and automatic
            // replies are all skipped. Expired resolutions are still finished, acting as the
            // scheduled user.
            result.finished = new EurekaTasksResolutionService().finishExpired(scheduledUserId);
            // compareAndSet lets only the first cycle that finds no mailbox log the message. Later
            // cycles stay silent until the flag is reset.
            if (MISSING_MAILBOX_REPORTED.compareAndSet(false, true))
                LOG.info("Se omiten las automatizaciones de correo de chats porque no existe una "
                    + "casilla de soporte activa para el ambiente "
                    + EurekaTasksGmailSyncService.environmentKey());
            return result;
        }
        // Reset here so that a later loss of the mailbox is reported again.
        MISSING_MAILBOX_REPORTED.set(false);
        for (final WaitingChat chat : emailCandidates()) {
            if (sendUnansweredEmail(chat, mailbox))
                result.alerts++;
        }
        // Resolution counts are merged into this cycle's result. finished is added rather than
        // assigned, so it keeps the same shape as the no-mailbox path.
        final EurekaTasksResolutionService.Result resolution = new EurekaTasksResolutionService()
            .process(mailbox.userId);
        result.reminders = resolution.reminders;
        result.finished += resolution.finished;
        result.failures += resolution.failed;
        // Runs last, after alerts and resolution; its outcome is not counted in the result.
        new EurekaTasksReplyService().processAutomatic(mailbox.userId);
        return result;
    }

    private boolean sendFiveMinuteNotice(
            final WaitingChat chat, final EurekaTasksPiaAvailabilityService.Settings policy) {
        final List<String> messages = policy.waitingMessages;
        // Only a list of exactly ten messages is used. With any other size, for example nine,
        // nothing is sent and the chat is picked again in later cycles.
        if (messages == null || messages.size() != 10)
            return false;
        // Uniform random choice among the ten configured texts.
        final String message = messages.get(ThreadLocalRandom.current().nextInt(messages.size()));
        try {
            // A positive return counts as sent. The candidate queries drop tickets whose
            // PIAFiveMinuteMessage_ID equals the id of their latest client message.
            return tasks.addAutomatedPiaMessage(chat.ticketId, message, null,
                chat.lastClientMessageId) > 0;
        } catch (final RuntimeException error) {
            LOG.log(Level.WARNING,
                "No fue posible registrar el aviso de cinco minutos del chat " + chat.ticketId, error);
            return false;
        }
    }

    private Set<Integer> sendAvailabilityNotices(
            final CycleResult result,
            final Map<Integer, EurekaTasksPiaAvailabilityService.Settings> policies) {
        final Set<Integer> notified = new HashSet<>();
        // The schedule query has no five-minute age condition, so an availability notice can go
        // out as soon as the client writes.
        for (final WaitingChat chat : scheduleCandidates()) {
            final EurekaTasksPiaAvailabilityService.Settings policy = policy(chat.clientId, policies);
            if (policy == null)
                continue;
            final String message = availabilityMessage(chat, policy);
            if (message == null)
                continue;
            try {
                if (tasks.addAutomatedPiaMessage(chat.ticketId, message, null,
                        chat.lastClientMessageId) > 0) {
                    notified.add(chat.ticketId);
                    result.notices++;
                }
            } catch (final RuntimeException error) {
                LOG.log(Level.WARNING,
                    "No fue posible registrar el aviso de disponibilidad del chat " + chat.ticketId,
                    error);
            }
        }
        return notified;
    }

    /**
     * The time judged is when the client's latest message was created, in the policy's zone, not
     * the current time. With work 09:00–18:00 and lunch 13:00–14:00: a Saturday message or a
     * Tuesday 18:00 message gives the out-of-hours text, because the end is exclusive. Tuesday
     * 13:30 gives the lunch text when lunch is enabled, and Tuesday 10:00 gives null.
     */
    private String availabilityMessage(
            final WaitingChat chat,
            final EurekaTasksPiaAvailabilityService.Settings policy) {
        try {
            // ZoneId.of throws on an invalid zone id. Any RuntimeException here is caught below
            // and yields null, so a bad configuration means no availability notice for that chat.
            final ZoneId zone = ZoneId.of(policy.timeZone);
            final ZonedDateTime received = chat.lastClientCreated.toInstant().atZone(zone);
            final DayOfWeek day = received.getDayOfWeek();
            final LocalTime time = received.toLocalTime();
            if (day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY
                    || time.isBefore(policy.workStart) || !time.isBefore(policy.workEnd))
                return policy.outOfHoursMessage;
            if (!policy.lunchEnabled || time.isBefore(policy.lunchStart)
                    || !time.isBefore(policy.lunchEnd))
                return null;
            return policy.lunchMessage;
        } catch (final RuntimeException error) {
            LOG.log(Level.WARNING,
                "Configuración de horario PIA inválida para el cliente " + chat.clientId, error);
            return null;
        }
    }

    private EurekaTasksPiaAvailabilityService.Settings policy(
            final int clientId,
            final Map<Integer, EurekaTasksPiaAvailabilityService.Settings> policies) {
        final Integer key = Integer.valueOf(clientId);
        // containsKey is used instead of a null check so that a null result from effective is
        // cached too and not looked up again.
        if (!policies.containsKey(key))
            policies.put(key, availabilityService.effective(clientId));
        return policies.get(key);
    }

    private boolean hasActiveInteractiveExecution() {
        // to_regclass returns NULL when the table does not exist. Environments without the
        // process-execution table therefore never defer.
        if (DB.getSQLValueEx(null,
                "SELECT CASE WHEN to_regclass('adempiere.aj_processexecution') IS NULL THEN 0 ELSE 1 END") != 1)
            return false;
        // Rows that are ACTIVE or CANCEL_REQUESTED both block the cycle.
        return DB.getSQLValueEx(null,
            "SELECT COUNT(*) FROM adempiere.aj_processexecution "
                + "WHERE status IN ('ACTIVE','CANCEL_REQUESTED')") > 0;
    }

    private boolean sendUnansweredEmail(final WaitingChat chat, final Mailbox mailbox) {
        // Claims the alert by stamping the ticket before sending. The update only matches while
        // the stamp is still null and the ticket is OPEN, so a count other than 1 means another
        // run claimed it or the ticket closed. A failed send leaves the stamp set, so the alert is
        // never retried.
        final int claimed = DB.executeUpdateEx(
            "UPDATE EKT_Ticket SET UnansweredAlertSentAt=CURRENT_TIMESTAMP "
                + "WHERE EKT_Ticket_ID=? AND UnansweredAlertSentAt IS NULL AND ResolutionState='OPEN'",
                new Object[] {Integer.valueOf(chat.ticketId)}, null);
        if (claimed != 1)
            return false;
        try {
            final EurekaMailRequest request = new EurekaMailRequest();
            request.adClientId = chat.clientId;
            request.adOrgId = 0;
            request.adUserId = mailbox.userId;
            // history throws IllegalStateException, a RuntimeException, which the catch below logs
            // before returning false.
            final String chatHistory = history(chat.ticketId);
            request.origin = "EUREKA_CHAT_UNANSWERED";
            request.to.add(mailbox.address);
            request.subject = "Alerta, chat no respondido · " + chat.company + " · " + chat.requester;
            // Every value taken from the database is HTML-escaped before it is placed in the body.
            // The history is wrapped in pre-wrap so its line breaks survive.
            request.htmlBody =
                "<h2>Alerta, chat no respondido</h2>"
                    + "<p><strong>Empresa:</strong> " + escape(chat.company)
                    + "<br><strong>Solicitante:</strong> " + escape(chat.requester)
                    + "<br><strong>Chat:</strong> " + escape(chat.code + " · " + chat.title) + "</p>"
                    + "<h3>Historia</h3><pre style=\"white-space:pre-wrap;font-family:Arial,sans-serif\">"
                    + escape(chatHistory) + "</pre>";
            final EurekaMailResult result = mail.send(request);
            if (result.isSent())
                return true;
            LOG.warning("La alerta única del chat " + chat.ticketId + " no pudo ser entregada: "
                + result.status);
            return false;
        } catch (final RuntimeException error) {
            LOG.log(Level.WARNING,
                "No fue posible procesar la alerta única del chat " + chat.ticketId, error);
            return false;
        }
    }

    private List<WaitingChat> fiveMinuteCandidates() {
        return candidates(false);
    }

    private List<WaitingChat> emailCandidates() {
        return candidates(true);
    }

    private List<WaitingChat> scheduleCandidates() {
        final String sql = scheduleCandidatesSql();
        final List<WaitingChat> values = new ArrayList<>();
        try (PreparedStatement ps = DB.prepareStatement(sql, null); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                final WaitingChat chat = readChat(rs);
                // Columns 8 to 11 follow the seven that readChat reads. A requester or role that
                // is missing arrives as 0 through COALESCE.
                chat.lastClientCreated = rs.getTimestamp(8);
                chat.userId = rs.getInt(9);
                chat.roleId = rs.getInt(10);
                chat.orgId = rs.getInt(11);
                values.add(chat);
            }
        } catch (final Exception error) {
            throw new IllegalStateException(
                "No fue posible consultar chats para disponibilidad PIA", error);
        }
        return values;
    }

    /**
     * Uses the same select list as candidatesSql but only requires opt-out 'N' and a latest client
     * message not yet marked; there is no age or eligibility condition. The lateral join picks the
     * newest active client message, with ties broken by the higher id. Tickets with no client
     * message drop out. At most 20 rows are returned, oldest waiting chats first.
     */
    static String scheduleCandidatesSql() {
        return enabledChatsCte()
            + " SELECT t.EKT_Ticket_ID,t.Source_AD_Client_ID,t.TicketNo,t.Title,"
            + "COALESCE(NULLIF(t.RequesterName,''),u.Name,'Cliente'),c.Name,lm.EKT_ChatMessage_ID,"
            + "lm.Created,COALESCE(t.RequesterUser_ID,0),COALESCE(er.AD_Role_ID,0),"
            + "t.Source_AD_Org_ID "
            + "FROM tasks_enabled t "
            + "JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
            + "LEFT JOIN AD_User u ON u.AD_User_ID=t.RequesterUser_ID "
            + "LEFT JOIN EKT_Role er ON er.EKT_Role_ID=t.Origin_EKT_Role_ID AND er.IsActive='Y' "
            + "JOIN LATERAL (SELECT m.EKT_ChatMessage_ID,m.Created "
            + "FROM EKT_Conversation cv "
            + "JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=cv.EKT_Conversation_ID "
            + "WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND m.AuthorSide='CLIENT' AND m.IsActive='Y' "
            + "ORDER BY m.Created DESC,m.EKT_ChatMessage_ID DESC LIMIT 1) lm ON true "
            + "WHERE t.PIAOptOut='N' AND t.PIAFiveMinuteMessage_ID IS DISTINCT FROM "
            + "lm.EKT_ChatMessage_ID AND "
            + EurekaTasksService.pendingChatSql("t") + " "
            + "ORDER BY lm.Created LIMIT 20";
    }

    private List<WaitingChat> candidates(final boolean email) {
        final String sql = candidatesSql(email);
        final List<WaitingChat> values = new ArrayList<>();
        try (PreparedStatement ps = DB.prepareStatement(sql, null); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                final WaitingChat chat = readChat(rs);
                chat.lastClientCreated = rs.getTimestamp(8);
                chat.userId = rs.getInt(9);
                chat.roleId = rs.getInt(10);
                chat.orgId = rs.getInt(11);
                values.add(chat);
            }
        } catch (final Exception error) {
            throw new IllegalStateException("No fue posible consultar chats pendientes", error);
        }
        return values;
    }

    static String candidatesSql(final boolean email) {
        // In email mode the alert must be eligible and not yet sent. In notice mode the latest
        // client message must be at least five minutes old, so a message written at 10:00
        // qualifies from 10:05.
        final String condition = email
            ? "t.UnansweredAlertEligibleAt<=CURRENT_TIMESTAMP "
                + "AND t.UnansweredAlertSentAt IS NULL "
            : "t.PIAOptOut='N' AND lm.Created<=CURRENT_TIMESTAMP-INTERVAL '5 minutes' "
                + "AND t.PIAFiveMinuteMessage_ID IS DISTINCT FROM lm.EKT_ChatMessage_ID ";
        // The requirement that UnansweredAlertEligibleAt is not null applies to both modes, so
        // five-minute notices also need a set eligibility time.
        return enabledChatsCte()
            + " SELECT t.EKT_Ticket_ID,t.Source_AD_Client_ID,t.TicketNo,t.Title,"
            + "COALESCE(NULLIF(t.RequesterName,''),u.Name,'Cliente'),c.Name,lm.EKT_ChatMessage_ID,"
            + "lm.Created,COALESCE(t.RequesterUser_ID,0),COALESCE(er.AD_Role_ID,0),"
            + "t.Source_AD_Org_ID "
            + "FROM tasks_enabled t "
            + "JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
            + "LEFT JOIN AD_User u ON u.AD_User_ID=t.RequesterUser_ID "
            + "LEFT JOIN EKT_Role er ON er.EKT_Role_ID=t.Origin_EKT_Role_ID AND er.IsActive='Y' "
            + "JOIN LATERAL (SELECT m.EKT_ChatMessage_ID,m.Created "
            + "FROM EKT_Conversation cv "
            + "JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=cv.EKT_Conversation_ID "
            + "WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND m.AuthorSide='CLIENT' AND m.IsActive='Y' "
            + "ORDER BY m.Created DESC,m.EKT_ChatMessage_ID DESC LIMIT 1) lm ON true "
            + "WHERE t.UnansweredAlertEligibleAt IS NOT NULL AND " + condition
            + "AND " + EurekaTasksService.pendingChatSql("t") + " "
            + "ORDER BY lm.Created LIMIT 20";
    }

    /**
     * MATERIALIZED makes PostgreSQL evaluate the CTE once, instead of inlining it into the outer
     * query.
     */
    static String enabledChatsCte() {
        return "WITH tasks_enabled AS MATERIALIZED ("
            + "SELECT t.* FROM EKT_Ticket t "
            + "WHERE t.TicketType='CHAT' AND t.ResolutionState='OPEN' AND t.IsActive='Y' AND "
            + EurekaTasksService.taskConsultationsEnabledSql("t.Source_AD_Client_ID") + ")";
    }

    /**
     * Reads the first seven columns, which both candidate queries share in the same order.
     */
    private static WaitingChat readChat(final ResultSet rs) throws SQLException {
        final WaitingChat chat = new WaitingChat();
        chat.ticketId = rs.getInt(1);
        chat.clientId = rs.getInt(2);
        chat.code = rs.getString(3);
        chat.title = rs.getString(4);
        chat.requester = rs.getString(5);
        chat.company = rs.getString(6);
        chat.lastClientMessageId = rs.getInt(7);
        return chat;
    }

    /**
     * Builds lines of the form "name [timestamp]: body" in creation order, with ties broken by
     * message id.
     */
    private String history(final int ticketId) {
        final StringBuilder value = new StringBuilder();
        final String sql = "SELECT m.AuthorName,m.BodyText,m.Created "
            + "FROM EKT_Conversation c JOIN EKT_ChatMessage m "
            + "ON m.EKT_Conversation_ID=c.EKT_Conversation_ID "
            + "WHERE c.EKT_Ticket_ID=? AND m.IsActive='Y' ORDER BY m.Created,m.EKT_ChatMessage_ID";
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setInt(1, ticketId);
            try (ResultSet rs = ps.executeQuery()) {
                // The length is checked before each row is appended, so reading stops only after
                // the text passes 18000 characters. For example, at 17990 characters one more full
                // row is still added.
                while (rs.next() && value.length() <= 18000)
                    value.append(rs.getString(1)).append(" [").append(rs.getTimestamp(3)).append("]: ")
                        .append(rs.getString(2)).append('\n');
            }
        } catch (final Exception error) {
            throw new IllegalStateException("No fue posible preparar la historia del chat", error);
        }
        return value.toString();
    }

    /**
     * Returns null when the Gmail sync schedule or its environment key is missing, when no active
     * mailbox row exists, or when the row has a blank address or a user id of 0 or less. Any
     * exception, including the SecurityException below, is rethrown as IllegalStateException and
     * ends the cycle after the notices were already sent.
     */
    private Mailbox mailboxOrNull() {
        final SystemAutomationSchedule.Snapshot gmail =
            SystemAutomationSchedule.find("EurekaTasksGmailSync");
        if (gmail == null || blank(gmail.environmentKey))
            return null;
        final String sql = "SELECT MailboxAddress,SyncUser_ID FROM EKT_GoogleMailbox "
            + "WHERE EnvironmentKey=? AND IsActive='Y' ORDER BY EKT_GoogleMailbox_ID LIMIT 1";
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setString(1, gmail.environmentKey);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    return null;
                final String address = rs.getString(1);
                final int userId = rs.getInt(2);
                if (blank(address) || userId <= 0)
                    return null;
                // The mailbox sync user must be able to view every client
                final EurekaTasksDtos.Principal technical =
                    EurekaTasksSecurity.resolveSyncPrincipal(userId);
                if (technical == null || !technical.canViewAllClients)
                    throw new SecurityException("El usuario técnico " + userId + " de la casilla "
                        + "Gmail no posee un rol EKT con acceso a todas las compañías");
                return new Mailbox(address.trim(), userId);
            }
        } catch (final Exception error) {
            throw new IllegalStateException("No fue posible consultar la casilla de soporte", error);
        }
    }

    private static boolean blank(final String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * The ampersand is replaced first so that the entities added by the later replacements are not
     * escaped a second time.
     */
    private static String escape(final String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static final class Mailbox {
        final String address;
        final int userId;

        Mailbox(final String address, final int userId) {
            this.address = address;
            this.userId = userId;
        }
    }

    /**
     * One row from a candidate query, built by readChat plus columns 8 to 11.
     */
    private static final class WaitingChat {
        int ticketId;
        int clientId;
        int lastClientMessageId;
        int userId;
        int roleId;
        int orgId;
        String code;
        String title;
        String requester;
        String company;
        Timestamp lastClientCreated;
    }

    /**
     * Counters gathered over one cycle. When deferred is set, only the postponement message is
     * shown.
     */
    private static final class CycleResult {
        int notices;
        int alerts;
        int reminders;
        int finished;
        int failures;
        boolean deferred;

        @Override
        public String toString() {
            return deferred
                ? "Revisión de chats pospuesta: hay un proceso interactivo activo"
                : "Revisión de chats: " + notices + " avisos, " + alerts + " alertas, "
                    + reminders + " recordatorios, " + finished + " resoluciones terminadas, "
                    + failures + " fallos";
        }
    }
}
