/*
 * Composite-data view of the trace switches for the entry named by getParentKey, with one boolean
 * per trace area such as errors, warnings, memory, threads, RFC calls and JNI. Adapters and
 * servers return it from getTraceSetting.
 */
package com.sap.security.core.server.vsi.service.jmx;

import java.io.Serializable;

import javax.management.openmbean.CompositeData;

public abstract interface IJMXTrace extends CompositeData, Serializable {
	public String getKey();

	public String getParentKey();

	public boolean getTraceError();

	public boolean getTraceWarning();

	public boolean getTraceInfo();

	public boolean getTraceMemory();

	public boolean getTraceVSA();

	public boolean getTraceVSI();

	public boolean getTraceThread();

	public boolean getTraceParameters();

	public boolean getTraceVirus();

	public boolean getTraceRfc();

	public boolean getTraceRfcContent();

	public boolean getTraceJNI();
}
