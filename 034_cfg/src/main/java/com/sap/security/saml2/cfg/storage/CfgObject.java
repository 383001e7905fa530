package com.sap.security.saml2.cfg.storage;

import com.sap.security.saml2.cfg.interfaces.services.CfgStorage;
import com.sap.security.saml2.cfg.util.SAML2CfgServicesManager;
import com.sap.security.saml2.lib.common.exceptions.SAML2ServiceInstantiationException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Represents a configuration object holding information about its hierarchical
 * position and automating the communication with configuration adapter.
 *
 */
public abstract class CfgObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /* ========== instance members ==========  */
    private String cfg_path;

    /**
     * Empty for the root object; the storage-driven constructor may pass null.
     */
    private String cfgPropertySheet;

    /**Property Sheet Comments**/
    private String propertySheetComments = "";

    /**
     * identifies whether the extending configuration is single, or it consists
     * of some sub-configurations. This flag should be set to <b>true</b> in
     * this cases:
     * <ul>
     * <li />the object has one or more property sheets (cfgPropertySheet must
     * be <b>not</b> null)</li>
     * <li />object can have one or more sub-configurations of same type</li>
     * </ul>
     */
    private boolean isComplex = false;

    /**
     * True only for the root object, which then keeps identity hashing; see hashCode.
     */
    private boolean stdHash = false;

    /**
     * Interface to local storage. It must not be <b>null</b>
     */
    private transient CfgStorage cfgStorage = null;

    /* ============ implementation of CfgObject ===========*/
    /**
     * creates the generic root configuration object
     * @param cfgAdapter
     *          storage adapter
     */
    protected CfgObject(CfgStorage cfgAdapter) {
        // The root has an empty path and sheet, so its full name is just "/".
        stdHash = true;
        setCfgPath("");
        cfgPropertySheet = "";
        cfgStorage = cfgAdapter;
    }

    /**
     * Protected constructor to be used from rarely, only from classes that
     * redefines this <br/>
     * <b>Note that this constructor does not check if a such configuration
     * object really exists!<b/>
     * @param cfgAdapter
     *          storage adapter for current environment
     * @param cfgPath
     *          absolute path of this configuration data set
     * @param propertySheet
     *          property name
     * @param isComplexCfg
     *          complex flag
     */
    protected CfgObject(CfgStorage cfgAdapter, String cfgPath, String propertySheet, boolean isComplexCfg) {
        // Paths and sheets given here are not checked against storage.
        stdHash = false;
        setCfgPath(cfgPath);
        isComplex = isComplexCfg;
        cfgPropertySheet = propertySheet;
        cfgStorage = cfgAdapter;
    }

    /**
     * Returns the configuration path as a string, separated by slash.
     * <br/>
     * For properties using will return the absolute path of the configuration set
     *
     * @return path to this cfg object
     */
    public String getCfgPath() {
        return cfg_path;
    }

    /**
     * whether this cfg object is complex
     * @return <code>true</code> if it is complex,
     *          <code>false</code> otherwise
     */
    public boolean isComplexCfg() {
        return isComplex;
    }

    /**
     * Gets property sheet name
     * @return cfg property name
     */
    public String getCfgPropertySheet() {
        return cfgPropertySheet;
    }

    /**
     * sets cfg path
     * @param path
     *        cfg path name
     */
    protected void setCfgPath(String path) {
        cfg_path = path;
    }

    /**
     * Sets configuration name
     * @param name
     *        cfg name
     */
    protected void setCfgPropertySheet(String name) {
        cfgPropertySheet = name;
    }

    /**
     * Get Property Sheet comments
     * @return propertySheetComments
     *      configuration property sheet comments
     */
    protected String getPropertySheetComments() {
        return propertySheetComments;
    }

    /**
     * Set Property Sheet comments.
     * @param propertySheetComments
     *          descriptive comments attached to the property sheet.
     */
    protected void setPropertySheetComments(String propertySheetComments) {
        this.propertySheetComments = propertySheetComments;
    }

    /**
     * get Property Value
     * @param propertyName
     *        key name
     * @param defaultValue
     *        default value
     * @return property value
     */
    public final CfgPropertyValue getPropertyValue(String propertyName, String defaultValue) {
        // Builds a property bound to this object, so it resolves against this path and sheet.
        return getPropertyValue(getProperty(propertyName), defaultValue);
    }

    /**
     * get Property Value.
     * This is the only way by which properties' values should be read!!
     * @param property
     *        absolute path of required property
     * @param defaultValue
     *        the default string value for this property
     * @return property value, or <code>null</code> if property does not exist
     */

    public final CfgPropertyValue getPropertyValue(CfgProperty property, String defaultValue) {
        // Fails with a NullPointerException if storage is unset, for example after a
        // deserialization whose storage lookup failed.
        return cfgStorage.getPropertyValue(property, defaultValue);
    }

    /**
     * Gets property
     * @param name
     *       key name
     * @return file key value
     */
    public final CfgProperty getProperty(String name) {
        return new CfgProperty(name, this);
    }

    /**
     * Get property setter
     * @return property setter
     */
    public CfgPropertySetter getPropertySetter() {
        return new CfgPropertySetter(this);
    }

    /**
     * Write new configuration.
     *
     * Note that this method is aware only of property sheet of this configuration.
     * If there are more property sheets under current configuration,
     * they must be written separately.
     *
     * Also the CfgPropertySetter is aware of target configuration
     * and property sheet.
     *
     * @param setterCfg
     *          values to set
     * @throws CfgStorageException
     *          configuration exception
     */
    public void write(CfgPropertySetter setterCfg) throws CfgStorageException {
        cfgStorage.write(setterCfg);
    }

    /**
     * Compare this and given CfgObject for equality.
     * Two CfgObject will be considered same if
     * this method returns <code>true</code>
     *
     * The method use full name
     * @param obj
     *        object to be compared
     * @return <code>true</code> - if both objects are same,
     *         <code>false</code> otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CfgObject) {
            CfgObject cfg = (CfgObject) obj;
            // Blank paths and sheets normalize to "", so a null sheet and an empty one compare
            // equal.
            return cfg.getFullName().equals(getFullName());
        }
        return false;
    }

    /**
     * Gets full name; this is the full path to this object in identity store
     * tree
     * @return CfgObject as string
     */
    private String getFullName() {
        String path = getCfgPath();
        if (path == null || path.trim().length() == 0) {
            path = "";
        }

        String sheet = getCfgPropertySheet();
        if (sheet == null || sheet.trim().length() == 0) {
            sheet = "";
        }

        // Example: path "a/b" with sheet "s" gives "a/b/s"; path "a/b" with no sheet gives "a/b/".
        return new StringBuilder(path).append("/").append(sheet).toString();
    }

    /**
     * Compute hash code which is based on the full name.
     * This ensures that two CfgObject will have same hash codes if their
     * full names are same.
     */
    @Override
    public int hashCode() {
        if (stdHash) {
            // The root keeps identity hashing, so two equal root objects can have different hash
            // codes.
            return super.hashCode();
        }
        // Non-root objects hash on the same full name that equals compares, keeping both
        // consistent.
        return getFullName().hashCode();
    }

    /**
     * Get configuration path names under current path.
     * This method returns only names, not CfgObject object - the main reason
     * is not to instantiate not required complex objects.
     *
     * @return name of sub configurations path, under current configuration
     * @throws CfgStorageException
     *           cfg exception
     */
    public String[] getSubCfgPaths() throws CfgStorageException {
        return cfgStorage.getSubCfgNames(getCfgPath());
    }

    /**
     * Get sub configuration name names under current configuration.
     * This method returns only names, not CfgObject object - the main reason
     * is not to instantiate not required complex objects.
     *
     * @param sub_path
     *          subpath under this configuration
     * @return name of sub configurations path, under current configuration
     * @throws CfgStorageException
     *           cfg exception
     */
    public String[] getSubCfgPaths(String sub_path) throws CfgStorageException {
        if (sub_path == null) {
            return getSubCfgPaths();
        }
        String path;
        if ((getCfgPath() != null) && (getCfgPath().length() > 0)) {
            // Example: path "types" and sub_path "x" give "types/x"; an empty current path gives
            // just "x".
            path = new StringBuilder(getCfgPath()).append("/").append(sub_path).toString();
        } else {
            path = sub_path;
        }

        return cfgStorage.getSubCfgNames(path);
    }

    /* ============ protected methods to be used from inheriting classes ===========*/

    /**
     * Deletes current configuration object.
     * <p />
     * <b>Important:<b/> the object is deleted, and the
     * call of any method on it might throw an exception.
     * @param obj
     *           is cfg object
     * @throws CfgStorageException
     *            configuration exception
     */
    protected void deleteCfgObject(CfgObject obj) throws CfgStorageException {
        cfgStorage.deleteCfgObject(obj);
    }

    /**
     * Deletes anonymous sub-configuration.
     *
     * @param relativeSubConfigurationPath
     *          relative path path, under current CfgObject.
     * @throws CfgStorageException
     *          configuration exception
     */
    protected void deleteSubConfiguration(String relativeSubConfigurationPath) throws CfgStorageException {
        // The throwaway object has a null sheet and the complex flag set, so storage sees a whole
        // sub-configuration to delete; a null current path becomes the text "null".
        CfgObject cfgObject = new CfgObject(cfgStorage, new StringBuilder(String.valueOf(getCfgPath())).append("/").append(relativeSubConfigurationPath).toString(), null, true) {};
        deleteCfgObject(cfgObject);
    }

    /**
     * Creates anonymous property sheet, and sets current property sheet name to
     * this
     * @throws CfgStorageException
     *           configuration exception
     */
    protected void createAndSetAnonymousPropertySheet() throws CfgStorageException {
        createAndSetAnonymousPropertySheet(null);
    }

    /**
     * Creates anonymous property sheet, and sets current property sheet name to
     * this
     * @param prefix
     *          the required prefix
     * @throws CfgStorageException
     *           configuration exception
     */
    protected void createAndSetAnonymousPropertySheet(String prefix) throws CfgStorageException {
        String newPropertySheetName = cfgStorage.createAnonymousPropertySheet(getCfgPath(), prefix);
        // The object is repointed to the new sheet only after storage created it; a throw leaves
        // the old sheet in place.
        setCfgPropertySheet(newPropertySheetName);
    }

    /**
     * Creates a new anonymous sub configuration under current configuration.
     * @throws CfgStorageException
     *           configuration exception
     */
    protected void createAndSetAnonymousSubCfg() throws CfgStorageException {
        // Delegates to the differently spelled variant; both names are in use.
        createAndSetAnonimousSubCfg(null);
    }

    /**
     * Creates a new anonymous sub configuration under current configuration.
     * @param prefix
     *        the required prefix
     * @throws CfgStorageException
     *            configuration exception
     */
    protected void createAndSetAnonimousSubCfg(String prefix) throws CfgStorageException {
        String newCfgPath = cfgStorage.createAnonymousSubCfg(getCfgPath(), prefix);
        // This object moves to the new sub path, so later calls act on the child, not the parent.
        setCfgPath(newCfgPath);
    }

    /**
     * Get all property sheets' names under this cfg. These name can be used
     * after to create cfg objects with subClasses.
     * @param prefix
     *           property prefix
     * @return cfg names
     * @throws CfgStorageException
     *           cfg exception
     */
    protected String[] getCfgPropertySheetNames(String prefix) throws CfgStorageException {
        return cfgStorage.getCfgPropertySheetNames(getCfgPath(), prefix);
    }

    /**
     * Get all property sheets' names under this cfg, from specified sub-path.
     * These name can be used after to create cfg objects with subClasses.
     * @param relativeSubConfigurationPath
     *        relative path under current CfgObject.
     * @return cfg property names
     * @throws CfgStorageException
     *          if any error occurs
     */
    protected String[] getSubCfgPropertySheetNames(String relativeSubConfigurationPath) throws CfgStorageException {
        return getSubCfgPropertySheetNames(relativeSubConfigurationPath, null);
    }

    /**
     * Get all property sheets' names under this cfg, from specified sub-path.
     * These name can be used after to create cfg objects with subClasses.
     * @param relativeSubConfigurationPath
     *           relative path under current CfgObject.
     * @param prefix
     *           prefix
     * @return cfg names
     * @throws CfgStorageException
     *           cfg exception
     */
    protected String[] getSubCfgPropertySheetNames(String relativeSubConfigurationPath, String prefix) throws CfgStorageException {
        // Unlike getSubCfgPaths, an empty current path still yields a leading "/", and null
        // becomes "null".
        return cfgStorage.getCfgPropertySheetNames(new StringBuilder(String.valueOf(getCfgPath())).append("/").append(relativeSubConfigurationPath).toString(), prefix);
    }

    /**
     * Register this cfg object as a storage change listener.
     *
     * @param listener
     *          listener object
     * @throws CfgStorageException
     *           cfg exception
     */
    protected void registerAsStorageListener(StorageChangedListener listener) throws CfgStorageException {
        cfgStorage.registerStorageChangedListener(listener, getCfgPath());
    }

    /**
     * Register as a listener for given subpath of current cfg path.
     * @param listener
     *          the object that will receive changes events
     * @param subpath
     *          path relative to current cfg path.
     *          If <code>null</code> or empty string is given, then behavior
     *          is same as registerAsStorageListener(listener)
     * @throws CfgStorageException
     *           cfg exception
     */
    protected void registerAsStorageListenerForSubPath(StorageChangedListener listener, String subpath) throws CfgStorageException {
        if (subpath == null || subpath.length() < 1) {
            // Null or empty subpath means listening on this object's own path.
            registerAsStorageListener(listener);
        } else {
            String path = subpath;
            if ((getCfgPath() != null) && (getCfgPath().length() > 0)) {
                path = new StringBuilder(getCfgPath()).append("/").append(subpath).toString();
            }
            // The same listener and resolved path must later go to unregister to detach it.
            cfgStorage.registerStorageChangedListener(listener, path);
        }
    }

    /**
     * Unregister this cfg object as a storage change listener
     * @param listener
     *          listener object
     * @throws CfgStorageException
     *           cfg exception
     */
    protected void unregisterAsStorageListener(StorageChangedListener listener) throws CfgStorageException {
        cfgStorage.unregisterStorageChangedListener(listener, getCfgPath());
    }

    /**
     * Unregister this cfg listener from given subpath of current one.
     * @param listener
     *          the registered listener
     * @param subpath
     *          relative path
     * @throws CfgStorageException
     *           cfg exception
     */
    protected void unregisterAsStorageListener(StorageChangedListener listener, String subpath) throws CfgStorageException {
        if (subpath == null || subpath.length() < 1) {
            // Null or empty subpath unregisters from this object's own path, mirroring
            // registration.
            cfgStorage.unregisterStorageChangedListener(listener, getCfgPath());
        } else {
            String path = subpath;
            if ((getCfgPath() != null) && (getCfgPath().length() > 0)) {
                path = new StringBuilder(getCfgPath()).append("/").append(subpath).toString();
            }
            cfgStorage.unregisterStorageChangedListener(listener, path);
        }
    }

    /**
     * Unregister all configuration-changed listener.
     * @throws CfgStorageException
     *           cfg exception
     */
    protected void unregisterAllConfigurationChangedListener() throws CfgStorageException {
        // This acts on the shared storage, not only on listeners of this object.
        cfgStorage.unregisterAllConfigurationChangedListener();
    }

    /**
     * Exports configuration data into given file source file.
     *
     * @param destinationFilePath
     *            destination file
     * @throws CfgStorageException if export configuration fails
     */
    protected void exportConfiguration(String destinationFilePath) throws CfgStorageException {
        cfgStorage.exportConfiguration(destinationFilePath);
    }

    /**
     * Imports configuration data from given file source file.
     *
     * @param sourceFilePath
     *            source file
     * @throws CfgStorageException if import configuration fails
     */
    protected void importConfiguration(String sourceFilePath) throws CfgStorageException {
        cfgStorage.importConfiguration(sourceFilePath);
    }

    /**
     * Lists all property sheet keys for the current configuration
     * @return list of property sheet keys
     */
    public String[] getCfgPropertySheetKeys() {
        // Fails if storage is unset, as with getPropertyValue.
        return cfgStorage.getPropertySheetKeys(this);
    }

    @Override
    public String toString() {
        return getFullName();
    }

    /**
     * Sets default serialization strategy.
     * All non-transient fields are serialized and deserialized in default way.
     */
    private void writeObject(ObjectOutputStream os) throws IOException {
        // The storage link is transient and never written; readObject restores it.
        os.defaultWriteObject();
    }

    /**
     * Sets default deserialization strategy.
     * All non-transient fields are desesialized in default way, and transient
     * fields are initialized in special way.
     */
    private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException {
        // deserialize all fields
        is.defaultReadObject();

        // re-initialize transient fields
        try {
            // get local instance of cfg storage
            cfgStorage = SAML2CfgServicesManager.getInstance().getCfgStorageInstance();
        } catch (SAML2ServiceInstantiationException e) {
            // storage stays unset if the service cannot be instantiated
        }
    }

}
