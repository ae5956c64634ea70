package org.telnolia.eurekatasks;

import java.io.IOException;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.compiere.util.DB;

/** Physical removal of the files of Eureka Tasks chat attachments that were retired. */
public final class EurekaTasksAttachmentRetentionService {

    /**
     * Deletes the stored file of one retired (inactive) chat attachment and clears its path, so the
     * row no longer points to a file. An active attachment or one without a file is left alone.
     */
    public static void cleanupRemovedAttachment(int attachmentId) throws IOException, SQLException {
        String sql = "SELECT t.Source_AD_Client_ID,a.RelativePath FROM EKT_ChatAttachment a "
            + "JOIN EKT_ChatMessage m ON m.EKT_ChatMessage_ID=a.EKT_ChatMessage_ID "
            + "JOIN EKT_Conversation c ON c.EKT_Conversation_ID=m.EKT_Conversation_ID "
            + "JOIN EKT_Ticket t ON t.EKT_Ticket_ID=c.EKT_Ticket_ID "
            + "WHERE a.EKT_ChatAttachment_ID=? AND a.IsActive='N' AND a.RelativePath IS NOT NULL";
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setInt(1, attachmentId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    return;
                Files.deleteIfExists(EurekaTasksFileStorage.resolve(rs.getInt(1), rs.getString(2)));
            }
        }
        DB.executeUpdateEx("UPDATE EKT_ChatAttachment SET RelativePath=NULL WHERE EKT_ChatAttachment_ID=? "
            + "AND IsActive='N'", new Object[] { attachmentId }, null);
    }
}
