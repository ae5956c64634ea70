/*
 * Authorizes assistant reads and writes by checking the login context against live user, role, org
 * and dictionary rows. Most checks start with requireRole, which caches the loaded MRole per
 * thread under an identity string and a grants fingerprint hashed from the role's access rows.
 * Table checks add window, tab, report or sales/purchase rules on top of MRole grants. Column
 * checks also drop encrypted, computed and secret-named columns, and record and list checks build
 * SQL scope predicates passed through MRole.addAccessSQL. readAuthorized pins one snapshot across
 * a read and rejects its result if the identity or grants changed meanwhile.
 */
package org.telnolia.ai;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Server-side authorization shared by assistant skills and persistence helpers. */
public final class AssistantSecurity {
	/**
	 * No instances; every member is static.
	 */
	private AssistantSecurity() {
	}
	/**
	 * STRUCTURE_ADMIN_USER_ID is the only user requireStructureChange accepts; TRAINING_CLIENT_ID
	 * is bound into the role-assignment query of requireRole.
	 */
	public static final int STRUCTURE_ADMIN_USER_ID = 1000201, TRAINING_CLIENT_ID = 1000038;
	/**
	 * Names are lowercase because table() lowercases TableName before comparing. These tables need
	 * only the MRole table grant in requireTable, and scope lets their rows come from client 0 as
	 * well as the role's client.
	 */
	private static final Set<String> PUBLIC_REFERENCE_TABLES = new HashSet<>(Arrays.asList("c_uom",
			"c_currency", "c_country", "c_region", "ad_language"));
	/** Identity and role snapshot cached per executing thread. */
	private static final class RoleSnapshot {
		/**
		 * Built as client:user:role:org, e.g. "1000000:1000100:1000010:0", so changing only the
		 * org still yields a different identity.
		 */
		final String identity;
		/**
		 * Hex md5 from grantsFingerprint over the role's grant rows at the time the role was
		 * loaded.
		 */
		final String fingerprint;
		final MRole role;
		RoleSnapshot(String identity, String fingerprint, MRole role) {
			this.identity = identity;
			this.fingerprint = fingerprint;
			this.role = role;
		}
	}
	/**
	 * Weak keys let an entry go once its thread is collected; the synchronized wrapper is needed
	 * because many threads read and write the map.
	 */
	private static final Map<Thread, RoleSnapshot> ROLE_SNAPSHOTS = Collections
			.synchronizedMap(new WeakHashMap<>());
	/**
	 * Set only while readAuthorized runs its Supplier, and removed in a finally block afterward.
	 */
	private static final ThreadLocal<RoleSnapshot> READ_AUTHORIZATION = new ThreadLocal<>();
	/** Rechecks the session context against the live user, role and org rows and returns the role. */
	public static MRole requireRole(Properties ctx) {
		// A missing key is denied outright rather than read as an id. Client 0 and role 0 pass,
		// but the user id must be positive.
		if (ctx == null || !ctx.containsKey("#AD_Client_ID") || !ctx.containsKey("#AD_User_ID")
				|| !ctx.containsKey("#AD_Role_ID") || Env.getAD_Client_ID(ctx) < 0
				|| Env.getAD_User_ID(ctx) <= 0 || Env.getAD_Role_ID(ctx) < 0)
			throw denied();
		int client = Env.getAD_Client_ID(ctx), user = Env.getAD_User_ID(ctx), role = Env.getAD_Role_ID(ctx);
		String identity = client + ":" + user + ":" + role + ":" + Env.getAD_Org_ID(ctx), fingerprint;
		// Inside readAuthorized the snapshot taken before the read is reused; a
		// different identity is denied.
		RoleSnapshot read = READ_AUTHORIZATION.get();
		// Inside a pinned read no database query runs; only the identity is compared with the
		// pinned snapshot.
		if (read != null) {
			if (!identity.equals(read.identity))
				throw denied();
			return read.role;
		}
		// The user and role must be active and the role still actively assigned to the user.
		if (DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.AD_User_Roles ur JOIN "
				+ "adempiere.AD_User u ON u.AD_User_ID=ur.AD_User_ID AND u.IsActive='Y' JOIN "
				+ "adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID AND r.IsActive='Y' "
				+ "WHERE ur.AD_User_ID=? AND ur.AD_Role_ID=? AND ur.IsActive='Y' AND "
				+ "r.AD_Client_ID=? AND (u.AD_Client_ID IN (0,?) OR r.AD_Client_ID=?)",
				user, role, client, client, TRAINING_CLIENT_ID) != 1)
			throw denied();
		// The cached role of this thread is reused only for the same identity and
		// an unchanged grants fingerprint.
		fingerprint = grantsFingerprint(role, user);
		RoleSnapshot snapshot = ROLE_SNAPSHOTS.get(Thread.currentThread());
		MRole effectiveRole;
		// A cache miss happens on the first call of a thread, after any identity change, or when
		// the freshly computed fingerprint differs from the cached one.
		if (snapshot == null || !identity.equals(snapshot.identity)
				|| !fingerprint.equals(snapshot.fingerprint)) {
			// The fingerprint is computed before and after MRole.get. If grants changed during the
			// load, the loaded role may reflect a mix of old and new rows, so the cache entry is
			// dropped and the call denied instead of caching it.
			effectiveRole = MRole.get(ctx, role, user, true);
			if (!fingerprint.equals(grantsFingerprint(role, user))) {
				ROLE_SNAPSHOTS.remove(Thread.currentThread());
				throw denied();
			}
			ROLE_SNAPSHOTS.put(Thread.currentThread(), new RoleSnapshot(identity, fingerprint, effectiveRole));
		} else {
			// On a hit the role is not reloaded, though the assignment query and the fingerprint
			// query have already run on this call.
			effectiveRole = snapshot.role;
		}
		// These checks run for both cached and freshly loaded roles.
		if (effectiveRole == null || !effectiveRole.isActive()
				|| effectiveRole.getAD_Client_ID() != client)
			throw denied();
		int org = Env.getAD_Org_ID(ctx);
		// Org 0 is client-level. Any other org must be accessible to the role,
		// active and owned by the client.
		if (org < 0 || (org > 0 && (!effectiveRole.isOrgAccess(org, false) || DB.getSQLValueEx(null,
				"SELECT COUNT(*) FROM adempiere.AD_Org WHERE AD_Org_ID=? AND AD_Client_ID=? "
				+ "AND IsActive='Y'", org, client) != 1)))
			throw denied();
		// On success this thread's ROLE_SNAPSHOTS entry holds the returned role, which
		// authorizationStamp and readAuthorized rely on.
		return effectiveRole;
	}
	/**
	 * Executes a read under one role snapshot. Access is checked before and after
	 * the read, and the result is discarded when the identity or the grants
	 * fingerprint changed in between.
	 */
	public static <T> T readAuthorized(Properties ctx, Supplier<T> read) {
		// A nested call runs under the outer pin: requireRole only compares identity, and the
		// outer call's post-read check covers the nested read too.
		if (READ_AUTHORIZATION.get() != null) {
			requireRole(ctx);
			return read.get();
		}
		requireRole(ctx);
		RoleSnapshot before = ROLE_SNAPSHOTS.get(Thread.currentThread());
		// requireRole has just stored or confirmed this thread's snapshot, so before is the entry
		// that requireRole calls inside the read will return.
		READ_AUTHORIZATION.set(before);
		T result;
		try {
			result = read.get();
		} finally {
			// Removing the pin in finally keeps a throwing read from leaving later calls on this
			// thread stuck on a stale snapshot.
			READ_AUTHORIZATION.remove();
		}
		// With the pin gone this call queries the database again and replaces the cached snapshot
		// if grants changed.
		requireRole(ctx);
		RoleSnapshot after = ROLE_SNAPSHOTS.get(Thread.currentThread());
		// Any change of identity or fingerprint during the read discards the result, even when the
		// new grants would also allow it.
		if (after == null || !before.identity.equals(after.identity)
				|| !before.fingerprint.equals(after.fingerprint))
			throw denied();
		return result;
	}
	/** Identity and grants stamp of the current role snapshot. */
	public static String authorizationStamp(Properties ctx) {
		MRole role = requireRole(ctx);
		RoleSnapshot snapshot = ROLE_SNAPSHOTS.get(Thread.currentThread());
		// Reference comparison ensures the stamp describes exactly the role object requireRole
		// just returned.
		if (snapshot == null || snapshot.role != role)
			throw denied();
		// Yields the identity followed by the 32-character md5, e.g. "1000000:1000100:1000010:0:"
		// plus the hash.
		return snapshot.identity + ":" + snapshot.fingerprint;
	}
	private static String grantsFingerprint(int role, int user) {
		// The recursive CTE collects the role and, through active AD_Role_Included rows, every
		// role it includes at any depth; UNION drops repeats, so include cycles terminate.
		StringBuilder sql = new StringBuilder("WITH RECURSIVE assistant_roles(id) AS (SELECT CAST(? "
			+ "AS numeric) UNION SELECT i.Included_Role_ID FROM adempiere.AD_Role_Included i "
			+ "JOIN assistant_roles r ON r.id=i.AD_Role_ID WHERE i.IsActive='Y') "
			+ "SELECT md5(concat(");
		// tables and keys are parallel arrays; each key list fixes the row order of string_agg so
		// the same grant rows always hash alike.
		String[] tables = {"AD_Role", "AD_Window_Access", "AD_Form_Access", "AD_Process_Access",
			"AD_Table_Access", "AD_Column_Access", "AD_Record_Access", "AD_Role_OrgAccess",
			"AD_Role_Included"};
		String[] keys = {"a.AD_Role_ID", "a.AD_Window_ID,a.AD_Role_ID", "a.AD_Form_ID,a.AD_Role_ID",
			"a.AD_Process_ID,a.AD_Role_ID", "a.AD_Role_ID,a.AD_Table_ID,a.AccessTypeRule",
			"a.AD_Role_ID,a.AD_Column_ID", "a.AD_Role_ID,a.AD_Table_ID,a.Record_ID",
			"a.AD_Role_ID,a.AD_Org_ID", "a.AD_Role_ID,a.Included_Role_ID"};
		for (int i = 0; i < tables.length; i++) {
			if (i > 0)
				sql.append(',');
			// Each table contributes the concatenated md5 of every row's JSON, so a change to any
			// column of a grant row changes the fingerprint. A table with no rows yields NULL,
			// which concat treats as empty.
			sql.append("(SELECT string_agg(md5(row_to_json(a)::text),'' ORDER BY ").append(keys[i])
				.append(") FROM adempiere.").append(tables[i])
				.append(" a WHERE a.AD_Role_ID =ANY(ARRAY(SELECT id FROM assistant_roles)))");
		}
		// The user's own org access rows are hashed last, so org grants made to the user, not the
		// role, also invalidate the cache.
		sql.append(",(SELECT string_agg(md5(row_to_json(u)::text),'' ORDER BY u.AD_User_ID,u.AD_Org_ID) ")
			.append("FROM adempiere.AD_User_OrgAccess u WHERE u.AD_User_ID=?)))");
		// role binds the CTE's placeholder and user the AD_User_OrgAccess one, matching their
		// order in the SQL.
		String fingerprint = DB.getSQLValueStringEx(null, sql.toString(), role, user);
		if (fingerprint == null)
			throw denied();
		return fingerprint;
	}
	/**
	 * getWindowAccess returns null for no grant, so read-only grants pass here.
	 */
	public static void requireWindowRead(Properties ctx, int windowId) {
		MRole role = requireRole(ctx);
		// The window must be granted to the role and still be active.
		if (windowId <= 0 || role.getWindowAccess(windowId) == null
				|| DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.AD_Window "
				+ "WHERE AD_Window_ID=? AND IsActive='Y'", windowId) != 1)
			throw denied();
	}
	/** Requires an editable (not read-only or missing) window grant. */
	public static void requireWindowWrite(Properties ctx, int windowId) {
		MRole role = requireRole(ctx);
		// Only a Boolean.TRUE grant passes; a read-only grant (FALSE) is denied like a missing
		// one.
		if (windowId <= 0 || !Boolean.TRUE.equals(role.getWindowAccess(windowId))
				|| DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.AD_Window "
				+ "WHERE AD_Window_ID=? AND IsActive='Y'", windowId) != 1)
			throw denied();
	}
	public static void requireFormRead(Properties ctx, int formId) {
		// A form grant of any kind, read-only included, passes.
		if (formId <= 0 || requireRole(ctx).getFormAccess(formId) == null)
			throw denied();
	}
	/**
	 * System-origin login, hub form grant, table grant and read access to every
	 * column of the API catalog that is listed here.
	 */
	public static MRole requireHubApiCatalogRead(Properties ctx) {
		// isSystemOriginUser already calls requireRole when the origin is "0", so the context is
		// verified before the form and table lookups.
		if (!isSystemOriginUser(ctx))
			throw new SecurityException("La administración de APIs publicadas requiere un usuario creado en System (AD_User_Client_ID = 0).");
		MRole role = requireRole(ctx);
		int form = DB.getSQLValueEx(null, "SELECT AD_Form_ID FROM adempiere.AD_Form WHERE Classname=? AND IsActive='Y'", "org.telnolia.integration.hub.web.IntegrationHubForm");
		// Besides a missing form row (a result of zero or less), a login into the System client
		// itself is denied, so the System-origin user must be logged into a tenant client.
		if (Env.getAD_Client_ID(ctx) <= 0 || form <= 0 || role.getFormAccess(form) == null)
			throw denied();
		int table = DB.getSQLValueEx(null, "SELECT AD_Table_ID FROM adempiere.AD_Table WHERE TableName='AJ_APIOperation' AND IsActive='Y'");
		if (table <= 0 || !role.isTableAccess(table, true))
			throw denied();
		// Names are matched case-sensitively against ColumnName; each listed column must exist, be
		// active, unencrypted, not computed and readable by the role.
		Set<String> pending = new HashSet<>(Arrays.asList("AJ_APIOperation_ID", "Name", "Value",
			"HTTPMethod", "Endpoint", "IsActive", "AD_Client_ID"));
		try (PreparedStatement p = DB.prepareStatement("SELECT AD_Column_ID,ColumnName FROM adempiere.AD_Column WHERE AD_Table_ID=? AND IsActive='Y' AND COALESCE(IsEncrypted,'N')='N' AND ColumnSQL IS NULL", null)) {
			p.setInt(1, table);
			try (ResultSet r = p.executeQuery()) {
				while (r.next())
					if (role.isColumnAccess(table, r.getInt(1), true))
						pending.remove(r.getString(2));
			}
		} catch (SQLException ex) {
			throw new AdempiereException("No fue posible comprobar el catálogo compartido de APIs.", ex);
		}
		// Any name left over means one of the required catalog columns is unreadable or missing.
		if (!pending.isEmpty())
			throw denied();
		return role;
	}
	/** Context-only table read check. */
	public static void requireTableRead(Properties ctx, int tableId) {
		MRole role = requireRole(ctx);
		// table() denies unknown or inactive tables before any grant check.
		Table table = table(tableId);
		requireTable(role, table);
	}
	/** Context-only table write check. */
	public static void requireTableWrite(Properties ctx, int tableId) {
		MRole role = requireRole(ctx);
		requireTableWrite(role, table(tableId));
	}
	/** Context-only column read check. */
	public static void requireColumnRead(Properties ctx, int tableId, int columnId) {
		MRole role = requireRole(ctx);
		requireTable(role, table(tableId));
		// The true flag asks for read-only column access.
		if (columnId <= 0 || !role.isColumnAccess(tableId, columnId, true))
			throw denied();
		// Besides the role's column grant, deny encrypted, computed or
		// secret-looking columns.
		String name = DB.getSQLValueStringEx(null, "SELECT ColumnName FROM adempiere.AD_Column WHERE "
			+ "AD_Column_ID=? AND AD_Table_ID=? AND IsActive='Y' AND COALESCE(IsEncrypted,'N')='N' "
			+ "AND ColumnSQL IS NULL", columnId, tableId);
		// A null name means the column is inactive, encrypted, computed or not part of this table.
		if (name == null || isProtectedColumnName(name))
			throw denied();
	}
	/** Context-only column write check. */
	public static void requireColumnWrite(Properties ctx, int tableId, int columnId) {
		MRole role = requireRole(ctx);
		requireTableWrite(role, table(tableId));
		// The false flag asks for read-write column access.
		if (columnId <= 0 || !role.isColumnAccess(tableId, columnId, false))
			throw denied();
		String name = DB.getSQLValueStringEx(null, "SELECT ColumnName FROM adempiere.AD_Column WHERE "
			+ "AD_Column_ID=? AND AD_Table_ID=? AND IsActive='Y' AND COALESCE(IsEncrypted,'N')='N' "
			+ "AND ColumnSQL IS NULL", columnId, tableId);
		if (name == null || isProtectedColumnName(name))
			throw denied();
	}
	/** Shared secret-column denylist; a null name counts as protected. */
	public static boolean isProtectedColumnName(String name) {
		// Matching is by lowercase substring, so "Password_Hash" becomes "password_hash", contains
		// "password" and is protected.
		return name == null || name.toLowerCase(Locale.ROOT).matches(
			".*(password|passwd|secret|token|apikey|privatekey|pinentry).*");
	}
	/** Active, authorized, non-confidential columns of a readable table. */
	public static Set<Integer> readableColumns(Properties ctx, int tableId) {
		MRole role = requireRole(ctx);
		requireTable(role, table(tableId));
		return readableColumns(role, tableId);
	}
	/**
	 * Active, authorized, non-confidential columns of a configured source table,
	 * which may also be readable through an assigned report.
	 */
	public static Set<Integer> readableConfiguredSourceColumns(Properties ctx, int tableId) {
		MRole role = requireRole(ctx);
		// Passing true lets an assigned report grant stand in for a window grant.
		requireTable(role, table(tableId), true);
		return readableColumns(role, tableId);
	}
	/** Active, authorized, non-confidential columns of a table. */
	private static Set<Integer> readableColumns(MRole role, int tableId) {
		Set<Integer> result = new HashSet<>();
		try (PreparedStatement p = DB.prepareStatement("SELECT AD_Column_ID,ColumnName FROM "
			+ "adempiere.AD_Column WHERE AD_Table_ID=? AND IsActive='Y' AND "
			+ "COALESCE(IsEncrypted,'N')='N' AND ColumnSQL IS NULL", null)) {
			p.setInt(1, tableId);
			try (ResultSet r = p.executeQuery()) {
				while (r.next()) {
					// The name filter runs before the grant check, so a secret-named column is
					// excluded even when the role may read it.
					if (!isProtectedColumnName(r.getString(2)) && role.isColumnAccess(tableId,
							r.getInt(1), true))
						result.add(r.getInt(1));
				}
			}
		} catch (SQLException ex) {
			throw new AdempiereException("No fue posible comprobar los campos autorizados.", ex);
		}
		// Callers get a read-only set; an empty set means no column qualifies.
		return Collections.unmodifiableSet(result);
	}
	/** Requires every named column to be readable. */
	public static void requireFields(Properties ctx, int tableId, String... names) {
		requireFields(tableId, readableColumns(ctx, tableId), names);
	}
	/**
	 * Requires a table grant, that the table is an active database view in the
	 * adempiere schema, and that every named column is readable.
	 */
	public static void requireConfiguredViewFields(Properties ctx, int tableId, String... names) {
		MRole role = requireRole(ctx);
		// The table must map to exactly one view, relkind 'v', in the adempiere schema whose name
		// equals the lowercased TableName.
		if (!role.isTableAccess(tableId, true)
				|| DB.getSQLValueEx(null, "SELECT count(*) FROM adempiere.AD_Table t JOIN pg_class c ON "
				+ "c.relname=lower(t.TableName)\nWHERE t.AD_Table_ID=? AND t.IsActive='Y' AND "
				+ "t.IsView='Y'\n  AND c.relnamespace='adempiere'::regnamespace AND "
				+ "c.relkind='v'\n", tableId) != 1)
			throw denied();
		// This path checks the table grant and the view but not window or tab access.
		requireFields(tableId, readableColumns(role, tableId), names);
	}
	/** Requires every named column of a configured source to be readable. */
	public static void requireConfiguredSourceFields(Properties ctx, int tableId, String... names) {
		requireFields(tableId, readableConfiguredSourceColumns(ctx, tableId), names);
	}
	/**
	 * Matching is case-insensitive. With allowed {101} and names ("Name"), a row (101,"NAME")
	 * clears "name" and the check passes; if 101 were not allowed, "name" would stay pending and
	 * the call is denied. An empty names array passes trivially.
	 */
	private static void requireFields(int tableId, Set<Integer> allowed, String... names) {
		Set<String> pending = new HashSet<>();
		for (String name : names)
			pending.add(name.toLowerCase(Locale.ROOT));
		try (PreparedStatement p = DB.prepareStatement("SELECT AD_Column_ID,ColumnName FROM "
			+ "adempiere.AD_Column WHERE AD_Table_ID=? AND IsActive='Y'", null)) {
			p.setInt(1, tableId);
			try (ResultSet r = p.executeQuery()) {
				while (r.next()) {
					if (allowed.contains(r.getInt(1)))
						pending.remove(r.getString(2).toLowerCase(Locale.ROOT));
				}
			}
		} catch (SQLException ex) {
			throw new AdempiereException("No fue posible comprobar los campos de la consulta.", ex);
		}
		if (!pending.isEmpty())
			throw denied();
	}
	/** Requires table write access and column update access for every named field. */
	public static void requireFieldsWrite(Properties ctx, int tableId, String... names) {
		MRole role = requireRole(ctx);
		requireTableWrite(role, table(tableId));
		Set<String> pending = new HashSet<>();
		// Null names are skipped rather than counted as missing.
		for (String name : names) if (name != null) pending.add(name.toLowerCase(Locale.ROOT));
		try (PreparedStatement p = DB.prepareStatement("SELECT AD_Column_ID,ColumnName FROM "
				+ "adempiere.AD_Column WHERE AD_Table_ID=? AND IsActive='Y' AND "
				+ "COALESCE(IsEncrypted,'N')='N' AND ColumnSQL IS NULL", null)) {
			p.setInt(1, tableId);
			try (ResultSet r = p.executeQuery()) {
				while (r.next()) {
					String name = r.getString(2);
					// Secret-named columns never clear a pending name, so requesting one always
					// denies.
					if (!isProtectedColumnName(name) && role.isColumnAccess(tableId, r.getInt(1), false))
						pending.remove(name.toLowerCase(Locale.ROOT));
				}
			}
		} catch (SQLException ex) {
			throw new AdempiereException("No fue posible comprobar los campos editables.", ex);
		}
		// A leftover name means some requested column is not writable or not an active plain
		// column of the table.
		if (!pending.isEmpty()) throw denied();
	}
	/** Verifies the exact record is visible through role, org, record access and line parents. */
	public static void requireRecordRead(Properties ctx, int tableId, int recordId) {
		requireRecordRead(ctx, tableId, recordId, null);
	}

	public static void requireRecordRead(Properties ctx, int tableId, int recordId, String trxName) {
		if (recordId <= 0) throw denied();
		MRole role = requireRole(ctx);
		Table table = table(tableId);
		requireTable(role, table);
		// The key column is looked up outside any transaction, while the count below uses the
		// caller's trxName so rows it has not committed are visible.
		String key = DB.getSQLValueStringEx(null, "SELECT ColumnName FROM adempiere.AD_Column WHERE "
			+ "AD_Table_ID=? AND IsKey='Y' AND IsActive='Y'", tableId);
		// The key column is validated as an identifier and the record id is bound
		// as a parameter; the row must match the same scope predicate as lists.
		if (key == null || !key.matches("[A-Za-z][A-Za-z0-9_]*")
				|| !role.isRecordAccess(tableId, recordId, true))
			throw denied();
		// For table c_order with key C_Order_ID this reads "SELECT COUNT(*) FROM adempiere.c_order
		// c_order WHERE c_order.C_Order_ID=? AND" followed by the scope predicate. The table name
		// comes from identifier() and the key from the regex above, so both are plain identifiers.
		String sql = "SELECT COUNT(*) FROM adempiere." + table.name + " " + table.name + " WHERE "
			+ table.name + "." + key + "=? AND " + scope(role, table, table.name);
		// addAccessSQL appends the role's own org and record restrictions for the aliased table.
		sql = role.addAccessSQL(sql, table.name, true, false);
		// A count other than one means the row is missing, out of scope or filtered by role
		// access.
		if (DB.getSQLValueEx(trxName, sql, recordId) != 1) throw denied();
	}

	/** Read check plus table, record and org write access for one record. */
	public static void requireRecordWrite(Properties ctx, int tableId, int recordId, String trxName) {
		// The read check comes first, so the record must be visible before any write grant is
		// considered.
		requireRecordRead(ctx, tableId, recordId, trxName);
		MRole role = requireRole(ctx);
		Table table = table(tableId);
		requireTableWrite(role, table);
		if (!role.isRecordAccess(tableId, recordId, false)) throw denied();
		String key = DB.getSQLValueStringEx(null,
				"SELECT ColumnName FROM adempiere.AD_Column WHERE AD_Table_ID=? AND IsKey='Y' "
						+ "AND IsActive='Y'", tableId);
		if (key == null || !key.matches("[A-Za-z][A-Za-z0-9_]*")) throw denied();
		// Reads the record's org within the caller's transaction. A missing row yields a negative
		// value, which is denied next.
		int org = DB.getSQLValueEx(trxName, "SELECT AD_Org_ID FROM adempiere." + table.name
				+ " WHERE " + key + "=?", recordId);
		// true requests read-write org access, stricter than the read-only org check in
		// requireRole.
		if (org < 0 || !role.isOrgAccess(org, true)) throw denied();
	}

	/** Predicate that constrains every row exposed by a table alias. */
	public static String scopePredicate(Properties ctx, int tableId, String alias) {
		MRole role = requireRole(ctx);
		Table table = table(tableId);
		requireTable(role, table);
		// The alias is validated because it is concatenated into the returned SQL.
		return scope(role, table, identifier(alias));
	}

	/**
	 * Predicate for a configured source alias; the table may also be readable
	 * through an assigned report.
	 */
	public static String configuredSourceScopePredicate(Properties ctx, int tableId, String alias) {
		MRole role = requireRole(ctx);
		Table table = table(tableId);
		requireTable(role, table, true);
		return scope(role, table, identifier(alias));
	}

	/**
	 * User directory predicate: users of the role's client plus System users at
	 * org 0, limited to orgs that belong to the user's client.
	 */
	public static String userDirectoryScopePredicate(Properties ctx, String alias) {
		MRole role = requireRole(ctx);
		// The fixed window 108 and table 114 must be readable, and the listed columns of table 114
		// readable, before any predicate is returned.
		requireWindowRead(ctx, 108);
		requireTableRead(ctx, 114);
		requireFields(ctx, 114, "AD_User_ID", "Name", "Value", "AD_Client_ID", "AD_Org_ID",
			"IsActive", "Updated");
		String name = identifier(alias);
		// With alias "u" and role client 1000000 this yields "(u.AD_Client_ID=1000000 OR
		// (u.AD_Client_ID=0 AND u.AD_Org_ID=0)) AND (u.AD_Org_ID=0 OR EXISTS ...)", where the
		// EXISTS requires the row's org to belong to the row's client.
		return "(" + name + ".AD_Client_ID=" + role.getAD_Client_ID() + " OR (" + name
			+ ".AD_Client_ID=0 AND " + name + ".AD_Org_ID=0)) AND (" + name + ".AD_Org_ID=0 "
			+ "OR EXISTS (SELECT 1 FROM adempiere.AD_Org assistant_directory_org WHERE "
			+ "assistant_directory_org.AD_Org_ID=" + name + ".AD_Org_ID AND "
			+ "assistant_directory_org.AD_Client_ID=" + name + ".AD_Client_ID))";
	}

	/** Re-checks one user row with the same directory scope as lists. */
	public static void requireUserDirectoryRecordRead(Properties ctx, int userId, String trxName) {
		MRole role = requireRole(ctx);
		if (userId <= 0 || !role.isRecordAccess(114, userId, true)) throw denied();
		// Reusing the list predicate means one user row is visible exactly when it would appear in
		// the directory list; the call also repeats the window, table and field checks.
		String sql = "SELECT COUNT(*) FROM adempiere.AD_User AD_User WHERE AD_User.AD_User_ID=? AND "
			+ userDirectoryScopePredicate(ctx, "AD_User");
		sql = role.addAccessSQL(sql, "AD_User", true, false);
		if (DB.getSQLValueEx(trxName, sql, userId) != 1) throw denied();
	}

	/**
	 * True only when the context marks the login as created in the System client
	 * and the user is an active System-client user.
	 */
	public static boolean isSystemOriginUser(Properties ctx) {
		// The plain key is preferred; the "#" key is read only when the plain one is absent. A
		// null ctx is not handled here.
		String origin = ctx.getProperty("AD_User_Client_ID");
		if (origin == null) origin = ctx.getProperty("#AD_User_Client_ID");
		// Only the exact string "0" passes, and any other value returns false without querying.
		if (!"0".equals(origin)) return false;
		requireRole(ctx);
		// The context claim alone is not enough: the user row must also be active and belong to
		// client 0.
		return DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.AD_User WHERE AD_User_ID=? AND "
			+ "AD_Client_ID=0 AND IsActive='Y'", Env.getAD_User_ID(ctx)) == 1;
	}

	/** System-origin login plus the assigned editable hub form role. */
	public static void requireHubGlobalParameters(Properties ctx) {
		MRole role = requireRole(ctx);
		// requireRole runs first here, unlike requireHubApiCatalogRead, so an invalid context is
		// denied before the origin message can appear.
		if (!isSystemOriginUser(ctx))
			throw new SecurityException("Las opciones globales requieren un usuario creado en System (AD_User_Client_ID = 0).");
		int form = DB.getSQLValueEx(null, "SELECT AD_Form_ID FROM adempiere.AD_Form WHERE "
			+ "Classname=? AND IsActive='Y'", "org.telnolia.integration.hub.web.IntegrationHubForm");
		// Needs an editable (TRUE) form grant; a read-only one is rejected with its own message.
		if (form <= 0 || !Boolean.TRUE.equals(role.getFormAccess(form)))
			throw new SecurityException("Sin acceso editable al hub.");
	}

	/** Only the designated System user with a System-level System role may change structure. */
	public static void requireStructureChange(Properties ctx) {
		MRole role = requireRole(ctx);
		// All conditions must hold: the exact user id, login client 0, a System-client role with
		// user level "S" after trimming, and an active user row with the expected Name and Value.
		if (Env.getAD_User_ID(ctx) != STRUCTURE_ADMIN_USER_ID || Env.getAD_Client_ID(ctx) != 0
			|| role.getAD_Client_ID() != 0 || role.getUserLevel() == null
			|| !"S".equals(role.getUserLevel().trim())
			|| DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.AD_User WHERE AD_User_ID=? "
			+ "AND AD_Client_ID=0 AND IsActive='Y' AND Name='StructureAdmin' AND Value='StructureAdmin'",
			STRUCTURE_ADMIN_USER_ID) != 1)
			throw denied();
	}
	private static void requireTable(MRole role, Table table) {
		requireTable(role, table, false);
	}
	private static void requireTable(MRole role, Table table, boolean allowReport) {
		// The MRole table grant is required in every case; the rules below only add to it.
		if (!role.isTableAccess(table.id, true)) throw denied();
		// Reference tables need nothing beyond the table grant.
		if (PUBLIC_REFERENCE_TABLES.contains(table.name)) return;
		// C_Location is authorized through C_BPartner_Location.
		if ("c_location".equals(table.name)) {
			// If the C_BPartner_Location table is missing or inactive, the lookup returns a
			// negative id and table() denies.
			int partnerLocation = DB.getSQLValueEx(null, "SELECT AD_Table_ID FROM adempiere.AD_Table "
				+ "WHERE TableName='C_BPartner_Location' AND IsActive='Y'");
			requireTable(role, table(partnerLocation));
			return;
		}
		// Documents and their lines need the sales or the purchase window of the table.
		if (documentParent(table.name) != null || documentColumn(table.name) != null) {
			if (!sales(role, table) && !purchase(role, table))
				throw denied();
			return;
		}
		// The table's own sales or purchase window suffices first, avoiding the tab query.
		if ((table.window > 0 && role.getWindowAccess(table.window) != null)
				|| (table.purchaseWindow > 0 && role.getWindowAccess(table.purchaseWindow) != null))
			return;
		// Otherwise any active window holding an active tab on this table that the role can open
		// grants read access.
		try (PreparedStatement p = DB.prepareStatement("SELECT DISTINCT t.AD_Window_ID FROM "
			+ "adempiere.AD_Tab t JOIN adempiere.AD_Window w USING(AD_Window_ID) WHERE "
			+ "t.AD_Table_ID=? AND t.IsActive='Y' AND w.IsActive='Y'", null)) {
			p.setInt(1, table.id);
			try (ResultSet r = p.executeQuery()) {
				while (r.next()) {
					if (role.getWindowAccess(r.getInt(1)) != null) return;
				}
			}
		} catch (SQLException ex) {
			throw new AdempiereException("No fue posible comprobar el acceso funcional.", ex);
		}
		// When allowed, an active report on the table that the role may run also grants read access.
		if (allowReport) {
			String reports = "SELECT p.AD_Process_ID FROM adempiere.AD_ReportView rv\n"
				+ "JOIN adempiere.AD_Process p ON p.AD_ReportView_ID=rv.AD_ReportView_ID\n"
				+ "WHERE rv.AD_Table_ID=? AND rv.IsActive='Y' AND p.IsActive='Y' AND p.IsReport='Y'\n";
			try (PreparedStatement p = DB.prepareStatement(reports, null)) {
				p.setInt(1, table.id);
				try (ResultSet r = p.executeQuery()) {
					while (r.next())
						if (role.getProcessAccess(r.getInt(1)) != null) return;
				}
			} catch (SQLException ex) {
				throw new AdempiereException("No fue posible comprobar el acceso al informe.", ex);
			}
		}
		// Reached when no window, tab or permitted report grants the table.
		throw denied();
	}
	private static void requireTableWrite(MRole role, Table table) {
		// false requests read-write table access.
		if (!role.isTableAccess(table.id, false)) throw denied();
		if ("c_location".equals(table.name)) {
			int partnerLocation = DB.getSQLValueEx(null, "SELECT AD_Table_ID FROM adempiere.AD_Table "
				+ "WHERE TableName='C_BPartner_Location' AND IsActive='Y'");
			requireTableWrite(role, table(partnerLocation));
			return;
		}
		// Document lines need write access to the header table and an editable
		// grant on the header's window.
		String parentName = documentParent(table.name);
		if (parentName != null) {
			// A missing header table resolves to a negative id and is denied by table().
			Table parent = table(DB.getSQLValueEx(null, "SELECT AD_Table_ID FROM adempiere.AD_Table "
				+ "WHERE lower(TableName)=? AND IsActive='Y'", parentName));
			// Only the header's sales window (AD_Window_ID) is consulted, and its grant must be
			// editable.
			if (!role.isTableAccess(parent.id, false) || parent.window <= 0
					|| !Boolean.TRUE.equals(role.getWindowAccess(parent.window)))
				throw denied();
			return;
		}
		if (documentColumn(table.name) != null) {
			// Headers likewise need an editable grant on their AD_Window_ID.
			if (table.window <= 0 || !Boolean.TRUE.equals(role.getWindowAccess(table.window)))
				throw denied();
			return;
		}
		// Other tables accept an editable grant on either window, then on any window holding an
		// active tab for the table.
		if (table.window > 0 && Boolean.TRUE.equals(role.getWindowAccess(table.window))) return;
		if (table.purchaseWindow > 0 && Boolean.TRUE.equals(role.getWindowAccess(table.purchaseWindow))) return;
		try (PreparedStatement p = DB.prepareStatement("SELECT DISTINCT t.AD_Window_ID FROM "
			+ "adempiere.AD_Tab t JOIN adempiere.AD_Window w USING(AD_Window_ID) WHERE "
			+ "t.AD_Table_ID=? AND t.IsActive='Y' AND w.IsActive='Y'", null)) {
			p.setInt(1, table.id);
			try (ResultSet r = p.executeQuery()) {
				while (r.next()) {
					if (Boolean.TRUE.equals(role.getWindowAccess(r.getInt(1)))) return;
				}
			}
		} catch (SQLException ex) {
			throw new AdempiereException("No fue posible comprobar el acceso de escritura funcional.", ex);
		}
		throw denied();
	}
	/**
	 * Builds the SQL condition that keeps alias rows within the role's client and valid orgs, and
	 * for documents within visible headers or the permitted sales/purchase side. The alias and
	 * table names are already validated identifiers.
	 */
	private static String scope(MRole role, Table table, String alias) {
		int client = role.getAD_Client_ID();
		// Gives "x.AD_Client_ID IN (0,1000000)" for a reference table and "x.AD_Client_ID=1000000"
		// otherwise, with the role's client 1000000.
		String result = alias + ".AD_Client_ID" + (PUBLIC_REFERENCE_TABLES.contains(table.name)
			? " IN (0," + client + ")" : "=" + client);
		// Rows must be at org 0 or at an org that belongs to the row's client.
		result = result + " AND (" + alias + ".AD_Org_ID=0 OR EXISTS "
			+ "(SELECT 1 FROM adempiere.AD_Org assistant_org WHERE "
			+ "assistant_org.AD_Org_ID=" + alias + ".AD_Org_ID AND "
			+ "assistant_org.AD_Client_ID=" + alias + ".AD_Client_ID))";
		String parentName = documentParent(table.name);
		// Lines are restricted through their header: the line's <header>_id must match a header
		// row that passes the header's own scope and the role's access SQL, and the header table
		// must itself be readable.
		if (parentName != null) {
			Table parent = table(DB.getSQLValueEx(null, "SELECT AD_Table_ID FROM adempiere.AD_Table "
				+ "WHERE lower(TableName)=? AND IsActive='Y'", parentName));
			requireTable(role, parent);
			String header = parentName + "_id", parentAlias = "assistant_parent";
			String access = "SELECT 1 FROM adempiere." + parentName + " " + parentAlias
				+ " WHERE " + parentAlias + "." + header + "=" + alias + "." + header
				+ " AND " + scope(role, parent, parentAlias);
			// The recursive scope call gives the header its client, org and IsSOTrx conditions, so
			// a line is visible only if its header is.
			return result + " AND EXISTS (" + role.addAccessSQL(access, parentAlias, true, false) + ")";
		}
		String soColumn = documentColumn(table.name);
		if (soColumn != null) {
			boolean so = sales(role, table), po = purchase(role, table);
			if (!so && !po) throw denied();
			// With only the sales window granted, "x.IsSOTrx='Y'" is added; with only the purchase
			// window, 'N'; with both, no filter. c_payment uses IsReceipt the same way.
			if (!(so && po))
				result = result + " AND " + alias + "." + soColumn + "='" + (so ? "Y" : "N") + "'";
		}
		return result;
	}
	private static String documentParent(String tableName) {
		// Maps a lowercase line table to its header table; the header's key column is assumed to
		// be the header name plus "_id".
		if ("c_orderline".equals(tableName)) return "c_order";
		if ("c_invoiceline".equals(tableName)) return "c_invoice";
		if ("m_inoutline".equals(tableName)) return "m_inout";
		return null;
	}
	private static String documentColumn(String tableName) {
		// Header tables whose rows split into sales and purchase by the returned column.
		if (Arrays.asList("c_order", "c_invoice", "m_inout").contains(tableName))
			return "IsSOTrx";
		if ("c_payment".equals(tableName)) return "IsReceipt";
		return null;
	}
	private static boolean sales(MRole role, Table table) {
		// True for any grant, read-only included, on the table's AD_Window_ID.
		return table.window > 0 && role.getWindowAccess(table.window) != null;
	}
	private static boolean purchase(MRole role, Table table) {
		return table.purchaseWindow > 0 && role.getWindowAccess(table.purchaseWindow) != null;
	}
	/**
	 * Loads the lowercased name and both window ids of an active table; an unknown or inactive id
	 * is denied rather than returning null.
	 */
	private static Table table(int id) {
		try (PreparedStatement p = DB.prepareStatement("SELECT lower(TableName),"
				+ "COALESCE(AD_Window_ID,0),COALESCE(PO_Window_ID,0) FROM adempiere.AD_Table WHERE "
				+ "AD_Table_ID=? AND IsActive='Y'", null)) {
			p.setInt(1, id);
			try (ResultSet r = p.executeQuery()) {
				// The name passes identifier() because callers concatenate it into SQL.
				if (r.next()) return new Table(id, identifier(r.getString(1)), r.getInt(2), r.getInt(3));
			}
		} catch (SQLException ex) {
			throw new AdempiereException("No fue posible comprobar el diccionario de seguridad.", ex);
		}
		throw denied();
	}
	private static String identifier(String value) {
		// Letters, digits and underscores only, not starting with a digit; null or anything else
		// is denied.
		if (value == null || !value.matches("[A-Za-z_][A-Za-z0-9_]*")) throw denied();
		return value;
	}
	/**
	 * Returns a new exception for callers to throw; the message is the same for every denial, so
	 * it does not reveal which check failed.
	 */
	private static SecurityException denied() {
		return new SecurityException("El rol conectado no tiene permiso para acceder a esta información u operación.");
	}
	private static final class Table {
		final int id;
		/**
		 * window is AD_Window_ID and purchaseWindow is PO_Window_ID, each 0 when unset; name is
		 * the lowercased TableName.
		 */
		final int window;
		final int purchaseWindow;
		final String name;
		Table(int id, String name, int window, int purchaseWindow) {
			this.id = id;
			this.name = name;
			this.window = window;
			this.purchaseWindow = purchaseWindow;
		}
	}
}
