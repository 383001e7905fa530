/*
 * One step of a profile, linked to its owner through the parent key.
 */
package com.sap.security.core.server.vsi.service.jmx;

import java.io.Serializable;

import javax.management.openmbean.CompositeData;

public abstract interface IJMXProfileEntry extends CompositeData, Serializable {
	/**
	 * Codes that getProfileEntryType can be compared against, one for each kind of entry the step
	 * may name.
	 */
	public static final int ENTRY_TYP_GROUP = 0;

	public static final int ENTRY_TYP_PROFILE = 1;

	public abstract String getKey();

	public abstract String getParentKey();

	public abstract int getProfileEntryType();

	public abstract String getProfileEntryValue();
}
