package org.compiere.model;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.dte.DTEConfiguration;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONObject;

/**
 * Client settings for Eureka functions.
 *
 * Clients without an active configuration row use the System defaults.
 */
public class MClientCustomization extends PO {

	private static final long serialVersionUID = 20_260_930L;

	/** Table name */
	public static final String Table_Name = "AJ_ClientCustomization";
	/** Table identifier */
	public static final int Table_ID = MTable.getTable_ID(Table_Name);

	/**
	 * Defaults JSON keys must come from this list, minus the identity columns and
	 * ConfigurationDefaults.
	 */
	private static final String[] COLUMNS = new String[] { "AJ_ClientCustomization_ID", "AD_Client_ID", "AD_Org_ID", "IsActive", "PIALevel", "FawziLevel", "IlwaLevel", "IsTaskConsultationsEnabled", "IsAdvancedUIEnabled", "IsForceZK10", "IsAutoCollapseMenu", "MaxActiveDashboards", "MaxChartsPerDashboard", "MaxDashboardDrafts", "MaxReportDrafts", "MaxDashboardQueries", "MaxReportRows", "IlwaInitialModel_ID", "MobileConfiguration", "ContractualTerms", "ConfigurationDefaults", "IsCNDefinitiveDefault" };

	/** True when this object holds System defaults rather than a stored row. */
	private boolean inheritedDefaults;

	/** Numeric limits of a client configuration. */
	public enum Limit {
		MAX_ACTIVE_DASHBOARDS("MaxActiveDashboards"),
		MAX_CHARTS_PER_DASHBOARD("MaxChartsPerDashboard"),
		MAX_DASHBOARD_DRAFTS("MaxDashboardDrafts"),
		MAX_REPORT_DRAFTS("MaxReportDrafts"),
		MAX_DASHBOARD_QUERIES("MaxDashboardQueries"),
		MAX_REPORT_ROWS("MaxReportRows");

		private final String column;

		Limit(String column) {
			this.column = column;
		}

		String column() {
			return column;
		}
	}

	/**
	 * Creates a configuration row for one client.
	 *
	 * @param ctx context
	 * @param id configuration ID
	 * @param trxName transaction
	 */
	public MClientCustomization(Properties ctx, int id, String trxName) {
		super(ctx, id, trxName);
	}

	/**
	 * Creates a configuration row from a result set.
	 *
	 * @param ctx context
	 * @param rs result set
	 * @param trxName transaction
	 */
	public MClientCustomization(Properties ctx, ResultSet rs, String trxName) {
		super(ctx, rs, trxName);
	}

	/**
	 * Defines the table as system and client maintained.
	 *
	 * @return system and client access level
	 */
	@Override
	protected int get_AccessLevel() {
		return 6;
	}

	/**
	 * Loads the table metadata.
	 *
	 * @param ctx context
	 * @return table metadata
	 */
	@Override
	protected POInfo initPO(Properties ctx) {
		return POInfo.getPOInfo(ctx, Table_ID, get_TrxName());
	}

	/**
	 * Reads the current client's configuration, or the System defaults for
	 * clients that have no configuration row.
	 *
	 * @param ctx context containing the owning client
	 * @return active configuration or lightweight System defaults
	 * @throws AdempiereException if the context or defaults are invalid
	 */
	public static MClientCustomization read(Properties ctx) {
		return read(ctx, null);
	}

	/**
	 * Reads the PIA response rules of the current client, falling back to the
	 * System rules when the client has none.
	 */
	public static String piaResponseRules(Properties ctx) {
		// The client must be above zero, so System cannot use this.
		if (ctx == null || Env.getAD_Client_ID(ctx) <= 0)
			throw new AdempiereException("Falta la compañía para consultar las reglas de Pía.");
		// Blank or whitespace-only rules count as missing, so a blank client value falls through
		// to System, and to an empty string when neither has rules.
		String sql = """
			SELECT COALESCE(
			(SELECT PiaResponseRules FROM adempiere.AJ_ClientCustomization
				WHERE AD_Client_ID=? AND AD_Org_ID=0 AND IsActive='Y'
					AND NULLIF(BTRIM(PiaResponseRules),'') IS NOT NULL),
			(SELECT PiaResponseRules FROM adempiere.AJ_ClientCustomization
				WHERE AD_Client_ID=0 AND AD_Org_ID=0 AND IsActive='Y'
					AND NULLIF(BTRIM(PiaResponseRules),'') IS NOT NULL),'')
			""";
		String result = DB.getSQLValueStringEx(null, sql, Env.getAD_Client_ID(ctx));
		return result == null ? "" : result.trim();
	}

