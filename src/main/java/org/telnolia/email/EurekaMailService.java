/*
 * Sends one outbound e-mail through the Gmail API and records it in an audit table. send fills
 * missing sender details from the user record, validates and normalizes the recipients, and
 * applies the company delivery policy, which may redirect every recipient to override addresses.
 * It then commits a SENDING audit row in its own transaction, tries Gmail once with the company or
 * the personal credential, and writes the final status back to that row. It mutates the caller's
 * request along the way. preview runs the same validation and routing on a copy, without
 * contacting Gmail or writing any row.
 */
package org.telnolia.email;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.telnolia.eurekatasks.google.CompanyGmailService;
import org.telnolia.eurekatasks.google.EurekaTasksGoogleOAuthService;
import org.telnolia.eurekatasks.google.GmailNativeClient;
import org.telnolia.eurekatasks.google.GmailOutboundMailSender;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Trx;

/**
 * Outbound Gmail service. It validates recipients, consults the company-specific delivery policy,
 * sends the message through Gmail API using either the company connection or the personal OAuth
 * credential, and persists an audit trail in {@code EKT_MailDelivery}.
 */
public final class EurekaMailService {

    /** Conservative single-address syntax requirement applied to every routed recipient. */
    private static final Pattern ADDRESS = Pattern.compile("^[^@\\s,;]+@[^@\\s,;]+\\.[^@\\s,;]+$");
    private static final CLogger LOG = CLogger.getCLogger(EurekaMailService.class);

    /**
     * Each service instance creates its own collaborators; the personal OAuth service also records
     * successful personal sends.
     */
    private final EurekaTasksGoogleOAuthService googleOAuth = new EurekaTasksGoogleOAuthService();
    private final CompanyGmailService companyGmail = new CompanyGmailService();
    private final GmailOutboundMailSender gmailSender = new GmailOutboundMailSender();

    /**
     * Returns true only when a sending connection exists (the company mailbox for non-support
     * mail, otherwise the personal one) and a delivery policy resolves for the client. Database
     * errors in the policy lookup, or a null request, surface as runtime exceptions here and yield
     * false.
     */
    public boolean isConfigured(final EurekaMailRequest request) {
        try {
            return (useCompanyConnection(request) || googleOAuth.hasSendingConnection())
                    && resolveDeliveryPolicy(request.adClientId) != null;
        } catch (RuntimeException noncriticalProbe) {
            // Any failure while probing is reported as "not configured".
            return false;
        }
    }

    /** Mailbox of the personal Google connection. */
    public String senderAddress() {
        // This reflects only the personal connection, not the company mailbox that send may choose
        // instead.
        return googleOAuth.connectedMailbox();
    }

    /**
     * Routing outcome for the current delivery configuration. It applies the same validation and
     * recipient override logic as {@link #send(EurekaMailRequest)} but does not contact Gmail or
     * write an audit row.
     */
    public static final class DeliveryPreview {
        public final String to;
        public final String cc;
        public final String bcc;
        public final String originalTo;
        public final String originalCc;
        public final String originalBcc;
        public final String htmlBody;
        public final boolean redirected;

        /**
         * Built from an already routed copy, so a redirected preview lists only the override
         * addresses in to, while the original fields hold the first recipients.
         */
        private DeliveryPreview(final EurekaMailRequest request) {
            this.to = join(request.to);
            this.cc = join(request.cc);
            this.bcc = join(request.bcc);
            this.originalTo = request.originalToAddress;
            this.originalCc = request.originalCcAddress;
            this.originalBcc = request.originalBccAddress;
            this.htmlBody = request.htmlBody;
            this.redirected = request.redirected;
        }
    }

    /** Resolves the final recipients without dispatching the message or mutating persistence. */
    public DeliveryPreview preview(final EurekaMailRequest request) {
        // A copy is used because validate rewrites the lists in place and redirect replaces the
        // recipients and the body. Unlike send, sender identity is not filled in from the database
        // here.
        final EurekaMailRequest routed = copyOf(request);
        validate(routed);
        applyDeliveryPolicy(routed);
        return new DeliveryPreview(routed);
    }

    public EurekaMailResult send(final EurekaMailRequest request) {
        // With no transport hook, send behaves the same, minus the caller's notification.
        return send(request, null);
    }

