/*
 * Composite-data view of a group, with its description, nested parameters and last error message.
 * JMXGroup implements it.
 */
package com.sap.security.core.server.vsi.service.jmx;

import java.io.Serializable;

import javax.management.openmbean.CompositeData;

public abstract interface IJMXGroup extends CompositeData, Serializable {
	public String getKey();

	public String getDescription();

	public IJMXParameter[] getParameters();

	public String getLastError();
}
