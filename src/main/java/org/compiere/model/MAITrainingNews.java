/*
 * Persists rows of AJ_AI_TrainingNews, rejecting saves whose end date falls before the launch date
 * and gating deletion. A delete must run through delete without an outer transaction; the base
 * delete then invokes beforeDelete and afterDelete. beforeDelete checks the System client and role
 * access and captures the news file paths into pendingNewsPaths. afterDelete removes the row's
 * attachment records. On success, delete hands the captured paths to cleanupDeletedNewsFiles and
 * clears them.
 */
package org.compiere.model;

import java.nio.file.Path;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.adempiere.core.domains.models.I_AD_Attachment;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.EurekaAttachmentStorage;

public class MAITrainingNews extends PO {
    private static final long serialVersionUID = 20261115L;
    private static final String TABLE_NAME = "AJ_AI_TrainingNews";
    public static final String Table_Name = TABLE_NAME;
    /**
     * Per-instance state that beforeDelete fills and delete consumes; transient, so it is not
     * serialized with the record.
     */
    private transient Set<Path> pendingNewsPaths = new HashSet<>();
    public MAITrainingNews(Properties ctx, int id, String trxName) { super(ctx, id, trxName); }
    public MAITrainingNews(Properties ctx, ResultSet rs, String trxName) { super(ctx, rs, trxName); }
    @Override protected int get_AccessLevel() { return Integer.parseInt(MTable.get(getCtx(), TABLE_NAME).getAccessLevel()); }
    @Override protected POInfo initPO(Properties ctx) { return POInfo.getPOInfo(ctx, MTable.getTable_ID(TABLE_NAME), get_TrxName()); }
    @Override protected boolean beforeSave(boolean newRecord) {
        // Values may arrive as Timestamp, Date or LocalDate and are reduced to calendar days, so
        // the time of day is ignored. For example, launch 10 March 18:00 and end 10 March 09:00
        // are the same day and pass; a null on either side skips the check.
        LocalDate launch = calendarDate(get_Value("LaunchDate")), end = calendarDate(get_Value("EndDate"));
        if (launch != null && end != null && end.isBefore(launch)) {
            log.saveError("Error", "Visible hasta debe ser igual o posterior a la fecha de lanzamiento.");
            return false;
        }
        return super.beforeSave(newRecord);
    }
    private static LocalDate calendarDate(Object value) {
        if (value instanceof Timestamp t) return t.toLocalDateTime().toLocalDate();
        if (value instanceof Date d) return d.toLocalDate();
        // Any other type, including null, becomes null, which disables the range check.
        return value instanceof LocalDate d ? d : null;
    }
    @Override protected boolean beforeDelete() {
        // Refuses unless both the session client and the record's own client are System (0).
        if (Env.getAD_Client_ID(getCtx()) != 0 || getAD_Client_ID() != 0) {
            log.saveError("Error", "Solo se pueden borrar novedades del cliente System.");
            return false;
        }
        requireDeleteAccess(getCtx(), get_ID());
        int newsTableId = MTable.get(getCtx(), TABLE_NAME).getAD_Table_ID();
        // Captured while the row and its attachments still exist, so delete can remove the files
        // once the record delete succeeds.
        pendingNewsPaths = EurekaAttachmentStorage.captureNewsPaths(getCtx(), newsTableId, get_ID(), get_TrxName());
        return super.beforeDelete();
    }
    /** Only a System user with exactly one active System role assignment and delete access on the news window may delete. */
    public static void requireDeleteAccess(Properties ctx, int newsId) {
        // A null context, a non-System session, no logged-in user or a non-positive id is rejected
        // before any query runs.
        if (ctx == null || Env.getAD_Client_ID(ctx) != 0 || Env.getAD_User_ID(ctx) <= 0 || newsId <= 0)
            throw new SecurityException("Solo desde la compañía System se pueden borrar novedades.");
        final String adminRoles = "SELECT count(*) FROM adempiere.AD_User u JOIN adempiere.AD_User_Roles ur ON ur.AD_User_ID=u.AD_User_ID "
            + "JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID WHERE u.AD_User_ID=? AND r.AD_Role_ID=? "
            + "AND u.AD_Client_ID=0 AND r.AD_Client_ID=0 AND u.IsActive='Y' AND ur.IsActive='Y' AND r.IsActive='Y'";
        // Counts active System-client links between the current user and the current role, run
        // with no transaction; anything other than exactly 1 fails the check below.
        int assigned = DB.getSQLValueEx(null, adminRoles, Env.getAD_User_ID(ctx), Env.getAD_Role_ID(ctx));
        MTable table = MTable.get(ctx, TABLE_NAME);
        MRole role = MRole.get(ctx, Env.getAD_Role_ID(ctx), Env.getAD_User_ID(ctx), true);
        // Picks the lowest-numbered active window with this name that has an active tab on the
        // news table.
        int windowId = DB.getSQLValueEx(null,
            "SELECT w.AD_Window_ID FROM adempiere.AD_Window w JOIN adempiere.AD_Tab t ON t.AD_Window_ID=w.AD_Window_ID "
                + "WHERE t.AD_Table_ID=? AND t.IsActive='Y' AND w.IsActive='Y' AND w.Name='Novedades de Eureka' "
                + "ORDER BY w.AD_Window_ID FETCH FIRST 1 ROW ONLY", table.getAD_Table_ID());
        // Every condition must hold (a single role link, a deletable table, window access, table
        // access, access level and record access), or the delete is refused.
        if (assigned != 1 || !table.isDeleteable() || role == null || !Boolean.TRUE.equals(role.getWindowAccess(windowId))
                || !role.isTableAccess(table.getAD_Table_ID(), false) || !role.isTableAccessLevel(table.getAD_Table_ID(), false)
                || !role.isRecordAccess(table.getAD_Table_ID(), newsId, false))
            throw new SecurityException("El rol activo no permite borrar esta novedad.");
    }
    @Override protected boolean afterDelete(boolean success) {
        if (!success) return false;
        int newsTableId = MTable.get(getCtx(), TABLE_NAME).getAD_Table_ID();
        // Loads every attachment record pointing at this row, inside the delete's transaction.
        List<MAttachment> attachments = MTable.get(getCtx(), I_AD_Attachment.Table_ID)
            .createQuery(I_AD_Attachment.COLUMNNAME_AD_Table_ID + "=? AND "
                + I_AD_Attachment.COLUMNNAME_Record_ID + "=?", get_TrxName())
            .setParameters(newsTableId, get_ID()).list();
        for (MAttachment attachment : attachments)
            if (!attachment.delete(true)) return false;
        return super.afterDelete(true);
    }
    @Override public boolean delete(boolean force) {
        // Only standalone deletes are allowed, so the file cleanup follows a delete that finished
        // on its own.
        if (get_TrxName() != null) {
            log.saveError("Error", "Use el borrado editorial de novedades para una transacción externa.");
            return false;
        }
        boolean deleted = super.delete(force);
        // Files are removed only after a successful delete; clearing the set keeps a later call
        // from reusing stale paths.
        if (deleted && !pendingNewsPaths.isEmpty()) {
            EurekaAttachmentStorage.cleanupDeletedNewsFiles(getCtx(),
                MTable.get(getCtx(), TABLE_NAME).getAD_Table_ID(), pendingNewsPaths);
            pendingNewsPaths.clear();
        }
        return deleted;
    }
}
