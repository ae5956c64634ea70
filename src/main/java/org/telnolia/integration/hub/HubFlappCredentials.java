package org.telnolia.integration.hub;

import java.util.Properties;

import org.telnolia.domains.models.MAJAPIAuthentication;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** The Flapp key pair of a hub credential: reusing the one stored before the hub, and its storage. */
final class HubFlappCredentials {

	private HubFlappCredentials() {
	}

	/**
	 * Copies the key and secret of the client's Flapp credential kept before the hub (provider
	 * FLAPP, not a hub credential) in the credential's environment.
	 */
	static void copyLegacy(final Properties ctx, final MAJAPIAuthentication credential, final String trx) {
		final MAJAPIAuthentication legacy = MAJAPIAuthentication.get(ctx, Env.getAD_Client_ID(ctx), "FLAPP",
				credential.getEnvironment(), trx);
		if (legacy == null || Boolean.TRUE.equals(legacy.get_Value("IsHubCredential")))
			throw new IllegalArgumentException("No hay una credencial Flapp anterior para reutilizar en este ambiente.");
		credential.setAPIKey(legacy.getAPIKey());
		credential.setPassword(legacy.getPassword());
	}

	/** Flapp secrets are kept only where the dictionary encrypts both APIKey and Password. */
	static void requireEncryption(final Properties ctx, final MAJAPIAuthentication credential) {
		if (DB.getSQLValueEx(null, "SELECT count(*) FROM adempiere.AD_Column c JOIN adempiere.AD_Table t "
				+ "ON t.AD_Table_ID=c.AD_Table_ID WHERE t.TableName=? AND c.ColumnName IN ('APIKey','Password') "
				+ "AND c.IsEncrypted='Y' AND c.IsActive='Y'", MAJAPIAuthentication.Table_Name) != 2)
			throw new IllegalStateException("Las credenciales Flapp requieren API Key y API Secret cifrados en el diccionario.");
	}
}
