/* Stand-in for the commercial Liquid XML runtime (ltxmllib12), which no registry serves: only what
 * the generated TelraNia.SiiDte classes call, written from those callers. */
package com.liquid_technologies.ltxmllib12.exceptions;

/** A property read while it is not set, or a collection past its maximum. */
public class LtInvalidStateException extends LtException {
	public LtInvalidStateException(String message) {
		super(message);
	}
}
