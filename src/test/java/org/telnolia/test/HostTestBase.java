package org.telnolia.test;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.Properties;

import org.adempiere.model.GenericPO;
import org.compiere.db.CConnection;
import org.compiere.db.DB_PostgreSQLPassThrough;
import org.compiere.model.GridTab;
import org.compiere.model.GridWindow;
import org.compiere.model.GridWindowVO;
import org.compiere.model.MPInstance;
import org.compiere.model.MPInstancePara;
import org.compiere.model.MProcess;
import org.compiere.model.MRole;
import org.compiere.model.MSysConfig;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.process.ProcessInfo;
import org.compiere.process.ServerProcessCtl;
import org.compiere.server.NativeScheduler;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Ini;
import org.junit.jupiter.api.BeforeEach;
import org.telnolia.standin.SeedDatabase;

/**
 * Base of the tests that run jobs inside the host: the first use in the JVM builds the stand-in
 * database (stubs/adempiere-db with db/) on the PostgreSQL named by ADEMPIERE_DB_HOST, _PORT, _NAME,
 * _USER and _PASSWORD, and connects the host to it. Each test starts with the context of the test
 * client 11, org 11, user SuperUser (100) and role Test Admin (102), language en_US.
 */
public abstract class HostTestBase {
	protected static final int CLIENT = 11, ORG = 11, USER = 100, ROLE = 102;
	private static boolean connected, documentsReady;
	/** After prepareDocuments: the accounting schema, its cost type and element, the expense and asset accounts. */
	protected static int acctSchema, costType, costElement;
	protected static final int[] accounts = new int[2];

	@BeforeEach
	void context() throws Exception {
		connect();
		Properties ctx = Env.getCtx();
		ctx.clear();
		Env.setContext(ctx, "#AD_Client_ID", CLIENT);
		Env.setContext(ctx, "#AD_Org_ID", ORG);
		Env.setContext(ctx, "#AD_User_ID", USER);
		Env.setContext(ctx, "#AD_Role_ID", ROLE);
		Env.setContext(ctx, "#AD_Language", "en_US");
	}

