/*
 * Keeps the UME configuration in memory on top of a storage back end that subclasses supply:
 * dynamic property and file caches that refreshes and writes replace, plus static copies taken
 * when initialize runs. Runtime getters read only the caches, while admin getters and all writes
 * go to storage through the abstract hooks. A write validates the names, reads the stored state
 * under a lock, works out the added and changed entries, and lets registered listeners check them.
 * It then writes to storage and, if storage asks, reloads the caches, which makes listeners apply
 * the change and sends property differences to the security audit. Names count as secure by a
 * fixed list with '*' patterns, and secure values are left out of trace text and masked in the
 * audit.
 */
package com.sap.security.core.util.config;

import com.sap.security.api.IMessage;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.SecurityAudit;
import com.sap.security.core.util.imp.ByteArrayComparator;
import com.sap.security.core.util.imp.StringComparator;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogController;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * Subclasses reach storage through five protected abstract hooks and implement two further public
 * methods; everything else works on the caches and listener lists that those hooks feed.
 * initialize must finish before any cache getter, because the cache fields stay null until then.
 */
public abstract class UMConfigurationBase implements IUMConfigFull {
    
    /**
     * The class object is looked up by name through loadClass and kept in
     * _umConfigurationBaseClass; that field is still null when this initializer runs, so loadClass
     * is called here.
     */
    private static final Location _loc = Location.getLocation(UMConfigurationBase._umConfigurationBaseClass == null ? (UMConfigurationBase._umConfigurationBaseClass = loadClass("com.sap.security.core.util.config.UMConfigurationBase")) : UMConfigurationBase._umConfigurationBaseClass);
    /**
     * Used only for the warnings raised when a write names a property that does not exist.
     */
    private static final Category _cat   = InternalUMFactory.CATEGORY;
    
    /**
     * Positions of the two halves in the Properties arrays returned by readPropertiesFromStorage
     * and splitSecureAndNonsecureProperties: non-secure first, secure second.
     */
    protected static final int      PROPERTIES_ARRAY_INDEX_NONSECURE    = 0;
    protected static final int      PROPERTIES_ARRAY_INDEX_SECURE       = 1;
    
    /**
     * These booleans do double duty: they are passed as forAdmin to the storage reads and as
     * checkDontApply to the listener notifiers. An administration write therefore makes listeners
     * check changes (true), while a runtime cache swap makes them apply changes (false).
     */
    protected static final boolean  PURPOSE_USE_AT_RUNTIME  = false;
    protected static final boolean  PURPOSE_ADMINISTRATION  = true;

    /**
     * A single instance is shared by every caller that sets only one kind of property and is
     * passed as the untouched side. It must stay empty, because writePropertiesAndUpdateCaches
     * iterates it and diffs it against storage.
     */
    protected static final Properties   EMPTY_PROPERTIES    = new Properties();
    protected static final Set          EMPTY_SET           = new HashSet(0);

    /**
     * Returned whenever nothing changed; a zero-length array has no slots to overwrite, so one
     * instance serves all callers.
     */
    private static final IMessage[]     EMPTY_MESSAGES      = new IMessage[0];

    private static final String     AUDIT_DUMMY_NO_VALUE    = "";   // sent to security audit as value of a removed property
    /**
     * Replaces every secure property value handed to the security audit, so the audit shows which
     * secure names were added or modified but not their values.
     */
    private static final String     AUDIT_DUMMY_SECURE      = "******";
    
    // keep the array sorted alphabetically for better readability and maintainability
    private static final String[]   _securePropertyNames    = {
            "com.sap.security.core.umap.key" ,
            "ume.db.jdbc_password",
            "ume.ldap.access.additional_password.*",
            "ume.ldap.access.password",
            "ume.r3.connection.*.passwd",
            "ume.r3.connection.*.PartnerLDAPAdminPassword",
            "ume.superadmin.password"
    };
    
    /**
     * Four independent locks, one per path: the two update monitors guard the swap of the property
     * caches and of the file cache, and the two write monitors serialize storage writes. A write
     * that triggers a refresh holds its write monitor and then takes the matching update monitor
     * inside it.
     */
    private Object _xMonitorUpdatePropertiesCaches              = new Object();
    private Object _xMonitorUpdateConfigFileCache                = new Object();
    private Object _xMonitorWritePropertiesAndUpdateCaches      = new Object();
    private Object _xMonitorWriteConfigFileAndUpdateCache       = new Object();
    

    /**
     * Copies of the dynamic caches taken in initialize; nothing else in this class reassigns them,
     * so the static getters keep the startup values even after forceRefresh or a write.
     */
    private HashMap _staticNonsecurePropertiesCache;
    private HashMap _staticSecurePropertiesCache;
    /**
     * Live property caches. replacePropertiesCaches and updatePropertiesCaches swap in another
     * object instead of editing the current one, and readers use the field without a lock, so a
     * reader sees either the old set or the new one.
     */
    private Properties _dynamicNonsecurePropertiesCache;
    private Properties _dynamicSecurePropertiesCache;

    /**
     * Maps each configuration file name to its byte contents; it is replaced as a whole by
     * replaceConfigFileCache and updateConfigFileCache.
     */
    private Map _configFileCache;
    
    /**
     * Vector's synchronized add and remove let callers register from any thread. The notifiers
     * copy each vector to an array first, so a listener added during a notification round only
     * takes part in the next one.
     */
    private Vector _listenersForPropertyChanges;
    private Vector _listenersForConfigFileChanges;
    
    // Properties copy of the static non-secure cache, returned as clone by getAllPropertiesStatic()
    private Properties _staticNonsecurePropertiesCacheProperties = null;
    
    /**
     * Holds the class object once loadClass has resolved it for _loc.
     */
    static Class _umConfigurationBaseClass;    
    
    
    
    // -----------------initialization------------------

    protected final void initialize() throws UMConfigurationException {
        // Creates the listener lists before the refreshes because both refreshes notify them; at
        // this point the lists are empty, so the first load notifies nobody. With the old caches
        // still null, replacePropertiesCaches skips both its no-change shortcut and its audit
        // logging.
        final String METHOD = "initialize()";
        
        _loc.infoT(METHOD, "Initializing base implementation for UME configuration handlers...");

        this._listenersForPropertyChanges   = new Vector();
        this._listenersForConfigFileChanges = new Vector();
        
        refreshProperties();
        refreshConfigFiles();

        // initialize static caches from the freshly loaded dynamic caches
        this._staticNonsecurePropertiesCache = new HashMap((Map) this._dynamicNonsecurePropertiesCache.clone());
        // Taking the copies after both refreshes makes the static view match storage as read at
        // startup; later refreshes replace only the dynamic fields.
        this._staticNonsecurePropertiesCacheProperties = (Properties) this._dynamicNonsecurePropertiesCache.clone();
        this._staticSecurePropertiesCache = new HashMap((Map) this._dynamicSecurePropertiesCache.clone());
    
        _loc.infoT(METHOD, "Base implementation for UME configuration handlers successfully initialized.");
    }

    // -----------------additional methods for the public API (runtime)------------------
    
    public final String getStringDynamic(String property) {
        // Reads the live dynamic cache, so the value reflects the latest refresh; returns null for
        // a name that is not cached.
        if (property == null)
            throw new NullPointerException("The property name argument is null!");

        return this._dynamicNonsecurePropertiesCache.getProperty(property);
    }

    /**
     * Treats an absent, empty or whitespace-only value as missing: a stored value of three spaces
     * trims to length 0 and yields defaultValue, while " x " is returned untrimmed.
     */
    public final String getStringDynamic(String property, String defaultValue) {
        String propertyValue = getStringDynamic(property);
        if (propertyValue == null || propertyValue.trim().length() < 1)
            propertyValue = defaultValue;
        return propertyValue;
    }    

