package org.telnolia.api;

import java.util.Properties;

import org.compiere.model.TabCustomizationService;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.telnolia.ai.AssistantSecurity;

/** Quién administra el acceso a las APIs publicadas y qué usuarios tienen un token API vigente. */
public final class ApiAccessPolicy {

	private ApiAccessPolicy() {
	}

	/**
	 * Verdadero cuando la sesión pertenece a esa compañía, su rol es administrador (AD_Role.Type 0 o 1)
	 * y puede escribir en esa organización.
	 */
	public static boolean canManage(Properties ctx, int clientId, int orgId) {
		return Env.getAD_Client_ID(ctx) == clientId && TabCustomizationService.isAdministrator(ctx)
			&& AssistantSecurity.requireRole(ctx).isOrgAccess(orgId, true);
	}

	/** Un usuario activo de la compañía con token no vacío, no revocado y sin vencer (sin fecha no vence). */
	public static boolean hasValidToken(int userId, int clientId, String trxName) {
		return DB.getSQLValueEx(trxName, "SELECT COUNT(*) FROM adempiere.AD_User WHERE AD_User_ID=? AND AD_Client_ID=? "
			+ "AND IsActive='Y' AND length(trim(AJ_APIToken))>0 AND COALESCE(AJ_IsAPITokenRevoked,'N')='N' "
			+ "AND (AJ_APITokenValidTo IS NULL OR AJ_APITokenValidTo>now())", userId, clientId) == 1;
	}
}
