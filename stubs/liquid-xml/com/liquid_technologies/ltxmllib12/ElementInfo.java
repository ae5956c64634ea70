/* Stand-in for the commercial Liquid XML runtime (ltxmllib12), which no registry serves: only what
 * the generated TelraNia.SiiDte classes call, written from those callers. */
package com.liquid_technologies.ltxmllib12;

import com.liquid_technologies.ltxmllib12.exceptions.LtException;

/** One child entry of a generated class; a simple-valued entry holds its restrictions. */
public abstract class ElementInfo {
	private final ConversionType type;
	private final PrimitiveRestrictions restrictions;

	protected ElementInfo(ConversionType type, PrimitiveRestrictions restrictions) {
		this.type = type;
		this.restrictions = restrictions;
	}

	/** Throws LtInvalidValueException when the value breaks this entry's restrictions. */
	public void checkRestriction(Object value) throws LtException {
		if (restrictions != null)
			restrictions.check(value, type);
	}
}
