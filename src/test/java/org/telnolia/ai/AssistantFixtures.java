package org.telnolia.ai;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.compiere.util.DB;
import org.compiere.util.Env;

import ollamastandin.OllamaStandIn;

/** Rows the assistant's tests share: dictionary windows of the standard seed, and plain table rows. */
public final class AssistantFixtures {
	/** Windows of the ADempiere seed that the code names by ID. */
	public static final int SALES_ORDER = 143, PURCHASE_ORDER = 181, INVOICE_CUSTOMER = 167, BUSINESS_PARTNER = 123,
			USER = 108;

	private AssistantFixtures() {
	}

	/** Inserts one row with the next ID of the table (plain SQL, client 0 unless given); returns the ID. */
	public static int row(String table, Object... columnsAndValues) {
		int id = DB.getNextID(0, table, null);
		List<String> columns = new ArrayList<>(List.of(table + "_ID"));
		List<Object> values = new ArrayList<>(List.of(id));
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			columns.add((String) columnsAndValues[i]);
			values.add(columnsAndValues[i + 1]);
		}
		if (!columns.contains("AD_Client_ID")) {
			columns.add("AD_Client_ID");
			values.add(0);
		}
		DB.executeUpdateEx("INSERT INTO " + table + " (" + String.join(",", columns) + ") VALUES ("
				+ String.join(",", Collections.nCopies(values.size(), "?")) + ")", values.toArray(), null);
		return id;
	}

	/**
	 * The window with the seed's ID and a tab per table (SeqNo 10, 20, ...), made once; the first
	 * table's AD_Table row names it as its sales (or purchase) window. The role gets read-write access.
	 */
	public static void window(int windowId, String name, boolean sales, int role, String... tables) {
		if (DB.getSQLValue(null, "SELECT COUNT(*) FROM AD_Window WHERE AD_Window_ID=?", windowId) == 0) {
			DB.executeUpdateEx("INSERT INTO AD_Window (AD_Window_ID,AD_Client_ID,AD_Org_ID,IsActive,Name,WindowType,"
					+ "IsSOTrx,EntityType) VALUES (?,0,0,'Y',?,'T',?,'D')", new Object[] { windowId, name, sales ? "Y" : "N" },
					null);
			for (int i = 0; i < tables.length; i++)
				DB.executeUpdateEx("INSERT INTO AD_Tab (AD_Tab_ID,AD_Client_ID,AD_Org_ID,IsActive,Name,AD_Window_ID,"
						+ "AD_Table_ID,SeqNo,TabLevel,EntityType) SELECT ?,0,0,'Y',?,?,AD_Table_ID,?,?,'D' FROM AD_Table "
						+ "WHERE TableName=?", new Object[] { windowId * 10 + i, tables[i], windowId, (i + 1) * 10,
								i == 0 ? 0 : 1, tables[i] }, null);
			DB.executeUpdateEx("UPDATE AD_Table SET " + (sales ? "AD_Window_ID" : "PO_Window_ID") + "=? WHERE TableName=?",
					new Object[] { windowId, tables[0] }, null);
		}
		grant(windowId, role);
	}

	/** Read-write access of the role to the window, once. */
	public static void grant(int windowId, int role) {
		if (DB.getSQLValue(null, "SELECT COUNT(*) FROM AD_Window_Access WHERE AD_Window_ID=? AND AD_Role_ID=?",
				windowId, role) == 0)
			DB.executeUpdateEx("INSERT INTO AD_Window_Access (AD_Window_ID,AD_Role_ID,AD_Client_ID,AD_Org_ID,IsActive,"
					+ "IsReadWrite) SELECT ?,AD_Role_ID,AD_Client_ID,0,'Y','Y' FROM AD_Role WHERE AD_Role_ID=?",
					new Object[] { windowId, role }, null);
	}

	/** An organization of the test client that the test role does not reach, made once per value. */
	public static int org(String value) {
		int org = DB.getSQLValue(null, "SELECT AD_Org_ID FROM AD_Org WHERE AD_Client_ID=11 AND Value=?", value);
		return org > 0 ? org : row("AD_Org", "AD_Client_ID", 11, "Value", value, "Name", value, "IsSummary", "N");
	}

	/**
	 * Pía and Ilwa on for every company: the System row of AJ_ClientCustomization (its own levels, and
	 * the defaults that companies without a row inherit), written once.
	 */
	public static void enableAssistant() {
		DB.executeUpdateEx("INSERT INTO AJ_ClientCustomization (AJ_ClientCustomization_ID,AD_Client_ID,AD_Org_ID,"
				+ "ConfigurationDefaults) SELECT nextval('aj_clientcustomization_seq'),0,0,? WHERE NOT EXISTS "
				+ "(SELECT 1 FROM AJ_ClientCustomization WHERE AD_Client_ID=0 AND AD_Org_ID=0)", new Object[] {
				"{\"PIALevel\":\"CHAT\",\"FawziLevel\":\"OFF\",\"IlwaLevel\":\"ADVISE\","
				+ "\"IsTaskConsultationsEnabled\":\"Y\",\"MaxActiveDashboards\":3,\"MaxChartsPerDashboard\":6,"
				+ "\"MaxDashboardDrafts\":2,\"MaxReportDrafts\":2,\"MaxDashboardQueries\":10,\"IlwaInitialModel_ID\":0}" },
				null);
		DB.executeUpdateEx("UPDATE AJ_ClientCustomization SET PIALevel=COALESCE(PIALevel,'CHAT'),IlwaLevel=COALESCE("
				+ "IlwaLevel,'ADVISE'),IsTaskConsultationsEnabled=COALESCE(IsTaskConsultationsEnabled,'Y') "
				+ "WHERE AD_Client_ID=0 AND AD_Org_ID=0", null);
	}

	private static int systemAdministrator;

	/**
	 * SuperUser logged into System as an administrator created in System: a System-level role of
	 * type 0 (general administrator), made once.
	 */
	public static Properties systemAdministrator() {
		if (systemAdministrator == 0) {
			systemAdministrator = row("AD_Role", "Name", "Administrador Pía", "UserLevel", "S  ", "Type", "0",
					"IsActive", "Y", "IsAccessAllOrgs", "Y", "PreferenceType", "S", "IsManual", "N");
			DB.executeUpdateEx("INSERT INTO AD_User_Roles (AD_User_ID,AD_Role_ID,AD_Client_ID,IsActive) VALUES (100,?,0,'Y')",
					new Object[] { systemAdministrator }, null);
			DB.executeUpdateEx("INSERT INTO AD_Role_OrgAccess (AD_Role_ID,AD_Org_ID,AD_Client_ID,IsReadOnly) VALUES (?,0,0,'N')",
					new Object[] { systemAdministrator }, null);
		}
		Properties ctx = system();
		Env.setContext(ctx, "#AD_Role_ID", systemAdministrator);
		Env.setContext(ctx, "#AD_User_Client_ID", 0);
		return ctx;
	}

	private static OllamaStandIn ollama;

	/** The Ollama stand-in of this test run, named in AD_SysConfig EUREKA_AI_OLLAMA_URL for every company. */
	public static synchronized String ollama() throws Exception {
		if (ollama == null) {
			ollama = new OllamaStandIn(0, Path.of("stubs/ollama/models.json"));
			row("AD_SysConfig", "Name", "EUREKA_AI_OLLAMA_URL", "Value", "http://127.0.0.1:" + ollama.port(),
					"ConfigurationLevel", "S", "EntityType", "U", "IsActive", "Y");
		}
		return "http://127.0.0.1:" + ollama.port();
	}

	/** Turns the test context into a System session: client 0, org 0, role System Administrator (0). */
	public static Properties system() {
		Properties ctx = Env.getCtx();
		Env.setContext(ctx, "#AD_Client_ID", 0);
		Env.setContext(ctx, "#AD_Org_ID", 0);
		Env.setContext(ctx, "#AD_Role_ID", 0);
		return ctx;
	}
}
