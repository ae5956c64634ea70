/* Stand-in for the commercial Liquid XML runtime (ltxmllib12), which no registry serves: only what
 * the generated TelraNia.SiiDte classes call, written from those callers. */
package com.liquid_technologies.ltxmllib12.data;

import java.lang.reflect.Method;

import com.liquid_technologies.ltxmllib12.*;

/** A mandatory simple-valued child and its restrictions. */
public class ElementInfoSeqPrimMnd extends ElementInfo {
	public ElementInfoSeqPrimMnd(String name, String namespace, Method getter, Method setter, Object o1, Object o2,
			ConversionType type, Object o3, WhitespaceRule whitespace, PrimitiveRestrictions restrictions) {
		super(type, restrictions);
	}
}
