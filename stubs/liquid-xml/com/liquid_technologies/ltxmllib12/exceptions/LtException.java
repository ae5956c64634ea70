/* Stand-in for the commercial Liquid XML runtime (ltxmllib12), which no registry serves: only what
 * the generated TelraNia.SiiDte classes call, written from those callers. */
package com.liquid_technologies.ltxmllib12.exceptions;

/** Base of the runtime's checked exceptions. */
public class LtException extends Exception {
	public LtException(String message) {
		super(message);
	}
}
