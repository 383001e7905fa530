// Stand-in for the application server engine: one entry of a property sheet.
package com.sap.engine.frame.core.configuration.addons;

import com.sap.engine.frame.core.configuration.ConfigurationException;

public interface PropertyEntry {

  public String getName();

  /**
   * The custom value when one is set, else the default.
   */
  public Object getValue();

  public String getDescription();

  /**
   * Sets the custom value (the configuration must be open for write).
   */
  public void setValue(Object value) throws ConfigurationException;

  public void setDefault(Object value) throws ConfigurationException;

  /**
   * Marks the entry as secure: its value is not shown by tools.
   */
  public void setSecure(boolean secure) throws ConfigurationException;
}
