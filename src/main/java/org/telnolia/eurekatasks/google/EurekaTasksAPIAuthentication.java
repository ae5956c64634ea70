package org.telnolia.eurekatasks.google;

import java.util.Properties;

import org.telnolia.domains.models.MAJAPIAuthentication;
import org.telnolia.domains.models.MAJAPIProvider;

/**
 * The Google Gmail credential (AJ_APIAuthentication of provider GOOGLE_GMAIL) of the company that
 * owns it, which may differ from the session's company.
 */
public final class EurekaTasksAPIAuthentication extends MAJAPIAuthentication {
	private static final long serialVersionUID = 1L;

	public EurekaTasksAPIAuthentication(Properties ctx, int id, String trxName) {
		super(ctx, id, trxName);
	}

	public void setOwnerClientId(int clientId) {
		setAD_Client_ID(clientId);
	}

	/** Takes the provider; with replace false a provider already set is kept. */
	public void applyProviderDefaults(MAJAPIProvider provider, boolean replace) {
		if (replace || getAJ_APIProvider_ID() <= 0)
			setAJ_APIProvider_ID(provider.get_ID());
	}
}
