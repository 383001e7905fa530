/*
 * Read-only composite-data view of a key paired with default provider, group and profile names.
 * JMXDefaults implements it.
 */
package com.sap.security.core.server.vsi.service.jmx;

import java.io.Serializable;

import javax.management.openmbean.CompositeData;

public abstract interface IJMXDefaults extends CompositeData, Serializable {
	public String getKey();

	public String getprovider();

	public String getgroup();

	public String getprofile();
}
