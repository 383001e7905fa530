/*
 * Holds the per-category trace switches of a scanner server entry and mirrors them in one bit
 * mask. Each setter stores its boolean and sets or clears one fixed bit in _TraceLevel, which
 * getTraceLevel returns, while the is-getters return the booleans. getFieldDescriptors lists the
 * twelve switches as boolean settings, each name matching an is/set pair here. The key and the
 * mask are left out of it.
 */
package com.sap.security.core.server.vsi.service.configuration;

import com.sap.security.core.server.vsi.api.VSIConstants;

import java.io.Serializable;

public final class VSITrace extends VSIConfigurationProxy implements VSIConstants, Serializable
{
  static final long serialVersionUID = -85785155785894405L;
  
  private  static final String TRACE_ERROR      = "TraceError";
  private  static final String TRACE_WARNING    = "TraceWarning";
  private  static final String TRACE_INFO       = "TraceInfo";
  private  static final String TRACE_MEMORY     = "TraceMemory";
  private  static final String TRACE_VSA        = "TraceVSA";
  private  static final String TRACE_VSI        = "TraceVSI";
  private  static final String TRACE_THREAD     = "TraceThread";
  private  static final String TRACE_PARAMETERS = "TraceParameters";
  private  static final String TRACE_VIRUS      = "TraceVirus";
  private  static final String TRACE_RFC        = "TraceRfc";
  private  static final String TRACE_RFC_TABLE  = "TraceRfcContent";
  private  static final String TRACE_JNI        = "TraceJNI";

  /**
   * No default; stays null until setKey is called.
   */
  private  String  _key;
  private  boolean             _TraceError           = true;
  private  boolean             _TraceWarning         = false;
  private  boolean             _TraceInfo            = false;
  private  boolean             _TraceMemory          = false;
  private  boolean             _TraceVSA             = false;
  private  boolean             _TraceVSI             = false;
  private  boolean             _TraceThread          = false;
  private  boolean             _TraceParameters      = false;
  private  boolean             _TraceVirus           = false;
  private  boolean             _TraceRfc             = false;
  private  boolean             _TraceRfcContent      = false;
  private  boolean             _TraceJNI             = false;
  /**
   * Built only by the setters: error 2, warning 4, info 8, memory 0x10, VSA 0x20, VSI 0x40, thread
   * 0x80, parameters 0x100, virus 0x200, RFC 0x800, RFC content 0x2000, JNI 0x4000. It starts at
   * 0, so the field defaults and the constructor's choice for _TraceError do not show in it until
   * the matching setter runs.
   */
  private  long                _TraceLevel           = 0;

  /**
   * 
   * @return Field descriptors
   */
  public VSIFieldDescriptor[] getFieldDescriptors() {
    // The TraceRfcContent entry uses TRACE_RFC_TABLE, whose value matches
    // isTraceRfcContent/setTraceRfcContent.
    return new VSIFieldDescriptor[] {
      new VSIFieldDescriptor(TRACE_ERROR,      boolean.class),
      new VSIFieldDescriptor(TRACE_WARNING,    boolean.class),
      new VSIFieldDescriptor(TRACE_INFO,       boolean.class),
      new VSIFieldDescriptor(TRACE_MEMORY,     boolean.class),
      new VSIFieldDescriptor(TRACE_VSA,        boolean.class),
      new VSIFieldDescriptor(TRACE_VSI,        boolean.class),
      new VSIFieldDescriptor(TRACE_THREAD,     boolean.class),
      new VSIFieldDescriptor(TRACE_PARAMETERS, boolean.class),
      new VSIFieldDescriptor(TRACE_VIRUS,      boolean.class),
      new VSIFieldDescriptor(TRACE_RFC,        boolean.class),
      new VSIFieldDescriptor(TRACE_RFC_TABLE,  boolean.class),
      new VSIFieldDescriptor(TRACE_JNI,        boolean.class)
    };
  }