    public EurekaMailResult send(final EurekaMailRequest request, final Runnable transportEntered) {
        if (request != null) {
            // A request counts as scheduled if the caller marked it or the current run is
            // scheduled. In this class the flag decides whether company connection failures notify
            // administrators.
            request.scheduled = request.scheduled || nativeScheduledDelivery();
        }
        // A null request passes through here unchanged and is rejected by validate.
        completeSenderIdentity(request);
        validate(request);
        // Routing happens before the audit insert, so the stored row holds the routed recipients
        // next to the originals.
        applyDeliveryPolicy(request);
        // A malformed supplied UUID fails here, before any audit row exists.
        final String deliveryUuid = deliveryUuid(request.deliveryUuid);
        // The SENDING row is committed before Gmail is contacted; if this insert fails, no send is
        // attempted.
        createHistory(deliveryUuid, request);
        final EurekaMailResult result = attemptGmailApi(request, transportEntered);
        // The final status is written before attachment cleanup; an exception here propagates out
        // of send and the cleanup does not run.
        finishHistory(deliveryUuid, result);
        if (result.isSent()) {
            // Files are kept after FAILED or UNCERTAIN outcomes; only attachments flagged
            // temporary are deleted, and only after a confirmed send.
            deleteTemporaryAttachments(request.attachments);
        }
        return result;
    }

    /**
     * Sends through Gmail API with the company or personal credential. Failures after the request
     * was handed to the transport may be reported as uncertain instead of failed.
     */
    private EurekaMailResult attemptGmailApi(final EurekaMailRequest request, final Runnable transportEntered) {
        // A one-element array lets the lambda set the flag once the sender signals transport
        // entry. isUncertain uses it to separate failures before the request left from those
        // after.
        final boolean[] postStarted = {false};
        // Declared outside the try so the catch block knows which path was taken; it stays false
        // if useCompanyConnection itself throws.
        boolean corporate = false;
        try {
            corporate = useCompanyConnection(request);
            final EurekaTasksGoogleOAuthService.SendingCredential credential;
            try {
                credential = corporate
                        ? companyGmail.sendingCredential(request.adClientId, request.adUserId)
                        : googleOAuth.sendingCredential(request.adUserId);
            } catch (RuntimeException connectionFailure) {
                // For scheduled company sends, credential failures other than SecurityException
                // notify administrators before being rethrown. The rethrow reaches the outer catch
                // with the transport flag unset, which yields FAILED.
                if (corporate && request.scheduled
                        && !(connectionFailure instanceof SecurityException)) {
                    notifyConnectionFailure(request);
                }
                throw connectionFailure;
            }
            // The caller's hook runs before the flag is set, so the transport-entered state is
            // marked only after the caller has been told.
            final String messageId = gmailSender.send(request, credential.mailboxAddress, credential.accessToken,
                    () -> {
                        if (transportEntered != null) transportEntered.run();
                        postStarted[0] = true;
                    });
            String detail = "OK";
            try {
                /*
                 * The successful Gmail API reply is authoritative. A failing secondary audit
                 * write must not turn the result into a failure after the message was sent.
                 */
                if (!corporate) googleOAuth.recordSend(request.adUserId,
                        "Correo enviado por Gmail API: " + messageId);
            } catch (RuntimeException auditException) {
                detail = "Enviado; falló la bitácora OAuth secundaria: "
                        + rootMessage(auditException);
                LOG.warning(detail);
            }
            // Attempts is fixed at 1 because this method has no retry loop.
            return new EurekaMailResult(EurekaMailResult.Status.SENT, credential.mailboxAddress,
                    messageId, detail, 1);

        } catch (RuntimeException authorizedGmailFailure) {
            // An HTTP 401 or 403 rejection during a scheduled company send notifies
            // administrators, the same way credential failures do.
            if (corporate && request.scheduled
                    && authorizedGmailFailure instanceof GmailNativeClient.GmailApiException
                    && (((GmailNativeClient.GmailApiException) authorizedGmailFailure).statusCode == 401
                    || ((GmailNativeClient.GmailApiException) authorizedGmailFailure).statusCode == 403)) {
                notifyConnectionFailure(request);
            }
            String detail = authorizedGmailFailure.getMessage() == null
                    ? authorizedGmailFailure.getClass().getSimpleName()
                    : authorizedGmailFailure.getMessage();
            // Any text containing HTTP 403 or "insufficient" (case-insensitive) is replaced by
            // reconnect guidance; other messages pass through with an "OAuth Gmail: " prefix.
            if (detail.contains("HTTP 403")
                    || detail.toLowerCase(java.util.Locale.ROOT).contains("insufficient")) {
                detail = "Google no permitió el envío. Revisa los permisos de la cuenta y vuelve "
                        + "a conectar Gmail desde Conexión con correo o la configuración de Tasks, "
                        + "según el remitente.";
            }
            // Worked cases: a 503 after transport entry gives UNCERTAIN; a 400 after entry gives
            // FAILED; any failure before entry gives FAILED.
            return new EurekaMailResult(isUncertain(authorizedGmailFailure, postStarted[0])
                    ? EurekaMailResult.Status.UNCERTAIN : EurekaMailResult.Status.FAILED, null, null,
                    "OAuth Gmail: " + detail, 1);
        }
    }

