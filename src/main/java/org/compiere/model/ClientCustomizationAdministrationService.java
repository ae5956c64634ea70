package org.compiere.model;

import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;

/**
 * Autoriza la administración de la configuración de compañías (AJ_ClientCustomization).
 *
 * <p>Solo administra un usuario creado en System; el rol activo decide a qué compañía alcanza.</p>
 */
public final class ClientCustomizationAdministrationService {

	private ClientCustomizationAdministrationService() {
	}

	/**
	 * Un usuario creado en System cuyo rol activo puede escribir la configuración de esa compañía
	 * (acceso a la compañía, a la organización 0 y a la tabla).
	 */
	public static boolean canEditConfiguration(Properties ctx, int clientId) {
		return AssistantSecurity.isSystemOriginUser(ctx) && AssistantSecurity.requireRole(ctx)
			.canUpdate(clientId, 0, MClientCustomization.Table_ID, 0, false);
	}

	/** Un usuario creado en System con un rol administrador (AD_Role.Type 0 o 1). */
	public static void requireAdministrator(Properties ctx) {
		if (!AssistantSecurity.isSystemOriginUser(ctx) || !TabCustomizationService.isAdministrator(ctx))
			throw new SecurityException("Solo un administrador creado en System puede administrar la configuración "
				+ "de la compañía.");
	}
}
