// Stand-in for the application server engine's configuration manager: a configuration as seen
// through one handler; it reads and changes the handler's view of the node at its path.
package com.sap.engine.core.configuration.impl;

import com.sap.engine.frame.core.configuration.ChangeEvent;
import com.sap.engine.frame.core.configuration.ConfigMetaData;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.NameAlreadyExistsException;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.engine.frame.core.configuration.NoWriteAccessException;
import com.sap.engine.frame.core.configuration.addons.PropertyEntry;
import com.sap.engine.frame.core.configuration.addons.PropertySheet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

class ConfigurationImpl implements Configuration, PropertySheet {

  private final HandlerImpl handler;

  private final String path;

  final boolean write;

  /** the configuration as opened, null when this one is */
  private final ConfigurationImpl openRoot;

  boolean closed;

  ConfigurationImpl(HandlerImpl handler, String path, boolean write, ConfigurationImpl openRoot) {
    this.handler = handler;
    this.path = path;
    this.write = write;
    this.openRoot = openRoot;
  }

  Node node() throws ConfigurationException {
    Node node = handler.find(path, write);
    if (node == null) {
      throw new NameNotFoundException("configuration " + path + " does not exist");
    }
    return node;
  }

  /**
   * The node, checked for write access.
   */
  private Node writable() throws ConfigurationException {
    if (!write) {
      throw new NoWriteAccessException("configuration " + path + " is open for read only");
    }
    if (((ConfigurationImpl) getOpenRoot()).closed) {
      throw new ConfigurationException("configuration " + path + " is closed");
    }
    Node node = node();
    handler.changed(path);
    return node;
  }

  public String getPath() {
    return path;
  }

  public String getName() {
    return path.substring(path.lastIndexOf('/') + 1);
  }

  public Configuration getOpenRoot() {
    return openRoot == null ? this : openRoot;
  }

  public Configuration getSubConfiguration(String relativePath) throws ConfigurationException {
    String sub = path + "/" + HandlerImpl.normalize(relativePath);
    if (handler.find(sub, write) == null) {
      throw new NameNotFoundException("configuration " + sub + " does not exist");
    }
    return new ConfigurationImpl(handler, sub, write, (ConfigurationImpl) getOpenRoot());
  }

  public Configuration createSubConfiguration(String name) throws ConfigurationException {
    return createSubConfiguration(name, CONFIG_TYPE_STANDARD);
  }

  public Configuration createSubConfiguration(String name, int type) throws ConfigurationException {
    if (name == null || name.length() == 0 || name.indexOf('/') >= 0) {
      throw new ConfigurationException("invalid configuration name \"" + name + "\"");
    }
    Node node = writable();
    if (node.children.containsKey(name)) {
      throw new NameAlreadyExistsException("configuration " + path + "/" + name + " exists already");
    }
    node.children.put(name, new Node(type));
    handler.changed(path + "/" + name, ChangeEvent.ACTION_CREATED);
    return new ConfigurationImpl(handler, path + "/" + name, write, (ConfigurationImpl) getOpenRoot());
  }

  public boolean existsSubConfiguration(String name) throws ConfigurationException {
    node();
    return handler.find(path + "/" + HandlerImpl.normalize(name), write) != null;
  }

  public Map getAllSubConfigurations() throws ConfigurationException {
    Map<String, Configuration> result = new LinkedHashMap<>();
    for (String name : node().children.keySet()) {
      result.put(name, new ConfigurationImpl(handler, path + "/" + name, write, (ConfigurationImpl) getOpenRoot()));
    }
    return result;
  }

  public String[] getAllSubConfigurationNames() throws ConfigurationException {
    return node().children.keySet().toArray(new String[0]);
  }

  public ConfigMetaData[] getAllSubConfigurationMetaData() throws ConfigurationException {
    List<ConfigMetaData> result = new ArrayList<>();
    for (Map.Entry<String, Node> e : node().children.entrySet()) {
      result.add(new ConfigMetaData(e.getKey(), e.getValue().type));
    }
    return result.toArray(new ConfigMetaData[0]);
  }

