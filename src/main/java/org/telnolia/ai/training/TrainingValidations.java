/*
 * Holds a scene's validation rules and stores them in one text field. With no rules it stores a
 * plain note; otherwise it stores a prefix followed by the Gson JSON of the whole object. decode
 * and encode both run validate, which checks the mode, rule count, field syntax, operator,
 * behavior and numeric expectations. failures checks the rules of one behavior against field
 * values and joins the messages of the rules that failed; matches and equal do the comparisons.
 */
package org.telnolia.ai.training;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Structured validation rules, stored as prefixed JSON in a text field. */
public final class TrainingValidations {
	/**
	 * Text without this prefix, or null, is read as a plain note.
	 */
	private static final String PREFIX = "@VALIDATIONS1:";
	/**
	 * Table.Column shaped keys that the field pattern in validate accepts.
	 */
	public static final String STANDARD_CONSUMPTION_TYPE =
			"C_DocType.IsStandardConsumption";
	public static final String DIRECT_MOVEMENT_TYPE =
			"C_DocType.IsDirectMovement";
	public static final String DISTINCT_MOVEMENT_LOCATIONS =
			"M_MovementLine.DistinctLocations";
	public String note = "";
	/**
	 * ALL needs every inspected rule to pass; ANY is satisfied by one passing rule.
	 */
	public String mode = "ALL";
	public List<Rule> rules = new ArrayList<>();

	public static final class Rule {
		public String field = "";
		public String operator = "EQ";
		public String expected = "";
		public String message = "";
		/**
		 * REQUIRE and ADVICE rules are evaluated in separate failures calls.
		 */
		public String behavior = "REQUIRE";
	}

	public static TrainingValidations decode(String value) {
		if (value == null || !value.startsWith(PREFIX)) {
			TrainingValidations legacy = new TrainingValidations();
			legacy.note = value == null ? "" : value;
			return legacy;
		}
		TrainingValidations validations = new Gson().fromJson(
			value.substring(PREFIX.length()), TrainingValidations.class);
		validations.validate();
		return validations;
	}

	/**
	 * With no rules only the note is stored, so decode reads it back as a note; the 2000-character
	 * limit also counts the prefix.
	 */
	public String encode() {
		validate();
		String result = rules.isEmpty() ? note
			: PREFIX + new Gson().toJson(this);
		if (result != null && result.length() > 2000)
			throw new IllegalArgumentException("Las validaciones superan el "
				+ "espacio disponible. Acorta los mensajes o reduce las "
				+ "condiciones.");
		return result;
	}

	/**
	 * At most 8 rules are allowed. For numeric operators, expected is parsed only to reject
	 * non-numbers; the NumberFormatException is itself an IllegalArgumentException.
	 */
	public void validate() {
		if (!"ALL".equals(mode) && !"ANY".equals(mode))
			throw new IllegalArgumentException("Selecciona Todas o Cualquiera.");
		if (rules == null || rules.size() > 8)
			throw new IllegalArgumentException("Se admiten hasta 8 validaciones "
				+ "por escena.");
		for (Rule rule : rules) {
			if (rule == null || rule.field == null
				|| !rule.field.matches(
					"[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)?"))
				throw new IllegalArgumentException(
					"Indica un campo válido, por ejemplo C_DocType_ID.");
			if (!Arrays.asList("EQ", "NE", "CONTAINS", "GT", "GE",
				"LT", "LE", "IN").contains(rule.operator))
				throw new IllegalArgumentException("Operador inválido.");
			if (rule.expected == null || rule.expected.trim().isEmpty()
				|| rule.message == null || rule.message.trim().isEmpty())
				throw new IllegalArgumentException(
					"Cada validación necesita valor esperado y mensaje.");
			if (!"REQUIRE".equals(rule.behavior)
				&& !"ADVICE".equals(rule.behavior))
				throw new IllegalArgumentException("Comportamiento inválido.");
			if (Arrays.asList("GT", "GE", "LT", "LE")
				.contains(rule.operator))
				new BigDecimal(rule.expected.trim());
		}
	}

	/**
	 * Returns an empty string when no rule has this behavior, when all rules pass, or in ANY mode
	 * once one passes. Otherwise it returns the failed messages joined by a middle dot. Example:
	 * in ALL mode with two REQUIRE rules of which one fails, only that rule's message is returned.
	 */
	public String failures(Map<String, Object> values, String behavior) {
		List<String> messages = new ArrayList<>();
		int inspected = 0;
		int passed = 0;
		for (Rule rule : rules) {
			if (!behavior.equals(rule.behavior)) continue;
			inspected++;
			boolean ok = matches(values.get(rule.field), rule);
			if (ok) passed++; else messages.add(rule.message);
		}
		if (inspected == 0 || "ANY".equals(mode) && passed > 0)
			return "";
		return String.join(" · ", messages);
	}

	/**
	 * A missing value never matches, even for NE. IN splits expected on semicolons, so 1;2;3
	 * matches 2.0. A non-numeric side makes GT to LE false.
	 */
	public static boolean matches(Object value, Rule rule) {
		if (value == null) return false;
		String actual = value.toString().trim();
		String expected = rule.expected.trim();
		switch (rule.operator) {
			case "EQ":
				return equal(actual, expected);
			case "NE":
				return !equal(actual, expected);
			case "CONTAINS":
				return actual.toLowerCase(Locale.ROOT)
					.contains(expected.toLowerCase(Locale.ROOT));
			case "IN":
				for (String candidate : expected.split(";"))
					if (equal(actual, candidate.trim()))
						return true;
				return false;
			default:
				try {
					int compare = new BigDecimal(actual)
						.compareTo(new BigDecimal(expected));
					return "GT".equals(rule.operator) ? compare > 0
						: "GE".equals(rule.operator) ? compare >= 0
						: "LT".equals(rule.operator) ? compare < 0
						: "LE".equals(rule.operator) && compare <= 0;
				} catch (NumberFormatException notNumber) {
					return false;
				}
		}
	}

	/**
	 * Numbers compare by value, so 5 equals 5.00; when either side is not numeric the comparison
	 * falls back to case-insensitive text.
	 */
	private static boolean equal(String actual, String expected) {
		try {
			return new BigDecimal(actual)
				.compareTo(new BigDecimal(expected)) == 0;
		} catch (NumberFormatException notNumber) {
			return actual.equalsIgnoreCase(expected);
		}
	}
}
