/*
 * Mutable composite data for a group, holding its key, description, nested parameters and last
 * error, backed by ChangeableCompositeData. The no-argument constructor uses a CompositeType built
 * once from IJMXGroup through OpenTypeFactory and cached statically. The data-based constructor
 * wraps an existing composite instead. Parameters go in as any CompositeData array and come out as
 * a copied IJMXParameter array.
 */
package com.sap.security.core.server.vsi.service.jmx.impl;

import com.sap.jmx.modelhelper.ChangeableCompositeData;
import com.sap.security.core.server.vsi.service.jmx.IJMXGroup;
import com.sap.security.core.server.vsi.service.jmx.IJMXParameter;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;

public class JMXGroup extends ChangeableCompositeData implements IJMXGroup {
	static final long serialVersionUID = -5232261436507231642L;

	private static final String KEY = "Key";

	private static final String DESCRIPTION = "Description";

	private static final String PARAMETERS = "Parameters";

	private static final String LASTERROR = "LastError";

	/**
	 * Cached type; stays null until the no-argument constructor first calls getMyType.
	 */
	private static CompositeType myType = null;

	static Class ijmxGroupClass;

	public JMXGroup() throws OpenDataException {
		super(getMyType());
	}

	public JMXGroup(CompositeData data) throws OpenDataException {
		super(data);
	}

	/**
	 * Builds the type from the IJMXGroup interface on first use; later calls return the cached
	 * value.
	 */
	private static CompositeType getMyType() throws OpenDataException {
		CompositeType myType = JMXGroup.myType;
		if (myType == null) {
			JMXGroup.myType = (myType = com.sap.jmx.modelhelper.OpenTypeFactory
					.getCompositeType(ijmxGroupClass == null ? (ijmxGroupClass = loadClass("com.sap.security.core.server.vsi.service.jmx.IJMXGroup"))
							: ijmxGroupClass));
		}
		return myType;
	}

	public String getDescription() {
		return (String) ((ChangeableCompositeData) this).get("Description");
	}

	public IJMXParameter[] getParameters() {
		// The setter stores a CompositeData array: it is copied into an IJMXParameter array, so its
		// elements must implement IJMXParameter.
		Object[] value = (Object[]) ((ChangeableCompositeData) this).get("Parameters");
		// The copy is a new array, so edits to it leave the stored item intact; an unset item
		// returns null.
		return value == null ? null : java.util.Arrays.copyOf(value, value.length, IJMXParameter[].class);
	}

	public void setDescription(String description) {
		((ChangeableCompositeData) this).set("Description", description);
	}

	/**
	 * Stored as given with no element check, so a wrong element type only shows up when
	 * getParameters copies the array.
	 */
	public void setParameters(CompositeData[] parameters) {
		((ChangeableCompositeData) this).set("Parameters", parameters);
	}

	public String getKey() {
		return (String) ((ChangeableCompositeData) this).get("Key");
	}

	/**
	 * Writes only Key; unlike JMXParameter, nothing else follows it.
	 */
	public void setKey(String key) {
		((ChangeableCompositeData) this).set("Key", key);
	}

	public String getLastError() {
		return (String) ((ChangeableCompositeData) this).get("LastError");
	}

	/**
	 * Free-text error for this group, stored as given and returned unchanged by getLastError.
	 */
	public void setLastError(String lastError) {
		((ChangeableCompositeData) this).set("LastError", lastError);
	}

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, so type creation needs no checked
	 * handler.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
