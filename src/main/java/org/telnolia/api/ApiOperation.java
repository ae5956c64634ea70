package org.telnolia.api;

/**
 * The operations of Eureka's published API. Each must match its System row of AJ_APIOperation by
 * Value, HTTPMethod and Endpoint.
 */
public enum ApiOperation {
	/** Reads the rows of a configured data view by its code. */
	CONFIGURED_DATA_READ("GET", "/api/v1/data/{code}");

	private final String method;
	private final String endpoint;

	ApiOperation(final String method, final String endpoint) {
		this.method = method;
		this.endpoint = endpoint;
	}

	public String getCode() {
		return name();
	}

	public String getMethod() {
		return method;
	}

	public String getEndpoint() {
		return endpoint;
	}
}
