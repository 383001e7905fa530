// Stand-in for the application server engine: one configuration (a node of the configuration
// manager's tree) with its config entries, property sheet, file entries and sub-configurations.
package com.sap.engine.frame.core.configuration;

import com.sap.engine.frame.core.configuration.addons.PropertySheet;

import java.io.InputStream;
import java.util.Map;

public interface Configuration {

  public static final int READ_ACCESS = 0;

  public static final int WRITE_ACCESS = 1;

  /** Type of a plain configuration. */
  public static final int CONFIG_TYPE_STANDARD = 0;

  /** Type of a configuration that holds a property sheet. */
  public static final int CONFIG_TYPE_PROPERTYSHEET = 1;

  public String getPath();

  public String getName();

  /**
   * The configuration as opened through the handler that this one was reached from.
   */
  public Configuration getOpenRoot();

  public Configuration getSubConfiguration(String relativePath) throws ConfigurationException;

  public Configuration createSubConfiguration(String name) throws ConfigurationException;

  public Configuration createSubConfiguration(String name, int type) throws ConfigurationException;

  public boolean existsSubConfiguration(String name) throws ConfigurationException;

  /**
   * Sub-configuration names mapped to the sub-configurations.
   */
  public Map getAllSubConfigurations() throws ConfigurationException;

  public String[] getAllSubConfigurationNames() throws ConfigurationException;

  public ConfigMetaData[] getAllSubConfigurationMetaData() throws ConfigurationException;

  public void deleteConfiguration() throws ConfigurationException;

  public void deleteSubConfigurations(String[] names) throws ConfigurationException;

  public void deleteAllSubConfigurations() throws ConfigurationException;

  public void addConfigEntry(String name, Object value) throws ConfigurationException;

  /**
   * Adds each entry of the map (names to values).
   */
  public void addConfigEntries(Map entries) throws ConfigurationException;

  public void modifyConfigEntry(String name, Object value) throws ConfigurationException;

  /**
   * Sets each entry of the map, adding the missing ones.
   */
  public void modifyConfigEntries(Map entries) throws ConfigurationException;

  /**
   * As modifyConfigEntry(name, value), adding the entry when create is true and it is missing.
   */
  public void modifyConfigEntry(String name, Object value, boolean create)
      throws ConfigurationException;

  public Object getConfigEntry(String name) throws ConfigurationException;

  public boolean existsConfigEntry(String name) throws ConfigurationException;

  public void deleteConfigEntry(String name) throws ConfigurationException;

  public void deleteAllConfigEntries() throws ConfigurationException;

  /**
   * Entry names mapped to values.
   */
  public Map getAllConfigEntries() throws ConfigurationException;

  public PropertySheet getPropertySheetInterface() throws ConfigurationException;

  public void addFileAsStream(String name, InputStream content) throws ConfigurationException;

  public void updateFileAsStream(String name, InputStream content) throws ConfigurationException;

  public InputStream getFile(String name) throws ConfigurationException;

  public boolean existsFile(String name) throws ConfigurationException;

  /**
   * File names mapped to their content as InputStream.
   */
  public Map getAllFileEntries() throws ConfigurationException;

  /**
   * False once the configuration is closed or no longer exists.
   */
  public boolean isValid();

  public void close() throws ConfigurationException;
}