  public void deleteConfiguration() throws ConfigurationException {
    writable();
    handler.delete(path);
  }

  public void deleteSubConfigurations(String[] names) throws ConfigurationException {
    writable();
    for (int i = 0; i < names.length; i++) {
      handler.delete(path + "/" + HandlerImpl.normalize(names[i]));
    }
  }

  public void deleteAllSubConfigurations() throws ConfigurationException {
    deleteSubConfigurations(getAllSubConfigurationNames());
  }

  public void addConfigEntries(Map entries) throws ConfigurationException {
    for (Object e : entries.entrySet()) {
      addConfigEntry((String) ((Map.Entry) e).getKey(), ((Map.Entry) e).getValue());
    }
  }

  public void modifyConfigEntries(Map entries) throws ConfigurationException {
    for (Object e : entries.entrySet()) {
      modifyConfigEntry((String) ((Map.Entry) e).getKey(), ((Map.Entry) e).getValue(), true);
    }
  }

  public void addConfigEntry(String name, Object value) throws ConfigurationException {
    Node node = writable();
    if (node.entries.containsKey(name)) {
      throw new NameAlreadyExistsException("entry " + name + " exists already in " + path);
    }
    node.entries.put(name, checked(name, value));
  }

  public void modifyConfigEntry(String name, Object value) throws ConfigurationException {
    modifyConfigEntry(name, value, false);
  }

  public void modifyConfigEntry(String name, Object value, boolean create) throws ConfigurationException {
    Node node = writable();
    if (!create && !node.entries.containsKey(name)) {
      throw new NameNotFoundException("entry " + name + " does not exist in " + path);
    }
    node.entries.put(name, checked(name, value));
  }

  private Object checked(String name, Object value) throws ConfigurationException {
    if (name == null || name.length() == 0) {
      throw new ConfigurationException("entry name is empty in " + path);
    }
    if (value != null && !(value instanceof Serializable)) {
      throw new ConfigurationException("value of entry " + name + " is not serializable: " + value.getClass().getName());
    }
    return value;
  }

  public Object getConfigEntry(String name) throws ConfigurationException {
    Node node = node();
    if (!node.entries.containsKey(name)) {
      throw new NameNotFoundException("entry " + name + " does not exist in " + path);
    }
    return node.entries.get(name);
  }

  public boolean existsConfigEntry(String name) throws ConfigurationException {
    return node().entries.containsKey(name);
  }

  public void deleteConfigEntry(String name) throws ConfigurationException {
    Node node = writable();
    if (!node.entries.containsKey(name)) {
      throw new NameNotFoundException("entry " + name + " does not exist in " + path);
    }
    node.entries.remove(name);
  }

  public void deleteAllConfigEntries() throws ConfigurationException {
    writable().entries.clear();
  }

  public Map getAllConfigEntries() throws ConfigurationException {
    return new LinkedHashMap<>(node().entries);
  }

  public PropertySheet getPropertySheetInterface() throws ConfigurationException {
    node();
    return this;
  }

  public void addFileAsStream(String name, InputStream content) throws ConfigurationException {
    Node node = writable();
    if (node.files.containsKey(name)) {
      throw new NameAlreadyExistsException("file " + name + " exists already in " + path);
    }
    node.files.put(name, readAll(content));
  }

  public void updateFileAsStream(String name, InputStream content) throws ConfigurationException {
    Node node = writable();
    if (!node.files.containsKey(name)) {
      throw new NameNotFoundException("file " + name + " does not exist in " + path);
    }
    node.files.put(name, readAll(content));
  }

