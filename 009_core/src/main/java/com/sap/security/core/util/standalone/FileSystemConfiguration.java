package com.sap.security.core.util.standalone;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.config.InternalSaveResult;
import com.sap.security.core.util.config.UMConfigurationBase;
import com.sap.security.core.util.config.UMConfigurationException;
import com.sap.security.core.util.imp.Util;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * <p><code>FileSystemConfiguration</code> stores the properties completely in a file system where user administration application has access.</p>
 * <p>This includes simple properties which are managed in <code>sapum.properties</code> and more complex properties which are stored in different
 *  files (e. g. <code>ticket_keystore</code>).</p>
 */
public class FileSystemConfiguration extends UMConfigurationBase {
 
  private static final String PROPERTIES_FILE_NAME = "sapum.properties";  

  private static final Location _loc = Location.getLocation(FileSystemConfiguration.class);

  private static final Category _cat = InternalUMFactory.CATEGORY; 

  private String _configurationPath;

  private Object _xMonitorWritePropertiesToStorage = new Object();
  private Object _xMonitorWriteConfigFileToStorage = new Object();

  /**
   * Default constructor.
   * 
   * @param configurationPath relative or full path name for configuration files
   * @throws UMConfigurationException if the configuration cannot be read
   */
  public FileSystemConfiguration(String configurationPath) throws UMConfigurationException {
    if (configurationPath == null) {
      throw new NullPointerException("The configuration path is null!");
    }
    this._configurationPath = configurationPath;
    super.initialize();
  }

  /** @see com.sap.security.core.util.config.UMConfigurationBase#readPropertiesFromStorage(boolean) {@inheritDoc} */
  protected final Properties[] readPropertiesFromStorage(boolean reset) throws UMConfigurationException {
    //just read the properties
    Properties properties = this.readAllPropertiesFromStorage();
    // A reset has no effect here, because the file is always read fresh from disk.
    return splitSecureAndNonsecureProperties(properties);
  }
  
  /** @see com.sap.security.core.util.config.UMConfigurationBase#readConfigFilesFromStorage(java.lang.String[], boolean) {@inheritDoc} */
  protected final Map readConfigFilesFromStorage(String[] fileNames, boolean reset) throws UMConfigurationException {
    String method = "readConfigFilesFromStorage(String[])";
    
    if (fileNames == null) {
      // Passing null means every plain file in the directory except ones ending in .bak. A missing
      // directory makes list return null, and that null then fails at the length check below.
      fileNames = listConfigFiles(reset); 
    }

    Map newFiles = new HashMap(fileNames.length);

    for (int i = 0; i < fileNames.length; i++) {
      String currentFileName = fileNames[i];
      // The properties file is skipped because it is handled by the property methods, not as a raw
      // config file.
      if (!currentFileName.equals(PROPERTIES_FILE_NAME)) {
        try {
          File currentFile = this.getConfigFile(currentFileName);
          // This stream is handed to Util.readInputStreamToBytes, and it is not closed in this
          // method.
          InputStream currentFileStream = new FileInputStream(currentFile);
          byte[] currentFileData = Util.readInputStreamToBytes(currentFileStream);
          newFiles.put(currentFileName, currentFileData);
        }
        catch (IOException ioex) {
          //well, not debug, not info... something is really wrong in this case.
          //this may well make the application fail what should not happen silently.
          _loc.traceThrowableT(Severity.ERROR, "readConfigFilesFromStorage(String[])", "An error occured while reading UME configuration file \"{0}\".", new Object[]{currentFileName}, ioex);
          // A single unreadable file aborts the whole read, so callers never get a partial map.
          throw new UMConfigurationException("Cannot read configuration file: " + currentFileName, ioex);
        }
      }
    }
    
    return newFiles;
  }