    private static boolean nativeScheduledDelivery() {
        return CompanyGmailFailureNotice.isScheduledRun();
    }

    private static void notifyConnectionFailure(final EurekaMailRequest request) {
        try {
            // A failed notice is logged and swallowed, so it never replaces the send failure being
            // handled.
            new CompanyGmailFailureNotice().notifyFailure(request);
        } catch (RuntimeException noticeFailure) {
            LOG.log(java.util.logging.Level.WARNING,
                    "No fue posible avisar a los administradores sobre Gmail corporativo.", noticeFailure);
        }
    }

    /** Support mail keeps the personal connection; other mail prefers the company mailbox. */
    private boolean useCompanyConnection(final EurekaMailRequest request) {
        // A reminder origin stays on the personal connection even when the client has a company
        // configuration. A client ID of zero or below also keeps the personal connection.
        return request != null && request.adClientId > 0 && !supportMail(request.origin)
                && companyGmail.hasConfiguration(request.adClientId);
    }

    /** Origins that always use the personal Gmail connection. */
    private static boolean supportMail(final String origin) {
        return "GMAIL_CONNECTION_ALERT".equals(origin) || "EUREKA_TASK".equals(origin)
                || "EUREKA_TASK_REMINDER".equals(origin) || "EUREKA_CHAT_UNANSWERED".equals(origin);
    }

