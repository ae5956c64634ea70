/*
 * Decides and stores whether the current user works in the advanced or the classic desktop. Every
 * read and save first checks that the context user is active and holds the context role within the
 * context client. A read then checks the client customization switch, then the role's forced mode,
 * where "A" forces advanced and "C" forces classic, and only then the user's own preference. A
 * save runs in its own transaction or an active one the caller supplies, rejects modes the role
 * forbids, locks the user row and updates the user's single preference row or creates it.
 */
package org.compiere.model;

import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Server-side authority for advanced/classic UI modes. */
public final class AdvancedUIPreferences {

	/**
	 * The attribute name is this prefix plus the client ID, so a user keeps a separate choice per
	 * client even though the preference row sits at client 0; for example client 11 gives
	 * "AJ.AdvancedUI.11".
	 */
	private static final String PREFIX = "AJ.AdvancedUI.";
	private AdvancedUIPreferences() { }

	/** @return whether the advanced desktop applies to the current user and role. */
	public static boolean read(Properties ctx) {
		return read(ctx, null);
	}

	/**
	 * The role mode overrides the personal preference. A missing or inactive preference, or any
	 * value other than "Y", means classic.
	 */
	static boolean read(Properties ctx, String transactionName) {
		authorize(ctx, transactionName);
		if (!MClientCustomization.isAdvancedUIEnabled(ctx, transactionName))
			return false;
		String roleMode = roleMode(ctx, transactionName);
		if ("A".equals(roleMode))
			return true;
		if ("C".equals(roleMode))
			return false;
		MPreference preference = find(ctx, transactionName);
		return preference != null && preference.isActive() && "Y".equals(preference.getValue());
	}

	public static void save(Properties ctx, boolean advanced) {
		// A fresh named transaction keeps the user-row lock taken in the inner save until the
		// commit or rollback below.
		String trxName = Trx.createTrxName("AdvancedUIPreference");
		Trx trx = Trx.get(trxName, true);
		try {
			save(ctx, advanced, trxName);
			trx.commit(true);
		} catch (SecurityException ex) {
			trx.rollback();
			throw ex;
		} catch (Exception ex) {
			trx.rollback();
			throw new AdempiereException("No se pudo guardar el modo de las ventanas.", ex);
		} finally {
			trx.close();
		}
	}

	/**
	 * The caller owns the transaction: this method neither commits nor closes it.
	 */
	static void save(Properties ctx, boolean advanced, String trxName) {
		if (trxName == null || Trx.get(trxName, false) == null)
			throw new IllegalArgumentException("Se requiere una transacción activa.");
		authorize(ctx, trxName);
		// Only switching to advanced is blocked when the client switch is off; choosing classic is
		// still allowed.
		if (advanced && !MClientCustomization.isAdvancedUIEnabled(ctx, trxName))
			throw new SecurityException("Esta compañía no tiene habilitadas las ventanas avanzadas.");
		// A non-null mode means the role forces a mode that matches the request, since a
		// conflicting one already threw, so no personal preference is stored.
		if (requireAllowed(ctx, advanced, trxName) != null)
			return;
		// Locking the user row serializes concurrent saves for the same user, so the lookup and
		// insert below cannot create two preference rows.
		DB.getSQLValueEx(trxName, "SELECT AD_User_ID FROM adempiere.AD_User WHERE AD_User_ID=? FOR UPDATE",
				Env.getAD_User_ID(ctx));
		MPreference old = find(ctx, trxName);
		// Reusing the existing ID updates that row; ID 0 creates a new one.
		MPreference preference = new PersonalPreference(ctx, old == null ? 0 : old.get_ID(), trxName);
		preference.setAD_User_ID(Env.getAD_User_ID(ctx));
		preference.setAttribute(PREFIX + Env.getAD_Client_ID(ctx));
		preference.setValue(advanced ? "Y" : "N");
		preference.setIsActive(true);
		preference.saveEx();
	}

	/**
	 * Throws SecurityException when the role forbids the requested mode; it does not run in a
	 * transaction.
	 */
	public static void requireAllowed(Properties ctx, boolean advanced) {
		authorize(ctx, null);
		requireAllowed(ctx, advanced, null);
	}

	private static String requireAllowed(Properties ctx, boolean advanced, String trxName) {
		String mode = roleMode(ctx, trxName);
		if (advanced && "C".equals(mode))
			throw new SecurityException("El rol no tiene acceso al escritorio avanzado.");
		if (!advanced && "A".equals(mode))
			throw new SecurityException("El rol no tiene permisos para trabajar en el escritorio clásico.");
		return mode;
	}

	/**
	 * Null means the role leaves the choice to the user. Any value other than "C" or "A" is
	 * rejected rather than treated as unset.
	 */
	private static String roleMode(Properties ctx, String trxName) {
		String sql = "SELECT AJ_DesktopMode FROM adempiere.AD_Role WHERE AD_Role_ID=?";
		String mode = DB.getSQLValueStringEx(trxName, sql, Env.getAD_Role_ID(ctx));
		if (mode == null || mode.trim().isEmpty())
			return null;
		if (!"C".equals(mode) && !"A".equals(mode))
			throw new SecurityException("El tipo de escritorio configurado para el rol no es válido.");
		return mode;
	}

	private static MPreference find(Properties ctx, String trxName) {
		String where = "AD_Client_ID=0 AND AD_Org_ID=0 AND AD_Window_ID IS NULL AND AD_User_ID=? AND Attribute=?";
		return (MPreference) new Query(ctx, "AD_Preference", where, trxName)
				.setParameters(Env.getAD_User_ID(ctx), PREFIX + Env.getAD_Client_ID(ctx)).firstOnly();
	}

	static void authorize(Properties ctx, String trxName) {
		if (ctx == null || !ctx.containsKey("#AD_Client_ID")
				|| !ctx.containsKey("#AD_Role_ID") || !ctx.containsKey("#AD_User_ID"))
			throw new SecurityException("Falta la identidad autenticada.");
		int clientId = Env.getAD_Client_ID(ctx);
		int roleId = Env.getAD_Role_ID(ctx);
		int userId = Env.getAD_User_ID(ctx);
		String sql = "SELECT COUNT(*) FROM adempiere.AD_User u "
				+ "JOIN adempiere.AD_User_Roles ur ON ur.AD_User_ID=u.AD_User_ID "
				+ "JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID "
				+ "WHERE u.AD_User_ID=? AND r.AD_Role_ID=? AND r.AD_Client_ID=? "
				+ "AND u.AD_Client_ID IN (0,?) AND u.IsActive='Y' AND ur.IsActive='Y' AND r.IsActive='Y'";
		// User ID 0 or below is refused, while client and role 0 pass. The join must match exactly
		// one active user-role link, and a user defined at client 0 also counts.
		if (clientId < 0 || roleId < 0 || userId <= 0
				|| DB.getSQLValueEx(trxName, sql, userId, roleId, clientId, clientId) != 1)
			throw new SecurityException("La identidad no tiene asignado el rol de esta compañía.");
	}

	/**
	 * Forces client and organization to 0 so a saved row matches the lookup in find whatever
	 * client the session uses.
	 */
	private static final class PersonalPreference extends MPreference {
		private static final long serialVersionUID = 1L;
		PersonalPreference(Properties ctx, int id, String trxName) {
			super(ctx, id, trxName);
			setClientOrg(0, 0);
		}
	}
}