  /** @see com.sap.security.core.util.config.UMConfigurationBase#writePropertiesToStorage(java.util.Properties, java.util.Properties) {@inheritDoc} */
  protected InternalSaveResult writePropertiesToStorage(Properties nonsecureProperties, Properties secureProperties) throws UMConfigurationException {
    String method = "writePropertiesToStorage(Properties, boolean)";
    
    synchronized (_xMonitorWritePropertiesToStorage) {
      checkPropertiesBeforeSave(nonsecureProperties, false);
      checkPropertiesBeforeSave(secureProperties, true);

      //now get all current values in order to just overwrite the new and changed ones
      //but do not touch those which are not changed in order to prevent off-line modifications to be lost
      Properties old = this.readAllPropertiesFromStorage();

      //now add the new and changed properties
      old.putAll(nonsecureProperties);
      // Secure values are written last, so if a key appears in both sets, the secure value wins.
      // The check above rejects a mismatched flag anyway.
      old.putAll(secureProperties);
      
      OutputStream propStream = null;
      try {
        // The file is truncated as soon as it is opened. If store fails partway, the file on disk
        // may be incomplete.
        propStream = new FileOutputStream(this.getPropertiesFile());
        old.store(propStream, "UME Configuration Properties written by " + this.getClass().getName());
        return new InternalSaveResult(true, false);
      }
      catch (IOException ioex) {
        _loc.traceThrowableT(Severity.ERROR, method, "Saving UME configuration properties failed.", ioex);
        throw new UMConfigurationException("Saving properties failed", ioex);            
      } finally {
        if (propStream != null) {
          try {
            propStream.close();
          } catch (IOException e) {
            _loc.traceThrowableT(Severity.DEBUG, method, "This exception can be ignored.", e);            
          }
        }
      }
    }
    
  }

  /** @see com.sap.security.core.util.config.UMConfigurationBase#writeConfigFileToStorage(java.lang.String, byte[]) {@inheritDoc} */
  protected boolean writeConfigFileToStorage(String fileName, byte[] data) throws UMConfigurationException {
    String method = "writeConfigFileToStorage(String, byte[])";
    
    //ensure the internal properties file is not overwritten!
    if (PROPERTIES_FILE_NAME.equals(fileName)) {
      // Writing sapum.properties directly would bypass the existence checks and the secure-flag
      // checks in checkPropertiesBeforeSave.
      throw new UMConfigurationException("Writing the full properties file is not allowed. Use the setter methods for properties instead.");
    }
    
    synchronized (_xMonitorWriteConfigFileToStorage) {
      File configFile = this.getConfigFile(fileName);
      //get rid of unused files on request
      if (data == null) {
        if (configFile.delete()) {
          return true;
        }
        else {
          _cat.warningT(_loc, method, "Deleting UME configuration file \"{0}\" failed.", new Object[]{fileName});
          throw new UMConfigurationException("Deleting configuration file failed");
        }
      }
      else {
        OutputStream fileOutputStream = null;
        try {
          fileOutputStream = new FileOutputStream(configFile);
          fileOutputStream.write(data);
          return true;          
        } catch (IOException ioex) {
          _loc.traceThrowableT(Severity.ERROR, method, "Saving UME configuration file \"{0}\" failed.", new Object[]{fileName}, ioex);
          throw new UMConfigurationException("Saving configuration file failed.", ioex);            
        } finally {
          if (fileOutputStream != null) {
            try {
              fileOutputStream.close();
            } catch (IOException e) {
              _loc.traceThrowableT(Severity.DEBUG, method, "This exception can be ignored.", e);            
            }
          }
        }
      }
    }

  }

  /** @see com.sap.security.core.util.config.UMConfigurationBase#listConfigFiles(boolean) {@inheritDoc} */
  protected final String[] listConfigFiles(boolean jmx) throws UMConfigurationException{
    File configDirectory = new File(_configurationPath);
    String[] fileNames = configDirectory.list(new FilenameFilter() {
      public boolean accept(File currentDirectory, String currentFileName) {
        File currentFile = new File(currentDirectory, currentFileName);
        // Directories and files ending in .bak are excluded. The jmx flag is not used.
        return !currentFileName.endsWith(".bak") && !currentFile.isDirectory();
      }
    });

    return fileNames;
  }
  