  private byte[] readAll(InputStream in) throws ConfigurationException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0;) {
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    } catch (IOException e) {
      throw new ConfigurationException("cannot read file content for " + path + ": " + e, e);
    }
  }

  public InputStream getFile(String name) throws ConfigurationException {
    byte[] content = node().files.get(name);
    if (content == null) {
      throw new NameNotFoundException("file " + name + " does not exist in " + path);
    }
    return new ByteArrayInputStream(content);
  }

  public boolean existsFile(String name) throws ConfigurationException {
    return node().files.containsKey(name);
  }

  public Map getAllFileEntries() throws ConfigurationException {
    Map<String, InputStream> result = new LinkedHashMap<>();
    for (Map.Entry<String, byte[]> e : node().files.entrySet()) {
      result.put(e.getKey(), new ByteArrayInputStream(e.getValue()));
    }
    return result;
  }

  public boolean isValid() {
    return !((ConfigurationImpl) getOpenRoot()).closed && handler.find(path, write) != null;
  }

  public void close() {
    handler.closeConfiguration(this);
  }

  // the property sheet of this configuration

  public PropertyEntry getPropertyEntry(String name) throws ConfigurationException {
    if (!node().properties.containsKey(name)) {
      throw new NameNotFoundException("property " + name + " does not exist in " + path);
    }
    return new Entry(name);
  }

  public PropertyEntry[] getAllPropertyEntries() throws ConfigurationException {
    String[] names = node().properties.keySet().toArray(new String[0]);
    PropertyEntry[] result = new PropertyEntry[names.length];
    for (int i = 0; i < names.length; i++) {
      result[i] = new Entry(names[i]);
    }
    return result;
  }

  public PropertyEntry createPropertyEntry(String name, Object defaultValue, String description) throws ConfigurationException {
    Node node = writable();
    if (node.properties.containsKey(name)) {
      throw new NameAlreadyExistsException("property " + name + " exists already in " + path);
    }
    node.properties.put(name, new Object[] {checked(name, defaultValue), null, description, Boolean.FALSE});
    return new Entry(name);
  }

  public void createPropertyEntries(Properties properties) throws ConfigurationException {
    for (String name : properties.stringPropertyNames()) {
      createPropertyEntry(name, properties.getProperty(name), name);
    }
  }

  public void deleteAllPropertyEntries() throws ConfigurationException {
    writable().properties.clear();
  }

  public Properties getProperties() throws ConfigurationException {
    Properties result = new Properties();
    for (Map.Entry<String, Object[]> e : node().properties.entrySet()) {
      Object value = e.getValue()[1] != null ? e.getValue()[1] : e.getValue()[0];
      if (value != null) {
        result.put(e.getKey(), value);
      }
    }
    return result;
  }

  public Map getPropertyMap() throws ConfigurationException {
    return new LinkedHashMap<>(getProperties());
  }

  public void restoreDefaults() throws ConfigurationException {
    for (Object[] data : writable().properties.values()) {
      data[1] = null;
    }
  }

  public void deletePropertyEntry(String name) throws ConfigurationException {
    if (writable().properties.remove(name) == null) {
      throw new NameNotFoundException("property " + name + " does not exist in " + path);
    }
  }

  /**
   * One property of the sheet, read live from the node.
   */
  private class Entry implements PropertyEntry {

    private final String name;

    Entry(String name) {
      this.name = name;
    }

    private Object[] data() {
      try {
        Object[] data = node().properties.get(name);
        return data == null ? new Object[4] : data;
      } catch (ConfigurationException e) {
        return new Object[4];
      }
    }

    public String getName() {
      return name;
    }

    public Object getValue() {
      Object[] data = data();
      return data[1] != null ? data[1] : data[0];
    }

    public String getDescription() {
      return (String) data()[2];
    }

    private Object[] writableData() throws ConfigurationException {
      Object[] data = writable().properties.get(name);
      if (data == null) {
        throw new NameNotFoundException("property " + name + " does not exist in " + path);
      }
      return data;
    }

    public void setValue(Object value) throws ConfigurationException {
      writableData()[1] = checked(name, value);
    }

    public void setDefault(Object value) throws ConfigurationException {
      writableData()[0] = checked(name, value);
    }

    public void setSecure(boolean secure) throws ConfigurationException {
      writableData()[3] = Boolean.valueOf(secure);
    }

    public String toString() {
      return name + "=" + (Boolean.TRUE.equals(data()[3]) ? "******" : getValue());
    }
  }
}
