package org.compiere.print;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Language;
import org.telnolia.test.HostTestBase;

/** Print formats with items and es_CL labels, and the contexts the print format jobs run in. */
public abstract class PrintFormatTestBase extends HostTestBase {
	protected static final Language SPANISH = Language.getLanguage("es_CL");

	protected static Properties ctx() {
		return Env.getCtx();
	}

	/** The System client with the given System role and org 0. */
	protected static void asSystem(int roleId) {
		Env.setContext(ctx(), "#AD_Client_ID", 0);
		Env.setContext(ctx(), "#AD_Org_ID", 0);
		Env.setContext(ctx(), "#AD_Role_ID", roleId);
	}

	/** Back to the test client, its org and role. */
	protected static void asCompany() {
		Env.setContext(ctx(), "#AD_Client_ID", CLIENT);
		Env.setContext(ctx(), "#AD_Org_ID", ORG);
		Env.setContext(ctx(), "#AD_Role_ID", ROLE);
	}

	protected static int table(String tableName) {
		return DB.getSQLValueEx(null, "SELECT AD_Table_ID FROM AD_Table WHERE TableName=?", tableName);
	}

	/**
	 * A native format of the client on the table, with one printed item per column name (of the
	 * table, else of another) and its es_CL label, in that order.
	 */
	protected static int format(int clientId, int tableId, String name, boolean isDefault, String... columnsAndLabels) {
		int format = insert("AD_PrintFormat", "AD_Client_ID", clientId, "AD_Org_ID", 0, "AD_Table_ID", tableId,
				"Name", name, "IsDefault", isDefault, "IsTableBased", true, "IsForm", false);
		for (int i = 0; i < columnsAndLabels.length; i += 2) {
			int column = DB.getSQLValueEx(null, "SELECT COALESCE((SELECT AD_Column_ID FROM AD_Column WHERE"
					+ " AD_Table_ID=? AND ColumnName=?),MIN(AD_Column_ID)) FROM AD_Column WHERE ColumnName=?",
					tableId, columnsAndLabels[i], columnsAndLabels[i]);
			int item = insert("AD_PrintFormatItem", "AD_Client_ID", clientId, "AD_Org_ID", 0,
					"AD_PrintFormat_ID", format, "AD_Column_ID", column, "Name", columnsAndLabels[i],
					"PrintName", columnsAndLabels[i], "PrintFormatType", "F", "IsPrinted", true, "SeqNo", 10 * (i + 2) / 2);
			DB.executeUpdateEx("INSERT INTO AD_PrintFormatItem_Trl (AD_PrintFormatItem_ID,AD_Language,AD_Client_ID,"
					+ "PrintName,IsTranslated) VALUES (?,'es_CL',?,?,'Y')", new Object[] { item, clientId,
					columnsAndLabels[i + 1] }, null);
		}
		return format;
	}

	/** The format's active item ids by SeqNo. */
	protected static int[] items(int formatId) {
		return DB.getIDsEx(null, "SELECT AD_PrintFormatItem_ID FROM AD_PrintFormatItem WHERE AD_PrintFormat_ID=?"
				+ " AND IsActive='Y' ORDER BY SeqNo,AD_PrintFormatItem_ID", formatId);
	}

	/** The es_CL labels of the format's items in print order. */
	protected static List<String> labels(MPrintFormat format) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < format.getItemCount(); i++)
			labels.add(format.getItem(i).getPrintName(SPANISH));
		return labels;
	}

	/** An empty override of a template item. */
	protected static PrintFormatResolver.ItemCustomization change(int templateItemId) {
		PrintFormatResolver.ItemCustomization change = new PrintFormatResolver.ItemCustomization();
		change.templateItemId = templateItemId;
		return change;
	}
}
