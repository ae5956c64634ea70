/*
 * Records the mobile session's role and client as per-user preferences stored at client 0,
 * organization 0 and no window, and reads them back only for the user the context is logged in as.
 * The public save wraps the package-private save in a transaction of its own. The inner save
 * validates role, organization and warehouse against the database, locks the user row, then
 * upserts one preference per key.
 */
package org.compiere.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/**
 * Persiste de forma transaccional el contexto de la sesión móvil.
 *
 * <p>Rol y compañía se guardan como preferencias globales del usuario
 * autenticado; solo ese usuario puede leer sus preferencias.</p>
 */
public final class MobileLoginPreferences {
	private static final String PREFIX = "Mobile.";
	private static final String[] KEYS = { "Role", "Client" };

	private MobileLoginPreferences() {
	}

	public static Map<String, String> read(Properties context, int authenticatedUserId) {
		// The caller's user ID must be positive and equal to the context user, otherwise a
		// SecurityException is thrown before any query.
		if (authenticatedUserId <= 0 || authenticatedUserId != Env.getAD_User_ID(context))
			throw new SecurityException("Falta el usuario autenticado.");
		final Map<String, String> result = new LinkedHashMap<>();
		// Four attributes are read while save writes only Role and Client; rows are ordered by ID,
		// so if one attribute appears twice the later row wins in the map.
		final List<MPreference> rows = new Query(context, MPreference.Table_Name,
			"AD_User_ID=? AND AD_Client_ID=0 AND AD_Org_ID=0 AND AD_Window_ID IS NULL "
				+ "AND Attribute IN ('Mobile.Role','Mobile.Client','Mobile.Organization','Mobile.Warehouse') AND IsActive='Y'", null)
			.setParameters(authenticatedUserId).setOrderBy(MPreference.COLUMNNAME_AD_Preference_ID).list();
		for (MPreference row : rows)
			result.put(row.getAttribute().substring(PREFIX.length()), row.getValue());
		return result;
	}

	/** Guarda el contexto en una transacción propia. */
	public static void save(Properties context) {
		final String trxName = Trx.createTrxName("MobilePreferences");
		final Trx trx = Trx.get(trxName, true);
		try {
			save(context, trxName);
			// Any exception rolls back and is rewrapped, and the transaction is closed either way.
			trx.commit(true);
		} catch (Exception cause) {
			trx.rollback();
			throw new AdempiereException("No se pudo recordar el contexto móvil.", cause);
		} finally {
			trx.close();
		}
	}

	/** Guarda rol y compañía del contexto dentro de la transacción indicada. */
	static void save(Properties context, String trxName) {
		if (context == null)
			throw new SecurityException("Falta el contexto móvil autenticado.");
		// Trabaja sobre una copia para que cambios posteriores del contexto no afecten la validación.
		final Properties safeContext = new Properties();
		safeContext.putAll(context);
		context = safeContext;
		final int authUserId = Env.getAD_User_ID(context);
		// The order matches KEYS, so values[0] is stored as Mobile.Role and values[1] as
		// Mobile.Client.
		final int[] values = { Env.getAD_Role_ID(context), Env.getAD_Client_ID(context) };
		final int authClientId = Env.getAD_Client_ID(context);
		final int authOrganizationId = Env.getAD_Org_ID(context);
		final int authWarehouseId = Env.getContextAsInt(context, "#M_Warehouse_ID");
		// Requires a transaction that already exists; a name alone is not enough.
		if (trxName == null || Trx.get(trxName, false) == null)
			throw new IllegalArgumentException("Se requiere transacción.");
		// El rol del contexto debe estar asignado al usuario dentro de la compañía.
		if (!context.containsKey("#AD_Role_ID") || !context.containsKey("#AD_Client_ID")
			|| authUserId <= 0 || values[0] < 0 || authClientId < 0
			|| DB.getSQLValueEx(trxName, """
				SELECT COUNT(*) FROM adempiere.AD_User_Roles ur
				JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID
				JOIN adempiere.AD_User u ON u.AD_User_ID=ur.AD_User_ID
				WHERE ur.AD_User_ID=? AND ur.AD_Role_ID=? AND r.AD_Client_ID=?
				AND u.AD_Client_ID IN (0,?) AND ur.IsActive='Y' AND r.IsActive='Y'
				AND u.IsActive='Y'""", authUserId, values[0], authClientId, authClientId) != 1)
			throw new SecurityException("No hay un contexto móvil autenticado.");
		// Organization 0 skips the checks; a positive one must be active in the client and
		// accessible to the role; negative IDs are rejected.
		if (authOrganizationId < 0 || authWarehouseId < 0
			|| authOrganizationId > 0 && (DB.getSQLValueEx(trxName, """
				SELECT COUNT(*) FROM adempiere.AD_Org
				WHERE AD_Org_ID=? AND AD_Client_ID=? AND IsActive='Y'""",
				authOrganizationId, authClientId) != 1
			|| !MRole.getDefault(context, true).isOrgAccess(authOrganizationId, false)))
			throw new SecurityException("La organización móvil no está autorizada.");
		// A positive warehouse must be active, not in transit, and belong to both the client and
		// the exact organization, so with organization 0 only organization-0 warehouses match.
		if (authWarehouseId > 0 && DB.getSQLValueEx(trxName, """
			SELECT COUNT(*) FROM adempiere.M_Warehouse
			WHERE M_Warehouse_ID=? AND AD_Client_ID=? AND AD_Org_ID=?
			AND IsActive='Y' AND IsInTransit='N'""",
			authWarehouseId, authClientId, authOrganizationId) != 1)
			throw new SecurityException("La bodega móvil no corresponde a la organización.");
		// Bloquea al usuario para serializar guardados concurrentes de sus preferencias.
		DB.getSQLValueEx(trxName, "SELECT AD_User_ID FROM adempiere.AD_User WHERE AD_User_ID=? FOR UPDATE",
			authUserId);
		// Reusing the existing row's ID keeps one row per user and attribute; ID 0 creates a new
		// row.
		for (int index = 0; index < KEYS.length; index++) {
			final String attribute = PREFIX + KEYS[index];
			final MPreference existing = new Query(context, MPreference.Table_Name,
				"AD_User_ID=? AND AD_Client_ID=0 AND AD_Org_ID=0 AND AD_Window_ID IS NULL AND Attribute=?",
				trxName).setParameters(authUserId, attribute).firstOnly();
			// PersonalPreference forces client and organization 0, matching the filter used by
			// read and by the lookup above.
			final MPreference pref = new PersonalPreference(context,
				existing == null ? 0 : existing.get_ID(), trxName);
			pref.setAD_User_ID(authUserId);
			pref.setAttribute(attribute);
			pref.setValue(Integer.toString(values[index]));
			pref.setIsActive(true);
			pref.saveEx();
		}
	}

	/** Preferencia con compañía y organización 0. */
	private static final class PersonalPreference extends MPreference {
		private static final long serialVersionUID = 1L;
		PersonalPreference(Properties context, int ID, String trxName) {
			super(context, ID, trxName);
			setClientOrg(0, 0);
		}
	}
}
