// Stand-in for the application server engine: the property sheet of a configuration, entries
// with a default value, a custom value and a description.
package com.sap.engine.frame.core.configuration.addons;

import com.sap.engine.frame.core.configuration.ConfigurationException;

import java.util.Map;
import java.util.Properties;

public interface PropertySheet {

  public PropertyEntry getPropertyEntry(String name) throws ConfigurationException;

  public PropertyEntry[] getAllPropertyEntries() throws ConfigurationException;

  public PropertyEntry createPropertyEntry(String name, Object defaultValue, String description)
      throws ConfigurationException;

  /**
   * Creates an entry for each property, the property's value as default and its name as
   * description.
   */
  public void createPropertyEntries(Properties properties) throws ConfigurationException;

  public void deletePropertyEntry(String name) throws ConfigurationException;

  public void deleteAllPropertyEntries() throws ConfigurationException;

  /**
   * Entry names and their values (custom, else default).
   */
  public Properties getProperties() throws ConfigurationException;

  /**
   * As getProperties(), as a map.
   */
  public Map getPropertyMap() throws ConfigurationException;

  /**
   * Drops every custom value, so each entry has its default again.
   */
  public void restoreDefaults() throws ConfigurationException;
}