    /**
     * Looks up the copy taken at initialize; toString is applied because the HashMap values are
     * typed Object.
     */
    public final String getStringStatic(String property) {
        if(property == null)
            throw new NullPointerException("The property name argument is null!");
            
        Object value = this._staticNonsecurePropertiesCache.get(property);
        return (value == null) ? null : value.toString();
    }



    /**
     * Same blank-to-default rule as the dynamic variant, applied to the startup value.
     */
    public final String getStringStatic(String property, String defaultValue) {
        String propertyValue = getStringStatic(property);
        if(propertyValue == null || propertyValue.trim().length() < 1)
            propertyValue = defaultValue;
            
        return propertyValue;
    }    

    /**
     * A missing property is passed on to UMConfigurationUtils.getBooleanFromString as a null
     * string, together with the name; parsing and the fallback to defaultValue happen there.
     */
    public final boolean getBooleanStatic(String property, boolean defaultValue) {
        if (property == null)
            throw new NullPointerException("The property name argument is null!");

        return UMConfigurationUtils.getBooleanFromString(property, getStringStatic(property), defaultValue);
    }

    /**
     * Same conversion as getBooleanStatic but over the live cache, so a value changed by a later
     * refresh is seen here.
     */
    public final boolean getBooleanDynamic(String property, boolean defaultValue) {
        if (property == null)
            throw new NullPointerException("The property name argument is null!");

        return UMConfigurationUtils.getBooleanFromString(property, getStringDynamic(property), defaultValue);
    }



    /**
     * Integer counterpart of getBooleanStatic: the raw startup string, possibly null, goes to
     * UMConfigurationUtils.getIntFromString together with the name and the default.
     */
    public final int getIntStatic(String property, int defaultValue) {
        if (property == null)
            throw new NullPointerException("The property name argument is null!");

        return UMConfigurationUtils.getIntFromString(property, getStringStatic(property), defaultValue);
    }



    /**
     * Integer lookup against the live dynamic cache, so the result follows later refreshes.
     */
    public final int getIntDynamic(String property, int defaultValue) {
        if (property == null)
            throw new NullPointerException("The property name argument is null!");

        return UMConfigurationUtils.getIntFromString(property, getStringDynamic(property), defaultValue);
    }



    /**
     * Builds a new char array from the cached String on each call, so a caller may clear its array
     * without touching the cache; null means the name is not in the secure cache.
     */
    public final char[] getSecurePropertyDynamic(String property) {
        if (property == null)
            throw new NullPointerException("The property name argument is null!");

        String value = this._dynamicSecurePropertiesCache.getProperty(property);
        return (value != null) ? value.toCharArray() : null;
    }



    /**
     * Secure value as it stood at initialize; as in the dynamic variant, each call hands out a new
     * array.
     */
    public final char[] getSecurePropertyStatic(String property) {
        if(property == null)
            throw new NullPointerException("The property name argument is null!");
            
        Object value = this._staticSecurePropertiesCache.get(property);
        return (value == null) ? null : value.toString().toCharArray();
    }    



    /**
     * Serves file contents from the in-memory cache as of the last refresh; the stream reads over
     * the cached array, and the result is null if the name is not cached.
     */
    public final InputStream readConfigFile(String fileName) {
        if(fileName == null)
            throw new NullPointerException("The file name argument is null!");

        byte[] fileData = (byte[]) this._configFileCache.get(fileName);

        return (fileData != null) ? new ByteArrayInputStream(fileData) : null;
    }

    
    
    // -----------------additional methods for administrative API------------------
    
    public Properties getAllPropertiesAdmin() throws UMConfigurationException {
        // Goes to storage on every call with the administration purpose and returns the non-secure
        // half; the caches are neither read nor updated.
        return readPropertiesFromStorage(PURPOSE_ADMINISTRATION)[PROPERTIES_ARRAY_INDEX_NONSECURE];
    }



    /**
     * Secure half of a fresh administration read; each call reads both halves from storage and
     * discards the non-secure one.
     */
    public Properties getAllSecurePropertiesAdmin() throws UMConfigurationException {
        return readPropertiesFromStorage(PURPOSE_ADMINISTRATION)[PROPERTIES_ARRAY_INDEX_SECURE];
    }



    /**
     * Reads the whole property set from storage to fetch one value, so a loop over many names
     * costs one storage read per name.
     */
    public String getStringAdmin(String property) throws UMConfigurationException {
        return getAllPropertiesAdmin().getProperty(property);
    }



    /**
     * Administration-time boolean: the string comes straight from storage through getStringAdmin,
     * not from a cache.
     */
    public final boolean getBooleanAdmin(String property, boolean defaultValue) throws UMConfigurationException {
        return UMConfigurationUtils.getBooleanFromString(property,getStringAdmin(property), defaultValue);
    }



    /**
     * Administration-time integer read, costing one full storage read per call.
     */
    public final int getIntAdmin(String property, int defaultValue) throws UMConfigurationException {
        return UMConfigurationUtils.getIntFromString(property,getStringAdmin(property), defaultValue);
    }



    /**
     * Null when storage holds no secure property of that name; otherwise a new char array built
     * from the stored string.
     */
    public char[] getSecurePropertyAdmin(String property) throws UMConfigurationException {
        String stringValue = getAllSecurePropertiesAdmin().getProperty(property);
        
        if (stringValue == null)
            return null;
        else
            return stringValue.toCharArray();
    }



    /**
     * Asks storage for just this one name with the administration purpose and returns null when
     * the returned map has no entry for it.
     */
    public InputStream readConfigFileAdmin(String fileName) throws UMConfigurationException {
        Map fileMap = readConfigFilesFromStorage(new String[] {fileName}, PURPOSE_ADMINISTRATION);
        
        byte[] fileData = (byte[]) fileMap.get(fileName);
        if (fileData == null)
            return null;
        else
            return new ByteArrayInputStream(fileData);
    }



    /**
     * Lists names from storage, not from the cache, so the result can differ from
     * getAllConfigFileNames until the next refresh.
     */
    public String[] getAllConfigFileNamesAdmin() throws UMConfigurationException {
        return listConfigFiles(PURPOSE_ADMINISTRATION);
    }



    /**
     * Wraps the name and value into a one-entry Properties and leaves the secure side empty; the
     * name must already exist in the dynamic non-secure cache or UMConfigurationException is
     * thrown.
     */
    public final ISaveResult setString(String property, String value) throws UMConfigurationException, ConfigChangeRejectedException {
        if (property == null)
            throw new NullPointerException("The property name argument is null!");
        if (value == null)
            throw new NullPointerException("The property value argument is null!");
            
        Properties nonsecureProperties = new Properties();
        nonsecureProperties.setProperty(property, value);
        
        return writePropertiesAndUpdateCaches(nonsecureProperties, EMPTY_PROPERTIES);
    }



    /**
     * Stores the boolean in its text form, "true" or "false", through setString.
     */
    public final ISaveResult setBoolean(String property, boolean value) throws UMConfigurationException, ConfigChangeRejectedException {
        if (property == null)
            throw new NullPointerException("The property name argument is null!");
            
        return setString(property, new Boolean(value).toString());
    }



    /**
     * Stores the decimal text form through setString, so 42 is written as "42" and -7 as "-7".
     */
    public final ISaveResult setInt(String property, int value) throws UMConfigurationException, ConfigChangeRejectedException {
        if (property == null)
            throw new NullPointerException("The property name argument is null!");
            
        return setString(property, Integer.toString(value));
    }

    

