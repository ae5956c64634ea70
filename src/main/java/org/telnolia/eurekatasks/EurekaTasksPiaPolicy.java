package org.telnolia.eurekatasks;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Centraliza las reglas de certeza y hechos verificados usados por PIA.
 */
public final class EurekaTasksPiaPolicy {

	/** Umbral exigido para permitir una respuesta asistida por IA. */
	public static final int MINIMUM_CONFIDENCE = 95;

	/**
	 * Case-insensitive and dot-all. One to three digits with an optional %, then one or more line
	 * breaks, then the answer, which may span several lines. For example "CONFIANZA:
	 * 97%\nRESPUESTA: Sí" gives 97 and "Sí".
	 */
	private static final Pattern RELIABLE_ANSWER = Pattern.compile(
			"(?is)^\\s*CONFIANZA\\s*:\\s*(\\d{1,3})\\s*(?:%\\s*)?\\R+"
					+ "RESPUESTA\\s*:\\s*(.+?)\\s*$");

	private EurekaTasksPiaPolicy() {
	}

	/** Instrucciones para que el modelo se abstenga ante duda razonable. */
	public static String reliableAnswerInstruction() {
		// The 95 here and the requested format must stay in step with MINIMUM_CONFIDENCE and
		// RELIABLE_ANSWER.
		return "Responde solo cuando la informaci" + "\u00f3" + "n entregada permite "
				+ "una certeza de al menos 95%. Si falta informaci" + "\u00f3"
				+ "n, hay contradicciones o tendr" + "\u00ed" + "as que inferir una "
				+ "pantalla, campo, ruta o procedimiento, devuelve exactamente NO_SE. "
				+ "No inventes nombres de secciones, campos, botones, pasos ni resultados. "
				+ "Si puedes responder con esa certeza, usa exactamente este formato:\n"
				+ "CONFIANZA: <n" + "\u00fa" + "mero entre 95 y 100>\n"
				+ "RESPUESTA: <texto breve para el cliente>\n";
	}

	/** Datos verificados que el modelo puede usar. */
	public static String verifiedProductFacts() {
		return "En la ventana Usuario, los campos Email y Teléfono están "
				+ "en la sección Información Personal.\n";
	}

	/** Acepta unicamente respuestas con formato y certeza verificables. */
	public static String acceptReliableAnswer(String raw) {
		if (raw == null)
			return "";
		String value = raw.trim();
		// The abstention token in any case returns the same empty result as a rejected answer.
		if ("NO_SE".equalsIgnoreCase(value))
			return "";
		Matcher matcher = RELIABLE_ANSWER.matcher(value);
		if (!matcher.matches())
			return "";
		int confidence;
		try {
			confidence = Integer.parseInt(matcher.group(1));
		} catch (NumberFormatException ignored) {
			return "";
		}
		// Only 95 to 100 is accepted. Three-digit values such as 150 match the pattern but are
		// refused here.
		return confidence >= MINIMUM_CONFIDENCE && confidence <= 100
				? matcher.group(2).trim() : "";
	}
}
