/* Stand-in for the commercial Liquid XML runtime (ltxmllib12), which no registry serves: only what
 * the generated TelraNia.SiiDte classes call, written from those callers. */
package com.liquid_technologies.ltxmllib12.data;

import java.lang.reflect.Method;

import com.liquid_technologies.ltxmllib12.*;

/** A repeating child element, reached through its collection getter. */
public class ElementInfoSeqClsCol extends ElementInfo {
	public ElementInfoSeqClsCol(String name, String namespace, Method getter, XmlElementType kind) {
		super(null, null);
	}
}