    /**
     * The char array becomes a String to fit into Properties; the name must already exist in the
     * dynamic secure cache, and the non-secure side stays empty.
     */
    public final ISaveResult setSecureProperty(String property, char[] value) throws UMConfigurationException, ConfigChangeRejectedException {
        if (property == null)
            throw new NullPointerException("The property name argument is null!");
        if (value == null)
            throw new NullPointerException("The property value argument is null!");

        Properties secureProperties = new Properties();
        secureProperties.setProperty(property, new String(value));
        return writePropertiesAndUpdateCaches(EMPTY_PROPERTIES, secureProperties);
    }    



    /**
     * Both sets go through one call, so they share a single storage read, diff, listener check and
     * storage write; every name in either set must already exist on its side of the dynamic
     * caches.
     */
    public final ISaveResult setProperties(Properties nonsecureProperties, Properties secureProperties) throws UMConfigurationException, ConfigChangeRejectedException {
        if (nonsecureProperties == null)
            throw new NullPointerException("The non-secure properties argument is null!");
        if (secureProperties == null)
            throw new NullPointerException("The secure properties argument is null!");

        return writePropertiesAndUpdateCaches(nonsecureProperties, secureProperties);
    }



    /**
     * The first SaveResult argument sits in the position that writePropertiesAndUpdateCaches fills
     * with the storage's restart-required flag; for file writes it is always true.
     */
    public final ISaveResult writeConfigFile(String fileName, byte[] data) throws UMConfigurationException, ConfigChangeRejectedException {
        if (fileName == null)
            throw new NullPointerException("The file name argument is null!");
        if (data == null)
            throw new NullPointerException("The file contents argument is null!");
            
        return new SaveResult(true, writeConfigFileAndUpdateCache(fileName, data));
    }



    /**
     * A null data argument makes writeConfigFileAndUpdateCache delete; deleting a file that
     * storage does not hold throws UMConfigurationException.
     */
    public final IMessage[] deleteConfigFile(String fileName) throws UMConfigurationException, ConfigChangeRejectedException {
        if (fileName == null)
            throw new NullPointerException("The file name argument is null!");
            
        return writeConfigFileAndUpdateCache(fileName, null);
    }



    // -----------------additional methods without direct API relationship------------------
    
    public boolean isPropertySecure(String property) {
        // A name is secure if it equals an entry of _securePropertyNames or matches an entry
        // containing '*'. For each entry the exact comparison comes first, and only the first '*'
        // in an entry acts as the wildcard.
        final String METHOD = "isPropertySecure(String)";
        
        if (property == null)
            throw new NullPointerException("The property name argument is null!");

        for (int i = 0; i < _securePropertyNames.length; i++) {
            String currentSecureProperty = _securePropertyNames[i];
            
            if (currentSecureProperty.equals(property)) {
                if (_loc.beInfo())
                    _loc.infoT(METHOD, "Property \"{0}\" is known as secure property.", new Object[] {property});
                return true;
            } else {
                // Pattern entry: the text before and after the first '*' become a prefix test and
                // a suffix test. The prefix ends at wildcardIdx-1, so it also drops the character
                // just before the '*'.
                int wildcardIdx = currentSecureProperty.indexOf("*");
                if (wildcardIdx >= 0) {
                    boolean propertyMatchesPattern = false;
                    // Leading '*': only the suffix has to match.
                    if (wildcardIdx == 0) {
                        if (property.endsWith(currentSecureProperty.substring(wildcardIdx+1))) {
                            propertyMatchesPattern = true;
                        }
                    } else if (wildcardIdx == currentSecureProperty.length()-1) {
                        // Trailing '*': for "ume.ldap.access.additional_password.*" the prefix
                        // tested is "ume.ldap.access.additional_password" without the dot, so
                        // "ume.ldap.access.additional_password.2" matches.
                        if (property.startsWith(currentSecureProperty.substring(0, wildcardIdx-1))) {
                            propertyMatchesPattern = true;
                        }
                    } else {
                        // Inner '*': for "ume.r3.connection.*.passwd" the tests are startsWith
                        // "ume.r3.connection" and endsWith ".passwd", so
                        // "ume.r3.connection.main.passwd" is secure, while
                        // "ume.r3.connection.main.user" fails the suffix test and the loop moves
                        // on to the next entry.
                        if (property.startsWith(currentSecureProperty.substring(0, wildcardIdx-1))
                                && property.endsWith(currentSecureProperty.substring(wildcardIdx+1))) {
                            propertyMatchesPattern = true;
                        }
                    }
                    
                    if (propertyMatchesPattern) {
                        if (_loc.beInfo()) {
                            _loc.infoT(METHOD,
                                    "Property \"{0}\" matches the known pattern for secure properties \"{1}\".",
                                    new Object[] {property, currentSecureProperty});
                        }
                        return true;
                    }
                }
            }
        }
        
        // Falls back to non-secure when no entry matches; each trace in this method names the
        // property but never a value.
        if (_loc.beInfo()) {
            _loc.infoT(METHOD,
                    "Property \"{0}\" does not match any of the known secure properties (patterns). Considering the property as non-secure property.",
                    new Object[] {property});
        }
        return false;
    }    

    /**
     * Returns a clone of the startup Properties copy, so callers may modify the result without
     * affecting later calls.
     */
    public final Properties getAllPropertiesStatic() {
        return (Properties) this._staticNonsecurePropertiesCacheProperties.clone();
    }

    /**
     * Clone of the live cache taken at call time; later cache swaps do not change it, and edits to
     * it do not reach the cache.
     */
    public final Properties getAllPropertiesDynamic() {
        return (Properties) this._dynamicNonsecurePropertiesCache.clone();
    }

    /**
     * Clone of the live secure cache with the values included, unlike the traces in this class,
     * which show only secure names.
     */
    public final Properties getAllSecurePropertiesDynamic() {
        return (Properties) this._dynamicSecurePropertiesCache.clone();
    }

    /**
     * Names of the currently cached files copied into a new array, in the map's iteration order;
     * no sorting is done here.
     */
    public final String[] getAllConfigFileNames() {
        Set<String> allFileNames = this._configFileCache.keySet();
        return allFileNames.toArray(new String[allFileNames.size()]);
    }



    /**
     * Listeners are kept and called in registration order; registering the same object twice makes
     * it run twice per round, since Vector allows duplicates.
     */
    public final void registerPropertiesChangedListener(IPropertiesChangedListener listener) {
        if (_loc.beInfo()) {
            final String METHOD = "registerPropertiesChangedListener(IPropertiesChangedListener)";
            _loc.infoT(METHOD,
                    "Registering listener for UME configuration property changes.\nListener type: {0}",
                    new Object[] {listener.getClass().getName()});            
        }

        this._listenersForPropertyChanges.add(listener);
    }



    /**
     * Vector.remove drops only the first entry equal to the argument, so a listener registered
     * twice stays registered once.
     */
    public final void unregisterPropertiesChangedListener(IPropertiesChangedListener listener) {
        if (_loc.beInfo()) {
            final String METHOD = "unregisterPropertiesChangedListener(IPropertiesChangedListener)";
            _loc.infoT(METHOD,
                    "Unregistering listener for UME configuration property changes.\nListener type: {0}",
                    new Object[] {listener.getClass().getName()});
        }
        
        this._listenersForPropertyChanges.remove(listener);
    }



