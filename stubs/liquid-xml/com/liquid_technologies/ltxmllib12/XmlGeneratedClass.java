/* Stand-in for the commercial Liquid XML runtime (ltxmllib12), which no registry serves: only what
 * the generated TelraNia.SiiDte classes call, written from those callers. */
package com.liquid_technologies.ltxmllib12;

import java.lang.reflect.Method;

import com.liquid_technologies.ltxmllib12.exceptions.LtException;
import com.liquid_technologies.ltxmllib12.exceptions.LtInvalidStateException;
import com.liquid_technologies.ltxmllib12.exceptions.LtInvalidValueException;

/** Base of the classes generated from the schema, with their metadata tables. */
public abstract class XmlGeneratedClass extends XmlObjectBase {

	/** Resets the fields and builds the class's metadata; the constructors call it. */
	protected abstract void init();

	public abstract String getNamespace();

	public abstract String getTargetNamespace();

	protected abstract void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException;

	protected abstract ParentElementInfo getClassInfo() throws Exception;

	protected abstract ElementInfo[] getClassElementInfo() throws Exception;

	protected abstract AttributeInfo[] getClassAttributeInfo() throws Exception;

	/** The public no-argument method of the named class; fails when the name is wrong. */
	protected Method findGetterMethod(String className, String methodName) throws ReflectiveOperationException {
		return Class.forName(className).getMethod(methodName);
	}

	/** The public one-argument method of the named class, for a parameter of the named class. */
	protected Method findSetterMethod(String className, String methodName, String paramClassName)
			throws ReflectiveOperationException {
		return Class.forName(className).getMethod(methodName, Class.forName(paramClassName));
	}

	/** A mandatory child may not be set to null. */
	protected void throw_IfPropertyIsNull(Object value, String propertyName) throws LtException {
		if (value == null)
			throw new LtInvalidValueException("La propiedad " + propertyName + " es obligatoria y no puede ser nula");
	}
}
