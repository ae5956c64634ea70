package org.telnolia.integration.hub;

import java.io.IOException;

import org.telnolia.domains.models.MAJAPIAuthentication;

/**
 * What every provider of the hub offers to HubConnectors: the check of a connection's settings, a
 * read-only test call with its stored credential, and whether it must be authorized first.
 */
public interface HubConnector {

	void validate(HubTypes.Connection connection);

	HubTypes.TestResult test(HubTypes.Connection connection, MAJAPIAuthentication authentication) throws IOException;

	boolean authorizationRequired();
}
