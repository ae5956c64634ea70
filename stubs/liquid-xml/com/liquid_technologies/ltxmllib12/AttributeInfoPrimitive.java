/* Stand-in for the commercial Liquid XML runtime (ltxmllib12), which no registry serves: only what
 * the generated TelraNia.SiiDte classes call, written from those callers. */
package com.liquid_technologies.ltxmllib12;

import java.lang.reflect.Method;

import com.liquid_technologies.ltxmllib12.exceptions.LtException;

/** A simple-valued attribute and its restrictions. */
public class AttributeInfoPrimitive extends AttributeInfo {
	private final ConversionType type;
	private final PrimitiveRestrictions restrictions;

	public AttributeInfoPrimitive(String name, String namespace, Method getter, Method setter, ConversionType type,
			Object unused, WhitespaceRule whitespace, PrimitiveRestrictions restrictions, Object unused2) {
		this.type = type;
		this.restrictions = restrictions;
	}

	/** Throws LtInvalidValueException when the value breaks this attribute's restrictions. */
	public void checkRestriction(String value) throws LtException {
		restrictions.check(value, type);
	}
}
