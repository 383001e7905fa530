/*
 * Exposes the configuration as a small file store, so callers can read, write, delete and list
 * named files that are really kept by the configuration object. One name, "sapum.properties", is a
 * pseudo file and is never stored as a file. Writing it parses the stream as properties and saves
 * them as configuration properties. Reading it renders the admin property set as sorted, escaped
 * properties text in UTF-8. Every other name is passed straight to the configuration's config-file
 * storage, and failures are traced and rethrown as IOException carrying only the cause's message.
 */
package com.sap.security.core.util.imp;

import com.sap.security.api.UMException;
import com.sap.security.api.util.IUMFileIO;
import com.sap.security.core.util.PropertiesUTF8;
import com.sap.security.core.util.config.IUMConfigFull;
import com.sap.security.core.util.config.UMConfigurationException;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessControlException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class WrappingFileIO implements IUMFileIO {

  /**
   * The class object is cached in wrappingFileIOClass and resolved by name on first use. Because
   * that field has no initializer, the value stored here is not reset later in static
   * initialization.
   */
  private final static Location _loc = Location.getLocation(
    WrappingFileIO.wrappingFileIOClass == null
      ? (WrappingFileIO.wrappingFileIOClass = loadClass("com.sap.security.core.util.imp.WrappingFileIO"))
      : WrappingFileIO.wrappingFileIOClass);

  private final static String PSEUDO_PROPERTIES_FILE = "sapum.properties";

  /**
   * Shared by all instances and passed as the secure set when the pseudo file is written, so that
   * path never supplies secure properties; nothing here adds to it.
   */
  private final static Properties EMPTY_PROPERTIES = new Properties();

  IUMConfigFull _configuration;

  public WrappingFileIO(IUMConfigFull configuration) {
    _configuration = configuration;
  }

  public void writeFile(String fileName, InputStream dataStream) throws java.io.IOException {
    final String method = "writeFile(String, InputStream)";
    // The match is exact and case-sensitive, so "SAPUM.properties" goes to ordinary file storage.
    if (PSEUDO_PROPERTIES_FILE.equals(fileName)) {
      PropertiesUTF8 customProps = new PropertiesUTF8();
      customProps.load(dataStream);
      try {
        // Every parsed entry is handed over as non-secure, unlike writeConfiguration, which sorts
        // entries by isPropertySecure.
        _configuration.setProperties(customProps, EMPTY_PROPERTIES);
      } catch (UMConfigurationException e) {
        _loc.traceThrowableT(Severity.ERROR, method, "Could not write pseudo file \"{0}\" to UME properties.", new Object[] {PSEUDO_PROPERTIES_FILE}, e);
        // Only the message survives in the IOException; the stack trace of the cause is kept in
        // the trace alone.
        throw new IOException(e.getMessage());
      }
      return;
    }

    try {
      // The whole stream is buffered into memory before the configuration sees any of it.
      byte[] data = Util.readInputStreamToBytes(dataStream);
      _configuration.writeConfigFile(fileName, data);
    } catch (Exception e) {
      _loc.traceThrowableT(Severity.ERROR, method, "Could not write UME configuration file \"{0}\".", new Object[] {fileName}, e);
      throw new IOException(e.getMessage());
    }
  }

  public void deleteFile(String fileName) throws java.io.IOException {
    final String method = "deleteFile(String)";
    try {
      _configuration.deleteConfigFile(fileName);
    } catch (Exception e) {
      _loc.traceThrowableT(Severity.ERROR, method, "Could not delete UME configuration file \"{0}\".", new Object[] {fileName}, e);
      throw new IOException(e.getMessage());
    }
  }

  public InputStream readFile(String fileName) throws java.io.IOException {

    final String method = "readFile(String)";

    // Only the empty name is rejected here; a null name does not match the pseudo name and is
    // passed on to readConfigFile.
    if ("".equals(fileName)) {
      throw new IOException("Invalid file name: empty string");
    }

    if (PSEUDO_PROPERTIES_FILE.equals(fileName)) {
      // this pseudo file corresponds with the writeFile(String, InputStream) method
      Properties properties;
      try {
        properties = _configuration.getAllPropertiesAdmin();
      } catch (UMConfigurationException e) {
        _loc.traceThrowableT(Severity.ERROR, method, "Could not retrieve UME properties for generation of the pseudo properties file \"{0}\".", new Object[] {PSEUDO_PROPERTIES_FILE}, e);
        throw new IOException("Could not retrieve properties for generation of pseudo properties file: " + e.getMessage());
      }
      Set propertyNamesSet = properties.keySet();
      // toArray into a String[] requires every key to be a String.
      String[] propertyNames = (String[]) propertyNamesSet.toArray(new String[propertyNamesSet.size()]);
      // Sorting gives a stable line order, so two reads of unchanged properties differ only in the
      // date line.
      Arrays.sort(propertyNames);
      StringBuffer buffer = new StringBuffer(32*1024);
      final String NEWLINE = System.getProperty("line.separator");
      // The first line starts with "#", so it is read back as a comment and does not become a
      // property.
      buffer.append("#").append(new java.util.Date().toString()).append(" ").append(NEWLINE);
      for (int i=0; i<propertyNames.length; i++) {
        String currentPropertyName = propertyNames[i];
        String currentPropertyValue = properties.getProperty(currentPropertyName);
        StringBuffer escapedNameBuffer = new StringBuffer(currentPropertyName.length());
        for (int j=0; j<currentPropertyName.length(); j++) {
          char currentChar = currentPropertyName.charAt(j);
          // Only these three separators are escaped in names, so a name "a b" is written as "a\ b"
          // and reads back as one key.
          if (currentChar == ':' || currentChar == '=' || currentChar == ' ') {
            escapedNameBuffer.append('\\');
          }
          escapedNameBuffer.append(currentChar);
        }
        String currentPropertyNameEscaped = escapedNameBuffer.toString();
        StringBuffer escapedValueBuffer = new StringBuffer(currentPropertyValue.length());
        // Only spaces before the first non-space character are escaped, because a properties
        // loader drops leading blanks of a value. For example, "  x y" becomes "\ \ x y", and the
        // inner space stays plain.
        boolean leadingspace = true;
        for (int j=0; j<currentPropertyValue.length(); j++) {
          char currentChar = currentPropertyValue.charAt(j);
          if (currentChar == '\t') {
            escapedValueBuffer.append("\\t");
          } else if (currentChar == '\n') {
            escapedValueBuffer.append("\\n");
          } else if (currentChar == '\r') {
            escapedValueBuffer.append("\\r");
          } else if (currentChar == '\\') {
            escapedValueBuffer.append("\\\\");
          } else if (currentChar == ' ' && leadingspace) {
            escapedValueBuffer.append("\\ ");
          } else if (currentChar == '#' || currentChar == '!' || currentChar == ':' || currentChar == '=') {
            escapedValueBuffer.append("\\").append(currentChar);
          } else {
            escapedValueBuffer.append(currentChar);
          }
          if (currentChar != ' ') {
            leadingspace = false;
          }
        }
        String currentPropertyValueEscaped = escapedValueBuffer.toString();
        // Each entry is followed by two line separators, which leaves a blank line between
        // entries.
        buffer.append(currentPropertyNameEscaped)
              .append("=")
              .append(currentPropertyValueEscaped)
              .append(NEWLINE)
              .append(NEWLINE);
      }
      return new ByteArrayInputStream(buffer.toString().getBytes("UTF-8"));
    }

    try {
      return _configuration.readConfigFile(fileName);
    } catch (Exception e) {
      _loc.traceThrowableT(Severity.ERROR, method, "Could not read UME configuration file \"{0}\".", new Object[] {fileName}, e);
      throw new IOException(e.getMessage());
    }

  }

  public String[] getFiles() throws java.io.IOException  {
    // Delegated directly, with no tracing or exception wrapping.
    return _configuration.getAllConfigFileNames();
  }

  public Properties readConfiguration() throws java.security.AccessControlException, UMException {
    // Uses the dynamic property view, while the pseudo file is built from getAllPropertiesAdmin.
    return _configuration.getAllPropertiesDynamic();
  }

  public void writeConfiguration(Properties properties) throws java.security.AccessControlException, UMException {
    Properties nonsecureProperties = new Properties();
    Properties secureProperties = new Properties();
    Iterator propertiesIterator = properties.entrySet().iterator();
    while (propertiesIterator.hasNext()) {
      Map.Entry currentPropertyEntry = (Map.Entry) propertiesIterator.next();
      String currentPropertyName = (String) currentPropertyEntry.getKey();
      String currentPropertyValue = (String) currentPropertyEntry.getValue();
      // Each name is classified by the configuration. For example, if isPropertySecure is true for
      // "p", then "p=x" lands in secureProperties and everything else in nonsecureProperties.
      if (_configuration.isPropertySecure(currentPropertyName)) {
        secureProperties.setProperty(currentPropertyName, currentPropertyValue);
      } else {
        nonsecureProperties.setProperty(currentPropertyName, currentPropertyValue);
      }
    }
    // Both sets are written in one call, after the split is complete.
    _configuration.setProperties(nonsecureProperties, secureProperties);
  }

  /**
   * Turns the checked ClassNotFoundException into an Error so the lookup can run inside a static
   * field initializer.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static Class wrappingFileIOClass;

}
