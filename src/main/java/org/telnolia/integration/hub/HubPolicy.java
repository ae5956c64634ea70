/*
 * Enforces who may use the integration hub. Every public check first resolves the hub form's ID
 * and requires the session role to have access to that form: any access for reads, read-write
 * access for writes, and a positive client in context. Table, column and record checks add lookups
 * in the AD_Table and AD_Column dictionary. Connection checks let hub administrators through,
 * while other roles need an active AJ_HubPermission row for their role type. Denials throw
 * SecurityException, and SQL failures become IllegalStateException.
 */
package org.telnolia.integration.hub;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.api.ApiAccessPolicy;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class HubPolicy {
	public static final String FORM = "org.telnolia.integration.hub.web.IntegrationHubForm", TABLE = "AJ_HubConnection";
	private HubPolicy() {
	}
	public static int table(String name) {
		// A missing or inactive table raises an error here rather than passing a zero ID on to the
		// role's access checks.
		int id = DB.getSQLValueEx(null, "SELECT AD_Table_ID FROM adempiere.AD_Table WHERE TableName=? AND IsActive='Y'", name);
		if (id <= 0) throw new SecurityException("El diccionario del hub no está instalado.");
		return id;
	}
	// Adds the role's access filter on unqualified names, then re-qualifies FROM/JOIN tables with the adempiere schema.
	static String access(MRole role, String sql, String table) {
		String filtered = role.addAccessSQL(sql.replace("adempiere.", ""), table, true, false);
		// For example, "SELECT COUNT(*) FROM AJ_HubPermission WHERE ..." becomes "... FROM
		// adempiere.AJ_HubPermission WHERE ...". Matching ignores case, so lower-case names are
		// qualified too.
		return filtered.replaceAll("(?i)(\\bFROM|\\bJOIN)\\s+([A-Z_][A-Z0-9_]*)", "$1 adempiere.$2");
	}
	public static MRole require(Properties ctx, boolean write) {
		return requireForm(ctx, formId(), write);
	}
	public static int readableFormId(Properties ctx) {
		int form = formId();
		requireForm(ctx, form, false);
		return form;
	}
	private static int formId() {
		return DB.getSQLValueEx(null, "SELECT AD_Form_ID FROM adempiere.AD_Form WHERE Classname=? AND IsActive='Y'", FORM);
	}
	/**
	 * A form ID of zero or less means the form row is missing or inactive.
	 */
	private static MRole requireForm(Properties ctx, int form, boolean write) {
		MRole role = AssistantSecurity.requireRole(ctx);
		if (form <= 0 || role.getFormAccess(form) == null) throw denied();
		// A null form access means none, and FALSE means read-only, so a write needs exactly TRUE.
		// Because && binds tighter than ||, the client check applies to reads as well, which
		// denies client 0.
		if (Env.getAD_Client_ID(ctx) <= 0 || write && !Boolean.TRUE.equals(role.getFormAccess(form))) throw denied();
		return role;
	}
	public static boolean administrator(Properties ctx) {
		require(ctx, false);
		return ApiAccessPolicy.canManage(ctx, Env.getAD_Client_ID(ctx), Env.getAD_Org_ID(ctx));
	}
	public static void requireAdministrator(Properties ctx) {
		// Write access to the form is checked before the administrator test, which itself only
		// needs read access.
		require(ctx, true);
		if (!administrator(ctx)) throw denied();
	}
	public static void requireSystemUser(Properties ctx) {
		require(ctx, false);
		if (!AssistantSecurity.isSystemOriginUser(ctx)) throw new SecurityException("Las APIs y los webhooks requieren un usuario creado en System (AD_User_Client_ID = 0).");
	}
	public static void columns(Properties ctx, String name, boolean write, String... names) {
		MRole role = require(ctx, write);
		int table = table(name);
		// The second argument is the read-only flag, so a write asks for full table access.
		if (!role.isTableAccess(table, !write)) throw denied();
		Map<String, Integer> found = new HashMap<>();
		String placeholders = String.join(",", Collections.nCopies(names.length, "?"));
		try (PreparedStatement p = DB.prepareStatement("SELECT ColumnName,AD_Column_ID FROM adempiere.AD_Column WHERE AD_Table_ID=? AND IsActive='Y' AND ColumnName IN (" + placeholders + ")", null)) {
			p.setInt(1, table);
			for (int i = 0; i < names.length; i++) p.setString(i + 2, names[i]);
			try (ResultSet r = p.executeQuery()) { while (r.next()) found.put(r.getString(1), r.getInt(2)); }
		} catch (SQLException e) { throw new IllegalStateException("No se pudieron comprobar los permisos de campos.", e); }
		// A name that is absent or inactive in AD_Column is denied just like a column the role
		// cannot access.
		for (String column : names) if (!found.containsKey(column) || !role.isColumnAccess(table, found.get(column), !write)) throw denied();
	}
	public static void record(Properties ctx, HubTypes.Connection row, boolean write) {
		// VENDOR connections require a user created in System, even for read access.
		if ("VENDOR".equals(row.provider)) requireSystemUser(ctx);
		MRole role = require(ctx, write);
		if (row.clientId != Env.getAD_Client_ID(ctx) || !role.isOrgAccess(row.orgId, write)
				|| !role.isTableAccess(table(TABLE), !write) || !role.isRecordAccess(table(TABLE), row.id, !write)) throw denied();
		// Org 0 skips this step. Any other org must be active and belong to the row's client, so
		// the count must be exactly 1.
		if (row.orgId > 0 && DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.AD_Org WHERE AD_Org_ID=? AND AD_Client_ID=? AND IsActive='Y'", row.orgId, row.clientId) != 1) throw denied();
	}
	public static String roleType(Properties ctx) {
		require(ctx, false);
		// Returns null when the role is inactive or belongs to another client; connection() denies
		// on null.
		return DB.getSQLValueStringEx(null, "SELECT Type FROM adempiere.AD_Role WHERE AD_Role_ID=? AND AD_Client_ID=? AND IsActive='Y'", Env.getAD_Role_ID(ctx), Env.getAD_Client_ID(ctx));
	}
	public static void connection(Properties ctx, HubTypes.Connection row, boolean test) {
		record(ctx, row, false);
		// Hub administrators need no permission row.
		if (administrator(ctx)) return;
		columns(ctx, "AJ_HubPermission", false, "RoleType", "IsTestAllowed", "AJ_HubConnection_ID");
		String type = roleType(ctx), sql = access(require(ctx, false), "SELECT COUNT(*) FROM adempiere.AJ_HubPermission WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? AND RoleType=? AND IsActive='Y' AND (?='N' OR IsTestAllowed='Y')", "AJ_HubPermission");
		// With test false the parameter is "N", so any active matching row passes; with test true,
		// IsTestAllowed must be 'Y'. The count must be exactly 1, so two matching rows also deny.
		if (type == null || DB.getSQLValueEx(null, sql, row.id, row.clientId, type, test ? "Y" : "N") != 1) throw denied();
	}
	public static Map<String, String> types(Properties ctx) {
		require(ctx, false);
		Map<String, String> result = new LinkedHashMap<>();
		// Labels use the es_CL translation when it is marked translated and non-empty, and the
		// base name otherwise. Rows are ordered by label then value, and the LinkedHashMap keeps
		// that order.
		String sql = "SELECT l.Value,COALESCE(NULLIF(t.Name,''),l.Name) FROM adempiere.AD_Ref_List l JOIN adempiere.AD_Column c ON c.AD_Reference_Value_ID=l.AD_Reference_ID JOIN adempiere.AD_Table d ON d.AD_Table_ID=c.AD_Table_ID LEFT JOIN adempiere.AD_Ref_List_Trl t ON t.AD_Ref_List_ID=l.AD_Ref_List_ID AND t.AD_Language='es_CL' AND t.IsTranslated='Y' WHERE d.TableName='AD_Role' AND c.ColumnName='Type' AND l.IsActive='Y' ORDER BY 2,1";
		try (PreparedStatement p = DB.prepareStatement(sql, null); ResultSet r = p.executeQuery()) { while (r.next()) result.put(r.getString(1), r.getString(2)); }
		catch (SQLException e) { throw new IllegalStateException("No se pudieron cargar los tipos de rol.", e); }
		return result;
	}
	/**
	 * A single message for every denial, so callers cannot tell which check failed.
	 */
	private static SecurityException denied() { return new SecurityException("Tu rol no tiene permiso para esta operación del hub."); }
}
