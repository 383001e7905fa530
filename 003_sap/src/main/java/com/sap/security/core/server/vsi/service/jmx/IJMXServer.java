/*
 * Read-only composite-data view of a server connection entry: activity and availability flags, RFC
 * destination and gateway address, pool limits and timeouts, locale, nested trace settings and
 * parameters, plus the last error.
 */
package com.sap.security.core.server.vsi.service.jmx;

import java.io.Serializable;

import javax.management.openmbean.CompositeData;

public abstract interface IJMXServer extends CompositeData, Serializable {
	public abstract boolean getAvailable();

	public abstract String getKey();

	public abstract boolean getActive();

	public abstract String getDescription();

	public abstract String getGroup();

	public abstract String getRfcDestination();

	public abstract String getGatewayService();

	public abstract String getGatewayHost();

	public abstract int getMaxConnections();

	public abstract int getMaxWaitTime();

	public abstract int getTimeOut();

	public abstract boolean getRfcTraceOn();

	/**
	 * Trace levels come as a nested IJMXTrace composite rather than as flat items of this type.
	 */
	public abstract IJMXTrace getTraceSetting();

	public abstract int getReInitTime();

	public abstract String getLocale();

	public abstract IJMXParameter[] getParameters();

	public abstract String getLastError();
}
