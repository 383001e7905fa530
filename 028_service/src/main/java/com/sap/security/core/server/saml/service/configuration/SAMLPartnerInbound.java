package com.sap.security.core.server.saml.service.configuration;

import java.util.LinkedList;
import java.util.List;

//---------------------------------------------------------------------------
/**
 * Proxy for the SAML partner inbound configuration.
 */
public class SAMLPartnerInbound extends ConfigurationProxy
{
  //-------------------------------------------------------------------------
  /**
   * Constructor.
   */
  public SAMLPartnerInbound()
  {
  }
  //-------------------------------------------------------------------------
  /**
   * Returns the field descriptors of this proxy.
   * @return The field descriptors.
   */
  public FieldDescriptor[] getFieldDescriptors()
  {
    // The descriptor names must match the constant names below, and each type must match the
    // field's Java type: boolean fields use Boolean.TYPE, not Boolean.class. A new array is built
    // on every call, so callers can change it without affecting later calls.
    FieldDescriptor[] _fieldDescriptors = {
        new FieldDescriptor(ACTIVE, Boolean.TYPE),
        new FieldDescriptor(SOURCEID, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass),
        new FieldDescriptor(PARAMETER_NAME_TARGET, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass),
        new FieldDescriptor(DESTINATION_NAME, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass)
      };
    return _fieldDescriptors;
  }
  //-------------------------------------------------------------------------
  /**
   * Checks the proxied configuration.
   */
  protected List checkInternal()
  {
    // Messages from every check are collected rather than stopping at the first failure, so one
    // pass reports all problems. An empty list means each check passed.
    List messages;
    messages = new LinkedList();
    // The target parameter name defaults to "TARGET", so this check fails only when the value has
    // been cleared explicitly.
    messages.addAll(SAMLConfiguration.checkStringFilled(_parameterNameTarget, PARAMETER_NAME_TARGET, getPath()));
    // Null is passed as the fourth argument because the inbound side has no issuer name, unlike
    // the outbound check, which passes its issuer name.
    messages.addAll(SAMLConfiguration.checkSourceID(_sourceID, SOURCEID, getPath(), null));
    // The destination name is optional and defaults to an empty string; only a null value, stored
    // through the setter, is reported.
    if (_destinationName == null) {
      messages.addAll(SAMLConfiguration.checkStringFilled(_destinationName, DESTINATION_NAME, getPath()));
    }
    return messages;
  }
  //-------------------------------------------------------------------------
  /**
   * Returns the active flag.
   * @return {@code true} if the active flag is set, {@code false} otherwise.
   */
  public boolean isActive()
  {
    // Every getter and setter locks on the same _lock object, so reads see the latest write made
    // by another thread.
    synchronized (_lock) {
      return _active;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Returns the destination name.
   * @return The destination name, or an empty string if none is configured.
   */
  public String getDestinationName()
  {
    synchronized (_lock) {
      return _destinationName;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Returns the key.
   * @return The key.
   */
  public String getKey()
  {
    synchronized (_lock) {
      return _key;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Returns the parameter name for the target.
   * @return The parameter name for the target.
   */
  public String getParameterNameTarget()
  {
    synchronized (_lock) {
      return _parameterNameTarget;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Returns the source ID.
   * @return The source ID.
   */
  public String getSourceID()
  {
    synchronized (_lock) {
      return _sourceID;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Sets the active flag.
   * @param active The active flag.
   */
  public void setActive(boolean active)
  {
    synchronized (_lock) {
      _active = active;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Sets the destination name.
   * @param destinationName The destination name.
   */
  public void setDestinationName(String destinationName)
  {
    synchronized (_lock) {
      _destinationName = destinationName;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Sets the key.
   * @param key The key to be set.
   */
  public void setKey(String key)
  {
    synchronized (_lock) {
      _key = key;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Sets the parameter name for the target.
   * @param parameterNameTarget The parameter name for the target.
   */
  public void setParameterNameTarget(String parameterNameTarget)
  {
    synchronized (_lock) {
      _parameterNameTarget = parameterNameTarget;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Sets the source ID.
   * @param sourceID The source ID.
   */
  public void setSourceID(String sourceID)
  {
    synchronized (_lock) {
      _sourceID = sourceID;
    }
  }
  //-------------------------------------------------------------------------
  // Names of the configuration fields.
  //-------------------------------------------------------------------------
  private static final String ACTIVE = "Active";
  /**
   * These strings are used both as descriptor names and in check messages. Renaming one changes
   * the stored field name.
   */
  private static final String SOURCEID = "SourceID";
  private static final String PARAMETER_NAME_TARGET = "ParameterNameTarget";
  private static final String DESTINATION_NAME = "DestinationName";
  //-------------------------------------------------------------------------
  // Members used to save the configuration.
  //-------------------------------------------------------------------------
  private String _key;
  //-------------------------------------------------------------------------
  // Values of the SAML partner inbound configuration.
  //-------------------------------------------------------------------------
  private boolean _active = true;
  /**
   * Fields default to non-null values so the checks and callers can use them without a null test,
   * unless a setter stores null.
   */
  private String _sourceID = "";
  private String _parameterNameTarget = "TARGET";
  private String _destinationName = "";
  //-------------------------------------------------------------------------
  static Class stringClass;

  /**
   * A missing class is turned into a NoClassDefFoundError, an unchecked Error, so
   * getFieldDescriptors needs no checked exception. Since java.lang.String always exists, in
   * practice this does not happen.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
//---------------------------------------------------------------------------
