/* Stand-in for the commercial Liquid XML runtime (ltxmllib12), which no registry serves: only what
 * the generated TelraNia.SiiDte classes call, written from those callers. */
package com.liquid_technologies.ltxmllib12;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import com.liquid_technologies.ltxmllib12.exceptions.LtInvalidValueException;

/**
 * An XSD date, time or dateTime value. A date keeps midnight as its time and a time keeps
 * 0001-01-01 as its date, so two values of one type compare on the parts that type has.
 */
public class DateTime implements Cloneable {
	private static final LocalDate NO_DATE = LocalDate.of(1, 1, 1);

	private DateTimeType type;
	LocalDateTime value = NO_DATE.atStartOfDay();

	/** The empty value of the type: 0001-01-01, 00:00:00 or 0001-01-01T00:00:00. */
	public DateTime(DateTimeType type) {
		this.type = type;
	}

	/** Reads ISO text (yyyy-MM-dd, HH:mm:ss or yyyy-MM-ddTHH:mm:ss) after collapsing its white space. */
	public DateTime(DateTimeType type, String text) throws LtInvalidValueException {
		this.type = type;
		String s = WhitespaceUtils.collapse(text);
		try {
			if (type == DateTimeType.date)
				value = LocalDate.parse(s).atStartOfDay();
			else if (type == DateTimeType.time)
				value = LocalTime.parse(s).atDate(NO_DATE);
			else
				value = LocalDateTime.parse(s);
		} catch (DateTimeParseException | NullPointerException e) {
			throw new LtInvalidValueException("Valor no válido para " + type + ": [" + text + "]");
		}
	}

	public DateTimeType getType() {
		return type;
	}

	/** Takes the other value, kept as the given type: a date drops the time, a time drops the date. */
	public void setDateTime(DateTime other, DateTimeType type) {
		this.type = type;
		if (type == DateTimeType.date)
			value = other.value.toLocalDate().atStartOfDay();
		else if (type == DateTimeType.time)
			value = other.value.toLocalTime().atDate(NO_DATE);
		else
			value = other.value;
	}

	/** The ISO text of the value in its type. */
	@Override
	public String toString() {
		return (type == DateTimeType.date ? DateTimeFormatter.ISO_LOCAL_DATE
				: type == DateTimeType.time ? DateTimeFormatter.ISO_LOCAL_TIME : DateTimeFormatter.ISO_LOCAL_DATE_TIME).format(value);
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
