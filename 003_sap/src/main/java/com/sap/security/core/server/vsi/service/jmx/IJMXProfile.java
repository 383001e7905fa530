/*
 * Read-only composite-data view of a profile: flags, description, a reference profile with linkage
 * settings, its steps as IJMXProfileEntry items, parameters and last error.
 */
package com.sap.security.core.server.vsi.service.jmx;

import java.io.Serializable;

import javax.management.openmbean.CompositeData;

public abstract interface IJMXProfile extends CompositeData, Serializable {
	public abstract String getKey();

	public abstract boolean getActive();

	public abstract String getDescription();

	public abstract String getReferenceProfile();

	public abstract int getProfileLinkage();

	public abstract boolean getExceptionOnResult();

	public abstract boolean getUseReference();

	/**
	 * Each step is a nested IJMXProfileEntry composite whose kind is given by that interface's
	 * entry-type codes.
	 */
	public abstract IJMXProfileEntry[] getProfileSteps();

	public abstract IJMXParameter[] getParameters();

	public abstract boolean getAvailable();

	public abstract String getLastError();
}
