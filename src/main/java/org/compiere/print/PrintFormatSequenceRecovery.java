package org.compiere.print;

import java.sql.SQLException;

import org.compiere.model.MSysConfig;
import org.compiere.util.CLogger;
import org.compiere.util.DB;

/**
 * Repairs the ID sequence of a print format table after an insert collided with an existing
 * primary key, as happens when rows were loaded past the sequence.
 */
final class PrintFormatSequenceRecovery {

    /** The tables whose rows the owned format operations insert. */
    enum Target {
        PRINT_FORMAT("AD_PrintFormat"),
        PRINT_FORMAT_ITEM("AD_PrintFormatItem"),
        PRINT_FORMAT_FILTER("AD_PrintFormatFilter");

        final String tableName;

        Target(String tableName) {
            this.tableName = tableName;
        }
    }

    private static final CLogger LOG = CLogger.getCLogger(PrintFormatSequenceRecovery.class);

    private PrintFormatSequenceRecovery() {
    }

    /**
     * The target whose primary key the failure collided with: a unique violation (SQLState 23505)
     * somewhere in its causes whose key is exactly the target's ID column. Null otherwise.
     */
    static Target collidedPrimaryKey(Throwable failure) {
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (!(cause instanceof SQLException) || !"23505".equals(((SQLException) cause).getSQLState())
                    || cause.getMessage() == null) {
                continue;
            }
            String message = cause.getMessage().toLowerCase();
            for (Target target : Target.values()) {
                if (message.contains("key (" + target.tableName.toLowerCase() + "_id)=")) {
                    return target;
                }
            }
        }
        return null;
    }

    /**
     * The target to repair after a failed template operation for the client (System or the fallback
     * client): a collided primary key, as for a company duplicate.
     */
    static Target recoverableTarget(Throwable failure, int clientId) {
        return collidedPrimaryKey(failure);
    }

    /** Repairs the target's sequence for a template operation of the client. */
    static void repair(Target target, int clientId) {
        LOG.warning("Secuencia de " + target.tableName + " reparada al crear formatos del cliente "
            + clientId);
        repairDuplicate(target);
    }

    /** Moves the table's native sequence past its highest ID; it never moves it back. */
    static void repairDuplicate(Target target) {
        String sequence = target.tableName.toLowerCase() + "_seq";
        DB.getSQLValueEx(null, "SELECT setval(?::regclass,GREATEST(COALESCE(MAX("
            + target.tableName + "_ID),0),nextval(?::regclass))::bigint) FROM " + target.tableName,
            sequence, sequence);
    }

    /** IDs come from native PostgreSQL sequences only on PostgreSQL with SYSTEM_NATIVE_SEQUENCE. */
    static boolean isNativePostgreSqlMode() {
        return DB.isPostgreSQL() && MSysConfig.getBooleanValue("SYSTEM_NATIVE_SEQUENCE", false);
    }
}
