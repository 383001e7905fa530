/*
 * Wraps one regular file that holds a java.util.Properties set encoded as UTF-8. Each accessor
 * reads and parses the whole file again, with no caching, so each call sees the current content.
 * Storing replaces the file with exactly the given set. Callers therefore read with
 * getPropertyEntries, change the result and write it back whole, as CfgFileStorage.write does
 * under its write lock.
 */
package com.sap.security.saml2.cfg.ljsadapters.filestorage;

import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements abstraction of property sheet in file system
 *
 */
public class CfgPropertySheet {
    private static final Logger logger = LoggerFactory.getLogger(CfgPropertySheet.class); 
    /**
     * The backing file; the constructor has checked that it existed as a regular file.
     */
    private File file;

    /**
     * Constructor
     * @param file
     */
    public CfgPropertySheet(File file) throws CfgStorageException {
        // Throws unless the path is an existing regular file, so CfgNode.getPropertySheet fails
        // for absent sheets.
        if (file.exists() && file.isFile()) {
            this.file = file;
        } else {
            throw new CfgStorageException("Property sheet specified with file: " + file + " does not exist");
        }
    }

    
    /**
     * Loading through a UTF-8 Reader decodes the file as UTF-8 rather than the ISO-8859-1 that
     * Properties.load(InputStream) assumes. Any read failure becomes a CfgStorageException, while
     * a failure to close is only logged.
     */
    private Properties read(File file) throws CfgStorageException {
        Properties result = new Properties();
        
        Reader reader = null;
        
        try {
            reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            result.load(reader);
            
            return result;
        } catch (Exception e) {
            throw new CfgStorageException("Could not read the properties from property sheet file: " + file, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    if(logger.isWarnEnabled()) {
                        logger.warn("Could not close configuration file: {}", file, e);
                    }
                }
            }
        }
    }

    /**
     * returns all properties
     * @return
     */
    public Properties getPropertyEntries() throws CfgStorageException {
        return read(file);
    }

    /**
     * returns all property names
     * @return
     */
    public String[] getAllPropertyEntryNames() throws CfgStorageException {
        // Key order follows the Properties hash table, so it is not sorted.
        Set<Object> keys = read(file).keySet();
        String[] result = keys.toArray(new String[keys.size()]);
        return result;
    }

    /**
     * Stores all properties
     * @param properties
     * @param comments
     * @throws CfgStorageException
     */
    public void storePropertyEntries(Properties properties, String comments) throws CfgStorageException {
        Writer writer = null;
        
        try {
            // FileOutputStream truncates the file, so keys absent from the given set are lost.
            // With null comments, Properties.store writes only its date comment line before the
            // entries.
            writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            properties.store(writer, comments);
        } catch (Exception e) {
            throw new CfgStorageException("Could not store properties into property sheet file: " + file, e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    if(logger.isWarnEnabled()) {
                        logger.warn("Could not close property sheet file: " + file, e);
                    }
                }
            }
        }
    }

    /**
     * checks the property exists
     * @param name
     * @return
     * @throws CfgStorageException
     */
    public boolean existsPropertyEntry(String name) throws CfgStorageException {
        // Reads the file on each call, so a check followed by getPropertyEntry parses it twice.
        Set<Object> keys = read(file).keySet();
        return keys.contains(name);
    }

    public void deletePropertyEntry(String name) {
        //TODO implement
    }

    public void updatePropertyEntry(String name, Object value) {
        //TODO implement
    }

    /**
     * get a single property value
     * @param propName
     */
    public Object getPropertyEntry(String propName) throws CfgStorageException {        
        // Returns the String value, or null when the key is absent.
        return read(file).getProperty(propName);
    }
}
