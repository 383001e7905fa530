/*
 * Mutable JMX composite data holding one adapter's configuration, built on
 * ChangeableCompositeData: each getter reads a named item with get and each setter writes it with
 * set. The no-argument constructor uses a CompositeType that is derived once from IJMXAdapter
 * through OpenTypeFactory and cached in a static field, while the second constructor hands an
 * existing CompositeData to the superclass. Numeric getters fall back to fixed defaults and
 * boolean getters to false when an item is unset. Parameters and trace settings are nested
 * composites: setters take plain CompositeData, and getters return them as the project interfaces.
 */
package com.sap.security.core.server.vsi.service.jmx.impl;

import com.sap.jmx.modelhelper.ChangeableCompositeData;
import com.sap.security.core.server.vsi.service.jmx.IJMXAdapter;
import com.sap.security.core.server.vsi.service.jmx.IJMXParameter;
import com.sap.security.core.server.vsi.service.jmx.IJMXTrace;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;

public class JMXAdapter extends ChangeableCompositeData implements IJMXAdapter {
	static final long serialVersionUID = -2642534091024565377L;

	private static final String KEY = "Key";

	private static final String ACTIVE = "Active";

	private static final String DESCRIPTION = "Description";

	private static final String GROUP = "Group";

	private static final String AdapterPath = "AdapterPath";

	private static final String PoolMaxInstances = "PoolMaxInstances";

	private static final String PoolInstanceTimeOut = "PoolInstanceTimeOut";

	private static final String ReInitTime = "ReInitTime";

	private static final String PARAMETERS = "Parameters";

	private static final String TRACESETTING = "TraceSetting";

	private static final String LASTERROR = "LastError";

	private static final String VALID = "Available";

	/**
	 * Shared by every instance made with the no-argument constructor; null until getMyType first
	 * runs.
	 */
	private static CompositeType myType = null;

	/**
	 * IJMXAdapter's Class object, loaded by name on first use and reused afterwards.
	 */
	static Class ijmxAdapterClass;

	/**
	 * Starts empty against the shared type; building that type on first use can raise
	 * OpenDataException.
	 */
	public JMXAdapter() throws OpenDataException {
		super(getMyType());
	}

	/**
	 * Wraps an existing composite value and does not touch the cached type.
	 */
	public JMXAdapter(CompositeData data) throws OpenDataException {
		super(data);
	}

	/**
	 * Reads the static field into a local, builds the type only while it is null, and returns the
	 * local, so the result is never the null initial value.
	 */
	private static CompositeType getMyType() throws OpenDataException {
		CompositeType myType = JMXAdapter.myType;
		if (myType == null) {
			// Handing the interface class to OpenTypeFactory lets the type's items follow
			// IJMXAdapter; loadClass turns a missing class into NoClassDefFoundError.
			JMXAdapter.myType = (myType = com.sap.jmx.modelhelper.OpenTypeFactory
					.getCompositeType(ijmxAdapterClass == null ? (ijmxAdapterClass = loadClass("com.sap.security.core.server.vsi.service.jmx.IJMXAdapter"))
							: ijmxAdapterClass));
		}
		return myType;
	}

	/**
	 * An unset Active item reads as false; a stored value that is not a Boolean makes the cast
	 * throw ClassCastException.
	 */
	public boolean getActive() {
		return ((ChangeableCompositeData) this).get("Active") != null ? ((Boolean) ((ChangeableCompositeData) this)
				.get("Active")).booleanValue() : false;
	}

	public void setActive(boolean active) {
		((ChangeableCompositeData) this).set("Active", new Boolean(active));
	}

	/**
	 * Same fallback as getActive, applied to the Available item.
	 */
	public boolean getAvailable() {
		return ((ChangeableCompositeData) this).get("Available") != null ? ((Boolean) ((ChangeableCompositeData) this)
				.get("Available")).booleanValue() : false;
	}

	public void setAvailable(boolean available) {
		((ChangeableCompositeData) this).set("Available", new Boolean(
				available));
	}

	public String getAdapterPath() {
		return (String) ((ChangeableCompositeData) this).get("AdapterPath");
	}

	public String getDescription() {
		return (String) ((ChangeableCompositeData) this).get("Description");
	}

