package com.sap.security.saml2.cfg.ljsadapters.filestorage;

import com.sap.security.saml2.cfg.interfaces.services.CfgStorage;
import com.sap.security.saml2.cfg.ljsadapters.SAML2LJSAdapters;
import com.sap.security.saml2.cfg.storage.CfgObject;
import com.sap.security.saml2.cfg.storage.CfgProperty;
import com.sap.security.saml2.cfg.storage.CfgPropertySetter;
import com.sap.security.saml2.cfg.storage.CfgPropertyValue;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.storage.CfgStorageUtils;
import com.sap.security.saml2.cfg.storage.StorageChangedListener;
import com.sap.security.saml2.cfg.util.CfgUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements storage of CfgObject in file system.
 * Each CfgObject is directory from file perspective
 * Each CfgPropertySheet is file from file perspective 
 *
 */
public class CfgFileStorage implements CfgStorage {

    private static final Logger     logger      = LoggerFactory.getLogger(CfgFileStorage.class);

    /**
     * The lock is fair, so a waiting writer is not starved by a steady stream of readers. All
     * public reads take the read lock and all mutations take the write lock.
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock(true);
    private final Lock readLock = rwl.readLock();
    private final Lock writeLock = rwl.writeLock();

    /**
     * This is the name of the storage subdirectory under the configuration root, not a full path.
     * It is passed as the single element of the accessor's varargs path.
     */
    private String cfgRoot;

    /**
     * Constructor
     * @param cfgRoot root directory
     */
    CfgFileStorage(String cfgRoot) {
        this.cfgRoot = cfgRoot;
    }

    /**
     * Create an anonymous property sheet
     *
     * @param prefix The common prefix of the property
     *            sheet names, such as "metadata", "importer", etc.
     * @param cfgPath the context of the storage
     * @return name of the newly created anonymous property
     *         sheet
     */
    @Override
    public String createAnonymousPropertySheet(String cfgPath, String prefix) throws CfgStorageException {
        // This is declared outside the try so the failure message can report the name. It stays
        // null if the failure happens before the name is formed.
        String psName = null;
        
        // Listing the names, choosing a new one and creating the sheet must run under one write
        // lock. Otherwise two callers could pick the same anonymous name.
        writeLock.lock();
        try {
            // Missing directories along cfgPath are created here as a side effect.
            CfgNode cfg = obtainWriteableConfiguration(cfgPath);
            List<String> names = cfg.getAllPropertySheetNames();
            psName = CfgStorageUtils.formNewAnonymousName(prefix, names);
            cfg.createPropertySheet(psName);
        } catch (Exception e) {
            // The cause is not chained here, so only this message reaches the caller.
            throw new CfgStorageException("Could not create anonymous property sheet with name: " + psName + " under path: " + cfgPath);
        } finally {
            writeLock.unlock();
        }
        
        return psName;    
    }

