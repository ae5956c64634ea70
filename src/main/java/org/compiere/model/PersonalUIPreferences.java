package org.compiere.model;

import java.util.Properties;

import org.compiere.util.Env;

/** Preferencias personales de interfaz del usuario de la sesión: AD_Preference en System/*, sin ventana. */
final class PersonalUIPreferences {

	private static final String THEME = "Theme";

	private PersonalUIPreferences() {
	}

	/** Guarda el tema (light o dark); reutiliza y reactiva la preferencia existente del usuario. */
	static void saveTheme(Properties ctx, String theme, String trxName) {
		MPreference existing = new Query(ctx, MPreference.Table_Name,
			"AD_Client_ID=0 AND AD_Org_ID=0 AND AD_Window_ID IS NULL AND AD_User_ID=? AND Attribute=?", trxName)
			.setParameters(Env.getAD_User_ID(ctx), THEME).setOrderBy("IsActive DESC, AD_Preference_ID").first();
		MPreference preference = new MPreference(ctx, existing == null ? 0 : existing.get_ID(), trxName);
		preference.setClientOrg(0, 0);
		preference.setAD_User_ID(Env.getAD_User_ID(ctx));
		preference.setAttribute(THEME);
		preference.setValue(theme);
		preference.setIsActive(true);
		preference.saveEx();
	}
}