	public String getGroup() {
		return (String) ((ChangeableCompositeData) this).get("Group");
	}

	public String getLastError() {
		return (String) ((ChangeableCompositeData) this).get("LastError");
	}

	public IJMXParameter[] getParameters() {
		// The setter stores a CompositeData array: it is copied into an IJMXParameter array, so its
		// elements must implement IJMXParameter.
		Object[] value = (Object[]) ((ChangeableCompositeData) this).get("Parameters");
		// Arrays.copyOf builds a fresh array of the interface type, so callers can change the
		// result without changing the stored item; an unset item stays null.
		return value == null ? null : java.util.Arrays.copyOf(value, value.length, IJMXParameter[].class);
	}

	/**
	 * Returns 3600 while the item is unset, otherwise the stored Integer.
	 */
	public int getPoolInstanceTimeOut() {
		int returnValue = 3600;
		if (((ChangeableCompositeData) this).get("PoolInstanceTimeOut") != null) {
			returnValue = ((Integer) ((ChangeableCompositeData) this)
					.get("PoolInstanceTimeOut")).intValue();
		}
		return returnValue;
	}

	/**
	 * Returns 10 while the item is unset.
	 */
	public int getPoolMaxInstances() {
		int returnValue = 10;
		if (((ChangeableCompositeData) this).get("PoolMaxInstances") != null) {
			returnValue = ((Integer) ((ChangeableCompositeData) this)
					.get("PoolMaxInstances")).intValue();
		}
		return returnValue;
	}

	/**
	 * Returns 0 while unset, so an unset item and an explicit 0 look the same to callers.
	 */
	public int getReInitTime() {
		int returnValue = 0;
		if (((ChangeableCompositeData) this).get("ReInitTime") != null) {
			returnValue = ((Integer) ((ChangeableCompositeData) this)
					.get("ReInitTime")).intValue();
		}
		return returnValue;
	}

	public void setAdapterPath(String AdapterPath) {
		((ChangeableCompositeData) this).set("AdapterPath", AdapterPath);
	}

	public void setDescription(String description) {
		((ChangeableCompositeData) this).set("Description", description);
	}

	public void setGroup(String group) {
		((ChangeableCompositeData) this).set("Group", group);
	}

	public void setLastError(String lastError) {
		((ChangeableCompositeData) this).set("LastError", lastError);
	}

	/**
	 * Stores the array as given, without checking element types; getParameters needs each element
	 * to be an IJMXParameter, such as a JMXParameter.
	 */
	public void setParameters(CompositeData[] parameters) {
		((ChangeableCompositeData) this).set("Parameters", parameters);
	}

	/**
	 * Boxed as an Integer because the getter casts the stored item back to Integer.
	 */
	public void setPoolInstanceTimeOut(int PoolInstanceTimeOut) {
		((ChangeableCompositeData) this).set("PoolInstanceTimeOut",
				new Integer(PoolInstanceTimeOut));
	}

	public void setPoolMaxInstances(int PoolMaxInstances) {
		((ChangeableCompositeData) this).set("PoolMaxInstances", new Integer(
				PoolMaxInstances));
	}

	public void setReInitTime(int ReInitTime) {
		((ChangeableCompositeData) this).set("ReInitTime", new Integer(
				ReInitTime));
	}

	/**
	 * Returns null while unset; a stored composite that does not implement IJMXTrace makes the
	 * cast throw ClassCastException.
	 */
	public IJMXTrace getTraceSetting() {
		return (IJMXTrace) ((ChangeableCompositeData) this).get("TraceSetting");
	}

	/**
	 * Accepts any CompositeData, but getTraceSetting can only return a value that implements
	 * IJMXTrace, such as a composite built for that interface.
	 */
	public void setTraceSetting(CompositeData compositeData) {
		((ChangeableCompositeData) this).set("TraceSetting", compositeData);
	}

	public String getKey() {
		return (String) ((ChangeableCompositeData) this).get("Key");
	}

	public void setKey(String key) {
		((ChangeableCompositeData) this).set("Key", key);
	}

	/**
	 * Converts the checked ClassNotFoundException into NoClassDefFoundError, so getMyType can use
	 * this inside an expression with no checked handler.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
