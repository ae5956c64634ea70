/* Stand-in for the commercial Liquid XML runtime (ltxmllib12), which no registry serves: only what
 * the generated TelraNia.SiiDte classes call, written from those callers. */
package com.liquid_technologies.ltxmllib12;

/** Describes a generated class's own element; nothing in the stand-in reads it. */
public class ParentElementInfo {
	public ParentElementInfo(XmlElementGroupType group, XmlElementType kind, String name, String namespace,
			boolean b1, boolean b2, Object o1, Object o2, ConversionType type, Object o3, boolean b3) {
	}
}
