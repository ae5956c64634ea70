/* Stand-in for the commercial Liquid XML runtime (ltxmllib12), which no registry serves: only what
 * the generated TelraNia.SiiDte classes call, written from those callers. */
package com.liquid_technologies.ltxmllib12;

/** XSD type of a DateTime value. */
public enum DateTimeType {
	date, time, dateTime
}