	private static synchronized void connect() throws Exception {
		if (connected)
			return;
		String host = env("HOST", "localhost"), name = env("NAME", "adempiere");
		String user = env("USER", "adempiere"), password = env("PASSWORD", "adempiere");
		int port = Integer.parseInt(env("PORT", "5432"));
		try (Connection jdbc = DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port + "/" + name,
				user, password)) {
			SeedDatabase.build(jdbc);
			Ini.setClient(true);
			DB_PostgreSQLPassThrough.install();
			CConnection cc = CConnection.get("PostgreSQL", host, port, name, user, password);
			Field current = CConnection.class.getDeclaredField("s_cc");
			current.setAccessible(true);
			current.set(null, cc);
			DB.setDBTarget(cc);
			SeedDatabase.setAccessLevels(jdbc);
		}
		connected = true;
	}

	private static String env(String key, String fallback) {
		String value = System.getenv("ADEMPIERE_DB_" + key);
		return value == null || value.isEmpty() ? fallback : value;
	}

	/** Saves a new row through the host's PO layer (no model class logic); returns its ID. */
	protected static int insert(String table, Object... columnsAndValues) {
		PO po = new GenericPO(table, Env.getCtx(), 0, null);
		for (int i = 0; i < columnsAndValues.length; i += 2)
			po.set_ValueOfColumn((String) columnsAndValues[i], columnsAndValues[i + 1]);
		po.saveEx();
		return po.get_ID();
	}

	/** Writes columns of a row directly (flags as Y/N), as the dictionary's defaults or another window would. */
	protected static void update(String table, int id, Object... columnsAndValues) {
		for (int i = 0; i < columnsAndValues.length; i += 2)
			DB.executeUpdateEx("UPDATE " + table + " SET " + columnsAndValues[i] + "=? WHERE " + table + "_ID=?",
					new Object[] { columnsAndValues[i + 1] instanceof Boolean flag ? (flag ? "Y" : "N") : columnsAndValues[i + 1], id },
					null);
	}

	/** A setting of the test client (org 0), seen at once by MSysConfig; returns its AD_SysConfig_ID. */
	protected static int setting(String name, String value) {
		int id = insert("AD_SysConfig", "AD_Org_ID", 0, "Name", name, "Value", value, "ConfigurationLevel", "C",
				"EntityType", "U");
		MSysConfig.resetCache();
		return id;
	}

	/** Read-write access of the role to the form of that class, once; returns the form. */
	protected static int grantForm(String classname, int role) {
		int form = DB.getSQLValueEx(null, "SELECT AD_Form_ID FROM AD_Form WHERE Classname=?", classname);
		DB.executeUpdateEx("INSERT INTO AD_Form_Access (AD_Form_ID, AD_Role_ID, AD_Client_ID, AD_Org_ID, IsReadWrite) "
				+ "SELECT ?, ?, ?, 0, 'Y' WHERE NOT EXISTS (SELECT 1 FROM AD_Form_Access WHERE AD_Form_ID=? AND AD_Role_ID=?)",
				new Object[] { form, role, CLIENT, form, role }, null);
		return form;
	}

	/** The currency of an ISO code, one per code (with the seed database's ID where the code names one): made by its first user. */
	protected static int currency(String iso, int precision) {
		int id = DB.getSQLValue(null, "SELECT C_Currency_ID FROM C_Currency WHERE ISO_Code=?", iso);
		return id > 0 ? id : insert("C_Currency", "C_Currency_ID", java.util.Map.of("USD", 100, "EUR", 102, "CLP", 228)
				.getOrDefault(iso, 0), "ISO_Code", iso, "CurSymbol", java.util.Map.of("USD", "US$", "EUR", "€", "CLP", "$")
				.getOrDefault(iso, iso), "StdPrecision", precision, "CostingPrecision", 4);
	}

	/**
	 * Gives the test client what the host needs to prepare, complete and post documents (committed once
	 * per test run): a calendar whose current year is one period open for the usual document base types,
	 * and a primary accounting schema in CLP (the company is Chilean) with average PO costing, its
	 * cost type and element, an organization and account element with an expense (5101) and an asset
	 * (1301) account, and its GL and default rows.
	 */
	protected static synchronized void prepareDocuments() {
		if (documentsReady)
			return;
		int calendar = insert("C_Calendar", "Name", "Calendario de prueba");
		int year = insert("C_Year", "C_Calendar_ID", calendar, "FiscalYear", String.valueOf(java.time.Year.now().getValue()));
		int period = insert("C_Period", "C_Year_ID", year, "PeriodNo", 1, "Name", "Año " + java.time.Year.now(),
				"PeriodType", "S", "StartDate", java.sql.Timestamp.valueOf(java.time.Year.now().atDay(1).atStartOfDay()),
				"EndDate", java.sql.Timestamp.valueOf(java.time.Year.now().atMonth(12).atEndOfMonth().atStartOfDay()));
		DB.executeUpdateEx("INSERT INTO C_PeriodControl (C_PeriodControl_ID, AD_Client_ID, AD_Org_ID, IsActive, Created,"
				+ " CreatedBy, Updated, UpdatedBy, C_Period_ID, DocBaseType, PeriodStatus, PeriodAction)"
				+ " SELECT nextval('c_periodcontrol_seq'), ?, 0, 'Y', now(), 100, now(), 100, ?, b, 'O', 'N' FROM unnest("
				+ "string_to_array('ARI,ARC,ARR,ARF,API,APC,APP,SOO,POO,POR,MMR,MMS,MMM,MMI,MMP,MOP,MXI,MXP,MQO,MOF,MCC,"
				+ "GLJ,GLD,CMB,CMC,CMA,HRP,APS', ',')) b", new Object[] { CLIENT, period }, null);
		int currency = currency("CLP", 0);
		costType = insert("M_CostType", "Value", "PROMEDIO", "Name", "Promedio", "CostingMethod", "A");
		acctSchema = insert("C_AcctSchema", "Name", "Contabilidad de prueba", "GAAP", "XX", "CostingMethod", "A",
				"CostingLevel", "C", "M_CostType_ID", costType, "C_Currency_ID", currency, "AutoPeriodControl", false,
				"IsAccrual", true, "CommitmentType", "N", "TaxCorrectionType", "N", "Separator", "-",
				"IsAllowNegativePosting", true, "IsPostIfClearingEqual", true);
		int element = insert("C_Element", "Name", "Cuentas de prueba", "ElementType", "A", "IsNaturalAccount", true);
		insert("C_AcctSchema_Element", "C_AcctSchema_ID", acctSchema, "Name", "Organización", "ElementType", "OO",
				"SeqNo", 10, "IsMandatory", true, "IsBalanced", false, "Org_ID", ORG);
		String[] values = { "5101", "1301" };
		for (int i = 0; i < 2; i++) {
			int value = insert("C_ElementValue", "C_Element_ID", element, "Value", values[i], "Name", "Cuenta " + values[i],
					"AccountType", i == 0 ? "E" : "A", "AccountSign", "N", "PostActual", true);
			if (i == 0)
				insert("C_AcctSchema_Element", "C_AcctSchema_ID", acctSchema, "Name", "Cuenta", "ElementType", "AC",
						"SeqNo", 20, "IsMandatory", true, "IsBalanced", false, "C_Element_ID", element, "C_ElementValue_ID", value);
			accounts[i] = insert("C_ValidCombination", "C_AcctSchema_ID", acctSchema, "AD_Org_ID", ORG, "Account_ID", value,
					"Combination", "HQ-" + values[i], "IsFullyQualified", true);
		}
		insert("C_AcctSchema_GL", "C_AcctSchema_ID", acctSchema, "UseSuspenseBalancing", false, "UseSuspenseError", false,
				"UseCurrencyBalancing", false);
		insert("C_AcctSchema_Default", "C_AcctSchema_ID", acctSchema);
		insert("GL_Category", "Name", "Documentos de prueba", "CategoryType", "D", "IsDefault", true);
		costElement = insert("M_CostElement", "Name", "Promedio OC", "CostElementType", "M", "CostingMethod", "A");
		DB.executeUpdateEx("UPDATE AD_ClientInfo SET C_Calendar_ID=?, C_AcctSchema1_ID=? WHERE AD_Client_ID=?",
				new Object[] { calendar, acctSchema, CLIENT }, null);
		org.compiere.util.CacheMgt.get().reset();
		documentsReady = true;
	}

	/** Runs the process registered under AD_Process.Value through the host's server process runner. */
	protected static ProcessInfo runProcess(String value) {
		return runProcess(value, 0, 0);
	}

	/**
	 * Runs the process registered under AD_Process.Value on a record through the host's server process
	 * runner, with its parameters as AD_PInstance_Para rows given as name, value pairs; a pair of
	 * Timestamps (Timestamp[]) is a date range.
	 */
	protected static ProcessInfo runProcess(String value, int tableId, int recordId, Object... namesAndValues) {
		MProcess process = MProcess.get(Env.getCtx(), MProcess.getProcess_ID(value, null));
		// Not MPInstance(process, record): it writes an empty row for each AD_Process_Para, which would
		// stand before the values below.
		MPInstance instance = new MPInstance(Env.getCtx(), process.getAD_Process_ID(), recordId);
		instance.saveEx();
		for (int i = 0; i < namesAndValues.length; i += 2)
			if (namesAndValues[i + 1] instanceof Timestamp[] range) {
				MPInstancePara para = new MPInstancePara(instance, i / 2 + 1);
				para.setParameterName((String) namesAndValues[i]);
				para.setP_Date(range[0]);
				para.setP_Date_To(range[1]);
				para.saveEx();
			} else
				instance.createParameter(i / 2 + 1, (String) namesAndValues[i], namesAndValues[i + 1]);
		ProcessInfo info = new ProcessInfo(process.getName(), process.getAD_Process_ID(), tableId, recordId);
		info.setAD_PInstance_ID(instance.getAD_PInstance_ID());
		info.setAD_Client_ID(Env.getAD_Client_ID(Env.getCtx()));
		info.setAD_User_ID(Env.getAD_User_ID(Env.getCtx()));
		new ServerProcessCtl(null, info, null).run();
		return info;
	}

	/**
	 * Runs one AD_Scheduler row through the native scheduler run: the context of the row's client and
	 * org with its supervisor and #AD_Scheduler_ID, its process with the AD_Scheduler_Para values, in
	 * the lane of its ABI_QueueType. Null when that row is already pending in its lane.
	 */
	protected static ProcessInfo runScheduler(int schedulerId) {
		return NativeScheduler.run(schedulerId);
	}

	/**
	 * Opens, as the host's window runtime does, the only tab of a new window on the table, with a
	 * field (and its AD_Column.Callout) for every column; the test role may use the window.
	 */
	protected static GridTab openTab(String table, int windowNo) {
		int window = insert("AD_Window", "Name", table, "WindowType", "M", "IsSOTrx", true, "EntityType", "U");
		int tab = insert("AD_Tab", "AD_Window_ID", window, "AD_Table_ID", MTable.getTable_ID(table), "Name", table,
				"SeqNo", 10, "TabLevel", 0, "IsSingleRow", true, "IsInsertRecord", true, "EntityType", "U");
		DB.executeUpdateEx("INSERT INTO AD_Field (AD_Field_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy,"
				+ " Updated, UpdatedBy, Name, AD_Tab_ID, AD_Column_ID, IsDisplayed, IsReadOnly, SeqNo, IsCentrallyMaintained,"
				+ " EntityType) SELECT nextval('ad_field_seq'), 0, 0, 'Y', now(), 0, now(), 0, c.ColumnName, ?, c.AD_Column_ID,"
				+ " 'Y', 'N', c.SeqNo, 'Y', 'U' FROM AD_Column c JOIN AD_Table t ON t.AD_Table_ID=c.AD_Table_ID"
				+ " WHERE t.TableName=?", new Object[] { tab, table }, null);
		insert("AD_Window_Access", "AD_Window_ID", window, "AD_Role_ID", Env.getAD_Role_ID(Env.getCtx()), "IsReadWrite", true);
		MRole.getDefault(Env.getCtx(), true);
		GridWindow gridWindow = new GridWindow(GridWindowVO.create(Env.getCtx(), windowNo, window));
		gridWindow.initTab(0);
		GridTab gridTab = gridWindow.getTab(0);
		gridTab.query(false);
		return gridTab;
	}
}