  /**
   * <p>Checks the properties before saving them. In particular it is checked whether a property which is to be saved
   * is an existing property and whether it has the same secure flag as the method call that is used to set it.</p>   
   * <p>If any of these conditions does not apply, an error is logged and an exception is thrown.</p>
   * 
   * @param changedProperties New and/or changed property entries which should be saved
   * @param secureProperties <code>true</code> if the properties are secure ones, <code>false</code> otherwise
   * @throws UMConfigurationException The properties are not ok, so they cannot be saved
   */
  protected final void checkPropertiesBeforeSave(Properties changedProperties, boolean secureProperties) throws UMConfigurationException {
    String method = "checkPropertiesAndPrepareForSave(Properties, boolean, Properties)";

    for (Iterator it = changedProperties.entrySet().iterator(); it.hasNext();) {
      Map.Entry currentNewPropertyEntry = (Map.Entry) it.next();
      String currentPropertyName = (String) currentNewPropertyEntry.getKey();
      String currentPropertyValue = (String) currentNewPropertyEntry.getValue();
      
      //first check if the property exists at all
      if (!existsProperty(currentPropertyName, secureProperties)) {
        //error, because having old values is better than having invalid values!
        //the user interface or the server (or whoever called the application) sent 
        //a wrong or corrupted property name... 
        _cat.warningT(_loc, method, "An application tried to set a UME configuration property which does not exist. Adding new properties is not possible, so the changed configuration cannot be saved.\n" 
                                   +"Affected property: \"{0}\"\n" 
                                   +"Value to be set  : \"{1}\""
                                   , new Object[]{currentPropertyName, 
                                                  (secureProperties ? "(hidden because it is a secure property)" : currentPropertyValue)
                                                 });
        throw new UMConfigurationException("Property entry does not exist: " + currentPropertyName);
      }
      
      //now check what type of property is expected
      boolean expectedSecureProperty = isPropertySecure(currentPropertyName);
      // Saving a secure key through the non-secure path, or the other way round, is refused, so
      // each key keeps its storage category.
      if (secureProperties != expectedSecureProperty) {
        //this is an internal error, so this point should never be reached!
        _cat.warningT(_loc, method, "An application tried to set a new value for a UME configuration propertyas if it was a {0} property, but it is defined as {1}."
                                   + " This is an internal error because handling of secure and non-secure properties cannot be mixed.\n"
                                   +"The changed configuration cannot be saved.\n" 
                                   +"Affected property: \"{2}\"\n" 
                                   +"Value to be set  : \"{3}\""
                                   , new Object[]{secureProperties ? "secure" : "non-secure", 
                                                  expectedSecureProperty ? "secure" : "non-secure", 
                                                  currentPropertyName, 
                                                  (secureProperties ? "(hidden because it is a secure property)" : currentPropertyValue)
                                                 });
        throw new UMConfigurationException("The property's secure flag and the the method called to set the value do not match: " + currentPropertyName);
      }
     
      
    }  
  }
  
