package org.telnolia.api;

import org.compiere.model.MSysConfig;

/**
 * How often the audit sweep of the published API runs: System AD_SysConfig
 * EUREKA_API_AUDIT_SWEEP_MINUTES, 60 minutes when unset or out of range.
 */
public final class ApiAuditSchedule {
	public static final String KEY = "EUREKA_API_AUDIT_SWEEP_MINUTES";
	private static final int DEFAULT = 60, MIN = 5, MAX = 1440;

	private ApiAuditSchedule() {
	}

	public static int minutes() {
		final int value = MSysConfig.getIntValue(KEY, DEFAULT, 0, 0);
		return value < MIN || value > MAX ? DEFAULT : value;
	}

	/** From 5 minutes to one day (1,440 minutes). */
	public static void validate(final int minutes) {
		if (minutes < MIN || minutes > MAX)
			throw new IllegalArgumentException("El intervalo de limpieza debe estar entre " + MIN + " y " + MAX + " minutos.");
	}
}
