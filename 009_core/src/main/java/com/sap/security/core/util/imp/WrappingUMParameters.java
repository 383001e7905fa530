/*
 * Offers a read-only parameter view over an extended configuration. The constructor reads every
 * config file once into an in-memory map, and later file lookups and listings use only that
 * snapshot. Property getters call the configuration's static getters on each call. Methods that
 * would change state or decode passwords throw UnsupportedOperationException.
 */
package com.sap.security.core.util.imp;

import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.util.config.IUMConfigExtended;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class WrappingUMParameters implements IUMParameters {

  private final static Location _loc = Location.getLocation(
    WrappingUMParameters.wrappingUMParametersClass == null
      ? (WrappingUMParameters.wrappingUMParametersClass = loadClass("com.sap.security.core.util.imp.WrappingUMParameters"))
      : WrappingUMParameters.wrappingUMParametersClass);

  private IUMConfigExtended _configuration;
  // keys are file names, values are byte arrays
  private Map _configFileCache;

  public WrappingUMParameters(IUMConfigExtended configuration) {

    final String method = "WrappingUMParameters(IUMConfigExtended)";

    _configuration = configuration;
    // File names are taken once here, so files added to the configuration later are never visible
    // through this object.
    String[] configFileNames = _configuration.getAllConfigFileNames();

    _configFileCache = new HashMap(configFileNames.length);
    for (int i=0; i<configFileNames.length; i++) {
      String currentFileName = configFileNames[i];
      InputStream fileStream = null;
      try {
        fileStream = _configuration.readConfigFile(currentFileName);
        byte[] data = Util.readInputStreamToBytes(fileStream);
        _configFileCache.put(currentFileName, data);
      } catch (IOException e) {
        _loc.traceThrowableT(Severity.INFO, method, "An error occured while trying to read UME configuration file \"{0}\". Continuing with the next file.", new Object[] {currentFileName}, e);
      } finally {
        // The stream is closed in finally whether or not reading succeeded; a failure to close is
        // traced and otherwise ignored.
        if (fileStream != null) {
          try {
            fileStream.close();
          } catch (IOException e) {
            _loc.traceThrowableT(Severity.DEBUG, method, "This exception can be ignored.", e);
          }
        }
      }
    }
  }

  /**
   * This is unsupported, like getPasswordDecode, returnPasswordEncode, addFile and changeProperty:
   * this view cannot be reinitialised or changed.
   */
  public void init(Properties properties, Map configFiles) {
    throw new UnsupportedOperationException();
  }

  public String get(String property) {
    return _configuration.getStringStatic(property);
  }

  public String getPassword(String property) {
    char[] password = _configuration.getSecurePropertyStatic(property);
    if (password == null) {
      return null;
    }
    // Turns the configuration's char[] secret into a String; null means the property is absent.
    return String.valueOf(password);
  }

  public String getPasswordDecode(String property) {
    throw new UnsupportedOperationException();
  }

  public String returnPasswordEncode(String property) {
    throw new UnsupportedOperationException();
  }

  public String get(String property, String defaultValue) {
    String value = _configuration.getStringStatic(property);
    // Blank values count as missing, so a value of "   " returns defaultValue just like null does.
    if (value == null || value.trim().length() < 1) {
      return defaultValue;
    } else {
      return value;
    }
  }

  public int getNumber(String property, int defaultValue) {
    return _configuration.getIntStatic(property, defaultValue);
  }

  public boolean getBoolean(String property, boolean defaultValue) {
    return _configuration.getBooleanStatic(property, defaultValue);
  }

  public boolean getBoolean(String property) {
    return _configuration.getBooleanStatic(property, false);
  }

  public String getFile(String property, String defaultFileName) {
    String fileName = get(property, defaultFileName);
    // A relative name is resolved against the process working directory, so "x.txt" becomes that
    // directory plus "/x.txt".
    java.io.File file = new java.io.File(fileName);
    return file.getAbsolutePath();
  }

  public Properties getProperties() {
    return _configuration.getAllPropertiesStatic();
  }

  public InputStream getInputStream(String fileName) {
    // Each call wraps the same cached array in a new stream, so callers get independent read
    // positions over shared bytes.
    byte[] data = (byte[]) _configFileCache.get(fileName);
    if (data == null) {
      return null;
    } else {
      return new ByteArrayInputStream(data);
    }
  }

  public InputStream getInputStream_noTrace(String fileName) {
    // Behaves exactly like getInputStream.
    return getInputStream(fileName);
  }

  public void addFile(String fileName, byte[] data) {
    throw new UnsupportedOperationException();
  }

  public String[] listFiles() {
    Set allFileNames = _configFileCache.keySet();
    // The order comes from the HashMap and is not sorted.
    return (String[]) allFileNames.toArray(new String[allFileNames.size()]);
  }

  public void changeProperty(String property, Object value) {
    throw new UnsupportedOperationException();
  }

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static Class wrappingUMParametersClass;

}