    /**
     * File listeners share the ordering and duplicate rules of the property listeners.
     */
    public final void registerConfigFileChangedListener(IConfigFilesChangedListener listener) {
        if (_loc.beInfo()) {
            final String METHOD = "registerConfigFileChangedListener(IConfigFileChangedListener)";
            _loc.infoT(METHOD,
                    "Registering listener for UME configuration files changes.\nListener type: {0}",
                    new Object[] {listener.getClass().getName()});
        }
        
        this._listenersForConfigFileChanges.add(listener);
    }



    /**
     * Removes only the first entry equal to the argument.
     */
    public final void unregisterConfigFileChangedListener(IConfigFilesChangedListener listener) {
        if (_loc.beInfo()) {
            final String METHOD = "unregisterConfigFileChangedListener(IConfigFileChangedListener)";
            _loc.infoT(METHOD,
                    "Unregistering listener for UME configuration files changes.\nListener type: {0}",
                    new Object[] {listener.getClass().getName()});
        }
        
        this._listenersForConfigFileChanges.remove(listener);
    }



    /**
     * Reloads properties and then files from storage, running listeners in apply mode and auditing
     * property differences, but leaves the static caches untouched; if the property refresh
     * throws, the files are not refreshed.
     */
    public final void forceRefresh() throws UMConfigurationException {
        final String METHOD = "forceRefresh()";
        _loc.infoT(METHOD, "Received explicit request to refresh UME configuration properties and files.");
        
        refreshProperties();
        refreshConfigFiles();
        
        _loc.infoT(METHOD, "UME configuration properties and files successfully refreshed.");
    }

    
    
    // -----------------protected/private methods------------------

    /**
     * Reads all properties from the storage, split into non-secure and secure properties.
     */
    protected abstract Properties[] readPropertiesFromStorage(boolean forAdmin) throws UMConfigurationException;



    /**
     * Writes changed properties to the underlying configuration storage.
     */
    protected abstract InternalSaveResult writePropertiesToStorage(Properties nonsecureChangedProperties, Properties secureChangedProperties) throws UMConfigurationException;



    /**
     * Returns a map from file name to byte contents; refreshConfigFiles and
     * writeConfigFileAndUpdateCache pass null as the name list, while readConfigFileAdmin passes a
     * one-element array.
     */
    protected abstract Map readConfigFilesFromStorage(String fileNames[], boolean forAdmin) throws UMConfigurationException;

    

    /**
     * A null newData stands for deletion; the returned flag decides whether
     * writeConfigFileAndUpdateCache reloads the file cache.
     */
    protected abstract boolean writeConfigFileToStorage(String fileName, byte[] newData) throws UMConfigurationException;



    /**
     * Reached here only through getAllConfigFileNamesAdmin, with the administration purpose.
     */
    protected abstract String[] listConfigFiles(boolean forAdmin) throws UMConfigurationException;



    /**
     * Checks the live dynamic cache, not storage; writePropertiesAndUpdateCaches relies on it to
     * refuse names that are not already known.
     */
    protected final boolean existsProperty(String property, boolean secure) {
        if(secure)
            return this._dynamicSecurePropertiesCache.containsKey(property);
        else
            return this._dynamicNonsecurePropertiesCache.containsKey(property);
    }



    /**
     * Returns the cached array itself, not a copy, so a subclass that modifies it changes what
     * readConfigFile serves.
     */
    protected final byte[] getConfigFileInternal(String fileName) {
        return (byte[]) this._configFileCache.get(fileName);
    }



    /**
     * Live secure value as a String for subclasses, without the char array that the public getter
     * builds.
     */
    protected final String getSecurePropertyDynamicInternal(String propertyName) {
        return _dynamicSecurePropertiesCache.getProperty(propertyName);
    }

    

    /**
     * Swaps both property caches for the given ones. It computes the differences to the current
     * caches, tells listeners to apply them, and only then reassigns the fields, so a listener
     * exception leaves the old caches in place.
     */
    protected final IMessage[] replacePropertiesCaches(Properties newNonsecureCache, Properties newSecureCache) throws UMConfigurationException {
        final String METHOD = "replacePropertiesCaches(Properties, Properties)";
        
        if (_loc.beInfo()) {
            _loc.infoT(METHOD,
                    "Replacing the current properties caches.\nThe new cache for non-secure properties contains {0} elements: {1}\nThe new cache for non-secure properties contains {2} elements (only property names): {3}",
                    new Object[] {Integer.toString(newNonsecureCache.size()), newNonsecureCache.toString(),
                            Integer.toString(newSecureCache.size()), newSecureCache.keySet().toString()   //security, even for administrators
            });
        }
        
        // Serializes the diff, notify and swap steps, so two refreshes cannot both diff against
        // the same old cache and then overwrite each other's result.
        synchronized (_xMonitorUpdatePropertiesCaches) {
            // start off with listener notification, then - if no error occured - switch the caches
            
            // pointers to be used in the listener notifications (before new caches are set)
            Properties oldNonsecureCache = this._dynamicNonsecurePropertiesCache;
            Properties oldSecureCache = this._dynamicSecurePropertiesCache;
            
            // Filled by evaluateChanges, which compares values through StringComparator.
            Properties addedNonsecure   = new Properties();
            Properties addedSecure      = new Properties();
            Properties changedNonsecure = new Properties();
            Properties changedSecure    = new Properties();
            Set removedNonsecure        = new HashSet();
            Set removedSecure           = new HashSet();
            
            UMConfigurationUtils.evaluateChanges(oldNonsecureCache, newNonsecureCache, addedNonsecure, changedNonsecure, removedNonsecure, StringComparator.getInstance());
            UMConfigurationUtils.evaluateChanges(oldSecureCache, newSecureCache, addedSecure, changedSecure, removedSecure, StringComparator.getInstance());
            // When nothing differs, listeners are not called and the current objects stay
            // installed. The test is skipped while the old non-secure cache is null, so the first
            // load installs the new caches even when they are empty.
            if (oldNonsecureCache != null && addedNonsecure.size() == 0 && addedSecure.size() == 0
                    && changedNonsecure.size() == 0 && changedSecure.size() == 0
                    && removedNonsecure.size() == 0 && removedSecure.size() == 0)
            {
                _loc.infoT(METHOD,
                        "None of both new caches contains any changes compared to the current caches. Nothing to do.");
                return EMPTY_MESSAGES;
            } else {
                if (_loc.beInfo()) {
                    _loc.infoT(METHOD,
                            "Found the following changes in the new caches compared to the current ones:\n--> Non-secure properties:\n{0} added   elements: {1}\n{2} changed elements: {3}\n{4} removed elements: {5}\n--> Secure properties (only property names):\n{6} added   elements: {7}\n{8} changed elements: {9}\n{10} removed elements: {11}\n",
                            new Object[] {
                                    Integer.toString(addedNonsecure.size()), addedNonsecure.toString(),
                                    Integer.toString(changedNonsecure.size()), changedNonsecure.toString(),
                                    Integer.toString(removedNonsecure.size()), removedNonsecure.toString(),
                                    Integer.toString(addedSecure.size()), addedSecure.keySet().toString(),      //security, even for administrators
                                    Integer.toString(changedSecure.size()), changedSecure.keySet().toString(),  //security, even for administrators
                                    Integer.toString(removedSecure.size()), removedSecure.toString()
                            });
                }
            }
            
            // no error occured -> replace caches by new ones
            IMessage[] messages = notifyPropertiesChangeListeners(oldNonsecureCache, addedNonsecure, changedNonsecure, removedNonsecure, oldSecureCache, addedSecure, changedSecure, removedSecure, PURPOSE_USE_AT_RUNTIME);
    
            // Listeners were called with the old caches still in place; the new objects are
            // installed only after every listener has returned.
            this._dynamicNonsecurePropertiesCache = newNonsecureCache;
            this._dynamicSecurePropertiesCache = newSecureCache;
            
            // A null old cache marks the first load, which is not sent to the security audit;
            // later refreshes audit each non-empty group of differences.
            if (oldNonsecureCache != null)
                logChangesForSecurityAudit(addedNonsecure, changedNonsecure, removedNonsecure, addedSecure, changedSecure, removedSecure);
            
            _loc.infoT(METHOD,
                    "Successfully replaced the caches for non-secure and secure properties.");

            return messages;
        }
    }



