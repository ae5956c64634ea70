/*
 * Scheduled cleanup that deletes attachment files from disk and updates their rows.
 * executeScheduled needs a scheduled context and the RETENTION lock. It handles chat attachments
 * through cleanupRemovedAttachment and Gmail attachments inline, counting each success and
 * failure, so one bad file does not stop the run. Both queries embed EXPIRED_TICKETS, whose single
 * placeholder takes TRASH_RETENTION_DAYS. cleanupRemovedAttachment is public and also works on its
 * own for one attachment.
 */
package org.telnolia.eurekatasks;

import java.io.IOException;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.compiere.model.SystemAutomationSchedule;
import org.compiere.util.CLogger;
import org.compiere.util.DB;

/** Physical removal of the files of Eureka Tasks chat attachments that were retired. */
public final class EurekaTasksAttachmentRetentionService {

    /** Days a ticket stays in the trash with its files. */
    static final int TRASH_RETENTION_DAYS = 30;
    private static final CLogger LOG = CLogger.getCLogger(EurekaTasksAttachmentRetentionService.class);
    /** Tickets whose latest lifecycle event is a move to the trash older than the retention. */
    private static final String EXPIRED_TICKETS = "SELECT t.EKT_Ticket_ID,t.Source_AD_Client_ID FROM EKT_Ticket t "
        + "JOIN LATERAL (SELECT e.EventType,e.Created FROM EKT_TicketEvent e WHERE e.EKT_Ticket_ID=t.EKT_Ticket_ID "
        + "AND e.IsActive='Y' AND e.EventType IN ('ARCHIVED','TRASHED','RESTORED') "
        + "ORDER BY e.Created DESC,e.EKT_TicketEvent_ID DESC LIMIT 1) life ON true "
        + "WHERE t.IsActive='N' AND life.EventType='TRASHED' AND life.Created<CURRENT_TIMESTAMP-?*INTERVAL '1 day'";

    /** Outcome of one scheduled run. */
    public record Result(int removed, int failed) {
        public String summary() {
            return "Retención de adjuntos Eureka Tasks: " + removed + " archivos eliminados, " + failed + " con error.";
        }
    }

