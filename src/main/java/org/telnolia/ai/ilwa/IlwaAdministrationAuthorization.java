package org.telnolia.ai.ilwa;

import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Gate of Ilwa's administration (voice state and retries). */
final class IlwaAdministrationAuthorization {
  private IlwaAdministrationAuthorization() {}

  /**
   * The session must be an active System user logged into System with a role of System user level.
   */
  static void requireSystemAdministrator(Properties ctx) {
    MRole role = AssistantSecurity.requireRole(ctx);
    if (Env.getAD_Client_ID(ctx) != 0
        || role.getUserLevel() == null
        || !role.getUserLevel().contains("S")
        || DB.getSQLValueEx(
                null,
                "SELECT COUNT(*) FROM adempiere.AD_User WHERE AD_User_ID=? AND AD_Client_ID=0"
                    + " AND IsActive='Y'",
                Env.getAD_User_ID(ctx))
            != 1) {
      throw new SecurityException("Solo un administrador System puede administrar la voz de Ilwa.");
    }
  }
}