    /**
     * Applies a delta supplied by the caller instead of a full replacement: new caches are built
     * from the old ones plus the given sets, listeners apply those sets, and then the fields are
     * swapped. Unlike replacePropertiesCaches there is no no-change shortcut, and the sets are
     * used as the diff exactly as given, without being recomputed.
     */
    protected final IMessage[] updatePropertiesCaches(Properties addedNonsecure, Properties changedNonsecure, Set removedNonsecure,  Properties addedSecure, Properties changedSecure, Set removedSecure) throws UMConfigurationException {
        final String METHOD = "updatePropertiesCaches(Properties, Properties, Set, Properties, Properties, Set)";
        
        if (_loc.beInfo()) {
            _loc.infoT(METHOD,
                    "Updating the current properties caches with the following changes:\n--> Non-secure properties:\n{0} added   elements: {1}\n{2} changed elements: {3}\n{4} removed elements: {5}\n--> Secure properties (only property names):\n{6} added   elements: {7}\n{8} changed elements: {9}\n{10} removed elements: {11}\n",
                    new Object[] {
                            Integer.toString(addedNonsecure.size()), addedNonsecure.toString(),
                            Integer.toString(changedNonsecure.size()), changedNonsecure.toString(),
                            Integer.toString(removedNonsecure.size()), removedNonsecure.toString(),
                            Integer.toString(addedSecure.size()), addedSecure.keySet().toString(),      //security, even for administrators
                            Integer.toString(changedSecure.size()), changedSecure.keySet().toString(),  //security, even for administrators
                            Integer.toString(removedSecure.size()), removedSecure.toString()
                    });
        }
        
        // Same monitor as replacePropertiesCaches, so a delta update and a full refresh cannot
        // interleave their read of the old cache and their swap.
        synchronized (_xMonitorUpdatePropertiesCaches) {
            // start off with listener notification, then - if no error occured - switch the caches
            
            // pointers to be used in the listener notifications (before new caches are set)
            Properties oldNonsecureCache = this._dynamicNonsecurePropertiesCache;
            Properties oldSecureCache = this._dynamicSecurePropertiesCache;
            
            // re-build the caches to be able to notify listeners
            Properties newNonsecureCache    = new Properties();
            Properties newSecureCache       = new Properties();

            // Fresh objects are filled instead of the current caches being edited, so readers keep
            // seeing the current state until the swap below.
            UMConfigurationUtils.prepareNewCache(newNonsecureCache, oldNonsecureCache, addedNonsecure, changedNonsecure, removedNonsecure);            
            UMConfigurationUtils.prepareNewCache(newSecureCache, oldSecureCache, addedSecure, changedSecure, removedSecure);            

            IMessage[] messages = notifyPropertiesChangeListeners(oldNonsecureCache, addedNonsecure, changedNonsecure, removedNonsecure, oldSecureCache, addedSecure, changedSecure, removedSecure, PURPOSE_USE_AT_RUNTIME);
    
            // no error occured -> replace caches by new ones
            this._dynamicNonsecurePropertiesCache = newNonsecureCache;
            this._dynamicSecurePropertiesCache = newSecureCache;
    
            // Same audit rule as replacePropertiesCaches: skipped while the old non-secure cache
            // is null.
            if (oldNonsecureCache != null)
                logChangesForSecurityAudit(addedNonsecure, changedNonsecure, removedNonsecure, addedSecure, changedSecure, removedSecure);

            _loc.infoT(METHOD,
                    "Successfully updated the caches for non-secure and secure properties.");

            return messages;
        }
    }



    /**
     * File counterpart of replacePropertiesCaches: contents are compared with ByteArrayComparator,
     * listeners apply the differences, and then the map is swapped. File changes are not sent to
     * the security audit on this or any other file path here.
     */
    protected final IMessage[] replaceConfigFileCache(Map newCache) throws UMConfigurationException {
        final String METHOD = "replaceConfigFileCache(Map<String, byte[]>)";
        
        if (_loc.beInfo()) {
            _loc.infoT(METHOD,
                    "Replacing the current configuration file cache.\nThe new cache contains {0} elements (only file names): {1}",
                    new Object[] {Integer.toString(newCache.size()), newCache.keySet().toString() });   //security, even for administrators
        }
        
        // Guards the file cache only; property cache updates use their own monitor and can run at
        // the same time.
        synchronized (_xMonitorUpdateConfigFileCache) {
            // start off with listener notification, then - if no error occured - switch the caches
            
            // pointer to be used in the listener notifications (before new cache is set)
            Map oldCache = this._configFileCache;
            
            Map addedFiles      = new HashMap();
            Map changedFiles    = new HashMap();
            Set removedFiles    = new HashSet();
            
            UMConfigurationUtils.evaluateChanges(oldCache, newCache, addedFiles, changedFiles, removedFiles, ByteArrayComparator.getInstance());
            // Same shortcut as for properties: skipped on the first load, when the old map is
            // null.
            if (oldCache != null && addedFiles.size() == 0 && changedFiles.size() == 0
                    && removedFiles.size() == 0)
            {
                _loc.infoT(METHOD,
                        "The new cache does not contain any changes compared to the current cache. Nothing to do.");
                return EMPTY_MESSAGES;
            } else {
                if (_loc.beInfo()) {
                    _loc.infoT(METHOD,
                            "Found the following changes in the new cache compared to the current one (only file names):\n{0} added   elements: {1}\n{2} changed elements: {3}\n{4} removed elements: {5}",
                            new Object[] {
                                    Integer.toString(addedFiles.size()), addedFiles.keySet().toString(),
                                    Integer.toString(changedFiles.size()), changedFiles.keySet().toString(),
                                    Integer.toString(removedFiles.size()), removedFiles.toString() });   //security, even for administrators
                }
            }
            
            // no error occured -> replace cache by new one
            IMessage[] messages = notifyFileChangeListeners(oldCache, addedFiles, changedFiles, removedFiles, PURPOSE_USE_AT_RUNTIME);
    
            // Assigned after the listeners have returned, so a listener that throws leaves the
            // previous files in the cache.
            this._configFileCache = newCache;
            
            _loc.infoT(METHOD,
                    "Successfully replaced the configuration file cache.");

            return messages;
        }
    }



