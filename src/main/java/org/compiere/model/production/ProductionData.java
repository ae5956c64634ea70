/*
 * Reads and writes production records through table metadata and generic PO objects, so callers
 * work by table and column name instead of typed model classes. New rows are stamped with the
 * context client and queries are limited to it, while writes and locks require a named
 * transaction. The column readers return a neutral default (zero, 0 or "") when the column is
 * absent or null.
 */
package org.compiere.model.production;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Generic, metadata-driven persistence primitives for production records. */
public final class ProductionData
{
    private ProductionData() { }

    /**
     * True only when the AJ_ProductionFlow table is registered in the dictionary.
     */
    public static boolean installed()
    {
        return MTable.getTable_ID("AJ_ProductionFlow") > 0;
    }

    public static void requireTransaction(String trx)
    {
        if (trx == null || trx.isBlank())
            throw new AdempiereException("La operación requiere una transacción de producción.");
    }

    /**
     * An id of 0 gives a new, unsaved record. For a positive id, a returned PO whose id differs
     * means no row was found, and the call fails.
     */
    public static PO get(Properties ctx, String table, int id, String trx)
    {
        MTable metadata = MTable.get(ctx, table);
        if (metadata == null || metadata.get_ID() <= 0)
            throw new AdempiereException("Falta instalar " + table + ".");
        PO row = metadata.getPO(id, trx);
        if (row == null || (id > 0 && row.get_ID() != id)) {
            throw new AdempiereException("No se encontró el registro de " + table + ".");
        }
        return row;
    }

    /**
     * The row is stamped with the org, the context client and IsActive, but is not saved; the
     * caller must save it in trx.
     */
    public static PO create(Properties ctx, String table, int orgId, String trx)
    {
        requireTransaction(trx);
        PO row = get(ctx, table, 0, trx);
        row.setAD_Org_ID(orgId);
        row.set_ValueOfColumn("AD_Client_ID", Integer.valueOf(Env.getAD_Client_ID(ctx)));
        row.set_ValueOfColumn("IsActive", Boolean.TRUE);
        return row;
    }

    /**
     * Wrapping where in parentheses keeps any OR inside it under the client filter. For example,
     * "A=1 OR B=2" becomes "AD_Client_ID=<client> AND (A=1 OR B=2)".
     */
    public static List<PO> list(Properties ctx, String table, String where, String order,
                                String trx, Object... params)
    {
        return new Query(ctx, table, "AD_Client_ID=" + Env.getAD_Client_ID(ctx)
            + " AND (" + where + ")", trx).setParameters(params).setOrderBy(order).list();
    }

    /**
     * hashtextextended turns the key into a 64-bit number, and PostgreSQL holds the advisory lock
     * until the transaction ends, which is why a transaction is required. The ::text cast gives
     * the void result a readable string value.
     */
    public static void lock(String key, String trx)
    {
        requireTransaction(trx);
        DB.getSQLValueStringEx(trx,
            "SELECT pg_advisory_xact_lock(hashtextextended(?,0))::text", key);
    }

    /**
     * A null value gives ZERO, and non-BigDecimal values are converted through their text. For
     * example, Integer 5 becomes 5.
     */
    public static BigDecimal number(PO row, String column)
    {
        Object value = row.get_Value(column);
        return value == null ? BigDecimal.ZERO
            : value instanceof BigDecimal ? (BigDecimal)value : new BigDecimal(value.toString());
    }

    /**
     * A column the table lacks gives 0 instead of an error.
     */
    public static int id(PO row, String column)
    {
        return row.get_ColumnIndex(column) < 0 ? 0 : row.get_ValueAsInt(column);
    }

    /**
     * A missing column or a null value gives "".
     */
    public static String text(PO row, String column)
    {
        Object value = row.get_ColumnIndex(column) < 0 ? null : row.get_Value(column);
        return value == null ? "" : value.toString();
    }

    public static Timestamp now()
    {
        return new Timestamp(System.currentTimeMillis());
    }
}
