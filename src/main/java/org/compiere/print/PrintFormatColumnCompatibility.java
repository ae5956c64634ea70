package org.compiere.print;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;

/** Finds the items of a format whose column no longer fits the format's report table. */
final class PrintFormatColumnCompatibility {

    private PrintFormatColumnCompatibility() {
    }

    /**
     * Returns AD_Column_ID to ColumnName for each item column that is missing from the dictionary,
     * inactive, or on another table that has no column of the same name on the report table.
     */
    static Map<Integer, String> find(MPrintFormat format) {
        Map<Integer, String> columns = new LinkedHashMap<Integer, String>();
        String sql = "SELECT i.AD_Column_ID,c.ColumnName FROM AD_PrintFormatItem i"
            + " LEFT JOIN AD_Column c ON c.AD_Column_ID=i.AD_Column_ID"
            + " WHERE i.AD_PrintFormat_ID=? AND i.AD_Column_ID>0 AND (c.AD_Column_ID IS NULL"
            + " OR c.IsActive<>'Y' OR (c.AD_Table_ID<>? AND NOT EXISTS (SELECT 1 FROM AD_Column r"
            + " WHERE r.AD_Table_ID=? AND LOWER(r.ColumnName)=LOWER(c.ColumnName))))"
            + " ORDER BY i.SeqNo,i.AD_PrintFormatItem_ID";
        try (PreparedStatement statement = DB.prepareStatement(sql, format.get_TrxName())) {
            statement.setInt(1, format.get_ID());
            statement.setInt(2, format.getAD_Table_ID());
            statement.setInt(3, format.getAD_Table_ID());
            try (ResultSet result = statement.executeQuery()) {
                while (result.next())
                    columns.put(result.getInt(1), result.getString(2));
            }
        } catch (SQLException e) {
            throw new AdempiereException("No fue posible revisar las columnas del formato", e);
        }
        return columns;
    }
}