    /**
     * Applies a caller-supplied file delta, in a different order from the other cache updates: the
     * new map is installed before listeners run. A listener that calls readConfigFile therefore
     * sees the new contents, and an exception from a listener leaves the new map in place.
     */
    protected final IMessage[] updateConfigFileCache(Map addedFiles, Map changedFiles, Set removedFiles) throws UMConfigurationException {
        final String METHOD = "updateConfigFileCache(Map<String, byte[]>, Map<String, byte[]>, Set<String>)";
        
        if (_loc.beInfo()) {
            _loc.infoT(METHOD,
                    "Updating the current configuration file cache with the following changes (only file names):\n{0} added   elements: {1}\n{2} changed elements: {3}\n{4} removed elements: {5}",
                    new Object[] {
                            Integer.toString(addedFiles.size()), addedFiles.keySet().toString(),
                            Integer.toString(changedFiles.size()), changedFiles.keySet().toString(),
                            Integer.toString(removedFiles.size()), removedFiles.toString() });   //security, even for administrators
        }
        
        synchronized (_xMonitorUpdateConfigFileCache) {
            // pointer to be used in the listener notifications (after the new cache is set)
            Map oldCache = this._configFileCache;
            
            // This is only an initial capacity for the HashMap; changed files keep the count, so 5
            // cached files with 2 added and 1 removed give 6. The map grows if the figure is low,
            // but oldCache is dereferenced here, so the file cache must already be loaded.
            int newCacheSize = oldCache.size() + addedFiles.size() - removedFiles.size();
            Map newCache = new HashMap(newCacheSize);
            
            UMConfigurationUtils.prepareNewCache(newCache, oldCache, addedFiles, changedFiles, removedFiles);

            // the new cache is set before the listeners are notified
            this._configFileCache = newCache;

            // Listeners get oldCache as the previous state even though the field already points at
            // newCache.
            IMessage[] messages = notifyFileChangeListeners(oldCache, addedFiles, changedFiles, removedFiles, PURPOSE_USE_AT_RUNTIME);
            
            _loc.infoT(METHOD, "Successfully updates the configuration file cache.");
            
            return messages;
        }
    }

    
    
    /**
     * Sorts each entry of the given set into the secure or non-secure result by isPropertySecure
     * and returns them at the PROPERTIES_ARRAY_INDEX positions. Only the set's own entries are
     * visited, not Properties defaults, and keys and values must be Strings or the casts throw.
     */
    protected final Properties[] splitSecureAndNonsecureProperties(Properties allProperties) {
        Properties newNonsecureProperties = new Properties();
        Properties newSecureProperties = new Properties();
        Iterator propertyNamesIterator = allProperties.entrySet().iterator();
        
        while (propertyNamesIterator.hasNext()) {
            Map.Entry currentPropertyEntry = (Map.Entry) propertyNamesIterator.next();
            String currentPropertyName = (String) currentPropertyEntry.getKey();
            String currentPropertyValue = (String) currentPropertyEntry.getValue();
            
            // Each name is classified on its own, with one info trace per name when info logging
            // is on.
            if (isPropertySecure(currentPropertyName))
                newSecureProperties.setProperty(currentPropertyName, currentPropertyValue);
            else
                newNonsecureProperties.setProperty(currentPropertyName, currentPropertyValue);
        }
        
        return new Properties[] {newNonsecureProperties, newSecureProperties};
    }



    // -----------------private methods------------------
    
    private void refreshProperties() throws UMConfigurationException {
        // Reads storage with the runtime purpose and hands both halves to replacePropertiesCaches,
        // which notifies listeners in apply mode and audits the differences.
        final String METHOD = "refreshProperties()";
        _loc.infoT(METHOD, "Refreshing properties caches...");
        
        Properties[] refreshedProperties = readPropertiesFromStorage(PURPOSE_USE_AT_RUNTIME);
        Properties nonsecureProperties = refreshedProperties[PROPERTIES_ARRAY_INDEX_NONSECURE];
        Properties secureProperties = refreshedProperties[PROPERTIES_ARRAY_INDEX_SECURE];
        // An exception from the read or from a listener propagates, leaving the previous caches
        // installed.
        replacePropertiesCaches(nonsecureProperties, secureProperties);
                
        _loc.infoT(METHOD, "Successfully refreshed properties caches.");
    }



    /**
     * Runs after refreshProperties in initialize and forceRefresh, and on its own after a file
     * write whose storage call asks for a reload.
     */
    private void refreshConfigFiles() throws UMConfigurationException {
        final String METHOD = "refreshConfigFiles()";
        _loc.infoT(METHOD, "Refreshing configuration file cache...");
        
        // Passes null as the name list; the resulting map replaces the whole file cache.
        Map newConfigFiles = readConfigFilesFromStorage(null, PURPOSE_USE_AT_RUNTIME);
        replaceConfigFileCache(newConfigFiles);
        
        _loc.infoT(METHOD, "Successfully refreshed configuration file cache.");
    }



