/* Stand-in for the commercial Liquid XML runtime (ltxmllib12), which no registry serves: only what
 * the generated TelraNia.SiiDte classes call, written from those callers. */
package com.liquid_technologies.ltxmllib12.data;

import java.lang.reflect.Method;

import com.liquid_technologies.ltxmllib12.*;

/** A mandatory child element. */
public class ElementInfoSeqClsMnd extends ElementInfo {
	public ElementInfoSeqClsMnd(String name, String namespace, Method getter, Method setter, XmlElementType kind,
			Class<?> cls, boolean b) {
		super(null, null);
	}
}
