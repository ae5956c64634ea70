/*
 * Parses, validates and applies a per-client JSON document that turns mobile access on, maps roles
 * and role types to home dashboard UUIDs, and lists allowed window UUIDs. read loads the client's
 * active organization-0 row. For a non-system client it forces allDictionaryWindows when the
 * system client's own document enables it. Every instance comes from parse, so the accessors can
 * rely on a version-1 object whose maps hold valid UUIDs. Before trusting the context role, the
 * lookups check that the user actively holds it in the context client.
 */
package org.compiere.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Configuración móvil efectiva de la compañía.
 *
 * <p>El JSON se guarda en la columna {@link #COLUMN}. Hoy se valida la versión 1.</p>
 */
public final class MobileConfiguration {
	public static final String COLUMN = "MobileConfiguration";
	/**
	 * Used whenever the stored column is null or blank: disabled, with no assignments and no
	 * windows, so every check answers false or empty.
	 */
	private static final String DEFAULT = """
		{"version":1,"enabled":false,"homeByRoleType":{},"homeByRole":{},"windows":[]}""";

	private final JSONObject json;
	private final String source;

	private MobileConfiguration(JSONObject value, String source) {
		json = value;
		this.source = source;
	}

	/** Lee la configuración compañía/todas las organizaciones. */
	public static MobileConfiguration read(Properties context) {
		// Rejects a missing client key or a negative client ID before querying; client 0 is
		// allowed and gets its own row back unchanged below.
		if (context == null || !context.containsKey("#AD_Client_ID") || Env.getAD_Client_ID(context) < 0)
			throw new AdempiereException("Falta la compañía.");
		final String value = DB.getSQLValueStringEx(null, """
			SELECT MobileConfiguration FROM adempiere.AJ_ClientCustomization
			WHERE AD_Client_ID=? AND AD_Org_ID=0 AND IsActive='Y'""", Env.getAD_Client_ID(context));
		final MobileConfiguration company = parse(value == null ? DEFAULT : value);
		if (Env.getAD_Client_ID(context) == 0)
			return company;
		// The system row is parsed on each call, so an invalid system document makes read fail for
		// every non-system client.
		if (!isSystemDictionaryCoverageEnabled())
			return company;
		// The flag is set on a copy and reparsed, so both json and source of the result carry it
		// while the stored company document is untouched.
		final JSONObject effective = company.copy();
		effective.put("allDictionaryWindows", true);
		return parse(effective.toString());
	}

	public static boolean isSystemDictionaryCoverageEnabled() {
		return isSystemDictionaryCoverageEnabled(null);
	}

	/**
	 * With no active system row the lookup yields null, parse falls back to DEFAULT, and coverage
	 * reads as false.
	 */
	private static boolean isSystemDictionaryCoverageEnabled(String transactionName) {
		return parse(DB.getSQLValueStringEx(transactionName, """
			SELECT MobileConfiguration FROM adempiere.AJ_ClientCustomization
			WHERE AD_Client_ID=0 AND AD_Org_ID=0 AND IsActive='Y'""")).allDictionaryWindows();
	}

	/**
	 * Throws AdempiereException on the first broken rule: invalid JSON, a version other than the
	 * number 1, a non-boolean flag, a malformed map, or a bad windows entry.
	 */
	public static MobileConfiguration parse(String value) {
		final JSONObject object;
		try {
			object = new JSONObject(value == null || value.trim().isEmpty() ? DEFAULT : value);
		} catch (RuntimeException cause) {
			throw new AdempiereException("MobileConfiguration no es JSON válido.", cause);
		}
		// Comparing as BigDecimal accepts 1 and 1.0 but rejects 2, the string "1" and a missing
		// version.
		if (!(object.opt("version") instanceof Number)
				|| new BigDecimal(object.get("version").toString()).compareTo(BigDecimal.ONE) != 0)
			throw new AdempiereException("Versión móvil inválida.");
		if (object.has("enabled") && !(object.get("enabled") instanceof Boolean))
			throw new AdempiereException("enabled debe ser booleano.");
		if (object.has("allDictionaryWindows")
				&& !(object.get("allDictionaryWindows") instanceof Boolean))
			throw new AdempiereException("allDictionaryWindows debe ser booleano.");
		validateMap(object, "homeByRoleType");
		validateMap(object, "homeByRole");
		// optJSONArray yields null both when windows is absent and when it has another type, so
		// the has check next is what rejects a wrong type.
		final JSONArray windows = object.optJSONArray("windows");
		if (object.has("windows") && !(object.get("windows") instanceof JSONArray))
			throw new AdempiereException("windows debe ser una lista.");
		if (windows != null) {
			// Each entry must be a string of 1 to 60 characters with no surrounding whitespace and
			// no control characters; UUID syntax is not checked here.
			for (int i = 0; i < windows.length(); i++)
				if (!(windows.get(i) instanceof String) || !validRoleIdentifier(windows.getString(i)))
					throw new AdempiereException("windows contiene un identificador inválido.");
		}
		// source is the object's own serialization, not the input text, so json() returns
		// normalized JSON.
		return new MobileConfiguration(object, object.toString());
	}

	public boolean isEnabled() {
		return json.optBoolean("enabled", false);
	}

	/** Indica si se habilitan todas las ventanas elegibles del diccionario. */
	public boolean allDictionaryWindows() {
		return json.optBoolean("allDictionaryWindows", false);
	}

	/** El rol exacto tiene prioridad sobre el tipo de rol. */
	public UUID homeDashboard(Properties context) {
		if (!isEnabled() || context == null)
			return null;
		// roleUuid is null unless the user actively holds the context role in the context client,
		// and roleType applies the same filter, so an unassigned role gets no dashboard.
		final String roleUuid = roleUuid(context);
		final JSONObject exactRoles = json.optJSONObject("homeByRole");
		// Example: with homeByRole {"R":"D1"} and homeByRoleType {"A":"D2"}, role R gets D1 even
		// if its type is A, other roles of type A get D2, the rest null.
		final String exact = roleUuid == null || exactRoles == null ? null : exactRoles.optString(roleUuid, null);
		if (exact != null)
			return uuid(exact, "homeByRole");

		final String roleType = roleType(context);
		final JSONObject roleTypes = json.optJSONObject("homeByRoleType");
		final String typed = roleType == null || roleTypes == null ? null : roleTypes.optString(roleType, null);
		return typed == null ? null : uuid(typed, "homeByRoleType");
	}

	public boolean isWindowEnabled(Properties context, int windowId) {
		if (!isEnabled() || context == null || windowId <= 0)
			return false;
		if (!hasAssignedRole(context))
			return false;
		// COALESCE turns an eligible window with a null UUID into an empty string, so null here
		// means the window is missing or not eligible.
		final String windowUuid = DB.getSQLValueString(null, """
			SELECT COALESCE(w.UUID,'') FROM adempiere.AD_Window w
			WHERE w.AD_Window_ID=? AND %s""".formatted(eligibleWindowSql()), windowId);
		// With a configured list the UUID must match an entry ignoring case; allDictionaryWindows
		// skips the list but not the eligibility filter.
		if (windowUuid == null || (!allDictionaryWindows() && !containsWindow(windowUuid)))
			return false;
		return MRole.getDefault(context, true).getWindowAccess(windowId) != null;
	}

	/** Ventanas configuradas y elegibles a las que el rol del contexto tiene acceso. */
	public Set<Integer> authorizedWindowIds(Properties context) {
		final List<String> configuredWindows = windows();
		// An empty list without allDictionaryWindows returns early, which also keeps the IN clause
		// below from being built with no placeholders.
		if (!isEnabled() || context == null
				|| !allDictionaryWindows() && configuredWindows.isEmpty() || !hasAssignedRole(context))
			return Collections.emptySet();
		final MRole role = MRole.getDefault(context, true);
		final StringBuilder sql = new StringBuilder("""
			SELECT w.AD_Window_ID
			FROM adempiere.AD_Window w
			WHERE\s""").append(eligibleWindowSql());
		if (!allDictionaryWindows()) {
			// One placeholder per configured window; two entries give " AND LOWER(w.UUID) IN
			// (LOWER(?),LOWER(?))", matching case-insensitively on both sides.
			sql.append(" AND LOWER(w.UUID) IN (");
			for (int index = 0; index < configuredWindows.size(); index++) {
				if (index > 0)
					sql.append(',');
				sql.append("LOWER(?)");
			}
			sql.append(')');
		}
		sql.append(" ORDER BY w.AD_Window_ID");
		final Set<Integer> result = new LinkedHashSet<>();
		try (PreparedStatement statement = DB.prepareStatement(sql.toString(), null)) {
			if (!allDictionaryWindows())
				for (int index = 0; index < configuredWindows.size(); index++)
					statement.setString(index + 1, configuredWindows.get(index));
			try (ResultSet rows = statement.executeQuery()) {
				// Eligible rows are further filtered by the role's window access; the
				// LinkedHashSet keeps the ascending ID order of the query.
				while (rows.next())
					if (role.getWindowAccess(rows.getInt(1)) != null)
						result.add(rows.getInt(1));
			}
		} catch (Exception cause) {
			throw new AdempiereException("No se pudieron resolver las ventanas móviles autorizadas.", cause);
		}
		return Collections.unmodifiableSet(result);
	}

	/**
	 * Verifica que el usuario y el rol del contexto estén activos y pertenezcan
	 * a la compañía del contexto.
	 */
	public static boolean hasAssignedRole(Properties context) {
		// Counts active assignments of the context user to the context role, where the role is
		// active in the context client and the user is active in that client or client 0.
		return hasIdentityContext(context) && DB.getSQLValueEx(null, """
			SELECT COUNT(*) FROM adempiere.AD_User_Roles ur
			JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID AND r.AD_Client_ID=?
				AND r.IsActive='Y'
			JOIN adempiere.AD_User u ON u.AD_User_ID=ur.AD_User_ID
				AND u.AD_Client_ID IN (0,r.AD_Client_ID) AND u.IsActive='Y'
			WHERE ur.AD_User_ID=? AND ur.AD_Role_ID=? AND ur.IsActive='Y'""",
			Env.getAD_Client_ID(context), Env.getAD_User_ID(context),
			Env.getAD_Role_ID(context)) > 0;
	}

	private static boolean hasIdentityContext(Properties context) {
		// Each ID key must be present; role and client may be 0, while the user must be positive.
		return context != null && context.containsKey("#AD_Role_ID")
				&& context.containsKey("#AD_Client_ID") && context.containsKey("#AD_User_ID")
				&& Env.getAD_Role_ID(context) >= 0 && Env.getAD_Client_ID(context) >= 0
				&& Env.getAD_User_ID(context) > 0;
	}

	/**
	 * Returns a predicate that refers to the alias w, so every query using it must name AD_Window
	 * as w: an active window with an active tab on an active table.
	 */
	private static String eligibleWindowSql() {
		return """
			w.IsActive='Y'
			AND EXISTS (
				SELECT 1 FROM adempiere.AD_Tab t
				JOIN adempiere.AD_Table tb ON tb.AD_Table_ID=t.AD_Table_ID AND tb.IsActive='Y'
				WHERE t.AD_Window_ID=w.AD_Window_ID AND t.IsActive='Y'
			)""";
	}

	/**
	 * Keeps the object's key iteration order in a read-only map; a missing or non-object key gives
	 * an empty map.
	 */
	public Map<String, String> assignments(String key) {
		final JSONObject object = json.optJSONObject(key);
		if (object == null)
			return Collections.emptyMap();
		final Map<String, String> result = new LinkedHashMap<>();
		for (final String field : object.keySet())
			result.put(field, object.optString(field, null));
		return Collections.unmodifiableMap(result);
	}

	public List<String> windows() {
		final JSONArray array = json.optJSONArray("windows");
		final List<String> result = new ArrayList<>();
		if (array != null)
			for (int index = 0; index < array.length(); index++)
				result.add(array.optString(index));
		return Collections.unmodifiableList(result);
	}

	public String json() {
		return source;
	}

	public JSONObject copy() {
		return new JSONObject(source);
	}

	/** Valida que todas las referencias pertenezcan a la compañía indicada. */
	public static void validateForCompany(String json, int clientId, String trxName) {
		final MobileConfiguration value = parse(json);
		final JSONObject roles = value.json.optJSONObject("homeByRole");
		if (roles != null)
			for (final String role : roles.keySet())
				if (DB.getSQLValueEx(trxName, "SELECT COUNT(*) FROM adempiere.AD_Role WHERE UUID=? AND AD_Client_ID=? AND IsActive='Y'", role, clientId) != 1)
					throw new AdempiereException("El rol móvil no pertenece a la compañía.");
		final JSONObject roleTypes = value.json.optJSONObject("homeByRoleType");
		if (roleTypes != null)
			for (final String roleType : roleTypes.keySet())
				if (DB.getSQLValueEx(trxName, """
					SELECT COUNT(*) FROM adempiere.AD_Ref_List l
					JOIN adempiere.AD_Column c ON c.AD_Reference_Value_ID=l.AD_Reference_ID
					WHERE c.AD_Table_ID=(
						SELECT AD_Table_ID FROM adempiere.AD_Table WHERE TableName='AD_Role'
					)
					AND c.ColumnName='Type' AND l.Value=? AND l.IsActive='Y'""", roleType) != 1)
					throw new AdempiereException("El tipo de rol móvil no existe o está inactivo: " + roleType);
		// Values of both maps must each point to exactly one active dashboard of clientId.
		for (final String key : new String[] { "homeByRole", "homeByRoleType" }) {
			final JSONObject dashboards = value.json.optJSONObject(key);
			if (dashboards == null)
				continue;
			for (final String field : dashboards.keySet()) {
				final String dashboardUuid = dashboards.getString(field);
				if (DB.getSQLValueEx(trxName, """
					SELECT COUNT(*) FROM adempiere.ABI_Dashboard
					WHERE UUID=? AND AD_Client_ID=? AND IsActive='Y'""", dashboardUuid, clientId) != 1)
					throw new AdempiereException("El dashboard móvil no pertenece a la compañía.");
			}
		}
		// Listed windows are checked only when the document does not cover all windows and, for a
		// non-system client, system coverage is off, since otherwise read sets
		// allDictionaryWindows and the list is not consulted.
		if (!value.allDictionaryWindows()
				&& (clientId == 0 || !isSystemDictionaryCoverageEnabled(trxName))) {
			for (final String windowUuid : value.windows())
				if (DB.getSQLValueEx(trxName, """
					SELECT COUNT(*) FROM adempiere.AD_Window w
					WHERE LOWER(w.UUID)=LOWER(?) AND %s""".formatted(eligibleWindowSql()), windowUuid) != 1)
					throw new AdempiereException("La ventana móvil debe estar activa y tener pestañas del diccionario disponibles.");
		}
	}

	/**
	 * Case-insensitive linear scan; a missing windows array matches nothing.
	 */
	private boolean containsWindow(String uuid) {
		final JSONArray windows = json.optJSONArray("windows");
		if (windows == null)
			return false;
		for (int index = 0; index < windows.length(); index++)
			if (uuid.equalsIgnoreCase(windows.optString(index)))
				return true;
		return false;
	}

	private static void validateMap(JSONObject object, String key) {
		// An absent map is valid; a present one must be an object whose values are UUID strings.
		if (!object.has(key))
			return;
		if (!(object.get(key) instanceof JSONObject))
			throw new AdempiereException(key + " debe ser un objeto.");
		final JSONObject map = object.getJSONObject(key);
		for (final String field : map.keySet()) {
			if ("homeByRole".equals(key) && !validRoleIdentifier(field))
				throw new AdempiereException("Identificador de rol inválido: " + field);
			// Role-type keys must be non-blank and at most 40 characters; no other character rule
			// applies.
			if ("homeByRoleType".equals(key)
					&& (field == null || field.trim().isEmpty() || field.length() > 40))
				throw new AdempiereException("Tipo de rol inválido: " + field);
			if (!(map.get(field) instanceof String))
				throw new AdempiereException("UUID inválido en " + key);
			uuid(map.getString(field), key);
		}
	}

	private static boolean validRoleIdentifier(String value) {
		if (value == null || value.isEmpty() || value.length() > 60 || !value.equals(value.trim()))
			return false;
		for (int index = 0; index < value.length(); index++)
			if (Character.isISOControl(value.charAt(index)))
				return false;
		return true;
	}

	private static UUID uuid(String value, String field) {
		try {
			// A string that UUID.fromString rejects is reported with the field name and the
			// offending value.
			return UUID.fromString(value);
		} catch (Exception cause) {
			throw new AdempiereException("UUID inválido en " + field + ": " + value);
		}
	}

	private static String roleUuid(Properties context) {
		// Null without a query when identity keys are incomplete, and null from the query when the
		// assignment is inactive or belongs to another client.
		return !hasIdentityContext(context) ? null : DB.getSQLValueString(null, """
			SELECT r.UUID FROM adempiere.AD_Role r
			JOIN adempiere.AD_User_Roles ur ON ur.AD_Role_ID=r.AD_Role_ID
				AND ur.AD_User_ID=? AND ur.IsActive='Y'
			JOIN adempiere.AD_User u ON u.AD_User_ID=ur.AD_User_ID AND u.IsActive='Y'
				AND u.AD_Client_ID IN (0,r.AD_Client_ID)
			WHERE r.AD_Role_ID=? AND r.AD_Client_ID=? AND r.IsActive='Y'""",
			Env.getAD_User_ID(context), Env.getAD_Role_ID(context),
			Env.getAD_Client_ID(context));
	}

	private static String roleType(Properties context) {
		// Same joins and filters as roleUuid, returning the role's Type code, which is the key
		// looked up in homeByRoleType.
		return !hasIdentityContext(context) ? null : DB.getSQLValueString(null, """
			SELECT r.Type FROM adempiere.AD_Role r
			JOIN adempiere.AD_User_Roles ur ON ur.AD_Role_ID=r.AD_Role_ID
				AND ur.AD_User_ID=? AND ur.IsActive='Y'
			JOIN adempiere.AD_User u ON u.AD_User_ID=ur.AD_User_ID AND u.IsActive='Y'
				AND u.AD_Client_ID IN (0,r.AD_Client_ID)
			WHERE r.AD_Role_ID=? AND r.AD_Client_ID=? AND r.IsActive='Y'""",
			Env.getAD_User_ID(context), Env.getAD_Role_ID(context),
			Env.getAD_Client_ID(context));
	}
}