    /**
     * Validates, lets listeners check, writes and then possibly reloads. Every given name must
     * already be present in the matching dynamic cache; the first unknown name aborts the call
     * before any storage access, so nothing from a set containing an unknown name is written.
     */
    private ISaveResult writePropertiesAndUpdateCaches(Properties nonsecureProperties, Properties secureProperties) throws UMConfigurationException, ConfigChangeRejectedException {
        final String METHOD = "writePropertiesAndUpdateCaches(Properties, Properties)";
        
        if (_loc.beInfo()) {
            _loc.infoT(METHOD,
                    "Writing changed properties:\n{0} non-secure properties: {1}\n{2} secure properties (only property names -> security reasons): {3}",
                    new Object[] {
                            Integer.toString(nonsecureProperties.size()), nonsecureProperties.toString(),
                            Integer.toString(secureProperties.size()), secureProperties.keySet().toString()
                    });   //security, even for administrators
        }

        // Loop through each property to see if it already exists
        Iterator nonsecureIterator = nonsecureProperties.entrySet().iterator();
        // Non-secure check; its warning includes the value, whereas the secure check below logs
        // only the name.
        while (nonsecureIterator.hasNext()) {
            Map.Entry currentEntry = (Map.Entry) nonsecureIterator.next();
            String currentPropertyName = (String) currentEntry.getKey();
            String currentPropertyValue = (String) currentEntry.getValue();
            
            if (! existsProperty(currentPropertyName, false)) {
                _cat.warning(_loc, METHOD, "An application tried to set a UME configuration property which does not exist. Adding new properties is not possible, so the changed configuration cannot be saved.\nAffected property (non-secure): \"{0}\"\nValue to be set               : \"{1}\"", new Object[] {currentPropertyName, currentPropertyValue});
                throw new UMConfigurationException("Property entry does not exist: " + currentPropertyName);
            }
        }
        // Secure entries are checked by name alone, and their values never reach the warning.
        Iterator secureIterator = secureProperties.keySet().iterator();
        while (secureIterator.hasNext()) {
            String currentPropertyName = (String) secureIterator.next();
                        
            if (! existsProperty(currentPropertyName, true)) {
                _cat.warning(_loc, METHOD,
                        "An application tried to set a UME configuration property which does not exist. Adding new properties is not possible, so the changed configuration cannot be saved.\nAffected property (secure): \"{0}\"", new Object[] {currentPropertyName});
                
                throw new UMConfigurationException("Property entry does not exist: " + currentPropertyName);
            }
        }        
        
        // This monitor makes the read, diff, check and write one step with respect to other
        // property writes on this instance; the validation above runs outside it.
        synchronized (_xMonitorWritePropertiesAndUpdateCaches) {
            // read old properties from persistence layer
            // -> we cannot use the caches since the changed properties have not been written yet
            Properties[] oldProperties = readPropertiesFromStorage(PURPOSE_ADMINISTRATION);
            // The diff is taken against what storage holds, so it stays correct even when the
            // dynamic caches lag behind storage.
            Properties oldNonsecure = oldProperties[PROPERTIES_ARRAY_INDEX_NONSECURE];
            Properties oldSecure = oldProperties[PROPERTIES_ARRAY_INDEX_SECURE];
            
            // check if the properties have really been changed and build the complete sets of added/changed/removed properties
            Properties addedNonsecure   = new Properties();
            Properties addedSecure      = new Properties();
            Properties changedNonsecure = new Properties();
            Properties changedSecure    = new Properties();
            Set removedNonsecure        = new HashSet();
            Set removedSecure           = new HashSet();

            // Values are compared with StringComparator. The resulting added and changed sets, not
            // the arguments, are what listeners see, and the changed sets are what goes to
            // storage.
            UMConfigurationUtils.evaluateChanges(oldNonsecure, nonsecureProperties, addedNonsecure, changedNonsecure, removedNonsecure, StringComparator.getInstance());
            UMConfigurationUtils.evaluateChanges(oldSecure, secureProperties, addedSecure, changedSecure, removedSecure, StringComparator.getInstance());
            // only the given properties are written; properties missing from the arguments are not removals
            removedNonsecure.clear();
            removedSecure.clear();
            
            // With the removed sets just cleared, only added or changed entries can make this test
            // fail.
            if (addedNonsecure.size() == 0 && addedSecure.size() == 0
                    && changedNonsecure.size() == 0 && changedSecure.size() == 0
                    && removedNonsecure.size() == 0 && removedSecure.size() == 0)
            {
                // nothing to do
                _loc.infoT(METHOD,
                        "None of both new caches contains any changes compared to the current caches. Nothing to do.");
                // PURPOSE_USE_AT_RUNTIME is false, so this result reports that no server restart
                // is needed; nothing was written and no listener was called.
                return new SaveResult(PURPOSE_USE_AT_RUNTIME, EMPTY_MESSAGES);
            } else {
                if (_loc.beInfo()) {
                    _loc.infoT(METHOD,
                            "Found the following changes in the new caches compared to the current ones:\n--> Non-secure properties:\n{0} added   elements: {1}\n{2} changed elements: {3}\n{4} removed elements: {5}\n--> Secure properties (only property names):\n{6} added   elements: {7}\n{8} changed elements: {9}\n{10} removed elements: {11}\n",
                            new Object[] {
                                    Integer.toString(addedNonsecure.size()), addedNonsecure.toString(),
                                    Integer.toString(changedNonsecure.size()), changedNonsecure.toString(),
                                    Integer.toString(removedNonsecure.size()), removedNonsecure.toString(),
                                    Integer.toString(addedSecure.size()), addedSecure.keySet().toString(),     //security, even for administrators
                                    Integer.toString(changedSecure.size()), changedSecure.keySet().toString(), //security, even for administrators
                                    Integer.toString(removedSecure.size()), removedSecure.toString()
                            });
                }
            }
            
            // and here notify listeners
            IMessage[] messages = notifyPropertiesChangeListeners(oldNonsecure, addedNonsecure, changedNonsecure, removedNonsecure, oldSecure, addedSecure, changedSecure, removedSecure, PURPOSE_ADMINISTRATION);
    
            // and only if no listener wants to abort, write properties to storage
            InternalSaveResult internalResult = writePropertiesToStorage(changedNonsecure, changedSecure);
            // Reached only if every listener's check returned normally. Storage's
            // _isCacheUpdateRequired then decides whether refreshProperties runs, and that refresh
            // is where listeners get the apply call and the change is audited; without it the
            // dynamic caches keep the old values.
            _loc.infoT(METHOD, "Successfully wrote changed properties.");
            
            // update internal caches, but ONLY if required
            if (internalResult._isCacheUpdateRequired)
                refreshProperties();
            
            // The result pairs the restart flag reported by storage with the messages from the
            // check round; messages produced by the apply round during the refresh are dropped by
            // refreshProperties and never returned.
            if (messages == null)
                messages = EMPTY_MESSAGES;
            return new SaveResult(internalResult._isServerRestartRequired, messages); 
        }
    }



    /**
     * Handles create, modify and delete of one file against the stored state, read under the
     * monitor. Deleting a missing file throws, and writing identical bytes returns without a
     * listener call or a storage write. Otherwise listeners check the single change before storage
     * is written.
     */
    private IMessage[] writeConfigFileAndUpdateCache(String fileName, byte[] newData) throws UMConfigurationException, ConfigChangeRejectedException {
        final String METHOD = "writeConfigFileAndUpdateCache(String, byte[])";
        
        synchronized (_xMonitorWriteConfigFileAndUpdateCache) {
            // The full stored file set, not just fileName, is what listeners receive as the old
            // state.
            Map oldFiles = readConfigFilesFromStorage(null, PURPOSE_ADMINISTRATION);
            Map addedFiles   = new HashMap(1);
            Map changedFiles = new HashMap(1);
            Set removedFiles = new HashSet(1);          
            
            // The old contents decide the case: null means storage has no file of that name.
            byte[] oldData = (byte[]) oldFiles.get(fileName);
            // Null newData selects the delete branch; deleteConfigFile is the only caller that
            // sends null, because writeConfigFile rejects null data.
            if (newData == null) {
                // delete operation
                if (oldData == null) {
                    // Logged as an error and thrown before any listener or storage call.
                    _loc.errorT(METHOD, "Cannot delete UME configuration file \"{0}\" because it does not exist.", new Object[] {fileName});
                    throw new UMConfigurationException("Config file does not exist.");
                } else {
                    if (_loc.beInfo())
                        _loc.infoT(METHOD, "Deleting configuration file \"{0}\"...", new Object[] {fileName});
                    // A delete reaches listeners as the removal of fileName, with no added or
                    // changed entries.
                    removedFiles.add(fileName);
                }
            } else {
                // modify or create operation
                if (oldData == null) {
                    // new file
                    if (_loc.beInfo()) {
                        _loc.infoT(METHOD, "Writing new configuration file \"{0}\" ({1} bytes)...", new Object[] {fileName, Integer.toString(newData.length)});
                    }
                    // New file: reported to listeners as added, and its byte length appears in the
                    // trace.
                    addedFiles.put(fileName, newData);
                } else {
                    // changed file
                    if (Arrays.equals(oldData, newData)) {
                        // nothing to do
                        _loc.infoT(METHOD, "The configuration file has not been changed. Nothing to do.");
                        // Arrays.equals compares contents, so rewriting a file with the same bytes
                        // changes nothing and reports no messages.
                        return EMPTY_MESSAGES;
                    } else {
                        if (_loc.beInfo())
                            _loc.infoT(METHOD, "Writing changed configuration file \"{0}\" ({1} bytes)...", new Object[] {fileName, Integer.toString(newData.length)});
                        // Modified file: reported as changed with the new bytes, while oldFiles
                        // still holds the previous contents.
                        changedFiles.put(fileName, newData);
                    }
                }
            }
            
            // PURPOSE_ADMINISTRATION makes this a check call; together the three sets hold exactly
            // this one file.
            IMessage[] messages = notifyFileChangeListeners(oldFiles, addedFiles, changedFiles, removedFiles, PURPOSE_ADMINISTRATION);
            // For a delete newData is null here; the returned flag decides whether the file cache
            // is reloaded, and that reload runs the listeners again in apply mode.
            boolean updateCache = writeConfigFileToStorage(fileName, newData);
            _loc.infoT(METHOD, "Successfully wrote changed configuration file.");
            
            // reload the whole file cache from the storage
            if (updateCache)
                refreshConfigFiles();
            
            // Only messages from the check round are returned; the apply round inside
            // refreshConfigFiles returns its messages to a caller that drops them.
            return (messages != null) ? messages : EMPTY_MESSAGES;
        }
    }



