/* Stand-in for the commercial Liquid XML runtime (ltxmllib12), which no registry serves: only what
 * the generated TelraNia.SiiDte classes call, written from those callers. */
package com.liquid_technologies.ltxmllib12.data;

import java.lang.reflect.Method;

import com.liquid_technologies.ltxmllib12.*;

/** An optional child element. */
public class ElementInfoSeqClsOpt extends ElementInfo {
	public ElementInfoSeqClsOpt(String name, String namespace, Method getter, Method setter, XmlElementType kind,
			Class<?> cls) {
		super(null, null);
	}
}
