/* Stand-in for the commercial Liquid XML runtime (ltxmllib12), which no registry serves: only what
 * the generated TelraNia.SiiDte classes call, written from those callers. */
package com.liquid_technologies.ltxmllib12;

import java.math.BigDecimal;
import java.util.regex.Pattern;

import com.liquid_technologies.ltxmllib12.exceptions.LtInvalidValueException;

/**
 * The XSD facets of a simple value, given as text: pattern (whole value), minLength, maxLength
 * ("-1" = none), minInclusive and maxInclusive ("" = none). The last three arguments are always
 * "", "" and "-1" in the generated classes and carry no rule here.
 */
public class PrimitiveRestrictions {
	private final Pattern pattern;
	private final int minLength;
	private final int maxLength;
	private final String minInclusive;
	private final String maxInclusive;

	public PrimitiveRestrictions(String pattern, String minLength, String maxLength, String minInclusive,
			String maxInclusive, String unused5, String unused6, String unused7) {
		this.pattern = pattern.isEmpty() ? null : Pattern.compile(pattern);
		this.minLength = Integer.parseInt(minLength);
		this.maxLength = Integer.parseInt(maxLength);
		this.minInclusive = minInclusive;
		this.maxInclusive = maxInclusive;
	}

	/**
	 * Checks a String against pattern and lengths, and a number or DateTime against the bounds, the
	 * bounds read in the schema type (a DateTime is first taken as that type).
	 */
	void check(Object value, ConversionType type) throws LtInvalidValueException {
		if (value instanceof String) {
			String s = (String) value;
			int length = s.codePointCount(0, s.length());
			if (pattern != null && !pattern.matcher(s).matches())
				throw invalid(s, "no cumple el patrón " + pattern);
			if (length < minLength)
				throw invalid(s, "tiene menos de " + minLength + " caracteres");
			if (maxLength != -1 && length > maxLength)
				throw invalid(s, "tiene más de " + maxLength + " caracteres");
		}
		if (!minInclusive.isEmpty() && compare(value, minInclusive, type) < 0)
			throw invalid(value, "es menor que " + minInclusive);
		if (!maxInclusive.isEmpty() && compare(value, maxInclusive, type) > 0)
			throw invalid(value, "es mayor que " + maxInclusive);
	}

	private static int compare(Object value, String bound, ConversionType type) throws LtInvalidValueException {
		if (value instanceof DateTime) {
			DateTimeType t = type == ConversionType.type_Date ? DateTimeType.date
					: type == ConversionType.type_Time ? DateTimeType.time : DateTimeType.dateTime;
			DateTime v = new DateTime(t);
			v.setDateTime((DateTime) value, t);
			return v.value.compareTo(new DateTime(t, bound).value);
		}
		return new BigDecimal(value.toString()).compareTo(new BigDecimal(bound));
	}

	private static LtInvalidValueException invalid(Object value, String reason) {
		return new LtInvalidValueException("El valor [" + value + "] " + reason);
	}
}
