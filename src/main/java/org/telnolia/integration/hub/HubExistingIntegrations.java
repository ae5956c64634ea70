package org.telnolia.integration.hub;

import org.compiere.util.DB;

/** Where the documents an integration creates are opened in the ERP. */
final class HubExistingIntegrations {

	private HubExistingIntegrations() {
	}

	/** The window of the table (AD_Table.AD_Window_ID); 0 when the table has none. */
	static int window(final String tableName) {
		return Math.max(0, DB.getSQLValueEx(null,
				"SELECT COALESCE(AD_Window_ID,0) FROM adempiere.AD_Table WHERE TableName=? AND IsActive='Y'", tableName));
	}
}
