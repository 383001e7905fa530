/*
 * Read-only contract for an adapter's configuration and status as JMX open composite data that can
 * also be serialized. JMXAdapter implements it and passes this interface to OpenTypeFactory to
 * obtain its CompositeType.
 */
package com.sap.security.core.server.vsi.service.jmx;

import java.io.Serializable;

import javax.management.openmbean.CompositeData;

public abstract interface IJMXAdapter extends CompositeData, Serializable {
	public abstract String getKey();

	public abstract boolean getActive();

	public abstract boolean getAvailable();

	public abstract String getDescription();

	public abstract String getGroup();

	public abstract String getAdapterPath();

	public abstract int getPoolMaxInstances();

	public abstract int getPoolInstanceTimeOut();

	public abstract int getReInitTime();

	public abstract IJMXParameter[] getParameters();

	public abstract IJMXTrace getTraceSetting();

	public abstract String getLastError();
}