    /**
     * Calls every registered listener once, in registration order, and concatenates the returned
     * messages in that order, skipping null arrays; for example, listeners returning [m1] and null
     * give [m1]. An exception from a listener propagates at once, so later listeners are not
     * called and the caller's next step, a cache swap or a storage write, does not happen.
     */
    private IMessage[] notifyPropertiesChangeListeners(Properties oldNonsecureCache, Properties addedNonsecure, Properties changedNonsecure, Set removedNonsecure, Properties oldSecureCache, Properties addedSecure, Properties changedSecure, Set removedSecure, boolean checkDontApply) throws UMConfigurationException {
        final String METHOD = "notifyPropertiesChangeListeners(Properties, Properties, Properties, Set, Properties, Properties, Properties, Set, boolean)";
        
        Vector listenerVector = this._listenersForPropertyChanges;
        // Snapshot of the registry, so registrations during the loop do not change this round.
        IPropertiesChangedListener[] listeners = new IPropertiesChangedListener[listenerVector.size()];
        listeners = (IPropertiesChangedListener[]) listenerVector.toArray(listeners);

        List messages = new ArrayList(); 
        if (_loc.beInfo()) {
            _loc.infoT(METHOD,
                    "Notifying {0} listeners about properties changes. Working mode: {1}",
                    new Object[] {Integer.toString(listeners.length), (checkDontApply) ? "check changes only" : "apply changes"});
        }
        
        for (int i = 0; i < listeners.length; i++) {
            IPropertiesChangedListener currentListener = listeners[i];
            if(_loc.beInfo())
                _loc.infoT(METHOD, "Notifying change listener \"{0}\"...", new Object[] {currentListener.getClass().getName()});
            
            IMessage[] currentMessages;
            // true means check only (administration writes); false means apply (cache swaps).
            if(checkDontApply) {
                currentMessages = currentListener.checkPropertiesChanges(oldNonsecureCache, addedNonsecure, changedNonsecure, removedNonsecure, oldSecureCache, addedSecure, changedSecure, removedSecure);
            } else {
                currentMessages = currentListener.applyPropertiesChanges(oldNonsecureCache, addedNonsecure, changedNonsecure, removedNonsecure, oldSecureCache, addedSecure, changedSecure, removedSecure);
            }
            
            // A listener may return null to report no messages.
            if(currentMessages != null) {
                for (int j = 0; j < currentMessages.length; j++) {
                    IMessage currentMessage = currentMessages[j];
                    messages.add(currentMessage);
                }
            }            
        }
        
        _loc.infoT(METHOD, "All listeners have been notified without errors.");
        
        // A new array on every call, empty when no listener returned messages.
        return (IMessage[]) messages.toArray(new IMessage[messages.size()]);
    }



    /**
     * Pairs each name with the same placeholder value; for example, names {a, b} with
     * AUDIT_DUMMY_SECURE give {a=******, b=******}.
     */
    private Map getDetailsForSecurityAudit(Set changedNames, String dummyValue) {
        Map details = new HashMap(changedNames.size());
        Iterator setElements = changedNames.iterator();
        while (setElements.hasNext()) {
            details.put(setElements.next(), dummyValue);
        }
        return details;
    }



    /**
     * Sends up to six audit entries, one per non-empty group. Non-secure added and changed entries
     * go in with their real values, since a Properties is itself a Map, while secure names carry
     * AUDIT_DUMMY_SECURE and removed names carry AUDIT_DUMMY_NO_VALUE.
     */
    private void logChangesForSecurityAudit(Properties addedNonsecure, Properties changedNonsecure, Set removedNonsecure, Properties addedSecure, Properties changedSecure, Set removedSecure) {
        // An empty group produces no audit entry.
        if (addedNonsecure.size() > 0) {
            Map details = addedNonsecure;
            SecurityAudit.log("CUSTOMIZE", "Added non-secure Properties", details);
        }
        if (changedNonsecure.size() > 0) {
            Map details = changedNonsecure;
            SecurityAudit.log("CUSTOMIZE", "Modified non-secure Properties", details);
        }
        if (removedNonsecure.size() > 0) {
            // removed properties have no value, so a dummy value is logged for each name
            Map details = getDetailsForSecurityAudit(removedNonsecure, AUDIT_DUMMY_NO_VALUE);
            SecurityAudit.log("CUSTOMIZE", "Removed non-secure Properties", details);
        }
        // Secure additions are audited by name only, with the placeholder in place of the value.
        if (addedSecure.size() > 0) {
            Map details = getDetailsForSecurityAudit(addedSecure.keySet(), AUDIT_DUMMY_SECURE);
            SecurityAudit.log("CUSTOMIZE", "Added secure Properties", details);
        }
        if (changedSecure.size() > 0) {
            Map details = getDetailsForSecurityAudit(changedSecure.keySet(), AUDIT_DUMMY_SECURE);
            SecurityAudit.log("CUSTOMIZE", "Modified secure Properties", details);
        }
        // Removed secure names get the same no-value placeholder as removed non-secure ones.
        if (removedSecure.size() > 0) {
            Map details = getDetailsForSecurityAudit(removedSecure, AUDIT_DUMMY_NO_VALUE);
            SecurityAudit.log("CUSTOMIZE", "Removed secure Properties", details);
        }
    }
    
    /**
     * File counterpart of notifyPropertiesChangeListeners, with the same call order, message
     * merging and stop-on-exception behavior.
     */
    private IMessage[] notifyFileChangeListeners(Map oldCache, Map addedFiles, Map changedFiles, Set removedFiles, boolean checkDontApply) throws UMConfigurationException {
        final String METHOD = "notifyFileChangeListeners(Map, Map, Map, Set, boolean)";

        // Snapshot of the registry, taken once per round.
        Vector listenerVector = this._listenersForConfigFileChanges;
        IConfigFilesChangedListener[] listeners = new IConfigFilesChangedListener[listenerVector.size()];
        listeners = (IConfigFilesChangedListener[]) listenerVector.toArray(listeners);

        List messages = new ArrayList();
        if (_loc.beInfo()) {
            _loc.infoT(METHOD,
                    "Notifying {0} listeners about configuration file changes. Working mode: {1}",
                    new Object[] {Integer.toString(listeners.length), (checkDontApply) ? "check changes only" : "apply changes"});
        }
        for (int i = 0; i < listeners.length; i++) {
            IConfigFilesChangedListener currentListener = listeners[i];
            if (_loc.beInfo())
                _loc.infoT(METHOD, "Notifying change listener \"{0}\"...", new Object[] {currentListener.getClass().getName()});
            IMessage[] currentMessages;
            // true for the check round of a file write, false when a cache swap applies the
            // change.
            if (checkDontApply) {
                currentMessages = currentListener.checkFileChanges(oldCache, addedFiles, changedFiles, removedFiles);
            } else {
                currentMessages = currentListener.applyFileChanges(oldCache, addedFiles, changedFiles, removedFiles);
            }
            if (currentMessages != null) {
                for (int j = 0; j < currentMessages.length; j++) {
                    IMessage currentMessage = currentMessages[j];
                    messages.add(currentMessage);
                }
            }
        }
        _loc.infoT(METHOD, "All listeners have been notified without errors.");
        // A new array, empty when no listener returned messages.
        return (IMessage[]) messages.toArray(new IMessage[messages.size()]);
    }

	/**
	 * Declared for subclasses; no code in this class calls it.
	 */
	public abstract byte[] downloadConfiguration() throws UMConfigurationException;

	/**
	 * Declared for subclasses; no code in this class calls it.
	 */
	public abstract Collection getAllPropertiesExtendedAdmin(int option) throws UMConfigurationException;

    /**
     * Wraps Class.forName and turns the checked ClassNotFoundException into NoClassDefFoundError,
     * so the call can sit in the static field initializer of _loc.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
} // end: class UMConfigurationBase