  public VSITrace()
  {
    super();
    // Error tracing starts on only when VSIConfiguration reports that JNI is not used; this
    // overrides the field initializer.
    if (!VSIConfiguration.isJniUsed())
      _TraceError = true;
    else
      _TraceError = false;
  }

public boolean isTraceError() {
  return _TraceError;
}

public boolean isTraceInfo() {
  return _TraceInfo;
}

public boolean isTraceWarning() {
  return _TraceWarning;
}

public boolean isTraceRfc() {
  return _TraceRfc;
}

public boolean isTraceRfcContent() {
  return _TraceRfcContent;
}

public boolean isTraceMemory() {
  return _TraceMemory;
}

public boolean isTraceParameters() {
  return _TraceParameters;
}

public boolean isTraceThread() {
  return _TraceThread;
}

public boolean isTraceVirus() {
  return _TraceVirus;
}

public boolean isTraceVSA() {
  return _TraceVSA;
}

public boolean isTraceVSI() {
  return _TraceVSI;
}

public boolean isTraceJNI() {
  return _TraceJNI;
}

public String getKey() {
  return _key;
}

/**
 * @param string
 */
public void setKey(String string) {
  _key = string;
}

/**
 * Example: from level 0, setTraceError(true) gives 0x2, setTraceRfc(true) then gives 0x802, and
 * setTraceError(false) clears bit 2, leaving 0x800. Repeating a call leaves the mask unchanged.
 */
public void setTraceError(boolean trace_)
{
  this._TraceError = trace_;
  if (trace_)
    _TraceLevel = ( _TraceLevel | 2L);
  else
    _TraceLevel = (_TraceLevel & ~2L);
}

public void setTraceInfo(boolean trace_)
{
  this._TraceInfo = trace_;
  if (trace_)
    _TraceLevel = ( _TraceLevel | 8L);
  else
    _TraceLevel = (_TraceLevel & ~8L);
}

public void setTraceWarning(boolean trace_)
{
  this._TraceWarning = trace_;
  if (trace_)
    _TraceLevel = ( _TraceLevel | 4L);
  else
    _TraceLevel = (_TraceLevel & ~4L);
}

/**
 * @param trace_
 */
public void setTraceRfc(boolean trace_) {
  // No setter uses bits 0x400 or 0x1000, so the mask never contains them.
  this._TraceRfc = trace_;
  if (trace_)
    _TraceLevel = ( _TraceLevel | 0x800L);
  else
    _TraceLevel = (_TraceLevel & ~0x800L);
}

/**
 * @param trace_
 */
public void setTraceRfcContent(boolean trace_) {
  this._TraceRfcContent = trace_;
  if (trace_)
    _TraceLevel = ( _TraceLevel | 0x2000L);
  else
    _TraceLevel = (_TraceLevel & ~0x2000L);
}

/**
 * @param trace_
 */
public void setTraceMemory(boolean trace_) {
  this._TraceMemory = trace_;
  if (trace_)
    _TraceLevel = ( _TraceLevel | 0x10L);
  else
    _TraceLevel = (_TraceLevel & ~0x10L);
}

/**
 * @param trace_
 */
public void setTraceParameters(boolean trace_) {
  this._TraceParameters = trace_;
  if (trace_)
    _TraceLevel = ( _TraceLevel | 0x100L);
  else
    _TraceLevel = (_TraceLevel & ~0x100L);
}

/**
 * @param trace_
 */
public void setTraceThread(boolean trace_) {
  this._TraceThread = trace_;
  if (trace_)
    _TraceLevel = ( _TraceLevel | 0x80L);
  else
    _TraceLevel = (_TraceLevel & ~0x80L);
}

/**
 * @param trace_
 */
public void setTraceVirus(boolean trace_) {
  this._TraceVirus = trace_;
  if (trace_)
    _TraceLevel = ( _TraceLevel | 0x200L);
  else
    _TraceLevel = (_TraceLevel & ~0x200L);
}

/**
 * @param trace_
 */
public void setTraceVSA(boolean trace_) {
  this._TraceVSA = trace_;
  if (trace_)
    _TraceLevel = ( _TraceLevel | 0x20L);
  else
    _TraceLevel = (_TraceLevel & ~0x20L);
}

/**
 * @param trace_
 */
public void setTraceVSI(boolean trace_) {
  this._TraceVSI = trace_;
  if (trace_)
    _TraceLevel = ( _TraceLevel | 0x40L);
  else
    _TraceLevel = (_TraceLevel & ~0x40L);
}

/**
 * @param trace_
 */
public void setTraceJNI(boolean trace_) {
  this._TraceJNI = trace_;
  if (trace_)
    _TraceLevel = ( _TraceLevel | 0x4000L);
  else
    _TraceLevel = (_TraceLevel & ~0x4000L);
}

public long getTraceLevel() {
  return _TraceLevel;
}

}
