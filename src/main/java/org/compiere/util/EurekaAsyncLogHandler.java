package org.compiere.util;

import java.util.Date;
import java.util.logging.LogRecord;
import java.util.regex.Pattern;

/** Copias de registros de log aptas para guardarse fuera del hilo que los emitió. */
public final class EurekaAsyncLogHandler {

	/** Claves, tokens y cabeceras de autorización: se enmascara el valor que les sigue. */
	private static final Pattern SECRET = Pattern.compile(
		"(?i)((?:password|passwd|pwd|secret|token|api[_-]?key|authorization)\"?\\s*[=:]\\s*\"?(?:bearer\\s+|basic\\s+)?)[^\\s\"',;&]+");

	private EurekaAsyncLogHandler() {
	}

	/**
	 * Copia del registro con el mensaje y los parámetros como texto enmascarado, salvo números y
	 * fechas, que se conservan para los formatos {0,number} y {0,date}; conserva nivel, origen,
	 * hora, hilo y excepción.
	 */
	public static LogRecord sanitizedCopy(LogRecord record) {
		LogRecord copy = new LogRecord(record.getLevel(), mask(record.getMessage()));
		Object[] parameters = record.getParameters();
		if (parameters != null) {
			Object[] masked = new Object[parameters.length];
			for (int i = 0; i < parameters.length; i++)
				masked[i] = parameters[i] == null || parameters[i] instanceof Number || parameters[i] instanceof Date
					? parameters[i] : mask(String.valueOf(parameters[i]));
			copy.setParameters(masked);
		}
		copy.setLoggerName(record.getLoggerName());
		copy.setSourceClassName(record.getSourceClassName());
		copy.setSourceMethodName(record.getSourceMethodName());
		copy.setInstant(record.getInstant());
		copy.setSequenceNumber(record.getSequenceNumber());
		copy.setLongThreadID(record.getLongThreadID());
		copy.setThrown(record.getThrown());
		return copy;
	}

	private static String mask(String text) {
		return text == null ? null : SECRET.matcher(text).replaceAll("$1***");
	}
}
