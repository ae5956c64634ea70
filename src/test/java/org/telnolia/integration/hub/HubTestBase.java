/*
 * Shared setup for the hub tests. The first test to run creates the Hub Admin role with grantHub
 * and keeps its id in the static role, so later tests in the same JVM reuse it; before each test
 * the role and a user client of 0 are put into the context. sql and sysConfig are helpers that
 * write straight to the database, and at parses instants.
 */
package org.telnolia.integration.hub;

import java.sql.Timestamp;

import org.compiere.model.MSysConfig;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeEach;
import org.telnolia.test.HostTestBase;

/**
 * The hub's tests run as SuperUser (a System user) with the company administrator role "Hub Admin"
 * of the test client, which may open the hub form read-write, run the Shopify import and use the
 * windows of the tables the hub reads and writes.
 */
abstract class HubTestBase extends HostTestBase {
	/**
	 * The tables whose windows the role gets read-write access to; a table without a window is
	 * given a new one.
	 */
	static final String[] TABLES = { "C_Order", "C_OrderLine", "AD_User", "M_Product", "M_PriceList",
			"M_PriceList_Version", "M_ProductPrice", "C_BPartner", "C_BPartner_Location", "C_DocType", "M_Warehouse",
			"C_Invoice", "C_InvoiceLine", "M_InOut", "M_InOutLine", "AJ_UserAPIAccess", "AJ_APIAccessLog",
			"AJ_DataDefinition" };
	static int role;

	@BeforeEach
	void hubContext() {
		// 0 means the role has not been created yet in this JVM.
		if (role == 0)
			role = grantHub();
		Env.setContext(Env.getCtx(), "#AD_Role_ID", role);
		Env.setContext(Env.getCtx(), "#AD_User_Client_ID", 0);
	}

	private static synchronized int grantHub() {
		int id = insert("AD_Role", "Name", "Hub Admin", "UserLevel", " CO", "IsManual", false, "IsAccessAllOrgs", false,
				"IsUseUserOrgAccess", false, "IsCanReport", true, "IsCanExport", true, "IsPersonalAccess", false,
				"IsPersonalLock", false, "IsShowAcct", true, "IsCanApproveOwnDoc", true, "IsChangeLog", false,
				"OverwritePriceLimit", true, "PreferenceType", "C", "ConfirmQueryRecords", 0, "MaxQueryRecords", 0,
				"Type", "1");
		// Assigns the role to the test user in the test client.
		sql("INSERT INTO AD_User_Roles (AD_User_ID, AD_Role_ID, AD_Client_ID) VALUES (?,?,?)", USER, id, CLIENT);
		// Read-write access to organization 0 and to ORG.
		sql("INSERT INTO AD_Role_OrgAccess (AD_Role_ID, AD_Org_ID, AD_Client_ID, IsReadOnly) VALUES (?,0,?,'N'),(?,?,?,'N')",
				id, CLIENT, id, ORG, CLIENT);
		grantForm(HubPolicy.FORM, id);
		// Read-write access to every process in AD_Process.
		sql("INSERT INTO AD_Process_Access (AD_Process_ID, AD_Role_ID, AD_Client_ID, IsReadWrite) SELECT AD_Process_ID,?,?,'Y' "
				+ "FROM AD_Process", id, CLIENT);
		for (String table : TABLES) {
			int window = DB.getSQLValue(null, "SELECT COALESCE(AD_Window_ID,0) FROM AD_Table WHERE TableName=?", table);
			// COALESCE turns a missing window into 0, so both cases create a window.
			if (window <= 0) {
				window = insert("AD_Window", "Name", table, "WindowType", "M", "EntityType", "U");
				sql("UPDATE AD_Table SET AD_Window_ID=? WHERE TableName=?", window, table);
			}
			sql("INSERT INTO AD_Window_Access (AD_Window_ID, AD_Role_ID, AD_Client_ID, IsReadWrite) VALUES (?,?,?,'Y')",
					window, id, CLIENT);
		}
		return id;
	}

	static void sql(String sql, Object... parameters) {
		DB.executeUpdateEx(sql, parameters, null);
	}

	/** A System setting, visible at once to MSysConfig. */
	static void sysConfig(String name, String value) {
		// The old System row is deleted first so one row remains. After the insert, the UPDATE
		// moves every row of that name to System client and organization 0, and the cache reset
		// lets MSysConfig see the new value.
		sql("DELETE FROM AD_SysConfig WHERE Name=? AND AD_Client_ID=0", name);
		insert("AD_SysConfig", "Name", name, "Value", value, "ConfigurationLevel", "S", "EntityType", "U");
		sql("UPDATE AD_SysConfig SET AD_Client_ID=0, AD_Org_ID=0 WHERE Name=?", name);
		MSysConfig.resetCache();
	}

	static Timestamp at(String instant) {
		// Parses an ISO-8601 instant ending in Z into a Timestamp.
		return Timestamp.from(java.time.Instant.parse(instant));
	}
}