    /**
     * Create an anonymous sub configuration
     *
     * @param prefix The common prefix of the sub
     *            configuration names, such as "partner",
     *            "partnerpool", etc.
     * @param cfgPath the context of the storage
     * @return absolute path of newly created anonymous sub
     *         configuration
     */
    @Override
    public String createAnonymousSubCfg(String cfgPath, String prefix) throws CfgStorageException {
        String subCfgName = null;
        
        // Choosing the name and creating the directory must stay atomic, for the same reason as
        // for anonymous property sheets.
        writeLock.lock();
        try {
            CfgNode cfg = obtainWriteableConfiguration(cfgPath);
            List<String> names = cfg.getAllSubNodeNames();
            subCfgName = CfgStorageUtils.formNewAnonymousName(prefix, names);
            cfg.createSubNode(subCfgName);
            
            // Exactly one slash is ensured between the parent path and the new name. For example,
            // "partners" and "partners/" both give "partners/partner1".
            String newCfgPath = cfgPath;
            if (!newCfgPath.endsWith("/")) {
                newCfgPath = newCfgPath + "/";
            }
            
            newCfgPath = newCfgPath + subCfgName;
            
            return newCfgPath;
        } catch (Exception e) {
            throw new CfgStorageException("Could not create anonymous sub node with name: " + subCfgName + " under path: " + cfgPath);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Delete the cfgObject. In case of hierarchy cfgObject deletion the entire hierarchy is deleted.
     * This means that the traversing down the cfg path takes place.<br>
     * In case of relational cfgObject deletion the corresponding property sheet is deleted.
     *
     * @param cfgObject
     *            the cfgObject object that is to be deleted
     */
    @Override
    public void deleteCfgObject(CfgObject cfgObject) throws CfgStorageException {
        if (cfgObject != null) {
            String cfgPath = null;
            // Holding the object's monitor stops a concurrent change to this CfgObject while it is
            // being deleted. The monitor is taken before the storage write lock, so any code
            // nesting the two locks must use the same order.
            synchronized (cfgObject) {
                cfgPath = cfgObject.getCfgPath();
                writeLock.lock();
                try {
                    String[] relativePath = CfgStorageUtils.parseRelativePath(cfgPath);
                    
                    /*
                     * Step I: find the node at the configuration path
                     */
                    CfgNode root = CfgFileStorageAccessor.getInstance().getWriteableConfiguration(cfgRoot);

                    // Unlike obtainWriteableConfiguration, this walk never creates directories. A
                    // missing path segment means there is nothing to delete.
                    CfgNode leaf = root;
                    for (String subNode : relativePath) {
                        if (leaf.existsSubNode(subNode)) {
                            leaf = leaf.getSubNode(subNode);
                        } else {
                            if (logger.isDebugEnabled()) {
                                logger.debug("deleteCfgObject: Nothing to delete. Path " + cfgObject.getCfgPath() + " does not exist.");
                            }
                            // Returning here still runs the finally block and releases the write
                            // lock, but it skips the "has been deleted" debug log.
                            return;
                        }
                    }
                    
                    /*
                     * Step II: delete
                     */
                    if (cfgObject.isComplexCfg()) {
                        leaf.delete();
                    } else {
                        if (!CfgUtils.isEmpty(cfgObject.getCfgPropertySheet()) && leaf.existsPropertySheet(cfgObject.getCfgPropertySheet())) {
                            leaf.deletePropertySheet(cfgObject.getCfgPropertySheet());
                        }
                    }
                } catch (Exception e) {
                    throw new CfgStorageException("Could not delete configuration object: " + cfgObject);
                } finally {
                    writeLock.unlock();
                }
            }
            
            if (logger.isDebugEnabled()) {
                logger.debug("A CfgObject with path: " + cfgPath + " has been deleted");
            }
        }
    }
    
    /**
     * Exports the whole storage (the nodes and property sheets under the storage root) as a ZIP
     * file.
     *
     * @param destinationFilePath The absolute path to the file one wants the
     *            configuration be exported to.
     */
    @Override
    public void exportConfiguration(String destinationFilePath) throws CfgStorageException {
        readLock.lock();
        try {
            File root = new File(SAML2LJSAdapters.getConfigurationRoot(), cfgRoot);
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(destinationFilePath));
            try {
                if (root.isDirectory()) {
                    exportNode(zip, root, "");
                }
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            throw new CfgStorageException("Could not export the configuration to file: " + destinationFilePath, e);
        } finally {
            readLock.unlock();
        }
    }

    private static void exportNode(ZipOutputStream zip, File node, String path) throws IOException {
        File[] children = node.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String childPath = path + child.getName();
            if (child.isDirectory()) {
                zip.putNextEntry(new ZipEntry(childPath + "/"));
                zip.closeEntry();
                exportNode(zip, child, childPath + "/");
            } else {
                zip.putNextEntry(new ZipEntry(childPath));
                Files.copy(child.toPath(), zip);
                zip.closeEntry();
            }
        }
    }

    /**
     * Return all property sheet names whose name starts with
     * given common prefix, on the given logic name. It will
     * return all property sheet names when the given prefix is
     * null.
     *
     * @param prefix The common prefix of the property
     *            sheet names, such as "metadata", "importer", etc.
     * @param cfgPath the context of the storage
     * @return The list of property sheet names.
     */
    @Override
    public String[] getCfgPropertySheetNames(String cfgPath, String prefix) throws CfgStorageException {
        readLock.lock();
        try {
            CfgNode cfg = obtainReadableConfiguration(cfgPath);
            
            // Null is returned when the storage root or the path does not exist, whereas an
            // existing empty node gives an empty array. Callers must handle both cases.
            if (cfg == null) {
                return null;
            }
            
            List<String> names = cfg.getAllPropertySheetNames();
            List<String> result = new ArrayList<String>();
            
            if (names != null) {
                // The names are sorted before filtering so the result follows CFG_NAME_COMPARATOR
                // order. The order of File.list is unspecified.
                Collections.sort(names, CfgStorageUtils.CFG_NAME_COMPARATOR);
                
                /*
                 * Filter the property sheets with the prefix
                 */
                for (String psName : names) {
                    // A null or empty prefix keeps every name.
                    if (!CfgUtils.isEmpty(prefix) && !psName.startsWith(prefix)) {
                        continue;
                    }
                    
                    result.add(psName);
                }
            }
            
            return result.toArray(new String[result.size()]);
        } catch (Exception e) {
            throw new CfgStorageException("Could not obtain the property sheet names", e);
        } finally {
            readLock.unlock();
        }
        
    }

    
    @Override
    public String getCfgRoot() {
        return cfgRoot;
    }

    /**
     * Return all property sheet keys.
     *
     * @param cfgObject
     *            the cfgObject object
     * @return The list of keys of the contained within the corresponding <i>Properties</i> object
     */
    @Override
    public String[] getPropertySheetKeys(CfgObject cfgObject) {
        // A missing object or sheet name gives an empty array rather than null. Read errors are
        // logged and also give an empty array.
        if(cfgObject==null || cfgObject.getCfgPropertySheet()==null) {
            return new String[0];        
        }
        
        String psName = cfgObject.getCfgPropertySheet();
        readLock.lock();
            
        try {
            CfgNode cfg = obtainReadableConfiguration(cfgObject.getCfgPath());
            if(cfg!=null && cfg.existsPropertySheet(psName)) {
                CfgPropertySheet ps = cfg.getPropertySheet(psName);
                return ps.getAllPropertyEntryNames();
            }
        }catch(Exception e) {
            logger.error("Error on reading all keys in one propertysheet", e);
        }finally {
            readLock.unlock();
        }        
        return new String[0];
    }

    /**
     * Get a storage property synchronously. Synchronous read ensures the latest value is obtained.
     *
     * @param property the relational abstraction of a property
     * @param defaultValue the value of the property. If the property is not set <i>defaultValue</i> is returned.
     */
    @Override
    public CfgPropertyValue getPropertyValue(CfgProperty property, String defaultValue) {        
        CfgPropertyValue result = null;        
        String propName = property.getName();
        
        String propSheetName = property.getCfgPropertySheet();
        
        readLock.lock();
        
        try {
            // Reading without a sheet name is rejected. The exception is caught below and logged,
            // so the caller gets the default value instead.
            if (CfgUtils.isEmpty(propSheetName)) {
                if (property.isFile()) {
                    throw new CfgStorageException("Unsuported feature. Property specified as a file could not be readed yet");
                } else {
                    throw new CfgStorageException("Unsuported feature. Properties without specified property sheet could not be readed yet");
                }
            }
            
            CfgNode cfg = obtainReadableConfiguration(property.getCfgPath());
            
            if(cfg!=null && cfg.existsPropertySheet(propSheetName)) {
                CfgPropertySheet ps = cfg.getPropertySheet(propSheetName);
                if(ps!=null && ps.existsPropertyEntry(propName)) {
                    Object value = ps.getPropertyEntry(propName);
                    // A found entry returns immediately. The default-value handling below is
                    // reached only when nothing was found or reading failed.
                    return CfgPropertyValue.getInstance(value);
                }
            }
        }catch(Exception e) {
            logger.error("Error on reading all keys in one propertysheet", e);
        }finally {
            readLock.unlock();            
        }
        if (logger.isDebugEnabled()) {
            if (result == null) {
                logger.debug("Property " + propName +" not found");
            }
        }
        
        // The default also applies when an instance exists but holds no values.
        if (result == null || result.getValues()==null) {
            result = CfgPropertyValue.getInstance(defaultValue);
        }

        return result;
    }

    /**
     * Return the absolute path names of all sub configurations
     * under the given absolute path.
     *
     * @param cfgPath the context of the storage
     * @return The list of sub configurations.
     */
    @Override
    public String[] getSubCfgNames(String cfgPath) throws CfgStorageException {
        readLock.lock();
        try {
            CfgNode cfg = obtainReadableConfiguration(cfgPath);
            
            if (cfg == null) {
                return null;
            }
            
            List<String> subNodeNames = cfg.getAllSubNodeNames();
            // These are absolute paths built from cfgPath, not bare names. For example, "a" with
            // child "b" gives "a/b".
            String[] cfgPaths = new String[subNodeNames.size()];
            String endPath = cfgPath;
            if (!endPath.endsWith("/")) {
                endPath = endPath + "/";
            }
            
            for (int i = 0; i < subNodeNames.size(); i++) {
                cfgPaths[i] = endPath + subNodeNames.get(i);
            }
            
            return cfgPaths;
        } catch (Exception e) {
            throw new CfgStorageException("Could not obtain sub configurations for cfg path: " + cfgPath, e);
        } finally {
            readLock.unlock();
        }
        
    }

    /**
     * Imports nodes and property sheets from a ZIP file written by
     * {@link #exportConfiguration(String)}; existing property sheets of the same path are
     * overwritten.
     *
     * @param sourceFilePath The absolute path to the configuration
     *            file which should be imported.
     */
    @Override
    public void importConfiguration(String sourceFilePath) throws CfgStorageException {
        writeLock.lock();
        try {
            File root = new File(SAML2LJSAdapters.getConfigurationRoot(), cfgRoot);
            String rootPath = root.getCanonicalPath() + File.separator;
            ZipInputStream zip = new ZipInputStream(new FileInputStream(sourceFilePath));
            try {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    File target = new File(root, entry.getName());
                    // entries outside the storage root (../) are refused
                    if (!target.getCanonicalPath().startsWith(rootPath)) {
                        throw new CfgStorageException("Invalid entry in configuration file: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        target.mkdirs();
                    } else {
                        target.getParentFile().mkdirs();
                        Files.copy(zip, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            throw new CfgStorageException("Could not import the configuration from file: " + sourceFilePath, e);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Not supported by the file storage; does nothing.
     * 
     * @param listener listener to be registered
     * @param subPath path that listener should be listen to.
     */
    @Override
    public void registerStorageChangedListener(StorageChangedListener listener, String subPath) throws CfgStorageException {
        
    }

    /**
     * Not supported by the file storage; does nothing.
     */
    @Override
    public void unregisterAllConfigurationChangedListener() throws CfgStorageException {
        
    }

    /**
     * Not supported by the file storage; does nothing.
     * 
     * @param listener listener to be unregistered
     * @param subPath path that listener listened to
     */
    @Override
    public void unregisterStorageChangedListener(StorageChangedListener listener, String subPath) throws CfgStorageException {
        
    }

    /**
     * Write a property sheet to the persistent storage.
     *
     * @param setterCfg One <i>CfgPropertySetter</i> instance containing the content that need to be written into storage.
     */
    @Override
    public void write(CfgPropertySetter setterCfg) throws CfgStorageException {
        // This is kept outside the loop for use in error reporting. It is currently not included
        // in the thrown message.
        String propName = null;
        String cfgPath = setterCfg.getCfgPath();
        // The whole read-modify-write of the sheet file runs under the write lock, so concurrent
        // writers cannot lose each other's updates.
        writeLock.lock();
        try {
            CfgNode cfg = obtainWriteableConfiguration(cfgPath);
    
            String propertySheetName = setterCfg.getCfgPropertySheetName();
            
            if (CfgUtils.isEmpty(propertySheetName)) {
                throw new CfgStorageException("Unsuported feature. Properties without specified property sheet could not be written yet");
            }
            
            CfgPropertySheet propertySheet = null;
            if(!cfg.existsPropertySheet(propertySheetName)) {
                propertySheet = cfg.createPropertySheet(propertySheetName);
            }else {
                propertySheet = cfg.getPropertySheet(propertySheetName);
            }
            
            // Existing entries are loaded and merged. Keys absent from the setter keep their
            // stored values.
            Properties originalProperties = propertySheet.getPropertyEntries();
            Map<CfgProperty, Object> props = setterCfg.getProperties();
            Set<CfgProperty> set = props.keySet();
            Object obj = null;
            for (CfgProperty key : set) {
                if (key.isFile()) {
                    // Throwing here leaves the file unchanged, because nothing is stored until
                    // after the loop. Entries already merged in memory are discarded.
                    throw new CfgStorageException("Unsuported feature. Property specified as a file could not be written yet");                 
                } else {
                    obj = props.get(key);
                    propName = key.getName();
                    // A null value deletes the key. An array that converts to null does the same.
                    if (obj == null) {
                        originalProperties.remove(propName);
                    } else if (obj instanceof String[]) {
                        String newValue = CfgPropertyValue.convert((String[]) obj);
                        if (newValue == null) {
                            originalProperties.remove(propName);
                        }
                        else {
                            originalProperties.setProperty(propName, newValue);
                        }
                    } else if (obj instanceof String) {
                        originalProperties.setProperty(propName, (String) obj);
                    } else {
                        throw new CfgStorageException(
                                "Unsuported feature. Property value type is: " + obj.getClass() + ". It could be either String or String[].");
                    }
                }
            }
            
            // The whole file is rewritten. A crash during the write can leave a truncated sheet.
            propertySheet.storePropertyEntries(originalProperties, null);
        } catch (Exception e) {
            throw new CfgStorageException("Could not write properties into: " + setterCfg.getCfgPath(), e);
        } finally {
            writeLock.unlock();
        }
    }
    
    /**
     * can only be used under a read/write lock for synchronization
     * 
     * @param cfgPath
     * @return
     * @throws CfgStorageException 
     */
    private CfgNode obtainReadableConfiguration(String cfgPath) throws CfgStorageException {
        // The read path never creates anything. Null means that the root or some segment is
        // missing.
        String[] path = CfgStorageUtils.parseRelativePath(cfgPath);
        CfgNode root = CfgFileStorageAccessor.getInstance().getReadableConfiguration(cfgRoot);
        
        if (root == null) {
            return null;
        }
        CfgNode cfg = traversePath(root, path);
        
        return cfg;
    }
    
    /**
     * can only be used under a read/write lock for synchronization
     * 
     * @param cfgPath
     * @return
     * @throws CfgStorageException 
     */
    private CfgNode obtainWriteableConfiguration(String cfgPath) throws CfgStorageException {
        // Every missing directory on the path is created, so a write to a new path builds its
        // whole hierarchy.
        String[] relativePath = CfgStorageUtils.parseRelativePath(cfgPath);
       
        CfgNode root = CfgFileStorageAccessor.getInstance().getWriteableConfiguration(cfgRoot);
        CfgNode cfg = ensureRelativePath(root, relativePath);
        
        return cfg;
    }
    
    /**
     * retunrs leaf node specified with relative path
     * @param writableRoot
     * @param path relative path
     * @return leaf node 
     */
    private static final CfgNode ensureRelativePath(CfgNode writableRoot, String[] path) throws CfgStorageException {
        CfgNode leaf = writableRoot;
        for(String subNode : path) {
            if(!leaf.existsSubNode(subNode)) {
                // createSubNode throws if mkdir fails, for example when a plain file with that
                // name already exists.
                leaf = leaf.createSubNode(subNode);
            }else {
                leaf = leaf.getSubNode(subNode);
            }
        }
        return leaf;
    }
    
    /**
     * Go and returns the configuration specified with relative path
     * @param readableRoot
     * @param path relative path
     * @return the found configuration if exists
     */
    private static final CfgNode traversePath(CfgNode readableRoot, String[] path){
        CfgNode leaf = readableRoot;
        for (String subNode : path) {
            if (leaf.existsSubNode(subNode)) {
                try {
                    leaf = leaf.getSubNode(subNode);
                } catch (CfgStorageException e) {
                    if(logger.isDebugEnabled()) {
                        logger.debug("Could not obtain sub node: {} from configuration: {}", subNode, leaf.getPath(), e);
                    }
                    return null;
                }
            } else {
                if(logger.isDebugEnabled()) {
                    logger.debug("Node " + leaf.getPath() + " does not have " + subNode);
                }
                return null;
            }
        }
        return leaf;
    }

}