	/**
	 * Reads the configuration within the given transaction.
	 *
	 * @param ctx context containing the owning client
	 * @param trxName active transaction, or {@code null}
	 * @return active configuration or lightweight System defaults
	 * @throws AdempiereException if the context or defaults are invalid
	 */
	public static MClientCustomization read(Properties ctx, String trxName) {
		if (ctx == null || !ctx.containsKey("#AD_Client_ID"))
			throw new AdempiereException("Falta el contexto de compañía para la configuración de Eureka.");
		int clientId = Env.getAD_Client_ID(ctx);
		// Zero is accepted, so System reads its own row; only negative IDs are rejected.
		if (clientId < 0)
			throw new AdempiereException("No hay compañía válida para la configuración de Eureka.");
		String sql = "SELECT * FROM adempiere.AJ_ClientCustomization"
			+ " WHERE AD_Client_ID=? AND AD_Org_ID=0 AND IsActive='Y'";
		try (java.sql.PreparedStatement stmt = DB.prepareStatement(sql, trxName)) {
			stmt.setInt(1, clientId);
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next())
					return new MClientCustomization(ctx, rs, trxName);
			}
		} catch (java.sql.SQLException e) {
			throw new AdempiereException("No fue posible leer la configuración de Eureka.", e);
		}
		// An existing but inactive client row stops here with an error instead of silently
		// inheriting the System defaults.
		requireAbsent(trxName, clientId);
		JSONObject d = readDefaults(trxName);
		MClientCustomization row = new MClientCustomization(ctx, 0, trxName);
		row.setAD_Client_ID(clientId);
		row.setAD_Org_ID(0);
		for (String column : d.keySet()) {
			Object value = d.get(column);
			// JSON null clears the column instead of storing the NULL marker object.
			if (value == JSONObject.NULL) value = null;
			// Nested JSON objects are stored as their JSON text.
			if (value instanceof JSONObject) value = value.toString();
			// Integer and decimal JSON numbers both reach the column as BigDecimal.
			if (value instanceof Number)
				value = new BigDecimal(value.toString());
			// IsCNDefinitiveDefault is skipped when the table metadata lacks that column; any
			// other column the row does not have makes the set fail.
			if (!"IsCNDefinitiveDefault".equals(column) || row.get_ColumnIndex(column) >= 0) {
				if (!row.set_ValueOfColumnReturningBoolean(column, value))
					throw new AdempiereException("No se pudo aplicar el valor predeterminado de " + column + ".");
			}
		}
		// Marks the object so beforeSave rejects it; only forBilling clears the mark.
		row.inheritedDefaults = true;
		return row;
	}

	/**
	 * Opens an existing configuration by ID for billing maintenance, or
	 * creates the current System defaults so an operator may save a missing
	 * configuration from the billing screen.
	 *
	 * @param ctx context containing the current client
	 * @param id configuration ID, or zero or less for a new draft
	 * @param trxName transaction
	 * @return configuration tied to the current client
	 */
	public static MClientCustomization forBilling(Properties ctx, int id, String trxName) {
		if (id > 0)
			return new MClientCustomization(ctx, id, trxName);
		MClientCustomization row = read(ctx, trxName);
		// A stored active row comes back with inheritedDefaults false, so this means a row
		// appeared since the billing screen loaded.
		if (!row.inheritedDefaults)
			throw new AdempiereException("La configuración cambió; vuelve a cargar el facturador.");
		// Clearing the flag lets beforeSave accept this object as a new record that carries the
		// defaults as its values.
		row.inheritedDefaults = false;
		return row;
	}

	private static void requireAbsent(String trxName, int clientId) {
		if (DB.getSQLValueEx(trxName, "SELECT COUNT(*) FROM adempiere.AJ_ClientCustomization"
			+ " WHERE AD_Client_ID=? AND AD_Org_ID=0", clientId) > 0)
			throw new AdempiereException("La configuración de la compañía está inactiva.");
	}

	/**
	 * Validates System default values.
	 *
	 * @param value JSON object from System configuration
	 * @return normalized JSON object
	 * @throws AdempiereException when the object is invalid or incomplete
	 */
	public static JSONObject validateDefaults(String value) {
		JSONObject d;
		try {
			d = new JSONObject(value);
		} catch (RuntimeException e) {
			throw new AdempiereException("Predeterminados debe contener un objeto JSON válido.", e);
		}
		// These keys are dropped before the unknown-key check, so stored defaults that still hold
		// them keep validating.
		for (String obsolete : new String[] {"ChatReviewProcessName", "ChatReviewIntervalMinutes",
			"PiaReviewProcessName", "PiaReviewIntervalMinutes", "MaxActiveReports"})
			d.remove(obsolete);
		java.util.Set<String> expected = new java.util.HashSet<>(Arrays.asList(COLUMNS));
		expected.removeAll(Arrays.asList("AJ_ClientCustomization_ID", "AD_Client_ID",
			"AD_Org_ID", "IsActive", "ConfigurationDefaults"));
		for (String key : d.keySet())
			if (!expected.contains(key))
				throw new AdempiereException("Campo predeterminado desconocido: " + key);
		// Levels are required and compared exactly, so "off" or " OFF" fails here even though
		// level() trims and upper-cases stored values.
		for (String column : new String[] {"PIALevel", "FawziLevel", "IlwaLevel"}) {
			Object level = d.opt(column);
			String[] accepted = "PIALevel".equals(column)
				? new String[] {"OFF", "CHAT", "COMMENTS"}
				: "FawziLevel".equals(column)
					? new String[] {"OFF", "FULL"}
					: new String[] {"OFF", "ADVISE", "FILL", "EXECUTE"};
			if (!(level instanceof String) || !Arrays.asList(accepted).contains(level))
				throw new AdempiereException("Nivel predeterminado inválido: " + column);
		}
		// Unlike the options below, this flag gets no fallback and must be present.
		if (!"Y".equals(d.optString("IsTaskConsultationsEnabled"))
			&& !"N".equals(d.optString("IsTaskConsultationsEnabled")))
			throw new AdempiereException("Consultas Task debe ser Y o N en Predeterminados.");
		// Missing options are filled before the Y/N checks, so absent keys pass while wrong values
		// fail.
		if (!d.has("IsAdvancedUIEnabled"))
			d.put("IsAdvancedUIEnabled", "N");
		if (!d.has("IsForceZK10"))
			d.put("IsForceZK10", "N");
		if (!d.has("IsAutoCollapseMenu"))
			d.put("IsAutoCollapseMenu", "Y");
		for (String option : new String[] {"IsForceZK10", "IsAutoCollapseMenu"}) {
			if (!"Y".equals(d.optString(option)) && !"N".equals(d.optString(option)))
				throw new AdempiereException("La opción " + option + " debe ser Y o N.");
		}
		if (!"Y".equals(d.optString("IsAdvancedUIEnabled")) && !"N".equals(d.optString("IsAdvancedUIEnabled")))
			throw new AdempiereException("Permitir ventanas avanzadas debe ser Y o N en Predeterminados.");
		// An absent MaxReportRows becomes 200000; every other limit must be given.
		if (!d.has("MaxReportRows"))
			d.put("MaxReportRows", 200_000);
		if (!d.has("IsCNDefinitiveDefault"))
			d.put("IsCNDefinitiveDefault", "N");
		if (!"Y".equals(d.optString("IsCNDefinitiveDefault"))
			&& !"N".equals(d.optString("IsCNDefinitiveDefault")))
			throw new AdempiereException("Devolución definitiva predeterminada en NC debe ser Y o N.");
		// Each limit must be a whole JSON number; MaxReportRows needs at least 1, the others at
		// least 0.
		for (Limit limit : Limit.values())
			requireInteger(d.opt(limit.column()), limit.column(), limit == Limit.MAX_REPORT_ROWS ? 1 : 0);
		requireInteger(d.opt("IlwaInitialModel_ID"), "IlwaInitialModel_ID", 0);
		// isNull is true for an absent key and for JSON null, so these sections are optional;
		// parsing only validates and the result is discarded.
		if (!d.isNull("MobileConfiguration"))
			MobileConfiguration.parse(d.get("MobileConfiguration").toString());
		if (!d.isNull("ContractualTerms"))
			ContractualTerms.parse(d.get("ContractualTerms").toString());
		return d;
	}

	private static JSONObject readDefaults(String trxName) {
		String raw = DB.getSQLValueString(trxName, "SELECT ConfigurationDefaults FROM "
			+ "adempiere.AJ_ClientCustomization WHERE AD_Client_ID=0 AND AD_Org_ID=0 AND IsActive='Y'");
		if (raw == null || raw.trim().isEmpty())
			throw new AdempiereException("System no tiene Predeterminados configurados.");
		return validateDefaults(raw);
	}

	/**
	 * Only Number values are accepted, so the text "5" fails. intValueExact accepts 3.0 as 3 but
	 * rejects 2.5 and values beyond the int range.
	 */
	private static int requireInteger(Object value, String column, int minimum) {
		if (!(value instanceof Number))
			throw new AdempiereException("Valor entero requerido: " + column);
		try {
			int result = new BigDecimal(value.toString()).intValueExact();
			// Reuses the ArithmeticException path so a value below the minimum gets the same
			// message as a fractional one.
			if (result < minimum)
				throw new ArithmeticException();
			return result;
		} catch (ArithmeticException e) {
			throw new AdempiereException("Valor entero inválido: " + column);
		}
	}

	/**
	 * Returns a required limit of the client, read in the given transaction.
	 * Clients without a configuration row use the System defaults.
	 *
	 * @param trxName active transaction
	 * @param clientId client being checked
	 * @param limit requested limit
	 * @return configured limit
	 */
	public static int requireLimit(String trxName, int clientId, Limit limit) {
		// Client 0 is allowed and reads the System row itself.
		if (clientId < 0 || limit == null)
			throw new AdempiereException("Compañía o límite inválido.");
		// The column name always comes from the enum before it is joined into the SQL.
		String sql = "SELECT " + limit.column() + " FROM adempiere.AJ_ClientCustomization"
			+ " WHERE AD_Client_ID=? AND AD_Org_ID=0 AND IsActive='Y'";
		try (java.sql.PreparedStatement stmt = DB.prepareStatement(sql, trxName)) {
			stmt.setInt(1, clientId);
			try (ResultSet rs = stmt.executeQuery()) {
				if (!rs.next()) {
					// Same precedence as read: an inactive client row is an error, not a fallback.
					requireAbsent(trxName, clientId);
					return requireInteger(readDefaults(trxName).get(limit.column()),
						limit.column(), limit == Limit.MAX_REPORT_ROWS ? 1 : 0);
				}
				int value = rs.getInt(1);
				// A NULL value or one below the limit's minimum makes the stored row unusable; the
				// defaults are not consulted then.
				if (rs.wasNull() || value < (limit == Limit.MAX_REPORT_ROWS ? 1 : 0))
					throw new AdempiereException("El límite " + limit.column()
						+ " no está configurado correctamente.");
				return value;
			}
		} catch (AdempiereException e) {
			throw e;
		} catch (Exception e) {
			throw new AdempiereException("No se pudo leer el límite " + limit.column() + ".", e);
		}
	}

	/** Returns a normalized level for PIALevel, FawziLevel or IlwaLevel. */
	public String level(String columnName) {
		if (!"PIALevel".equals(columnName) && !"FawziLevel".equals(columnName)
			&& !"IlwaLevel".equals(columnName))
			return null;
		String value = get_ValueAsString(columnName);
		// Stored levels are trimmed and upper-cased, e.g. " fill " becomes "FILL"; any other
		// column name gives null.
		return value == null ? null : value.trim().toUpperCase(java.util.Locale.ROOT);
	}

	/** Returns whether Task consultations are enabled. */
	public boolean isTaskConsultationsEnabled() {
		Object value = get_Value("IsTaskConsultationsEnabled");
		// The value may arrive as Boolean or as a Y/N string; null reads as false.
		return value instanceof Boolean ? (Boolean) value : "Y".equalsIgnoreCase(String.valueOf(value));
	}

	/** Returns whether advanced windows are enabled for the current client. */
	public static boolean isAdvancedUIEnabled(Properties ctx) {
		return isAdvancedUIEnabled(ctx, null);
	}

	static boolean isAdvancedUIEnabled(Properties ctx, String trxName) {
		if (ctx == null || !ctx.containsKey("#AD_Client_ID") || Env.getAD_Client_ID(ctx) < 0)
			return false;
		// Only an active client row with Y counts; a client that inherits System defaults gets
		// false here.
		return DB.getSQLValueEx(trxName,
			"SELECT COUNT(*) FROM adempiere.AJ_ClientCustomization WHERE AD_Client_ID=? AND AD_Org_ID=0 AND IsActive='Y' AND IsAdvancedUIEnabled='Y'",
			Env.getAD_Client_ID(ctx)) == 1;
	}

	/** Returns a numeric limit, or null when it is not set. */
	public Integer limit(Limit limit) {
		// Numbers are truncated with intValue; a string must parse as an integer or the call
		// fails.
		Object value = get_Value(limit.column());
		if (value == null)
			return null;
		if (value instanceof Number)
			return ((Number) value).intValue();
		try {
			return Integer.valueOf(String.valueOf(value));
		} catch (NumberFormatException e) {
			throw new AdempiereException("Límite inválido: " + limit.column());
		}
	}

	/** Returns a copy of the customization column names. */
	public static String[] columns() {
		// Callers get a copy and cannot change the shared column list.
		return COLUMNS.clone();
	}

	public boolean isCNDefinitiveDefault() {
		// Returns false when the table metadata lacks the column.
		return get_ColumnIndex("IsCNDefinitiveDefault") >= 0
			&& get_ValueAsBoolean("IsCNDefinitiveDefault");
	}

	public static boolean isCNDefinitiveDefault(Properties ctx) {
		if (ctx == null || !ctx.containsKey("#AD_Client_ID"))
			return false;

		int clientId = Env.getAD_Client_ID(ctx);
		// System and negative clients never get this option.
		if (clientId <= 0)
			return false;

		if (Table_ID <= 0)
			return false;

		org.compiere.model.POInfo info = POInfo.getPOInfo(ctx, Table_ID);
		// When the table has no such column the option stays off.
		if (info == null || info.getColumnIndex("IsCNDefinitiveDefault") < 0)
			return false;

		// The company's own row takes precedence over the System default. An
		// inactive company row or a company value of N disables the feature even
		// when the default is Y. The default is consulted only when no company
		// configuration exists.
		String sql = "SELECT AD_Client_ID, IsActive, IsCNDefinitiveDefault, "
			+ "ConfigurationDefaults FROM adempiere.AJ_ClientCustomization "
			+ "WHERE AD_Client_ID IN (?,0) AND AD_Org_ID=0 "
			+ "ORDER BY CASE WHEN AD_Client_ID=? THEN 0 ELSE 1 END";
		try (java.sql.PreparedStatement stmt = DB.prepareStatement(sql, null)) {
			stmt.setInt(1, clientId);
			stmt.setInt(2, clientId);
			try (ResultSet rs = stmt.executeQuery()) {
				// The ORDER BY puts the client row first, so the System row is read only when the
				// client has none.
				while (rs.next()) {
					int row = rs.getInt(1);
					if (row == clientId) {
						if (!"Y".equalsIgnoreCase(rs.getString(2)))
							return false;
						String value = rs.getString(3);
						// A NULL client value turns the option off instead of falling back to the
						// default.
						if (value == null)
							return false;
						// Client values are compared ignoring case, while the JSON default below
						// must be exactly Y or N.
						if (!"Y".equalsIgnoreCase(value) && !"N".equalsIgnoreCase(value))
							throw new AdempiereException(
								"Devolución definitiva predeterminada en NC debe ser Y o N.");
						return "Y".equalsIgnoreCase(value);
					}
					// An inactive System row is skipped, so the loop ends and false is returned.
					if (!"Y".equalsIgnoreCase(rs.getString(2)))
						continue;
					String defaults = rs.getString(4);
					if (defaults == null || defaults.trim().isEmpty())
						return false;
					JSONObject row0 = new JSONObject(defaults);
					// A default without the key counts as N.
					String value = row0.optString("IsCNDefinitiveDefault", "N");
					if (!"Y".equals(value) && !"N".equals(value))
						throw new AdempiereException(
							"Devolución definitiva predeterminada en NC debe ser Y o N.");
					return "Y".equals(value);
				}
				return false;
			}
		} catch (java.sql.SQLException e) {
			throw new AdempiereException("No fue posible leer la configuración opcional de NC.", e);
		}
	}

	/**
	 * Stores the client of the current active user in {@code #AD_User_Client_ID}.
	 * The value stays -1 when the user cannot be found.
	 *
	 * @param ctx in-memory session context that receives {@code #AD_User_Client_ID}
	 */
	public static void refreshUserOriginContext(Properties ctx) {
		// Reset first so a failed lookup never leaves another user's client in the context.
		Env.setContext(ctx, "#AD_User_Client_ID", -1);
		int originClientId = DB.getSQLValueEx(null,
			"SELECT AD_Client_ID FROM adempiere.AD_User WHERE AD_User_ID=? AND IsActive='Y'",
			Env.getAD_User_ID(ctx));
		// No active user gives a negative result and an exception; the context keeps the -1 set
		// above.
		if (originClientId < 0)
			throw new SecurityException(
				"No se pudo identificar la compañía de origen del usuario.");
		Env.setContext(ctx, "#AD_User_Client_ID", originClientId);
	}

	/**
	 * Validates the customization and locks the client row while checking
	 * reduced limits against current usage.
	 */
	@Override
	protected boolean beforeSave(boolean newRecord) {
		// Checked before the inherited-defaults and permission checks, so a bad row limit is
		// reported first.
		if (get_ColumnIndex("MaxReportRows") >= 0)
			requireInteger(get_Value("MaxReportRows"), "MaxReportRows", 1);
		if (get_ColumnIndex("IsForceZK10") >= 0
			&& get_ValueAsBoolean("IsForceZK10") && EurekaClientUiPolicy.zk10Url() == null)
			throw new AdempiereException("Configure una URL válida de ZK10 en el entorno "
				+ "antes de activar Forzar uso de ZK10.");
		if (inheritedDefaults)
			throw new AdempiereException("Los predeterminados heredados no son un registro editable.");
		// Beyond the edit permission, only the organization 0 row may be saved.
		if (!getCtx().containsKey("#AD_Client_ID") || !getCtx().containsKey("#AD_Role_ID")
			|| !ClientCustomizationAdministrationService.canEditConfiguration(
			getCtx(), getAD_Client_ID()) || getAD_Org_ID() != 0) {
			log.saveError("Error", "Solo un usuario creado en System puede editar la configuración "
			+ "de la compañía autorizada.");
			return false;
		}
		DTEConfiguration.validateCompany(this, newRecord);
		if (!newRecord && is_ValueChanged("AD_Client_ID")) {
			log.saveError("Error", "No se puede cambiar la compañía de una configuración existente.");
			return false;
		}
		// Any new or changed mobile configuration needs an administrator.
		if (get_ColumnIndex("MobileConfiguration") >= 0
			&& (newRecord || is_ValueChanged("MobileConfiguration")))
			ClientCustomizationAdministrationService.requireAdministrator(getCtx());
		// Reactivating a row whose mobile configuration is enabled also needs an administrator,
		// since only active rows are read.
		if (get_ColumnIndex("MobileConfiguration") >= 0
			&& !newRecord && is_ValueChanged("IsActive") && isActive()
			&& mobileConfigurationEnabled())
			ClientCustomizationAdministrationService.requireAdministrator(getCtx());
		if (get_ColumnIndex("ConfigurationDefaults") >= 0) {
			Object defaults = get_Value("ConfigurationDefaults");
			// Only the System row may hold ConfigurationDefaults; a blank value on a client row is
			// allowed.
			if (getAD_Client_ID() != 0 && defaults != null
				&& !defaults.toString().trim().isEmpty())
				throw new AdempiereException("Predeterminados solo se configura en System.");
			if (getAD_Client_ID() == 0 && (newRecord || is_ValueChanged("ConfigurationDefaults")))
				validateDefaults(get_ValueAsString("ConfigurationDefaults"));
		}
		// Deactivation is refused outright; reactivation is allowed.
		if (!newRecord && is_ValueChanged("IsActive") && !isActive()) {
			log.saveError("Error", "La configuración de una compañía no se puede desactivar.");
			return false;
		}
		if (get_ColumnIndex("ContractualTerms") >= 0
			&& (newRecord || is_ValueChanged("ContractualTerms"))) {
			String terms = get_ValueAsString("ContractualTerms");
			if (terms != null && !terms.trim().isEmpty())
				ContractualTerms.parse(terms);
		}
		// Locks the client row so concurrent saves for the same client wait for this transaction
		// before usage is counted below.
		DB.getSQLValueEx(get_TrxName(), "SELECT AD_Client_ID FROM adempiere.AD_Client WHERE AD_Client_ID=? FOR UPDATE", getAD_Client_ID());
		// Only reductions are checked; raising a limit, or setting one that was unset, never fails on
		// current usage.
		if (!newRecord && is_ValueChanged("MaxActiveDashboards") && get_ValueOld("MaxActiveDashboards") instanceof Number) {
			int previous = ((Number) get_ValueOld("MaxActiveDashboards")).intValue();
			Integer current = limit(Limit.MAX_ACTIVE_DASHBOARDS);
			if (current != null && current.intValue() < previous) {
				int active = DB.getSQLValueEx(get_TrxName(),
					"SELECT COUNT(*) FROM adempiere.abi_dashboard WHERE AD_Client_ID=? AND IsActive='Y'",
					getAD_Client_ID());
				// Reducing to exactly the active count is allowed, e.g. 4 active dashboards fit a
				// limit of 4 but not 3.
				if (active > current.intValue()) {
					log.saveError("Error", "Reduzca el cupo después de desactivar dashboards ABI activos.");
					return false;
				}
			}
		}
		if (!newRecord && (!validateDraftReduction(Limit.MAX_DASHBOARD_DRAFTS, "DASHBOARD")
			|| !validateDraftReduction(Limit.MAX_REPORT_DRAFTS, "REPORT")))
			return false;
		return true;
	}

	private boolean mobileConfigurationEnabled() {
		String value = get_ValueAsString("MobileConfiguration");
		return value != null && MobileConfiguration.parse(value).isEnabled();
	}

	private boolean validateDraftReduction(Limit limit, String type) {
		if (!is_ValueChanged(limit.column()))
			return true;
		Integer current = limit(limit);
		Object old = get_ValueOld(limit.column());
		// An unset new limit, a non-numeric old value or an increase passes without counting
		// drafts.
		if (current == null || !(old instanceof Number) || current.intValue() >= ((Number) old).intValue())
			return true;
		// The drafts table may not exist yet; then there are no drafts to check.
		if (DB.getSQLValueEx(get_TrxName(),
			"SELECT CASE WHEN to_regclass('adempiere.aj_ilwadraft') IS NULL THEN 0 ELSE 1 END") == 0)
			return true;
		int occupied = DB.getSQLValueEx(get_TrxName(),
			"SELECT COUNT(*) FROM adempiere.AJ_IlwaDraft WHERE AD_Client_ID=? AND DraftType=? AND IsActive='Y'",
			getAD_Client_ID(), type);
		// E.g. 5 active drafts allow a quota of 5 but not 4.
		if (occupied <= current.intValue())
			return true;
		log.saveError("Error", "Descarte los borradores elegidos antes de reducir su cupo.");
		return false;
	}

	/** Configurations cannot be deleted. */
	@Override
	protected boolean beforeDelete() {
		log.saveError("Error", "La configuración de una compañía no se puede eliminar.");
		return false;
	}
}