  private final Properties readAllPropertiesFromStorage() throws UMConfigurationException {
    String method = "readAllPropertiesFromStorage()";
    
    Properties properties = new Properties();
    InputStream in = null;
    try {
      in = new FileInputStream(this.getPropertiesFile());
      properties.load(in);
      return properties;
    }
    catch (IOException ioex) {
      _loc.traceThrowableT(Severity.ERROR, method, "Reading UME configuration properties failed.", ioex);
      throw new UMConfigurationException("Reading configuration properties failed", ioex);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          _loc.traceThrowableT(Severity.DEBUG, method, "This exception can be ignored.", e);          
        }
      }
    }
  }
  
  private final File getConfigFile(String configFileName) {
    // The name is appended as given, so a name containing separators points outside the
    // configuration directory.
    return new File(this._configurationPath + File.separator + configFileName);
  }
  
  private final File getPropertiesFile() {
    return this.getConfigFile(PROPERTIES_FILE_NAME);
  }

  /* (non-Javadoc)
   * @see com.sap.security.core.util.config.UMConfigurationBase#downloadConfiguration()
   */
  public byte[] downloadConfiguration() throws com.sap.security.core.util.config.UMConfigurationException {

    String method = "downloadConfiguration()";

    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    ZipOutputStream zipStream = new ZipOutputStream(byteStream);

    File configDirectory = new File(_configurationPath);
    // listFiles returns null if the path is not a readable directory, and that case is turned into
    // a configuration error.
    File[] configFiles = configDirectory.listFiles();

    if (configFiles == null) {
      throw new UMConfigurationException("No configuration files available!");
    }

    try {

      //add each configuration file to the ZIP... 
      for (int i = 0; i < configFiles.length; i++) {
        File currentFile = configFiles[i];
        String currentFileName = currentFile.getName();

        if (currentFile.isFile()) {
          if (_loc.beDebug()) {
            _loc.debugT(method, "Processing UME configuration file \"{0}\"...", new Object[]{currentFileName});
          }
          ZipEntry currentZipEntry = new ZipEntry(currentFileName);
          zipStream.putNextEntry(currentZipEntry);
          // Each file stream is passed to the util reader and is not closed here. Directory
          // entries are left out of the ZIP.
          InputStream currentFileStream = new FileInputStream(currentFile);
          byte[] currentFileData = Util.readInputStreamToBytes(currentFileStream);
          zipStream.write(currentFileData);
          zipStream.closeEntry();
        } else {
          if (_loc.beDebug()) {
            _loc.debugT(method, "Ignoring configuration directory entry \"{0}\" because it is not a normal file.", new Object[]{currentFileName});
          }
        }
      }

      //finish the ZIP and return it as byte[]
      zipStream.flush();
      // The zip stream has to be closed before toByteArray is called, or the ZIP's central
      // directory is missing from the result.
      zipStream.close();
      byteStream.flush();
      byteStream.close();

      return byteStream.toByteArray();

    } catch (IOException ioex) {
      throw new UMConfigurationException("Could not generate UME configuration ZIP.", ioex);
    }

  }
  
  /**
   * format is ignored. Every value is reported as global, with no instance-specific differences.
   */
  public Collection getAllPropertiesExtendedAdmin(int format) throws UMConfigurationException {
    
    //this implementation is very simplistic, but the only one we can do with the current data available.
    //the result is always as if there were no instance-specific or differing global values!
    //note that the format parameter is purely ignored!
    
    Properties nonsecure = this.getAllPropertiesAdmin();
    Properties secure = this.getAllSecurePropertiesAdmin();
    
    // Non-secure entries come first, then secure ones. Inside each group the order follows the
    // iteration order of Properties.
    List result = new ArrayList(nonsecure.size() + secure.size());
    
    for (Iterator it = nonsecure.entrySet().iterator(); it.hasNext();) {
      Map.Entry currentEntry = (Map.Entry)it.next();
      String currentKey = (String) currentEntry.getKey();
      String currentValue = (String) currentEntry.getValue();

      result.add(new SimpleProperty(currentKey, currentValue, false));
    }
    
    for (Iterator it = secure.entrySet().iterator(); it.hasNext();) {
      Map.Entry currentEntry = (Map.Entry)it.next();
      String currentKey = (String) currentEntry.getKey();
      String currentValue = (String) currentEntry.getValue();

      result.add(new SimpleProperty(currentKey, currentValue, true));
    }
    
    
    return result;
  }

}
