package org.telnolia.api;

/** Días de conservación de la auditoría de una API: vacío, o un entero de 1 a 36.500. */
public final class ApiAuditRetention {

	private static final int MAX_DAYS = 36_500;

	private ApiAuditRetention() {
	}

	public static void validateDays(Integer days) {
		if (days != null && (days < 1 || days > MAX_DAYS))
			throw new IllegalArgumentException("La conservación debe ser un número entero de 1 a 36.500 días, o quedar vacía.");
	}
}
