/* Stand-in for the commercial Liquid XML runtime (ltxmllib12), which no registry serves: only what
 * the generated TelraNia.SiiDte classes call, written from those callers. */
package com.liquid_technologies.ltxmllib12;

/** Base of every bound element: it carries the element's name, which a parent may change. */
public abstract class XmlObjectBase implements Cloneable {
	private String elementName;

	protected void setElementName(String name) {
		elementName = name;
	}

	/** Gives a child the tag its parent writes it under. */
	protected void setElementName(XmlObjectBase element, String name) {
		element.elementName = name;
	}

	/** The object that holds the element's data; a generated class is its own. */
	public XmlObjectBase getBase() {
		return this;
	}

	/** A field-by-field copy; generated classes then copy their children themselves. */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
