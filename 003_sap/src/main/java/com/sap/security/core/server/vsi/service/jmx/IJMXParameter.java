/*
 * Composite-data view of one typed parameter of a parent entry. JMXParameter implements it and
 * checks values against the type.
 */
package com.sap.security.core.server.vsi.service.jmx;

import java.io.Serializable;

import javax.management.openmbean.CompositeData;

public abstract interface IJMXParameter extends CompositeData, Serializable {
	public String getParentKey();

	public String getName();

	public String getType();

	public String getValue();

	public String getKey();

	public boolean getValid();
}
