/*
 * Holds the settings and status of one server connection (RFC destination, gateway, connection
 * limits, timings, trace settings, parameters, locale, availability and last error) as a
 * changeable open-MBean composite value. Every accessor reads or writes one named item through the
 * inherited get and set. Integer and boolean getters return a fixed default when their item is
 * unset. The parameter and trace getters expect the stored data to implement IJMXParameter and
 * IJMXTrace. The composite type comes from the IJMXServer interface and is built once, on the
 * first no-argument construction.
 */
package com.sap.security.core.server.vsi.service.jmx.impl;

import com.sap.jmx.modelhelper.ChangeableCompositeData;
import com.sap.jmx.modelhelper.OpenTypeFactory;
import com.sap.security.core.server.vsi.service.jmx.IJMXParameter;
import com.sap.security.core.server.vsi.service.jmx.IJMXServer;
import com.sap.security.core.server.vsi.service.jmx.IJMXTrace;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;

public class JMXServer 
  extends ChangeableCompositeData
  implements IJMXServer {
  //--------------------------------------------------------------------------  
  static final long serialVersionUID = -6429100799015663260L;  
  //--------------------------------------------------------------------------
  private static final String KEY = "Key";
  private static final String ACTIVE = "Active";
  private static final String DESCRIPTION = "Description";
  private static final String GROUP = "Group";
  private static final String RFCDESTINATION = "RfcDestination";
  private static final String GWSERV = "GatewayService";
  private static final String GWHOST = "GatewayHost";
  /**
   * Constants with mixed-case names work like the upper-case ones: each is the item name that both
   * the getter and the setter of one setting pass to get and set.
   */
  private static final String MaxConnections = "MaxConnections";
  private static final String MaxWaitTime = "MaxWaitTime";
  private static final String TimeOut = "TimeOut";
  private static final String RfcTraceOn = "RfcTraceOn";
  private static final String TRACESETTING = "TraceSetting";
  private static final String ReInitTime = "ReInitTime";
  private static final String LOCALE = "Locale";
  private static final String PARAMETERS = "Parameters";
  private static final String LASTERROR = "LastError";
  private static final String VALID = "Available";
  //--------------------------------------------------------------------------
  private static CompositeType myType;
  // cached interface class the composite type is built from
  static Class iJMXServerClass;
  //--------------------------------------------------------------------------
  public JMXServer() 
    throws OpenDataException {
	// Every instance made this way shares the single composite type cached in myType.
	super(getMyType());
  }
  //--------------------------------------------------------------------------
  public JMXServer(CompositeData compositeData) 
    throws OpenDataException {
	// Does not consult myType, so it does not trigger the lazy type build.
	super(compositeData);
  }
	//--------------------------------------------------------------------------
	private static CompositeType getMyType() 
		throws OpenDataException {
	if (myType == null) {
		// Loads the IJMXServer interface by name only when the cached class is still null, then
		// keeps it in iJMXServerClass for later calls.
		Class clazz = (iJMXServerClass==null)?(iJMXServerClass = loadClass("com.sap.security.core.server.vsi.service.jmx.IJMXServer")):(iJMXServerClass);
	  // Any OpenDataException from building the type propagates to the constructor, leaving myType
	  // null so the next construction tries again.
	  CompositeType type = OpenTypeFactory.getCompositeType(clazz);
	  myType = type;
	}
	return myType;
	}
	//--------------------------------------------------------------------------
  /**
   * @return Returns the active.
   */
  public boolean getActive() {
	// An unset Active item reads as false; get is called twice, once for the null test and once
	// for the value.
	return (get(ACTIVE)!=null) ? ((Boolean)get(ACTIVE)).booleanValue(): false;
  }
  public void setActive(boolean active) {
	set(ACTIVE, new Boolean(active));
  }

	//--------------------------------------------------------------------------
	/**
	 * @return Returns the valid.
	 */
	public boolean getAvailable() {
	  return (get(VALID)!=null)?((Boolean)get(VALID)).booleanValue():false;
	}

	
	/**
	 * Sets the valid.
	 * @param valid The valid to set.
	 */
	public void setAvailable(boolean valid) {
	  set(VALID, new Boolean(valid));
	}
	//--------------------------------------------------------------------------
	/**
	 * @return Returns the description.
	 */
	public String getDescription() {
	  return ((String)get(DESCRIPTION));
	}

	//--------------------------------------------------------------------------
	public String getGatewayHost() {
	  return ((String)get(GWHOST));
	}
	public String getGatewayService() {
	  return ((String)get(GWSERV));
	}

	public String getGroup() {
	  return ((String)get(GROUP));
	}
	//--------------------------------------------------------------------------
	/**
	 * @return Returns the maxConnections.
	 */
	public int getMaxConnections() {
	  // Returns 10 when the item is unset; after setMaxConnections(5) it returns 5.
	  return (get(MaxConnections)!=null)?((Integer)get(MaxConnections)).intValue():10;
	}

	
	//--------------------------------------------------------------------------
	/**
	 * @return Returns the maxWaitTime.
	 */
	public int getMaxWaitTime() {
	  // An unset wait time reads as 30000, while an explicitly stored 0 is returned as 0, so 0 is
	  // not treated as unset.
	  return (get(MaxWaitTime)!=null)?((Integer)get(MaxWaitTime)).intValue():30000;
	}

	
	//--------------------------------------------------------------------------
	/**
	 * @return Returns the parameters.
	 * @see com.sap.security.core.server.vsi.service.jmx.IJMXServer#getParameters()
	 */
	public IJMXParameter[] getParameters() {
	  // The setter stores a CompositeData array: it is copied into an IJMXParameter array, so its
	  // elements must implement IJMXParameter.
	  Object[] value = (Object[]) get(PARAMETERS);
	  // Arrays.copyOf makes a new IJMXParameter array of the same length; an element that does not
	  // implement IJMXParameter raises ArrayStoreException, and an unset item gives null rather
	  // than an empty array.
	  return value == null ? null : java.util.Arrays.copyOf(value, value.length, IJMXParameter[].class);
	}

	//--------------------------------------------------------------------------
	public int getReInitTime() {
	  // Unlike the other integer settings with nonzero defaults, an unset re-init time reads as 0.
	  return (get(ReInitTime)!=null)?((Integer)get(ReInitTime)).intValue():0;
	}
	//--------------------------------------------------------------------------
	/**
	 * @return Returns the locale.
	 */
	public String getLocale() {
	  return ((String)get(LOCALE));
	}

	//--------------------------------------------------------------------------
	public String getRfcDestination() {
	  return ((String)get(RFCDESTINATION));
	}

	public boolean getRfcTraceOn() {
	  // The RFC trace switch defaults to false when unset.
	  return (get(RfcTraceOn)!=null)?((Boolean)get(RfcTraceOn)).booleanValue():false;
	}

	
	/**
	 * @return Returns the timeOut.
	 */
	public int getTimeOut() {
	  // An unset timeout reads as 60000, twice the default wait time.
	  return (get(TimeOut)!=null)?((Integer)get(TimeOut)).intValue():60000;
	}

	
	/**
	 * @return Returns the traceSetting.
	 */
	public IJMXTrace getTraceSetting() {
	  // The stored item is cast straight to IJMXTrace, so setTraceSetting must receive composite
	  // data that also implements IJMXTrace, such as a JMXTrace, or this cast throws
	  // ClassCastException.
	  return ((IJMXTrace)get(TRACESETTING));
	}

	//--------------------------------------------------------------------------
	public void setDescription(String description) {
	  set(DESCRIPTION, description);
	}

	public void setGatewayHost(String gateway_host) {
	  set(GWHOST, gateway_host);
	}
	public void setGatewayService(String gateway_service) {
	  set(GWSERV, gateway_service);
	}
	//--------------------------------------------------------------------------
	public void setGroup(String group) {
	  set(GROUP, group);
	}

	//--------------------------------------------------------------------------
	/**
	 * Sets the locale.
	 * @param locale The locale to set.
	 */
	public void setLocale(String locale) {
	  set(LOCALE, locale);
	}


	/**
	 * Sets the maxConnections.
	 * @param maxConnections The maxConnections to set.
	 */
	public void setMaxConnections(int maxConnections) {
	  set(MaxConnections, new Integer(maxConnections));
	}
	//--------------------------------------------------------------------------
	/**
	 * Sets the maxWaitTime.
	 * @param maxWaitTime The maxWaitTime to set.
	 */
	public void setMaxWaitTime(int maxWaitTime) {
	  set(MaxWaitTime, new Integer(maxWaitTime));
	}

	
	/**
	 * Sets the parameters.
	 * @param parameters The parameters to set.
	 */
	public void setParameters(CompositeData[] parameters) {
	  set(PARAMETERS, parameters);   
	}

	//--------------------------------------------------------------------------
	/**
	 * Sets the reInitTime.
	 * @param reInitTime The reInitTime to set.
	 */
	public void setReInitTime(int reInitTime) {
	  set(ReInitTime, new Integer(reInitTime));
	}


	/**
	 * Sets the rfcDestination.
	 * @param rfcDestination The rfcDestination to set.
	 */
	public void setRfcDestination(String rfcDestination) {
	  set(RFCDESTINATION, rfcDestination);
	}
	public void setRfcTraceOn(boolean rfcTraceOn) {
	  set(RfcTraceOn, new Boolean(rfcTraceOn));
	}
	public void setTimeOut(int timeOut) {
	  set(TimeOut, new Integer(timeOut));
	}
	public void setTraceSetting(CompositeData data) {
	  set(TRACESETTING, data);
	}
	public String getKey() {
	  return ((String)get(KEY));
	}
	public void setKey(String key) {
	  set(KEY, key);
	}
	public String getLastError() {
	  return ((String)get(LASTERROR));
	}
	public void setLastError(String lastError) {
	  set(LASTERROR, lastError);
	}
	/**
	 * Turns a missing class into NoClassDefFoundError, an unchecked error, so getMyType needs to
	 * declare only OpenDataException.
	 */
	static Class loadClass(String clazzName) {
		try {
			return Class.forName(clazzName);
		} catch (ClassNotFoundException err) {
			throw new NoClassDefFoundError(err.getMessage());
		}
	}
}