    /** Fills a missing sender name and reply-to address from the requesting user. */
    private void completeSenderIdentity(final EurekaMailRequest request) {
        // Support mail and requests without a positive user ID keep their sender fields as
        // supplied.
        if (request == null || supportMail(request.origin) || request.adUserId <= 0) return;
        // The user must be active, belong to the request's client or to client 0, and hold an
        // active role assignment to an active role of the request's client; otherwise no row comes
        // back and nothing is filled in.
        final String sql = "SELECT u.Name,u.EMail FROM adempiere.AD_User u "
                + "WHERE u.AD_User_ID=? AND u.IsActive='Y' AND u.AD_Client_ID IN (0,?) "
                + "AND EXISTS(SELECT 1 FROM adempiere.AD_User_Roles ur "
                + "JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID "
                + "AND r.AD_Client_ID=ur.AD_Client_ID "
                + "WHERE ur.AD_User_ID=u.AD_User_ID AND ur.AD_Client_ID=? "
                + "AND ur.IsActive='Y' AND r.IsActive='Y')";
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setInt(1, request.adUserId);
            ps.setInt(2, request.adClientId);
            ps.setInt(3, request.adClientId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    if (blank(request.senderDisplayName)) request.senderDisplayName = rs.getString(1);
                    final String email = rs.getString(2);
                    if (blank(request.replyToAddress) && !blank(email)) {
                        request.replyToAddress = email.trim();
                        request.replyToDisplayName = rs.getString(1);
                    }
                }
            }
        } catch (final SQLException failure) {
            // A query failure aborts send before validation or any audit write.
            throw new IllegalStateException("No fue posible consultar el remitente del correo.", failure);
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Validation and routing">
    private void validate(final EurekaMailRequest request) {
        // Normalization runs before the emptiness check, so a to list holding only " ; , " becomes
        // empty and is rejected.
        if (request == null) throw new IllegalArgumentException("La solicitud de correo es obligatoria");
        normalize(request.to);
        normalize(request.cc);
        normalize(request.bcc);
        normalizeDisplayNames(request.recipientDisplayNames);
        // Only to is required; cc and bcc may end up empty.
        if (request.to.isEmpty()) throw new IllegalArgumentException("Ingrese al menos un destinatario");
        if (blank(request.subject)) throw new IllegalArgumentException("Ingrese el asunto del correo");
        for (final String address : allRecipients(request)) {
            if (!ADDRESS.matcher(address).matches()) {
                throw new IllegalArgumentException("Correo electrónico inválido: " + address);
            }
        }
        // A CR or LF is rejected because either would break a mail header line.
        validateDisplayName(request.senderDisplayName);
        validateDisplayName(request.replyToDisplayName);
        if (!blank(request.replyToAddress) && !ADDRESS.matcher(request.replyToAddress).matches()) {
            throw new IllegalArgumentException("El correo del empleado para recibir respuestas no es válido.");
        }
        for (final String displayName : request.recipientDisplayNames.values()) validateDisplayName(displayName);
        // Each attachment must be a non-null, existing, readable regular file at validation time;
        // its size is read again later for the audit row.
        for (final EurekaMailRequest.Attachment attachment : request.attachments) {
            if (attachment == null || attachment.file == null || !attachment.file.isFile()
                    || !attachment.file.canRead()) {
                throw new IllegalArgumentException("No fue posible recuperar un archivo adjunto");
            }
        }
    }

    /** Applies persisted policy before any address can reach transport or history creation. */
    private void applyDeliveryPolicy(final EurekaMailRequest request) {
        final DeliveryPolicy policy = resolveDeliveryPolicy(request.adClientId);
        if (policy == null) {
            // With no usable policy, nothing is sent and no audit row is written.
            throw new SecurityException("No existe configuración de entrega de correo para esta compañía ni en System");
        }
        // Test mode wins even over a live policy; a blank test recipient makes redirect throw
        // SecurityException.
        if (request.policyTestMode) { redirect(request, request.policyTestRecipient); return; }
        // With live delivery, the normalized recipients are kept and redirected stays false.
        if (policy.liveDelivery) return;
        redirect(request, policy.overrideRecipients);
    }

    /**
     * Rewrites all transport recipients and injects a visible notice into the stored body. The
     * original audit fields are captured only once, so repeated calls keep the first recipients.
     */
    static void redirect(final EurekaMailRequest request, final String overrideRecipients) {
        if (!request.redirected) {
            request.originalToAddress = join(request.to);
            request.originalCcAddress = join(request.cc);
            request.originalBccAddress = join(request.bcc);
        }
        final List<String> replacements = new ArrayList<String>();
        replacements.add(overrideRecipients);
        normalize(replacements);
        if (replacements.isEmpty()) {
            throw new SecurityException("Configure al menos un destinatario de reemplazo para esta compañía");
        }
        for (final String address : replacements) {
            if (!ADDRESS.matcher(address).matches()) {
                throw new IllegalArgumentException("Correo de reemplazo inválido: " + address);
            }
        }
        // cc and bcc are cleared, so only the override addresses receive the message.
        request.to.clear();
        request.to.addAll(replacements);
        request.cc.clear();
        request.bcc.clear();
        request.redirected = true;
        // insertRedirectNotice skips bodies that already carry its marker, so a second redirect
        // keeps the first notice.
        request.htmlBody = insertRedirectNotice(request.htmlBody, request.originalToAddress,
                request.originalCcAddress, request.originalBccAddress, join(replacements));
    }

    private DeliveryPolicy resolveDeliveryPolicy(final int clientId) {
        // A client-specific row sorts before the system row (client 0), and LIMIT 1 keeps one. For
        // client 1000000 with both rows, its own row wins.
        final String sql = "SELECT IsLiveDeliveryEnabled,OverrideRecipients FROM EKT_MailConfiguration "
                + "WHERE IsActive='Y' AND AD_Client_ID IN (0,?) "
                + "ORDER BY CASE WHEN AD_Client_ID=? THEN 0 ELSE 1 END LIMIT 1";
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setInt(1, clientId);
            ps.setInt(2, clientId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                // Any value other than "Y", including null, counts as not live.
                final boolean live = "Y".equals(rs.getString(1));
                final String recipients = rs.getString(2);
                // A non-live row without override addresses counts as no policy at all.
                if (!live && blank(recipients)) return null;
                return new DeliveryPolicy(live, recipients);
            }
        } catch (final Exception ex) {
            throw new IllegalStateException("No fue posible consultar la configuración de entrega de correo", ex);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Audit persistence">
    private void createHistory(final String uuid, final EurekaMailRequest request) {
        // A dedicated transaction commits the audit row independently of any caller transaction,
        // so the SENDING row is durable before transport begins.
        final String trxName = Trx.createTrxName("EKTMailLog");
        final Trx trx = Trx.get(trxName, true);
        try {
            // The row starts as SENDING with AttemptCount 0; finishHistory later replaces both.
            // Origin is cut to 40 characters and subject to 500.
            final String sql = "INSERT INTO EKT_MailDelivery(EKT_MailDelivery_ID,AD_Client_ID,AD_Org_ID,"
                    + "UUID,OriginType,RequestedBy,ToAddress,CcAddress,BccAddress,OriginalToAddress,OriginalCcAddress,"
                    + "OriginalBccAddress,WasRedirected,Subject,BodyHTML,Status,AttemptCount,IsActive,"
                    + "Created,CreatedBy,Updated,UpdatedBy) VALUES(nextval('ekt_maildelivery_seq'),?,?,?,?,?,?,?,?,?,"
                    + "?,?,?,?,?,'SENDING',0,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
            try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
                ps.setInt(1, request.adClientId);
                ps.setInt(2, request.adOrgId);
                ps.setString(3, uuid);
                ps.setString(4, truncate(request.origin, 40));
                ps.setInt(5, request.adUserId);
                ps.setString(6, join(request.to));
                ps.setString(7, join(request.cc));
                ps.setString(8, join(request.bcc));
                ps.setString(9, request.originalToAddress);
                ps.setString(10, request.originalCcAddress);
                ps.setString(11, request.originalBccAddress);
                ps.setString(12, request.redirected ? "Y" : "N");
                ps.setString(13, truncate(request.subject, 500));
                // The body is stored as routed, including any redirect notice.
                ps.setString(14, request.htmlBody);
                ps.setInt(15, request.adUserId);
                ps.setInt(16, request.adUserId);
                ps.executeUpdate();
            }
            // Attachment rows find their parent through the UUID, using INSERT ... SELECT inside
            // the same uncommitted transaction. FileSize is the file length at this moment.
            for (final EurekaMailRequest.Attachment attachment : request.attachments) {
                DB.executeUpdateEx("INSERT INTO EKT_MailDeliveryAttachment(EKT_MailDeliveryAttachment_ID,"
                                + "EKT_MailDelivery_ID,FileName,ContentType,FileSize,IsActive,Created,CreatedBy,Updated,UpdatedBy) "
                                + "SELECT nextval('ekt_maildeliveryattachment_seq'),EKT_MailDelivery_ID,?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,? "
                                + "FROM EKT_MailDelivery WHERE UUID=?",
                        new Object[] { truncate(attachment.displayName, 255), truncate(attachment.contentType, 120),
                                java.math.BigDecimal.valueOf(attachment.file.length()), request.adUserId,
                                request.adUserId, uuid },
                        trxName);
            }
            // Committing once covers the parent and all attachment rows; any failure rolls back
            // both and stops send before Gmail is contacted.
            trx.commit(true);
        } catch (final Exception ex) {
            trx.rollback();
            throw new IllegalStateException("No fue posible iniciar la auditoría del correo: " + rootMessage(ex), ex);
        } finally { trx.close(); }
    }

    private void finishHistory(final String uuid, final EurekaMailResult result) {
        final String trxName = Trx.createTrxName("EKTMailFinish");
        final Trx trx = Trx.get(trxName, true);
        try {
            // The status name is bound twice: once as the new value and once for the CASE, which
            // sets SentAt only for SENT.
            DB.executeUpdateEx("UPDATE EKT_MailDelivery SET Status=?,SenderAddress=?,MessageID=?,"
                            + "ErrorMessage=?,AttemptCount=?,SentAt=CASE WHEN ?='SENT' THEN CURRENT_TIMESTAMP ELSE SentAt END,"
                            + "Updated=CURRENT_TIMESTAMP WHERE UUID=?",
                    new Object[] { result.status.name(), result.sender, truncate(result.messageId, 500),
                            truncate(result.detail, 2000), result.attempts, result.status.name(), uuid },
                    trxName);
            trx.commit(true);
        } catch (final Exception ex) {
            trx.rollback();
            throw new IllegalStateException("No fue posible finalizar la auditoría del correo: " + rootMessage(ex), ex);
        } finally { trx.close(); }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Small helpers">
    private static EurekaMailRequest copyOf(final EurekaMailRequest source) {
        // Lists are copied into new collections, but the Attachment objects are shared with the
        // source.
        if (source == null) throw new IllegalArgumentException("La solicitud de correo es obligatoria");
        final EurekaMailRequest copy = new EurekaMailRequest();
        copy.adClientId = source.adClientId;
        copy.adOrgId = source.adOrgId;
        copy.adUserId = source.adUserId;
        copy.origin = source.origin;
        copy.scheduled = source.scheduled;
        copy.subject = source.subject;
        copy.htmlBody = source.htmlBody;
        copy.senderDisplayName = source.senderDisplayName;
        copy.replyToAddress = source.replyToAddress;
        copy.replyToDisplayName = source.replyToDisplayName;
        copy.deliveryUuid = source.deliveryUuid;
        copy.gmailThreadId = source.gmailThreadId;
        copy.replyMessageId = source.replyMessageId;
        copy.originalToAddress = source.originalToAddress;
        copy.originalCcAddress = source.originalCcAddress;
        copy.originalBccAddress = source.originalBccAddress;
        copy.redirected = source.redirected;
        copy.policyTestMode = source.policyTestMode;
        copy.policyTestRecipient = source.policyTestRecipient;
        copy.to.addAll(source.to);
        copy.cc.addAll(source.cc);
        copy.bcc.addAll(source.bcc);
        copy.recipientDisplayNames.putAll(source.recipientDisplayNames);
        copy.attachments.addAll(source.attachments);
        return copy;
    }

    /**
     * Duplicates across to, cc and bcc are kept, because normalize deduplicates within each list
     * only.
     */
    private static List<String> allRecipients(final EurekaMailRequest request) {
        final List<String> values = new ArrayList<String>(request.to);
        values.addAll(request.cc);
        values.addAll(request.bcc);
        return values;
    }

    private static void normalize(final List<String> values) {
        final Set<String> unique = new LinkedHashSet<String>();
        for (final String raw : values) {
            if (blank(raw)) continue;
            for (final String part : raw.split("[,;\\s]+")) {
                if (!blank(part)) unique.add(part.trim().toLowerCase(java.util.Locale.ROOT));
            }
        }
        values.clear();
        values.addAll(unique);
    }

    /**
     * Keys are trimmed and lowercased to match normalized recipients; a null or malformed key
     * throws. Keys differing only by case collapse to the later value, and values are kept as
     * given.
     */
    private static void normalizeDisplayNames(final Map<String, String> values) {
        final Map<String, String> normalized = new LinkedHashMap<String, String>();
        for (final Map.Entry<String, String> entry : values.entrySet()) {
            final String address = entry.getKey() == null ? "" : entry.getKey().trim().toLowerCase(java.util.Locale.ROOT);
            if (!ADDRESS.matcher(address).matches()) {
                throw new IllegalArgumentException("Correo de nombre visible inválido: " + address);
            }
            normalized.put(address, entry.getValue());
        }
        values.clear();
        values.putAll(normalized);
    }

    private static void validateDisplayName(final String value) {
        if (value != null && (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0)) {
            throw new IllegalArgumentException("El nombre visible contiene caracteres no permitidos");
        }
    }

    /**
     * An empty list joins to an empty string; this format feeds the audit columns, the preview and
     * the redirect notice.
     */
    private static String join(final List<String> values) { return String.join(";", values); }

    /**
     * The marker attribute makes insertion idempotent, and every value is HTML-escaped. For
     * "<html><BODY class=x>Hi", the lowercase search finds "<body" at index 6 and the notice goes
     * right after its '>' and before "Hi"; without a body tag, it is prepended.
     */
    private static String insertRedirectNotice(final String html, final String originalTo,
            final String originalCc, final String originalBcc, final String testRecipients) {
        final String body = html == null ? "" : html;
        if (body.contains("data-eureka-mail-redirect=\"true\"")) return body;
        final StringBuilder notice = new StringBuilder(
                "<div data-eureka-mail-redirect=\"true\" style=\"padding:12px;background-color:#FFF4CE;"
                        + "border:1px solid #E5C365;border-radius:8px\"><strong>Envío redirigido para prueba.</strong><br>"
                        + "Destinatario original: ").append(escape(originalTo));
        if (!blank(originalCc)) notice.append("<br>CC original: ").append(escape(originalCc));
        if (!blank(originalBcc)) notice.append("<br>CCO original: ").append(escape(originalBcc));
        notice.append("<br>Correo de pruebas: ").append(escape(testRecipients)).append("</div><br>");
        final String lower = body.toLowerCase(java.util.Locale.ROOT);
        final int bodyTag = lower.indexOf("<body");
        if (bodyTag >= 0) {
            final int close = body.indexOf('>', bodyTag);
            if (close >= 0) return body.substring(0, close + 1) + notice + body.substring(close + 1);
        }
        return notice + body;
    }

    private static String escape(final String value) {
        // The ampersand is replaced first so the entities added afterwards are not escaped again.
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private static boolean blank(final String value) { return value == null || value.trim().isEmpty(); }

    /**
     * Supplied values are re-rendered through UUID parsing, so hex digits are stored in lowercase;
     * unparsable input is rejected.
     */
    private static String deliveryUuid(final String supplied) {
        if (blank(supplied)) return UUID.randomUUID().toString();
        try { return UUID.fromString(supplied.trim()).toString(); }
        catch (final IllegalArgumentException invalid) {
            throw new IllegalArgumentException("La identidad de auditoría del correo es inválida.");
        }
    }

    private static String truncate(final String value, final int length) {
        // Cuts the text to at most length characters; null passes through.
        return value != null && value.length() > length ? value.substring(0, length) : value;
    }

    /**
     * Before transport entry, every failure is definite. After entry, the first GmailApiException
     * in the cause chain decides: 4xx (for example 429) gives FAILED, any other status gives
     * UNCERTAIN, and a chain without one gives UNCERTAIN. The loop also stops at a
     * self-referencing cause.
     */
    private static boolean isUncertain(final Throwable failure, final boolean postStarted) {
        if (!postStarted) return false;
        for (Throwable current = failure; current != null && current.getCause() != current;
             current = current.getCause()) {
            if (current instanceof GmailNativeClient.GmailApiException api) {
                return api.statusCode < 400 || api.statusCode >= 500;
            }
        }
        return true;
    }

    /**
     * Walks to the deepest cause; a blank message falls back to the class's simple name.
     */
    private static String rootMessage(final Throwable failure) {
        Throwable current = failure;
        while (current.getCause() != null && current.getCause() != current) current = current.getCause();
        final String message = current.getMessage();
        return blank(message) ? current.getClass().getSimpleName() : message;
    }

    /**
     * validate has already rejected null entries. Deletion errors are ignored because the message
     * is already sent and audited.
     */
    private static void deleteTemporaryAttachments(final List<EurekaMailRequest.Attachment> attachments) {
        for (final EurekaMailRequest.Attachment attachment : attachments) {
            if (attachment.temporary && attachment.file != null) {
                try { EurekaMailTemporaryFiles.delete(attachment.file); } catch (final Exception ignore) { }
            }
        }
    }

    /**
     * Produced only by resolveDeliveryPolicy; when liveDelivery is false, overrideRecipients is
     * non-blank.
     */
    private static final class DeliveryPolicy {
        final boolean liveDelivery;
        final String overrideRecipients;

        DeliveryPolicy(final boolean liveDelivery, final String overrideRecipients) {
            this.liveDelivery = liveDelivery;
            this.overrideRecipients = overrideRecipients;
        }
    }
    // </editor-fold>
}
