/* Stand-in for the commercial Liquid XML runtime (ltxmllib12), which no registry serves: only what
 * the generated TelraNia.SiiDte classes call, written from those callers. */
package com.liquid_technologies.ltxmllib12.exceptions;

/** A value that breaks its schema type or restriction. */
public class LtInvalidValueException extends LtException {
	public LtInvalidValueException(String message) {
		super(message);
	}
}
