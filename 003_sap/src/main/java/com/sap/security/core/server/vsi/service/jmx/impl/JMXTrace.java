/*
 * Holds one set of trace switches as a changeable open-MBean composite value: a key, a parent key
 * and twelve boolean flags. The flags cover error, warning and info levels and further areas such
 * as memory, threads, parameters, RFC, RFC content and JNI. Each getter reads its named item
 * through the inherited get and falls back to a default when the item is unset: true for the error
 * flag and false for every other flag. The composite type is built once from the IJMXTrace
 * interface. JMXServer's getTraceSetting casts its stored item to IJMXTrace, which this class
 * implements.
 */
package com.sap.security.core.server.vsi.service.jmx.impl;

import com.sap.jmx.modelhelper.ChangeableCompositeData;
import com.sap.jmx.modelhelper.OpenTypeFactory;
import com.sap.security.core.server.vsi.service.jmx.IJMXTrace;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;

public class JMXTrace 
  extends ChangeableCompositeData
  implements IJMXTrace {
  //--------------------------------------------------------------------------  
  static final long serialVersionUID = -3981293598655798285L;
  //--------------------------------------------------------------------------
  private static final String KEY = "Key";
  /**
   * Each constant is the item name shared by one getter and its setter; the getters test the item
   * for null before unboxing it.
   */
  private static final String PARENTKEY = "ParentKey";
  private static final String TRACE_ERROR = "TraceError";
  private static final String TRACE_WARNING = "TraceWarning";
  private static final String TRACE_INFO = "TraceInfo";
  private static final String TRACE_MEMORY = "TraceMemory";
  private static final String TRACE_VSA = "TraceVSA";
  private static final String TRACE_VSI = "TraceVSI";
  private static final String TRACE_THREAD = "TraceThread";
  private static final String TRACE_PARAMETERS = "TraceParameters";
  private static final String TRACE_VIRUS = "TraceVirus";
  private static final String TRACE_RFC = "TraceRfc";
  /**
   * The constant's name differs from its item name and from the accessors getTraceRfcContent and
   * setTraceRfcContent; only the string value is used with get and set.
   */
  private static final String TRACE_RFC_TABLE = "TraceRfcContent";
  private static final String TRACE_JNI = "TraceJNI";
  //--------------------------------------------------------------------------
  private static CompositeType myType;
  // cached interface class the composite type is built from
  static Class iJMXTraceClass;
  //--------------------------------------------------------------------------
  public JMXTrace() 
    throws OpenDataException {
  // Shares the single composite type cached in myType with every other instance built this way.
  super(getMyType());
  }
  //--------------------------------------------------------------------------
  public JMXTrace(CompositeData compositeData) 
    throws OpenDataException {
  // Takes existing composite data and leaves myType untouched.
  super(compositeData);
  }
  //--------------------------------------------------------------------------
  private static CompositeType getMyType() 
    throws OpenDataException {
 if (myType == null) {
 	// The interface class is loaded by name only while iJMXTraceClass is null and is then reused.
 	Class clazz = (iJMXTraceClass==null)?(iJMXTraceClass = loadClass("com.sap.security.core.server.vsi.service.jmx.IJMXTrace")):(iJMXTraceClass);
   CompositeType type = OpenTypeFactory.getCompositeType(clazz);
   // myType is assigned only after the type was built, so an OpenDataException leaves it null and
   // the next call retries.
   myType = type;
 }
 return myType;
  }
	//--------------------------------------------------------------------------
	public String getParentKey() {
	  // The parent key is returned without a default, as a plain string item like Key.
	  return (String)get(PARENTKEY);
	}
	public boolean getTraceError() {
	  // Error tracing is the one flag that defaults to true: when the TraceError item is unset
	  // this returns true, and only a stored false turns it off.
	  return (get(TRACE_ERROR)!=null)?((Boolean)get(TRACE_ERROR)).booleanValue():true;
	}
	//--------------------------------------------------------------------------
	public boolean getTraceInfo() {
	  // Unset info tracing reads as false, as do all the flags below.
	  return (get(TRACE_INFO)!=null)?((Boolean)get(TRACE_INFO)).booleanValue():false;
	}
	//--------------------------------------------------------------------------
	public boolean getTraceMemory() {
	  return (get(TRACE_MEMORY)!=null)?((Boolean)get(TRACE_MEMORY)).booleanValue():false;
	}
	//--------------------------------------------------------------------------
	public boolean getTraceParameters() {
	  return (get(TRACE_PARAMETERS)!=null)?((Boolean)get(TRACE_PARAMETERS)).booleanValue():false;
	}
	//--------------------------------------------------------------------------
	public boolean getTraceRfc() {
	  return (get(TRACE_RFC)!=null)?((Boolean)get(TRACE_RFC)).booleanValue():false;
	}
	//--------------------------------------------------------------------------
	public boolean getTraceRfcContent() {
	  // Reads the item named TraceRfcContent through the constant TRACE_RFC_TABLE.
	  return (get(TRACE_RFC_TABLE)!=null)?((Boolean)get(TRACE_RFC_TABLE)).booleanValue():false;
	}
	//--------------------------------------------------------------------------
	public boolean getTraceJNI() {
	  return (get(TRACE_JNI)!=null)?((Boolean)get(TRACE_JNI)).booleanValue():false;
	}
	//--------------------------------------------------------------------------
	public boolean getTraceThread() {
	  return (get(TRACE_THREAD)!=null)?((Boolean)get(TRACE_THREAD)).booleanValue():false;
	}
	//--------------------------------------------------------------------------
	public boolean getTraceVirus() {
	  return (get(TRACE_VIRUS)!=null)?((Boolean)get(TRACE_VIRUS)).booleanValue():false;
	}
	//--------------------------------------------------------------------------
	public boolean getTraceVSA() {
	  return (get(TRACE_VSA)!=null)?((Boolean)get(TRACE_VSA)).booleanValue():false;
	}
	//--------------------------------------------------------------------------
	public boolean getTraceVSI() {
	  return (get(TRACE_VSI)!=null)?((Boolean)get(TRACE_VSI)).booleanValue():false;
	}
	//--------------------------------------------------------------------------
	public boolean getTraceWarning() {
	  // Warning tracing also defaults to false, so with no flag items set only error tracing
	  // reports on.
	  return (get(TRACE_WARNING)!=null)?((Boolean)get(TRACE_WARNING)).booleanValue():false;
	}
	//--------------------------------------------------------------------------
	public void setParentKey(String key) {
	  set(PARENTKEY, key);
	}
	//--------------------------------------------------------------------------
	public void setTraceError(boolean traceError) {
	  set(TRACE_ERROR, new Boolean(traceError));
	}
	//--------------------------------------------------------------------------
	public void setTraceInfo(boolean traceInfo) {
	  set(TRACE_INFO, new Boolean(traceInfo));
	}
	//--------------------------------------------------------------------------
	public void setTraceMemory(boolean traceMemory) {
	  set(TRACE_MEMORY, new Boolean(traceMemory));
	}
	//--------------------------------------------------------------------------
	public void setTraceParameters(boolean traceParameters) {
	  set(TRACE_PARAMETERS, new Boolean(traceParameters));
	}
	//--------------------------------------------------------------------------
	public void setTraceRfc(boolean traceRfc) {
	  set(TRACE_RFC, new Boolean(traceRfc));
	}
	//--------------------------------------------------------------------------
	public void setTraceRfcContent(boolean traceRfcTable) {
	  set(TRACE_RFC_TABLE, new Boolean(traceRfcTable));
	}
	//--------------------------------------------------------------------------
	public void setTraceJNI(boolean traceJNI) {
	  set(TRACE_JNI, new Boolean(traceJNI));
	}
	//--------------------------------------------------------------------------
	public void setTraceThread(boolean traceThread) {
	  set(TRACE_THREAD, new Boolean(traceThread));
	}
	//--------------------------------------------------------------------------
	public void setTraceVirus(boolean traceVirus) {
	  set(TRACE_VIRUS, new Boolean(traceVirus));
	}
	//--------------------------------------------------------------------------
	public void setTraceVSA(boolean traceVSA) {
	  set(TRACE_VSA, new Boolean(traceVSA));
	}
	//--------------------------------------------------------------------------
	public void setTraceVSI(boolean traceVSI) {
	  set(TRACE_VSI, new Boolean(traceVSI));
	}
	//--------------------------------------------------------------------------
	public void setTraceWarning(boolean traceWarning) {
	  set(TRACE_WARNING, new Boolean(traceWarning));
	}
	/**
	 * There is no default for the key, unlike the flags; the stored string is returned as is.
	 */
	public String getKey() {
	  return ((String)get(KEY));
	}

	public void setKey(String key) {
	  set(KEY, key);
	}
	/**
	 * Wraps ClassNotFoundException in NoClassDefFoundError, keeping only the message, so the
	 * failure escapes getMyType unchecked.
	 */
	static Class loadClass(String clazzName) {
		try {
			return Class.forName(clazzName);
		} catch (ClassNotFoundException err) {
			throw new NoClassDefFoundError(err.getMessage());
		}
	}
}
