/* Stand-in for the commercial Liquid XML runtime (ltxmllib12), which no registry serves: only what
 * the generated TelraNia.SiiDte classes call, written from those callers. */
package com.liquid_technologies.ltxmllib12;

/** Schema type of a value; it picks how restriction bounds are compared. */
public enum ConversionType {
	type_None, type_String, type_Integer, type_Date, type_Time, type_DateTime
}
