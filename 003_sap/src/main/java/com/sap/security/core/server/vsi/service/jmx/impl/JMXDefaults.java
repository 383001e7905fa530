/*
 * Mutable composite data that pairs a key with default provider, group and profile names, built on
 * ChangeableCompositeData. The item names are the lower-case strings that the getters here use.
 * The no-argument constructor uses a CompositeType derived once from IJMXDefaults and cached in a
 * static field. The second constructor wraps an existing composite instead. Unset items read as
 * null.
 */
package com.sap.security.core.server.vsi.service.jmx.impl;

import com.sap.jmx.modelhelper.ChangeableCompositeData;
import com.sap.security.core.server.vsi.service.jmx.IJMXDefaults;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;

public class JMXDefaults extends ChangeableCompositeData implements
		IJMXDefaults {
	static final long serialVersionUID = 6162278174703575761L;

	private static final String KEY = "Key";

	private static final String PROVIDER = "provider";

	private static final String GROUP = "group";

	private static final String PROFILE = "profile";

	/**
	 * Shared type; null until the no-argument constructor first calls getMyType.
	 */
	private static CompositeType myType = null;

	static Class ijmxDefaultsClass;

	public JMXDefaults() throws OpenDataException {
		super(getMyType());
	}

	public JMXDefaults(CompositeData data) throws OpenDataException {
		super(data);
	}

	/**
	 * Builds the type from IJMXDefaults on the first call, then returns the cached one on every
	 * later call.
	 */
	private static CompositeType getMyType() throws OpenDataException {
		CompositeType myType = JMXDefaults.myType;
		if (myType == null) {
			JMXDefaults.myType = (myType = com.sap.jmx.modelhelper.OpenTypeFactory
					.getCompositeType(ijmxDefaultsClass == null ? (ijmxDefaultsClass = loadClass("com.sap.security.core.server.vsi.service.jmx.IJMXDefaults"))
							: ijmxDefaultsClass));
		}
		return myType;
	}

	/**
	 * Each lower-case getter returns the stored String, or null while the item is unset.
	 */
	public String getprovider() {
		return (String) ((ChangeableCompositeData) this).get("provider");
	}

	public String getgroup() {
		return (String) ((ChangeableCompositeData) this).get("group");
	}

	public String getprofile() {
		return (String) ((ChangeableCompositeData) this).get("profile");
	}

	public void setprovider(String dfault) {
		((ChangeableCompositeData) this).set("provider", dfault);
	}

	public void setgroup(String group) {
		((ChangeableCompositeData) this).set("group", group);
	}

	public void setprofile(String profile) {
		((ChangeableCompositeData) this).set("profile", profile);
	}

	public String getKey() {
		return (String) ((ChangeableCompositeData) this).get("Key");
	}

	/**
	 * Writes only the Key item; the provider, group and profile items are left unchanged.
	 */
	public void setKey(String key) {
		((ChangeableCompositeData) this).set("Key", key);
	}

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError for use inside getMyType.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