    /**
     * Scheduled run: removes the files of retired chat attachments still on disk, and those of the
     * chat and Gmail attachments of tickets in the trash for more than TRASH_RETENTION_DAYS days; the
     * other files stay.
     */
    public Result executeScheduled(Properties ctx) {
        // Checked before the lock, so a refused call never takes it.
        SystemAutomationSchedule.requireScheduled(ctx, SystemAutomationSchedule.RETENTION);
        try (SystemAutomationSchedule.Guard guard = SystemAutomationSchedule.tryLock(SystemAutomationSchedule.RETENTION)) {
            // A null guard means another run holds the lock. Try-with-resources accepts a null
            // resource and skips closing it.
            if (guard == null)
                throw new IllegalStateException("La retención de adjuntos ya está siendo ejecutada");
            int removed = 0, failed = 0;
            // Selects attachments that have a stored path and are either inactive or belong to an
            // expired ticket. The only placeholder is inside EXPIRED_TICKETS, and ids fills it.
            for (int attachmentId : ids("SELECT a.EKT_ChatAttachment_ID FROM EKT_ChatAttachment a "
                + "JOIN EKT_ChatMessage m ON m.EKT_ChatMessage_ID=a.EKT_ChatMessage_ID "
                + "JOIN EKT_Conversation c ON c.EKT_Conversation_ID=m.EKT_Conversation_ID "
                + "WHERE a.RelativePath IS NOT NULL AND (a.IsActive='N' OR c.EKT_Ticket_ID IN "
                + "(SELECT EKT_Ticket_ID FROM (" + EXPIRED_TICKETS + ") x)) ORDER BY 1")) {
                try {
                    // Deactivates the row first, because cleanupRemovedAttachment acts only on
                    // inactive rows. Without this, the still-active attachment of an expired
                    // ticket would keep its file. Rows that are already inactive are skipped by
                    // the IsActive='Y' filter.
                    DB.executeUpdateEx("UPDATE EKT_ChatAttachment SET IsActive='N',Content=NULL,Updated=CURRENT_TIMESTAMP "
                        + "WHERE EKT_ChatAttachment_ID=? AND IsActive='Y'", new Object[] { attachmentId }, null);
                    cleanupRemovedAttachment(attachmentId);
                    // Counted whenever no exception occurred, including when
                    // cleanupRemovedAttachment returned without deleting anything.
                    removed++;
                } catch (Exception failure) {
                    // The failure is logged and counted, and the loop moves on to the next ID.
                    failed++;
                    LOG.log(Level.WARNING, "No se eliminó el archivo del adjunto Tasks " + attachmentId, failure);
                }
            }
            // Gmail attachments are handled only for expired tickets. Their rows are not
            // deactivated; instead they get a NULL path and the status MISSING.
            String sql = "SELECT g.EKT_GmailAttachment_ID,x.Source_AD_Client_ID,g.RelativePath FROM EKT_GmailAttachment g "
                + "JOIN EKT_GmailMessage m ON m.EKT_GmailMessage_ID=g.EKT_GmailMessage_ID "
                + "JOIN EKT_Conversation c ON c.EKT_Conversation_ID=m.EKT_Conversation_ID "
                + "JOIN (" + EXPIRED_TICKETS + ") x ON x.EKT_Ticket_ID=c.EKT_Ticket_ID "
                + "WHERE g.RelativePath IS NOT NULL ORDER BY 1";
            try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
                // Fills the EXPIRED_TICKETS placeholder: 30 selects tickets whose latest lifecycle
                // event is a trash move more than 30 days old.
                ps.setInt(1, TRASH_RETENTION_DAYS);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        try {
                            // The file is deleted before the row is updated. If the update fails,
                            // the row keeps its path and the next run tries again, where
                            // deleteIfExists does not fail on the missing file.
                            Files.deleteIfExists(EurekaTasksFileStorage.resolve(rs.getInt(2), rs.getString(3)));
                            DB.executeUpdateEx("UPDATE EKT_GmailAttachment SET RelativePath=NULL,RetrievalStatus='MISSING',"
                                + "LastError='Archivo retirado por retención',Updated=CURRENT_TIMESTAMP "
                                + "WHERE EKT_GmailAttachment_ID=?", new Object[] { rs.getInt(1) }, null);
                            removed++;
                        } catch (Exception failure) {
                            failed++;
                            LOG.log(Level.WARNING, "No se eliminó el archivo del adjunto Gmail " + rs.getInt(1), failure);
                        }
                    }
                }
            } catch (SQLException exception) {
                // A query failure ends the run, and chat removals already made in this run are not
                // undone.
                throw new IllegalStateException("No fue posible consultar los adjuntos Gmail vencidos", exception);
            }
            return new Result(removed, failed);
        }
    }

    /**
     * Runs a query whose only placeholder is the retention days and collects the first column. All
     * IDs are read before any row changes.
     */
    private static List<Integer> ids(String sql) {
        List<Integer> ids = new ArrayList<>();
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setInt(1, TRASH_RETENTION_DAYS);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    ids.add(rs.getInt(1));
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("No fue posible consultar los adjuntos vencidos", exception);
        }
        return ids;
    }

    /**
     * Deletes the stored file of one retired (inactive) chat attachment and clears its path, so the
     * row no longer points to a file. An active attachment or one without a file is left alone.
     */
    public static void cleanupRemovedAttachment(int attachmentId) throws IOException, SQLException {
        // Joins through to the ticket because the file path is resolved under the ticket's
        // Source_AD_Client_ID.
        String sql = "SELECT t.Source_AD_Client_ID,a.RelativePath FROM EKT_ChatAttachment a "
            + "JOIN EKT_ChatMessage m ON m.EKT_ChatMessage_ID=a.EKT_ChatMessage_ID "
            + "JOIN EKT_Conversation c ON c.EKT_Conversation_ID=m.EKT_Conversation_ID "
            + "JOIN EKT_Ticket t ON t.EKT_Ticket_ID=c.EKT_Ticket_ID "
            + "WHERE a.EKT_ChatAttachment_ID=? AND a.IsActive='N' AND a.RelativePath IS NOT NULL";
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setInt(1, attachmentId);
            try (ResultSet rs = ps.executeQuery()) {
                // No row means the attachment does not exist, is active or has no path, and then
                // nothing is touched.
                if (!rs.next())
                    return;
                // deleteIfExists makes an already missing file harmless, so the path below is
                // still cleared.
                Files.deleteIfExists(EurekaTasksFileStorage.resolve(rs.getInt(1), rs.getString(2)));
            }
        }
        // The IsActive='N' filter repeats the query's condition, so the path is cleared only on a
        // row that is still inactive.
        DB.executeUpdateEx("UPDATE EKT_ChatAttachment SET RelativePath=NULL WHERE EKT_ChatAttachment_ID=? "
            + "AND IsActive='N'", new Object[] { attachmentId }, null);
    }
}
