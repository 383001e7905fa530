package com.sap.security.core.util.standalone;

import com.sap.security.core.util.config.IProperty;

import java.util.Map;

/**
 * <p>Basic <code>IProperty</code> implementation.</p>
 */
public class SimpleProperty implements IProperty {

  /**
   * The value is kept exactly as given, so a null name or value is stored unchanged.
   */
  private String _name, _value;
  private boolean _secure;
  

  /**
   * Default constructor for this very simple IProperty implementation.
   * 
   * @param name The name of the property
   * @param value the value for this property
   * @param secureProperty true if this is a property which may only be viewed and written securely, 
   * false for normal properties  
   */
  public SimpleProperty(String name, String value, boolean secureProperty) {
    this._name = name;
    this._value = value;
    this._secure = secureProperty;
  }
  
  /** @see com.sap.security.core.util.config.IProperty#getDefaultValue() {@inheritDoc}
   * Always returns <code>null</code>, since this is not needed for this property implementation.*/
  public String getDefaultValue() {
    // No default value is tracked, so a null here does not mean the property lacks a default.
    return null;
  }

  /** @see com.sap.security.core.util.config.IProperty#getDifferingInstanceValues() {@inheritDoc} 
   * Always returns <code>null</code>, since this is not needed for this property implementation. */
  public Map getDifferingInstanceValues() {
    return null;
  }

  /** @see com.sap.security.core.util.config.IProperty#getGlobalValue() {@inheritDoc} */
  public String getGlobalValue() {
    return this._value;
  }

  /** @see com.sap.security.core.util.config.IProperty#getName() {@inheritDoc}*/
  public String getName() {
    return this._name;
  }

  /** @see com.sap.security.core.util.config.IProperty#isOnlineModifiable() {@inheritDoc} 
   * Always returns <code>true</code>. */
  public boolean isOnlineModifiable() {
    // Always true because everything lives in one writable file, without deployment-time locks.
    return true;
  }

  /** @see com.sap.security.core.util.config.IProperty#isSecure() {@inheritDoc} */
  public boolean isSecure() {
    // This flag decides whether the value counts as a secure one. It comes only from the
    // constructor argument.
    return this._secure;
  }

}
