package org.compiere.model;

import java.util.Properties;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.telnolia.test.HostTestBase;

/** Sessions of SuperUser (a user created in System) with roles of its own, for the core configuration jobs. */
abstract class CoreConfigTestBase extends HostTestBase {

	/** A new role of the client held by SuperUser, reaching org 0 and the test org; extra AD_Role columns as pairs. */
	static int role(int client, String name, String userLevel, Object... columnsAndValues) {
		Object[] values = { "AD_Client_ID", client, "Name", name + " " + System.nanoTime(), "UserLevel", userLevel,
				"IsManual", false, "IsAccessAllOrgs", false, "IsUseUserOrgAccess", false, "PreferenceType", "C",
				"IsCanReport", true, "IsCanExport", true, "IsShowAcct", true };
		Object[] all = new Object[values.length + columnsAndValues.length];
		System.arraycopy(values, 0, all, 0, values.length);
		System.arraycopy(columnsAndValues, 0, all, values.length, columnsAndValues.length);
		int role = insert("AD_Role", all);
		insert("AD_User_Roles", "AD_Client_ID", client, "AD_User_ID", USER, "AD_Role_ID", role);
		for (int org : client == 0 ? new int[] { 0 } : new int[] { 0, ORG })
			insert("AD_Role_OrgAccess", "AD_Client_ID", client, "AD_Role_ID", role, "AD_Org_ID", org, "IsReadOnly", false);
		return role;
	}

	/** Puts SuperUser's session with the role in the client and org into the context, as a login does. */
	static Properties login(int client, int org, int role) {
		Properties ctx = Env.getCtx();
		Env.setContext(ctx, "#AD_Client_ID", client);
		Env.setContext(ctx, "#AD_Org_ID", org);
		Env.setContext(ctx, "#AD_Role_ID", role);
		Env.setContext(ctx, "#AD_User_ID", USER);
		MClientCustomization.refreshUserOriginContext(ctx);
		return ctx;
	}

	/** An active window with one tab on C_BPartner; returns the window and the tab. */
	static int[] window(String name) {
		int window = insert("AD_Window", "AD_Client_ID", 0, "AD_Org_ID", 0, "Name", name, "WindowType", "M",
				"EntityType", "U");
		return new int[] { window, insert("AD_Tab", "AD_Client_ID", 0, "AD_Org_ID", 0, "AD_Window_ID", window, "Name",
				name, "SeqNo", 10, "AD_Table_ID", MTable.getTable_ID("C_BPartner"), "TabLevel", 0, "EntityType", "U") };
	}

	/** Writes the System defaults row unless one exists; returns its ConfigurationDefaults JSON. */
	static String systemDefaults() {
		DB.executeUpdateEx("INSERT INTO AJ_ClientCustomization (AJ_ClientCustomization_ID, AD_Client_ID, AD_Org_ID, "
				+ "ConfigurationDefaults) SELECT nextval('aj_clientcustomization_seq'), 0, 0, ? WHERE NOT EXISTS "
				+ "(SELECT 1 FROM AJ_ClientCustomization WHERE AD_Client_ID=0 AND AD_Org_ID=0)", new Object[] {
				"{\"PIALevel\":\"CHAT\",\"FawziLevel\":\"OFF\",\"IlwaLevel\":\"ADVISE\",\"IsTaskConsultationsEnabled\":\"Y\","
				+ "\"MaxActiveDashboards\":3,\"MaxChartsPerDashboard\":6,\"MaxDashboardDrafts\":2,\"MaxReportDrafts\":2,"
				+ "\"MaxDashboardQueries\":10,\"IlwaInitialModel_ID\":0}" }, null);
		return DB.getSQLValueStringEx(null, "SELECT ConfigurationDefaults FROM AJ_ClientCustomization WHERE AD_Client_ID=0");
	}
}
