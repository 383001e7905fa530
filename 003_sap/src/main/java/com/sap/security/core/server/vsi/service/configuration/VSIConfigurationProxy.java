/*
 * Binds configuration beans to one of two stores and writes them back. Subclasses describe their
 * fields through descriptors. The bindExecute overloads walk those descriptors by reflection, read
 * each field through its getter, and then either push a stored value in through the setter or
 * write the current value out as a default. When VSIConfiguration.CONFIG_ADAPTER is false, the
 * store is a flat SortedProperties table: the filename/resource bind fills it, and
 * storeConguration saves it. Otherwise the store is a tree reached through a ConfigurationHandler,
 * with retrying opens, commits and an optional change listener that rebinds on a background
 * thread. Nested proxies and arrays of proxies recurse and share the parent's table or handler.
 */
package com.sap.security.core.server.vsi.service.configuration;

import com.sap.engine.frame.core.configuration.ChangeEvent;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationChangedListener;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.configuration.ConfigurationLockedException;
import com.sap.engine.frame.core.configuration.InconsistentReadException;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.engine.frame.core.configuration.NoWriteAccessException;
import com.sap.security.core.server.vsi.api.exception.VSIServiceException;
import com.sap.security.core.server.vsi.api.exception.VSIServiceMessage;
import com.sap.security.core.server.vsi.service.VSILoggingCategories;
import com.sap.security.core.server.vsi.service.VSIServiceRuntimeInterfaceImpl;
import com.sap.security.core.server.vsi.service.VirusScanAdapter;
import com.sap.security.core.util.SecurityAudit;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.FileLog;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.TraceFormatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Subclasses supply getFieldDescriptors and, when they are used as nested items or array elements,
 * a public no-argument constructor, because nested and array values are created with newInstance.
 * Any subclass that is bound by the properties-file bind must override setKey, since that bind
 * calls setKey("vsi"). Any subclass bound with change watching must override reset, since the
 * listener thread calls it before every rebind.
 */
public abstract class VSIConfigurationProxy
implements Serializable {
    static final long serialVersionUID = -7223822992266280596L;
    private static final Location LOCATION = Location.getLocation(VSIConfigurationProxy.class);
    private static final int LOCK_WAIT_TIME_MILLISECONDS = 1000;
    private static final int LOCK_ATTEMPTS_TO_ERROR = 10;
    private static final int INCONSISTENT_READ_WAIT_TIME_MILLISECONDS = 1000;
    private static final int INCONSISTENT_READ_ATTEMPTS_TO_ERROR = 10;
    /**
     * Set only by the private bind(ConfigurationHandler, Configuration). All write opens, commits
     * and listener registrations in adapter mode go through it, so it stays null in properties
     * mode.
     */
    private ConfigurationHandler _configurationHandler;
    /**
     * The one properties table for a tree of proxies. bindExecute stores the passed table into
     * every nested proxy it binds, so parent and children all read and write the same instance.
     */
    private SortedProperties _properties;
    /**
     * In properties mode this is a key prefix such as "vsi" or "vsi" + CONFIG_SEP + field. In
     * adapter mode it is the configuration path taken from config.getPath(). The change listener
     * is registered and removed under this value, so it must not change between those calls.
     */
    private String _path;
    /**
     * Stays null unless the handler bind was called with watchExternalChanges true. unbind and
     * rebind test it for that reason.
     */
    private ConfigurationChangedListener _listener;
    /**
     * Static, so one value is shared by every proxy instance loaded by this class's loader. The
     * last registerUsrObject call replaces it for all of them.
     */
    private static Object _hookObject = null;

    public void registerUsrObject(Object object) {
        VSIConfigurationProxy._hookObject = object;
    }

    /**
     * reload casts this value to VSIServiceRuntimeInterfaceImpl. Registering any other type makes
     * reload fail with ClassCastException, while null is accepted and skipped.
     */
    public Object getUsrObject() {
        return VSIConfigurationProxy._hookObject;
    }

    /**
     * Each descriptor names a field, its type, and a getter and setter. The getter must be a
     * public no-argument method, and the setter a public method taking exactly the descriptor's
     * type, because both are looked up with getMethod. An int field therefore needs a setter
     * taking int, not Integer.
     */
    public abstract VSIFieldDescriptor[] getFieldDescriptors();

    /**
     * The base version throws. toString catches the UnsupportedOperationException, but bind,
     * bindExecute and writeConfiguration do not, so a proxy used as a root, nested value or array
     * element must override both accessors.
     */
    public void setKey(String key) {
        throw new UnsupportedOperationException("Method 'setKey()' must be overwritten by subclasses of VSIConfigurationProxy acting as item elements.");
    }

    public String getKey() {
        throw new UnsupportedOperationException("Method 'getKey()' must be overwritten by subclasses of VSIConfigurationProxy acting as item elements.");
    }

    /**
     * ProxyChangedListener.run calls this before rebinding, so the subclass version should restore
     * fields to the state a fresh bind expects.
     */
    public void reset() {
        throw new UnsupportedOperationException("Method 'reset()' must be overwritten by subclasses of VSIConfigurationProxy.");
    }

    public void delete(String path) {
        throw new UnsupportedOperationException("Method 'delete()' must be overwritten by subclasses of VSIConfigurationProxy.");
    }

    /**
     * Builds the properties table, configures logging, tracing and the security audit log from it,
     * and then binds this proxy's fields under the root key "vsi". It returns the FileLog attached
     * to the logging categories, or null when no valid log level was found. Every failure,
     * including reflection errors from bindExecute and I/O errors while creating the trace file,
     * is rethrown as a VSIServiceException.
     */
    protected FileLog bind(String filename, byte[] resource, Properties sysProperties) throws VSIServiceException {
        FileLog fileLog = null;
        SortedProperties vsiProperties = null;
        int defaultLoggingLevel = Severity.ERROR;
        long traceInstruction = 0;
        // The log is built in fileLog2 and copied to the returned variable only after all later
        // steps succeed. A log that is created but followed by a failure is therefore never
        // returned to the caller.
        FileLog fileLog2 = fileLog;
        try {
            vsiProperties = new SortedProperties(this);
            // A non-null filename wins. The resource bytes are read only when filename is null and
            // the array is non-empty, so passing both ignores the bytes.
            if (filename != null) {
                try {
                    // Lookup order is a resource relative to this class, then a system class
                    // loader resource, then a file system path. A missing file raises
                    // FileNotFoundException, which is swallowed like any other read error, so the
                    // bind continues with an empty table and all defaults.
                    InputStream is = this.getClass().getResourceAsStream(filename);
                    if (is == null) {
                        is = ClassLoader.getSystemResourceAsStream(filename);
                    }
                    if (is == null) {
                        is = new FileInputStream(filename);
                    }
                    // An empty stream is not loaded. The table then holds only whatever
                    // sysProperties adds.
                    if (is.available() > 0) {
                        vsiProperties.load(is);
                        is.close();
                    }
                } catch (FileNotFoundException fnfe) {
                } catch (IOException ioe) {
                }
            } else if (resource != null && resource.length > 0) {
                try {
                    InputStream is = new ByteArrayInputStream(resource);
                    if (is.available() > 0) {
                        vsiProperties.load(is);
                        is.close();
                    }
                } catch (IOException ioe) {
                }
            }
            // sysProperties are merged after loading, so an entry that exists both in the file and
            // in sysProperties takes the sysProperties value.
            this._properties = vsiProperties;
            if (sysProperties != null) {
                this._properties.putAll(sysProperties);
            }
            if (this._properties.getProperty("vsi.log.level") == null) {
                if (System.getProperty("log.level") != null) {
                    this._properties.setProperty("vsi.log.level", System.getProperty("log.level"));
                    System.setProperty("vsi.log.level", System.getProperty("log.level"));
                }
                if (System.getProperty("vsi.log.level") != null) {
                    this._properties.setProperty("vsi.log.level", System.getProperty("vsi.log.level"));
                }
            }
            // A missing or non-numeric level leaves -1. That selects the branch that creates no
            // FileLog.
            int loggingSeverity = -1;
            try {
                loggingSeverity = new Integer(this._properties.getProperty("vsi.log.level")).intValue();
            } catch (Exception e) {
                loggingSeverity = -1;
            }
            // A level of 0 or more turns file logging on. The file name defaults first to the
            // vsi.log.file system property and then to the literal pattern.
            if (loggingSeverity > -1) {
                if (this._properties.getProperty("vsi.log.file") == null) {
                    this._properties.setProperty("vsi.log.file", System.getProperty("vsi.log.file", "dev_VSI_%g.log"));
                }
                // Rewrites the level in its parsed form, so a stored "0300" becomes "300". The
                // saved table then holds the normalized number.
                this._properties.setProperty("vsi.log.level", new Integer(loggingSeverity).toString());
                fileLog2 = new FileLog(this._properties.getProperty("vsi.log.file"), 800000, 10, new TraceFormatter());
                // The same FileLog instance is attached to five categories, and each is given the
                // same severity. One file therefore collects all of them.
                Category.SYSTEM.setEffectiveSeverity(loggingSeverity);
                Category.SYSTEM.addLog(fileLog2);
                Category.APPLICATIONS.setEffectiveSeverity(loggingSeverity);
                Category.APPLICATIONS.addLog(fileLog2);
                Category.SYS_SERVER.setEffectiveSeverity(loggingSeverity);
                Category.SYS_SERVER.addLog(fileLog2);
                Category.SYS_SECURITY.setEffectiveSeverity(loggingSeverity);
                Category.SYS_SECURITY.addLog(fileLog2);
                VSILoggingCategories.VSI.setEffectiveSeverity(loggingSeverity);
                VSILoggingCategories.VSI.addLog(fileLog2);
            } else {
                // With logging off, the level and file are still written from system properties or
                // defaults. The default level is the numeric value of Severity.ERROR, so a stored
                // table always shows both keys even though no log is attached.
                this._properties.setProperty("vsi.log.file", System.getProperty("vsi.log.file", "dev_VSI_%g.log"));
                this._properties.setProperty("vsi.log.level", System.getProperty("vsi.log.level", new Integer(Severity.ERROR).toString()));
            }
            // This runs in both branches, so the VSI category also receives the parsed value when
            // it is -1.
            VSILoggingCategories.VSI.setEffectiveSeverity(loggingSeverity);
            // Each of these four keys is filled only when absent. The system property of the same
            // name is tried first, then the literal default.
            if (this._properties.getProperty("vsi.trace.file") == null) {
                this._properties.setProperty("vsi.trace.file", System.getProperty("vsi.trace.file", "dev_VSI.trc"));
            }
            if (this._properties.getProperty("vsi.trace.level") == null) {
                this._properties.setProperty("vsi.trace.level", System.getProperty("vsi.trace.level", "0"));
            }
            if (this._properties.getProperty("vsi.security.log.level") == null) {
                this._properties.setProperty("vsi.security.log.level", System.getProperty("vsi.security.log.level", "300"));
            }
            if (this._properties.getProperty("vsi.security.log.file") == null) {
                this._properties.setProperty("vsi.security.log.file", System.getProperty("vsi.security.log.file", "security_VSI_%g.log"));
            }
            // A level other than "1", "2" or "3" is parsed as a raw long mask. "4096" becomes
            // 4096, while "abc" or the default "0" becomes 0, which leaves tracing off.
            if (this._properties.getProperty("vsi.trace.level") != null) {
                // trace levels 1 to 3 map to fixed trace instruction masks, anything else is taken as a raw mask
                if (this._properties.getProperty("vsi.trace.level", "0").equalsIgnoreCase("1")) {
                    traceInstruction = 518L;
                } else if (this._properties.getProperty("vsi.trace.level", "0").equalsIgnoreCase("2")) {
                    traceInstruction = 622L;
                } else if (this._properties.getProperty("vsi.trace.level", "0").equalsIgnoreCase("3")) {
                    traceInstruction = 20478L;
                } else {
                    try {
                        traceInstruction = new Long(this._properties.getProperty("vsi.trace.level")).longValue();
                    } catch (Exception e) {
                        traceInstruction = 0;
                    }
                }
            }
            // Published as a system property whether or not tracing is on.
            System.setProperty("vsi.trace.file", this._properties.getProperty("vsi.trace.file", "dev_VSI.trc"));
            // Only a positive mask enables tracing. Missing parent directories and the file itself
            // are created first, so getCanonicalPath returns a real file's path, which is then
            // passed with the mask to VirusScanAdapter.VsiSetTrace.
            if (traceInstruction > 0) {
                File traceFile = new File(this._properties.getProperty("vsi.trace.file"));
                if (!traceFile.exists()) {
                    if (traceFile.getParent() != null) {
                        traceFile.getParentFile().mkdirs();
                    }
                    traceFile.createNewFile();
                }
                String traceFileName = traceFile.getCanonicalPath();
                VirusScanAdapter.VsiSetTrace(traceFileName, traceInstruction);
                // Resolved against the process working directory, not the trace file's directory.
                // It is removed only when tracing was just enabled.
                File deleteTraceFile = new File("dev_VSI.old");
                if (deleteTraceFile.exists()) {
                    deleteTraceFile.delete();
                }
            }
            // Defaults filled earlier guarantee that both arguments are non-null here.
            SecurityAudit.activateLogFile(this._properties.getProperty("vsi.security.log.file"), this._properties.getProperty("vsi.security.log.level"));
            // Every root field key becomes "vsi" + CONFIG_SEP + field name. Binding also writes
            // the current getter values for absent keys into the table, so a later
            // storeConguration saves those defaults.
            this.setKey("vsi");
            this.bindExecute(this._properties, "vsi");
            fileLog = fileLog2;
        } catch (Exception e) {
            // Wraps every exception type, so callers see only VSIServiceException from this
            // method.
            VSIServiceException vspex = new VSIServiceException(e);
            LOCATION.throwing("bind", vspex);
            throw vspex;
        }
        return fileLog;
    }

    /**
     * Does nothing in adapter mode. Otherwise it writes the table to the given path, or, when
     * resource is null and VSIConfiguration._writeConfigFile is set, to vsi.properties in the
     * working directory. With neither, nothing is written.
     */
    protected void storeConguration(String resource) throws VSIServiceException {
        if (VSIConfiguration.CONFIG_ADAPTER) {
            return;
        }
        try {
            OutputStream os;
            File configFile;
            if (this._properties == null) {
                VSIServiceException ex = new VSIServiceException(new Exception("No Properties file initialized!"));
                throw ex;
            }
            configFile = null;
            if (resource != null) {
                configFile = new File(resource);
            } else if (VSIConfiguration._writeConfigFile && "vsi.properties" != null) {
                configFile = new File("vsi.properties");
            }
            // Creating the file first lets canWrite succeed for a new path. If creation fails,
            // canWrite is false and the store is silently skipped.
            if (configFile != null && !configFile.exists() && configFile.length() == 0) {
                try {
                    configFile.createNewFile();
                } catch (IOException ioe) {}
            }
            // An existing read-only file is left unchanged without an error. Only a failure while
            // writing is reported.
            if (configFile != null && configFile.canWrite()) {
                os = new FileOutputStream(configFile);
                this._properties.store(os, "Virus Scan Interface");
                os.close();
            }
        } catch (Exception e) {
            VSIServiceException vspex = new VSIServiceException(e);
            LOCATION.throwing("store", vspex);
            throw vspex;
        }
    }

    /**
     * Returns the same content as the file variant but in memory, or null in adapter mode. It
     * throws when no table was loaded yet.
     */
    protected byte[] storeConguration() throws VSIServiceException {
        if (VSIConfiguration.CONFIG_ADAPTER) {
            return null;
        }
        try {
            OutputStream os;
            if (this._properties == null) {
                VSIServiceException ex = new VSIServiceException(new Exception("No Properties file initialized!"));
                throw ex;
            }
            os = new ByteArrayOutputStream();
            this._properties.store(os, "Virus Scan Interface");
            os.close();
            return ((ByteArrayOutputStream)os).toByteArray();
        } catch (Exception e) {
            VSIServiceException vspex = new VSIServiceException(e);
            LOCATION.throwing("store", vspex);
            throw vspex;
        }
    }

    /**
     * Binds fields from the flat table under path. For each descriptor it reads the getter's
     * current value. A stored entry is converted to the field type and set through the setter. An
     * absent scalar is written into the table from the getter so that the default persists. Nested
     * proxies and arrays recurse with a longer path.
     */
    private void bindExecute(Hashtable properties, String path) throws Exception {
        try {
            LOCATION.entering("bindExecute()", new Object[]{"properties"});
            VSIFieldDescriptor[] descr = this.getFieldDescriptors();
            // Requires the table to be a SortedProperties instance, or the cast throws
            // ClassCastException. Assigning it here is what makes each nested proxy share its
            // parent's table.
            this._properties = (SortedProperties)properties;
            this._path = path;
            for (int i = 0; i < descr.length; ++i) {
                Object value;
                VSIFieldDescriptor descriptor = descr[i];
                String key = descriptor.getFieldName();
                Class cls = descriptor.getFieldType();
                LOCATION.debugT("bindExecute()", "Processing field {0}", new Object[]{key});
                String getter = descriptor.getGetterMethodName();
                String setter = descriptor.getSetterMethodName();
                Method set = null;
                try {
                    // Both lookups and the getter call happen before any conversion. A missing
                    // method or a getter that throws therefore stops the whole bind with a
                    // reflection error, before this field's setter runs and before any later field
                    // is processed.
                    Method get = this.getClass().getMethod(getter, null);
                    set = this.getClass().getMethod(setter, cls);
                    value = get.invoke(this, null);
                } catch (Throwable exc) {
                    if (exc instanceof InvocationTargetException) {
                        exc = ((InvocationTargetException)exc).getTargetException();
                    }
                    throw new VSIServiceException(VSIServiceMessage.ID0101_CONFIG_REFLECTION_ERROR.create(this.getClass().getName(), key, setter, getter), exc);
                }
                Object newValue = null;
                // Long is handled here but not in the Configuration overload.
                if (cls == String.class || cls == Integer.TYPE || cls == Long.TYPE || cls == Boolean.TYPE) {
                    Object existingValue;
                    LOCATION.debugT("bindExecute()", "Field is primitive type");
                    // Example: path "vsi" and field "level" give the key "vsi" + CONFIG_SEP +
                    // "level".
                    String fieldPath = path.concat(VSIConfiguration.CONFIG_SEP).concat(key);
                    if (properties.containsKey(fieldPath)) {
                        LOCATION.debugT("bindExecute()", "Field exists in database");
                        existingValue = properties.get(fieldPath);
                        Class valueClass = cls;
                        if (cls == Integer.TYPE) {
                            valueClass = Integer.class;
                        } else if (cls == Long.TYPE) {
                            valueClass = Long.class;
                        } else if (cls == Boolean.TYPE) {
                            valueClass = Boolean.class;
                        }
                        // Values loaded from a file are Strings, so they go through the
                        // conversions below. A non-numeric string for an int or long field throws
                        // NumberFormatException, which ends the bind.
                        if (existingValue.getClass() == valueClass) {
                            newValue = existingValue;
                        } else if (cls == Integer.TYPE) {
                            newValue = new Integer(existingValue.toString());
                        } else if (cls == Long.TYPE) {
                            newValue = new Long(existingValue.toString());
                        } else if (cls == Boolean.TYPE) {
                            // Only "true" in any letter case yields true, so a stored "yes" or "1"
                            // binds as false.
                            newValue = new Boolean(existingValue.toString());
                        } else {
                            newValue = existingValue.toString();
                        }
                    } else if (value != null) {
                        // An absent key is filled from the getter so that the table reflects the
                        // default. A null getter value leaves the key absent, and the setter is
                        // skipped because newValue stays null.
                        this._properties.setProperty(fieldPath, value.toString());
                    }
                } else if (VSIConfigurationProxy.class.isAssignableFrom(cls)) {
                    LOCATION.debugT("bindExecute()", "Field is nested structure");
                    String subPath = this._path.concat(VSIConfiguration.CONFIG_SEP).concat(key);
                    // With a marker, a null getter value is replaced by a new instance that is set
                    // afterwards. Without a marker, an existing value is still bound so that its
                    // defaults reach the table, but no marker is written and the setter is not
                    // called.
                    if (this.hasSubKey(properties, subPath, key)) {
                        if (value == null) {
                            try {
                                newValue = cls.newInstance();
                            } catch (Exception exc) {
                                throw new VSIServiceException(VSIServiceMessage.ID0102_CONFIG_CLASS_INSTANTIATION.create(cls.getName(), key, this.getClass().getName()), exc);
                            }
                        } else {
                            newValue = value;
                        }
                        ((VSIConfigurationProxy)newValue).setKey(key);
                        ((VSIConfigurationProxy)newValue).bindExecute(this._properties, subPath);
                    } else if (value != null) {
                        ((VSIConfigurationProxy)value).setKey(key);
                        ((VSIConfigurationProxy)value).bindExecute(this._properties, subPath);
                    }
                } else if (cls.isArray() && VSIConfigurationProxy.class.isAssignableFrom(cls.getComponentType())) {
                    LOCATION.debugT("bindExecute()", "Field is array data type");
                    String subPath = this._path.concat(VSIConfiguration.CONFIG_SEP).concat(key);
                    if (value != null) {
                        // Element keys come from marker entries under subPath. The
                        // SortedProperties key order makes the resulting array follow the sorted
                        // order of the element keys.
                        LinkedList keyList = this.getSubKeys(this._properties, subPath);
                        int length = keyList.size();
                        Object internalList = Array.newInstance(cls.getComponentType(), length);
                        for (int i2 = 0; i2 < length; ++i2) {
                            VSIConfigurationProxy proxy;
                            try {
                                // Every element is created fresh, so objects in the array the
                                // getter returned are discarded rather than reused.
                                proxy = (VSIConfigurationProxy)cls.getComponentType().newInstance();
                            } catch (Exception exc) {
                                throw new VSIServiceException(VSIServiceMessage.ID0102_CONFIG_CLASS_INSTANTIATION.create(cls.getComponentType().getName(), key, this.getClass().getName()), exc);
                            }
                            String keyString = (String)keyList.get(i2);
                            String fullPath = subPath.concat(VSIConfiguration.CONFIG_SEP).concat(keyString);
                            // Rewrites each element's marker, the entry whose value equals its own
                            // key, so that getSubKeys finds it again on the next bind.
                            this._properties.setProperty(fullPath, keyString);
                            proxy.setKey(keyString);
                            proxy.bindExecute(this._properties, fullPath);
                            Array.set(internalList, i2, proxy);
                        }
                        newValue = internalList;
                    }
                } else {
                    throw new VSIServiceException(VSIServiceMessage.ID0117_CONFIG_UNSUPPORTED_TYPE.create(this.getClass().getName(), key, cls), null);
                }
                // The setter is skipped for absent scalars, for nested values without a marker and
                // for array fields whose getter returned null.
                if (newValue == null) continue;
                try {
                    set.invoke(this, newValue);
                    continue;
                } catch (Throwable exc) {
                    if (exc instanceof InvocationTargetException) {
                        exc = ((InvocationTargetException)exc).getTargetException();
                    }
                    // Linkage errors raised inside the setter get special handling. When the
                    // message starts with either checked package prefix, the error is logged and
                    // this proxy is written back with overwrite under the part of path before its
                    // last character code 46. The method still throws afterwards in every case.
                    if (exc instanceof NoSuchMethodError || exc instanceof NoClassDefFoundError) {
                        VSIServiceMessage msg = VSIServiceMessage.ID0102_CONFIG_CLASS_INSTANTIATION.create(this.getClass().getName(), key, exc.getMessage());
                        if (exc.getMessage().startsWith("com.sap.mw.jco") || exc.getMessage().startsWith("com/sap/mw/jco")) {
                            msg.log(Severity.ERROR, VSILoggingCategories.VSI_CONFIGURATION, LOCATION, "bindExecute()");
                            VSIServiceMessage.ID0001_GENERIC_EXCEPTION.create(exc.getClass().getName() + ": " + exc.getMessage()).log(Severity.ERROR, VSILoggingCategories.VSI_CONFIGURATION, LOCATION, "bindExecute()");
                            this.writeConfiguration(this, path.substring(0, path.lastIndexOf(46)), true, false);
                        }
                        throw new VSIServiceException(msg, exc);
                    }
                    // Every other setter failure is logged and then reported as a reflection error
                    // naming the setter and getter.
                    VSIServiceMessage.ID0001_GENERIC_EXCEPTION.create(exc.getClass().getName() + ": " + exc.getMessage()).log(Severity.ERROR, VSILoggingCategories.VSI_CONFIGURATION, LOCATION, "bindExecute()");
                    throw new VSIServiceException(VSIServiceMessage.ID0101_CONFIG_REFLECTION_ERROR.create(this.getClass().getName(), key, setter, getter), exc);
                }
            }
        } catch (Exception e) {
            LOCATION.throwing("bindExecute()", e);
            throw e;
        } finally {
            LOCATION.exiting();
        }
    }

    /**
     * Collects element keys directly under path. A key qualifies when it starts with path, is
     * longer, and the text after path plus one separator character equals the key's stored value,
     * ignoring case. Example: with path "p", the entry "p" + SEP + "a" = "a" yields "a", while "p"
     * + SEP + "a" + SEP + "x" = "1" yields nothing.
     */
    private LinkedList getSubKeys(Hashtable properties, String path) {
        int pathlen = path.length();
        Enumeration enu = properties.keys();
        LinkedList keyList = new LinkedList();
        while (enu.hasMoreElements()) {
            String key = (String)enu.nextElement();
            // Skipping keys no longer than path keeps substring(pathlen + 1) within bounds.
            if (!key.startsWith(path) || key.length() <= pathlen) continue;
            String value = key.substring(pathlen + 1);
            // Each element key is added once, even if two entries match it.
            if (!value.equalsIgnoreCase((String)properties.get(key)) || keyList.contains(value)) continue;
            keyList.add(value);
        }
        return keyList;
    }

    /**
     * With value null, removes every key that starts with path, including path itself. With value
     * non-null, path is an element's marker key: the element is removed only when value is listed
     * among its parent's sub keys, and then its marker and all keys under parent + SEP + value +
     * SEP are removed.
     */
    private void deleteSubKeys(Hashtable properties, String path, String value) {
        String pathToDelete = path;
        if (value != null) {
            // Example: for an element marker "p" + SEP + "a" and value "a", the parent is "p". The
            // entries deleted are that marker plus everything starting with "p" + SEP + "a" + SEP.
            String pathToCheck = path.substring(0, path.lastIndexOf(VSIConfiguration.CONFIG_SEP));
            if (!this.getSubKeys(properties, pathToCheck).contains(value)) {
                return;
            }
            properties.remove(path);
            pathToDelete = pathToCheck.concat(VSIConfiguration.CONFIG_SEP).concat(value).concat(VSIConfiguration.CONFIG_SEP);
        }
        // keys() returns a snapshot Vector, so removing entries inside this loop does not disturb
        // the enumeration.
        Enumeration enu = properties.keys();
        while (enu.hasMoreElements()) {
            String key = (String)enu.nextElement();
            if (!key.startsWith(pathToDelete)) continue;
            properties.remove(key);
        }
    }

    /**
     * A missing entry returns null here, and equalsIgnoreCase(null) is false, so no marker means
     * no nested value.
     */
    private boolean hasSubKey(Hashtable properties, String path, String value) {
        return value.equalsIgnoreCase((String)properties.get(path));
    }

    /**
     * Writes one proxy or an array of proxies back to the active store. It returns false when
     * subject is null or when properties mode has no loaded table. A null path makes each proxy
     * use its own getPath(). With delete set, it removes entries instead of writing. With
     * overwrite unset, an element that already exists is left alone.
     */
    public boolean writeConfiguration(Object subject, String path, boolean overwrite, boolean delete) throws VSIServiceException {
        if (subject == null || !VSIConfiguration.CONFIG_ADAPTER && this._properties == null) {
            return false;
        }
        LOCATION.entering("bindSave(Object)");
        // j is the number of proxies to process: 1 for a single object, the array length for an
        // array.
        int j = 1;
        Object subjectProxy = subject;
        Class objectType = subject.getClass();
        if (objectType.isArray()) {
            j = Array.getLength(subjectProxy);
        }
        // For an array with an explicit path, overwrite or delete first removes every existing
        // element below path. Delete then returns true without visiting the array's elements.
        if (path != null && objectType.isArray()) {
            if (VSIConfiguration.CONFIG_ADAPTER) {
                if (delete || overwrite) {
                    Configuration lock = null;
                    // Adapter-mode changes are allowed only below CONFIG_PREFIX. Any other path
                    // returns false before anything is opened.
                    if (!path.startsWith(VSIConfiguration.CONFIG_PREFIX)) {
                        return false;
                    }
                    try {
                        lock = VSIConfigurationProxy.openWriteConfigurationRetrying(this._configurationHandler, path);
                        lock.deleteAllSubConfigurations();
                        this._configurationHandler.commit();
                        this._configurationHandler.closeConfiguration(lock.getOpenRoot());
                    } catch (ConfigurationException ex) {
                        try {
                            // When the write open itself failed, all open configurations are
                            // closed. When it succeeded, lock stays open on this error path.
                            if (lock == null) {
                                this._configurationHandler.closeAllConfigurations();
                            }
                        } catch (ConfigurationException ignored) {
                        }
                        throw new VSIServiceException(VSIServiceMessage.ID0116_CONFIG_HANDLER_EXC.create(path), ex);
                    }
                    if (delete) {
                        return true;
                    }
                }
            } else if (delete || overwrite) {
                this.deleteSubKeys(this._properties, path, null);
                if (delete) {
                    return true;
                }
            }
        }
        // Each element is saved under path + SEP + its key, or under its own path when path is
        // null. The key and the resulting path must both be non-null.
        for (int i = 0; i < j; ++i) {
            HashMap fieldValues = null;
            String basePath = path;
            if (objectType.isArray()) {
                subjectProxy = Array.get(subject, i);
            }
            String elementPath = null;
            String elementKey = null;
            try {
                elementKey = ((VSIConfigurationProxy)subjectProxy).getKey();
                if (elementKey == null) {
                    throw new VSIServiceException(VSIServiceMessage.ID0106_CONFIG_OBJECT_NULL.create(subjectProxy.getClass().getName(), "bindSave(Object)"), new Exception("No Key provided!"));
                }
                elementPath = path == null ? ((VSIConfigurationProxy)subjectProxy).getPath() : basePath.concat(VSIConfiguration.CONFIG_SEP).concat(elementKey);
                if (elementPath == null) {
                    throw new VSIServiceException(VSIServiceMessage.ID0106_CONFIG_OBJECT_NULL.create(subjectProxy.getClass().getName(), "bindSave(Object)"), new Exception("No Path provided!"));
                }
                // Deletes one element. Adapter mode deletes its configuration node and moves on to
                // the next element. Properties mode removes its marker and subtree through
                // deleteSubKeys.
                if (delete) {
                    Configuration lock = null;
                    if (VSIConfiguration.CONFIG_ADAPTER) {
                        if (elementPath.startsWith(VSIConfiguration.CONFIG_PREFIX)) {
                            try {
                                lock = VSIConfigurationProxy.openWriteConfigurationRetrying(this._configurationHandler, elementPath);
                                lock.deleteConfiguration();
                                this._configurationHandler.commit();
                                this._configurationHandler.closeConfiguration(lock.getOpenRoot());
                                continue;
                            } catch (ConfigurationException ex) {
                                try {
                                    if (lock == null) {
                                        this._configurationHandler.closeAllConfigurations();
                                    }
                                } catch (ConfigurationException ignored) {
                                }
                                throw new VSIServiceException(VSIServiceMessage.ID0116_CONFIG_HANDLER_EXC.create(elementPath), ex);
                            }
                        }
                        // A path outside CONFIG_PREFIX returns false at once, so later elements
                        // are not deleted.
                        return false;
                    }
                    this.deleteSubKeys(this._properties, elementPath, elementKey);
                    continue;
                }
                // Properties mode without overwrite stops at the first element whose marker
                // already exists and returns true, leaving that element and every later one
                // untouched.
                VSIFieldDescriptor[] descr = ((VSIConfigurationProxy)subjectProxy).getFieldDescriptors();
                if (VSIConfiguration.CONFIG_ADAPTER) {
                    fieldValues = new HashMap();
                } else if (overwrite) {
                    this._properties.setProperty(elementPath, elementKey);
                } else {
                    if (null != this._properties.getProperty(elementPath)) {
                        return true;
                    }
                    this._properties.setProperty(elementPath, elementKey);
                }
                // Only String, int, long and boolean fields are saved. Nested and array fields of
                // the element are not written by this loop.
                for (int k = 0; k < descr.length; ++k) {
                    Object value;
                    VSIFieldDescriptor descriptor = descr[k];
                    String key = descriptor.getFieldName();
                    Class cls = descriptor.getFieldType();
                    LOCATION.debugT("bindSave(Object)", "Processing field {0}", new Object[]{key});
                    String getter = descriptor.getGetterMethodName();
                    String setter = descriptor.getSetterMethodName();
                    try {
                        Method get = subjectProxy.getClass().getMethod(getter, null);
                        value = get.invoke(subjectProxy, null);
                    } catch (Exception exc) {
                        if (exc instanceof InvocationTargetException) {
                            exc = (Exception)((InvocationTargetException)exc).getTargetException();
                        }
                        throw new VSIServiceException(VSIServiceMessage.ID0101_CONFIG_REFLECTION_ERROR.create(this.getClass().getName(), key, setter, getter), exc);
                    }
                    if (cls == String.class || cls == Integer.TYPE || cls == Long.TYPE || cls == Boolean.TYPE) {
                        LOCATION.debugT("bindSave(Object)", "Field is primitive type");
                        if (VSIConfiguration.CONFIG_ADAPTER) {
                            if (fieldValues == null) {
                                return false;
                            }
                            fieldValues.put(key, value);
                        } else {
                            this._properties.setProperty(elementPath.concat(VSIConfiguration.CONFIG_SEP).concat(key), String.valueOf(value));
                        }
                    }
                }
            } catch (Throwable exc) {
                // Every failure in the element block leaves as VSIServiceException. Non-VSI causes
                // get a reflection message with fixed method names, and VSIServiceException
                // instances are wrapped once more.
                if (exc instanceof InvocationTargetException) {
                    exc = ((InvocationTargetException)exc).getTargetException();
                }
                if (!(exc instanceof VSIServiceException)) throw new VSIServiceException(VSIServiceMessage.ID0101_CONFIG_REFLECTION_ERROR.create(this.getClass().getName(), "getPath", "getKey", "getFieldDescriptors"), exc);
                throw new VSIServiceException(exc);
            }
            // In adapter mode each element's collected values are written right away. A false
            // result aborts the remaining elements and is returned.
            if (VSIConfiguration.CONFIG_ADAPTER && !this.createConfigFromMap(elementPath, elementKey, fieldValues, overwrite)) {
                LOCATION.exiting();
                return false;
            }
        }
        LOCATION.exiting();
        return true;
    }

    /**
     * Writes one element's entry map to the configuration tree. When name is shorter than path,
     * the parent path is path up to the first occurrence of SEP + name. A child that already
     * exists is updated entry by entry when overwrite is set, or left as is, returning true
     * without a commit, when it is not. A missing child is created with all entries.
     */
    private boolean createConfigFromMap(String path, String name, HashMap values, boolean overwrite) throws VSIServiceException {
        Configuration lock = null;
        try {
            if (path == null) {
                VSIServiceException ex = new VSIServiceException(VSIServiceMessage.ID0118_CONFIG_PARAM_EMPTY.create("PATH", "NULL"), new Exception("no configuration path provided!"));
                throw ex;
            }
            // Paths outside CONFIG_PREFIX return false, and the finally block then closes all
            // configurations because no lock was taken.
            if (path.startsWith(VSIConfiguration.CONFIG_PREFIX)) {
                String parentPath = path;
                // Example: path "<prefix>" + SEP + "list" + SEP + "e1" with name "e1" opens
                // "<prefix>" + SEP + "list" and works on its child "e1".
                if (name != null && name.length() < path.length()) {
                    parentPath = path.substring(0, path.indexOf(VSIConfiguration.CONFIG_SEP.concat(name)));
                }
                lock = VSIConfigurationProxy.openWriteConfigurationRetrying(this._configurationHandler, parentPath);
                if (name != null) {
                    boolean old = lock.existsSubConfiguration(name);
                    if (old) {
                        if (overwrite) {
                            Configuration modLock = lock.getSubConfiguration(name);
                            for (String key : (Set<String>)values.keySet()) {
                                Object value = values.get(key);
                                modLock.modifyConfigEntry(key, value, overwrite);
                            }
                        } else {
                            this._configurationHandler.closeConfiguration(lock.getOpenRoot());
                            return true;
                        }
                    } else {
                        lock.createSubConfiguration(name).addConfigEntries(values);
                    }
                } else if (values != null && values.size() > 0) {
                    // With no name, the entries are applied to the opened path itself, and an
                    // empty or null map changes nothing before the commit.
                    lock.modifyConfigEntries(values);
                }
                // The commit comes before the close. Closing first would drop the changes made
                // under this write lock.
                this._configurationHandler.commit();
                this._configurationHandler.closeConfiguration(lock.getOpenRoot());
                return true;
            }
            return false;
        } catch (Exception ex) {
            VSIServiceException vspex = new VSIServiceException(VSIServiceMessage.ID0116_CONFIG_HANDLER_EXC.create(path), ex);
            throw vspex;
        } finally {
            // Only when no configuration was opened does this close every open configuration on
            // the handler. A successful path has already closed its own root.
            try {
                if (lock == null) {
                    this._configurationHandler.closeAllConfigurations();
                }
            } catch (ConfigurationException ignored) {}
        }
    }

    /**
     * Creates the path if needed, opens it read-only and binds this proxy and its children from
     * it. The opened configuration is always closed in the finally block. Any exception that is
     * not a ConfigurationException is wrapped in one.
     */
    public void bind(ConfigurationHandler configHandler, String subject, boolean watchExternalChanges) throws ConfigurationException {
        Configuration lock = null;
        try {
            int opcount = 0;
            LOCATION.entering("bind()", new Object[]{subject});
            VSIConfigurationProxy.createPath(configHandler, subject);
            boolean configRead = false;
            // An InconsistentReadException closes the configuration and retries after one second.
            // Because opcount is incremented before the test, the eleventh failure is rethrown, so
            // at most eleven reads are tried.
            while (!configRead) {
                try {
                    LOCATION.debugT(VSILoggingCategories.TRACE_CMACCESS, "bind()", "openConfiguration({0}, READ)", new Object[]{subject});
                    lock = configHandler.openConfiguration(subject, 0);
                    this.setKey(subject);
                    this.bind(configHandler, lock);
                    configRead = true;
                } catch (InconsistentReadException exc) {
                    LOCATION.debugT(VSILoggingCategories.TRACE_CMACCESS, "bind()", "InconsistentReadException --> retry later");
                    LOCATION.debugT(VSILoggingCategories.TRACE_CMACCESS, "bind()", "closeConfiguration({0})", new Object[]{lock.getPath()});
                    configHandler.closeConfiguration(lock);
                    lock = null;
                    if (++opcount > 10) {
                        throw exc;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException iex) {}
                }
            }
            // The listener is registered under _path, which the private bind set from the opened
            // configuration. It is therefore registered only after a successful read.
            if (watchExternalChanges) {
                this._listener = new ProxyChangedListener(this);
                LOCATION.debugT(VSILoggingCategories.TRACE_CMACCESS, "bind()", "addConfigurationListener({0})", new Object[]{this._path});
                configHandler.addConfigurationChangedListener(this._listener, this._path);
            }
        } catch (ConfigurationException ex) {
            LOCATION.throwing("bind()", ex);
            throw ex;
        } catch (Exception ex) {
            ConfigurationException confException = new ConfigurationException(ex);
            LOCATION.throwing("bind()", confException);
            throw confException;
        } finally {
            try {
                if (lock != null) {
                    LOCATION.debugT(VSILoggingCategories.TRACE_CMACCESS, "bind()", "closeConfiguration({0})", new Object[]{lock.getPath()});
                    configHandler.closeConfiguration(lock);
                }
            } catch (Exception ex2) {
                Category.SYS_SERVER.logThrowableT(Severity.WARNING, LOCATION, "bind()", "An exception was thrown in the FINALLY clause of the method. The original return value of the method was not changed because this exception did not affect the task of the method itself, but only a cleanup task afterwards. However, any following exceptions might be related to this exception.", ex2);
            }
            LOCATION.exiting();
        }
    }

    /**
     * Makes sure every segment of a slash-separated path exists. Open failures caused by locks are
     * retried up to ten times, one second apart. New nodes are committed and the open root is
     * closed in the finally block.
     */
    public static void createPath(ConfigurationHandler configHandler, String path) throws ConfigurationException {
        Configuration lock = null;
        try {
            int opcount = 0;
            LOCATION.entering("createPath()", new Object[]{path});
            boolean configRead = false;
            boolean configUpdateNeeded = false;
            while (!configRead) {
                try {
                    try {
                        LOCATION.debugT(VSILoggingCategories.TRACE_CMACCESS, "createPath()", "openConfiguration({0}, READ)", new Object[]{path});
                        // A successful read open means the path already exists, so nothing is
                        // created and no commit happens.
                        lock = configHandler.openConfiguration(path, 0);
                    } catch (NameNotFoundException nnfe) {
                        LOCATION.debugT(VSILoggingCategories.TRACE_CMACCESS, "createPath()", "NameNotFoundException");
                        // Example: "a/b/c" gives the tokens a, b, c and the full names "a", "a/b",
                        // "a/b/c".
                        StringTokenizer strTokenizer = new StringTokenizer(path, "/");
                        int tokenCount = strTokenizer.countTokens();
                        String[] tokens = new String[tokenCount];
                        String[] fullNames = new String[tokenCount];
                        for (int i2 = 0; i2 < tokenCount; ++i2) {
                            tokens[i2] = strTokenizer.nextToken();
                            if (i2 == 0) {
                                fullNames[i2] = tokens[i2];
                                continue;
                            }
                            fullNames[i2] = fullNames[i2 - 1].concat("/").concat(tokens[i2]);
                        }
                        Configuration subConfig = null;
                        int i3 = 0;
                        // find the deepest existing parent to extend from
                        for (i3 = tokenCount - 2; i3 >= 0; --i3) {
                            // Searches from the parent of the full path upward for the deepest
                            // existing node, opened for writing. For "a/b/c" with only "a"
                            // present, "a/b" fails and "a" opens.
                            try {
                                LOCATION.debugT(VSILoggingCategories.TRACE_CMACCESS, "createPath()", "openConfiguration({0}, WRITE)", new Object[]{fullNames[i3]});
                                subConfig = configHandler.openConfiguration(fullNames[i3], 1);
                                break;
                            } catch (NameNotFoundException nnfe2) {
                                LOCATION.debugT(VSILoggingCategories.TRACE_CMACCESS, "createPath()", "NameNotFoundException");
                            }
                        }
                        // When no ancestor exists, the first segment becomes a new root. For a
                        // one-segment path the search loop never runs, so that segment is created
                        // here.
                        if (subConfig == null) {
                            LOCATION.debugT(VSILoggingCategories.TRACE_CMACCESS, "createPath()", "createRootConfiguration({0})", new Object[]{tokens[0]});
                            subConfig = configHandler.createRootConfiguration(tokens[0]);
                            i3 = 0;
                        }
                        // Creates every segment below the found node. In the "a/b/c" example it
                        // creates b and then c under a.
                        for (int k = i3 + 1; k < tokenCount; ++k) {
                            LOCATION.debugT(VSILoggingCategories.TRACE_CMACCESS, "createPath()", "createSubConfiguration({0})", new Object[]{tokens[k]});
                            subConfig = subConfig.createSubConfiguration(tokens[k]);
                        }
                        lock = subConfig;
                        configUpdateNeeded = true;
                    }
                    configRead = true;
                } catch (ConfigurationLockedException exc) {
                    LOCATION.debugT(VSILoggingCategories.TRACE_CMACCESS, "createPath()", "ConfigurationLockedException --> retry");
                    if (++opcount > 10) {
                        throw exc;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException interruptedException) {}
                }
            }
            // The commit is needed only when nodes were created. A plain read open changes
            // nothing.
            if (configUpdateNeeded) {
                LOCATION.debugT(VSILoggingCategories.TRACE_CMACCESS, "createPath()", "commit");
                configHandler.commit();
            }
        } catch (ConfigurationException ex) {
            LOCATION.throwing("createPath()", ex);
            throw ex;
        } catch (Exception ex) {
            ConfigurationException confException = new ConfigurationException(ex);
            LOCATION.throwing("createPath()", confException);
            throw confException;
        } finally {
            // The open root is closed rather than the node itself, because the node may be a sub
            // configuration reached from a write-opened ancestor.
            try {
                if (lock != null) {
                    LOCATION.debugT(VSILoggingCategories.TRACE_CMACCESS, "createPath()", "closeConfiguration({0})", new Object[]{lock.getOpenRoot()});
                    configHandler.closeConfiguration(lock.getOpenRoot());
                }
            } catch (Exception ex2) {
                Category.SYS_SERVER.logThrowableT(Severity.WARNING, LOCATION, "createPath()", "An exception was thrown in the FINALLY clause of the method. The original return value of the method was not changed because this exception did not affect the task of the method itself, but only a cleanup task afterwards. However, any following exceptions might be related to this exception.", ex2);
            }
            LOCATION.exiting();
        }
    }

    /**
     * Opens path for writing and retries on ConfigurationLockedException every second. The
     * eleventh lock failure is rethrown. The caller owns the returned configuration and must
     * commit and close its open root.
     */
    public static Configuration openWriteConfigurationRetrying(ConfigurationHandler configHandler, String path) throws ConfigurationException {
        Configuration opc = null;
        try {
            int opcount = 0;
            LOCATION.entering("openWriteConfigurationRetrying()", new Object[]{path});
            boolean opened = false;
            while (!opened) {
                try {
                    LOCATION.debugT(VSILoggingCategories.TRACE_CMACCESS, "openWriteConfigurationRetrying()", "openConfiguration({0}, WRITE", new Object[]{path});
                    opc = configHandler.openConfiguration(path, 1);
                    opened = true;
                } catch (ConfigurationLockedException exc) {
                    LOCATION.debugT(VSILoggingCategories.TRACE_CMACCESS, "openWriteConfigurationRetrying()", "ConfigurationLockedException");
                    if (++opcount > 10) {
                        throw exc;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException interruptedException) {}
                }
            }
            return opc;
        } catch (ConfigurationException ex) {
            LOCATION.throwing("openWriteConfigurationRetrying()", ex);
            throw ex;
        } catch (Exception ex) {
            ConfigurationException confException = new ConfigurationException(ex);
            LOCATION.throwing("openWriteConfigurationRetrying()", confException);
            throw confException;
        } finally {
            LOCATION.exiting(opc);
        }
    }

    /**
     * Updates a single entry of an element. In adapter mode subject must be a
     * ConfigurationHandler; in properties mode it must be the SortedProperties table.
     * setSubKeyEntry always supplies the matching one.
     */
    public static void createKeyEntry(Object subject, String path, String name, String key, Object value) {
        if (VSIConfiguration.CONFIG_ADAPTER) {
            ConfigurationHandler handler = (ConfigurationHandler)subject;
            Configuration lock = null;
            try {
                // Works only for paths below CONFIG_PREFIX whose last segment is name, and only
                // updates a sub configuration that already exists. All failures are swallowed; the
                // write-opened configuration is closed in every case.
                if (path != null && name != null && name.length() < path.length() && path.startsWith(VSIConfiguration.CONFIG_PREFIX)) {
                    path = path.substring(0, path.indexOf(VSIConfiguration.CONFIG_SEP.concat(name)));
                    lock = VSIConfigurationProxy.openWriteConfigurationRetrying(handler, path);
                    boolean old = lock.existsSubConfiguration(name);
                    if (old) {
                        lock.getSubConfiguration(name).modifyConfigEntry(key, value, true);
                        handler.commit();
                    }
                }
            } catch (Exception ignored) {
            } finally {
                try {
                    if (lock == null) {
                        handler.closeAllConfigurations();
                    } else {
                        handler.closeConfiguration(lock.getOpenRoot());
                    }
                } catch (ConfigurationException ignored) {}
            }
        } else {
            // Properties mode ignores name and only replaces an existing key path + SEP + key,
            // storing String.valueOf(value). A missing key is not created.
            Properties props = (SortedProperties)subject;
            String keyPath = path.concat(VSIConfiguration.CONFIG_SEP).concat(key);
            if (props.getProperty(keyPath) == null) {
                return;
            }
            props.setProperty(keyPath, String.valueOf(value));
        }
    }

    /**
     * Chooses the handler or the table as the subject for createKeyEntry according to the active
     * mode.
     */
    public void setSubKeyEntry(String path, String name, String key, Object value) {
        if (VSIConfiguration.CONFIG_ADAPTER) {
            VSIConfigurationProxy.createKeyEntry(this._configurationHandler, path, name, key, value);
        } else {
            VSIConfigurationProxy.createKeyEntry(this._properties, path, name, key, value);
        }
    }

    /**
     * Records the handler and path for this proxy, then binds from the given configuration.
     * Binding a read-only configuration throws NoWriteAccessException as soon as a default must be
     * written. The whole field pass is then repeated on a write-opened copy of the same path and
     * committed, so setters for earlier fields may run twice. Nested proxies call this method too,
     * so each one handles write access at its own level.
     */
    private void bind(ConfigurationHandler configHandler, Configuration config) throws Exception {
        Configuration lock = null;
        try {
            LOCATION.entering("bind(private)", new Object[]{config.getPath()});
            this._configurationHandler = configHandler;
            this._path = config.getPath();
            try {
                this.bindExecute(config);
            } catch (NoWriteAccessException nwae) {
                LOCATION.debugT(VSILoggingCategories.TRACE_CMACCESS, "bind(private)", "NoWriteAccessException");
                // Only this write-opened configuration is closed in the finally block. The
                // configuration passed in belongs to the caller.
                lock = VSIConfigurationProxy.openWriteConfigurationRetrying(this._configurationHandler, this._path);
                this.bindExecute(lock);
                LOCATION.debugT(VSILoggingCategories.TRACE_CMACCESS, "bind(private)", "commit");
                this._configurationHandler.commit();
            }
        } catch (Exception e) {
            LOCATION.throwing("bind(private)", e);
            throw e;
        } finally {
            try {
                if (lock != null) {
                    LOCATION.debugT(VSILoggingCategories.TRACE_CMACCESS, "bind(private)", "closeConfiguration({0})", new Object[]{lock.getPath()});
                    this._configurationHandler.closeConfiguration(lock);
                }
            } catch (Exception ex2) {
                Category.SYS_SERVER.logThrowableT(Severity.WARNING, LOCATION, "bind(private)", "An exception was thrown in the FINALLY clause of the method. The original return value of the method was not changed because this exception did not affect the task of the method itself, but only a cleanup task afterwards. However, any following exceptions might be related to this exception.", ex2);
            }
            LOCATION.exiting();
        }
    }

    /**
     * The tree counterpart of the properties bindExecute. It also supports byte arrays stored as
     * files, and arrays whose elements are merged with existing sub configurations by key.
     */
    private void bindExecute(Configuration config) throws Exception {
        try {
            LOCATION.entering("bindExecute()", new Object[]{config.getPath()});
            VSIFieldDescriptor[] descr = this.getFieldDescriptors();
            for (int i = 0; i < descr.length; ++i) {
                Object value;
                VSIFieldDescriptor descriptor = descr[i];
                String key = descriptor.getFieldName();
                Class cls = descriptor.getFieldType();
                LOCATION.debugT("bindExecute()", "Processing field {0}", new Object[]{key});
                String getter = descriptor.getGetterMethodName();
                String setter = descriptor.getSetterMethodName();
                Method set = null;
                try {
                    Method get = this.getClass().getMethod(getter, null);
                    set = this.getClass().getMethod(setter, cls);
                    value = get.invoke(this, null);
                } catch (Throwable exc) {
                    if (exc instanceof InvocationTargetException) {
                        exc = ((InvocationTargetException)exc).getTargetException();
                    }
                    throw new VSIServiceException(VSIServiceMessage.ID0101_CONFIG_REFLECTION_ERROR.create(this.getClass().getName(), key, setter, getter), exc);
                }
                Object newValue = null;
                if (cls == String.class || cls == Integer.TYPE || cls == Boolean.TYPE) {
                    LOCATION.debugT("bindExecute()", "Field is primitive type");
                    if (config.existsConfigEntry(key)) {
                        LOCATION.debugT("bindExecute()", "Field exists in database");
                        Object existingValue = config.getConfigEntry(key);
                        Class valueClass = cls;
                        if (cls == Integer.TYPE) {
                            valueClass = Integer.class;
                        } else if (cls == Boolean.TYPE) {
                            valueClass = Boolean.class;
                        } else if (cls == Long.TYPE) {
                            valueClass = Long.class;
                        }
                        // A stored entry of the wrong class is replaced rather than converted. It
                        // is deleted, a warning is logged and the getter's value is written back,
                        // so the setter is not called for this field.
                        if (existingValue.getClass() == valueClass) {
                            newValue = existingValue;
                        } else {
                            config.deleteConfigEntry(key);
                            VSIServiceMessage.ID0115_WRONG_FIELD_TYPE.create(key, config.getPath(), existingValue.getClass().getName(), valueClass.getName()).log(Severity.WARNING, VSILoggingCategories.VSI_CONFIGURATION, LOCATION, "bindExecute()");
                            if (value != null) {
                                config.addConfigEntry(key, value);
                            }
                        }
                    } else if (value != null) {
                        config.addConfigEntry(key, value);
                    }
                } else if (cls == byte[].class) {
                    LOCATION.debugT("bindExecute()", "Field is byte array");
                    byte[] buffer2 = null;
                    try {
                        InputStream ctl;
                        // The stored file is read fully into memory and set. With no file, the
                        // current non-null array is uploaded as the default and the setter is
                        // skipped.
                        if (config.existsFile(key)) {
                            int i2;
                            ctl = config.getFile(key);
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            while ((i2 = ctl.read()) != -1) {
                                bos.write(i2);
                            }
                            ctl.close();
                            buffer2 = bos.toByteArray();
                            bos.close();
                            newValue = buffer2;
                        } else if (value != null) {
                            buffer2 = (byte[])value;
                            config.addFileAsStream(key, new ByteArrayInputStream(buffer2));
                        }
                    } catch (IOException exc) {
                        throw new VSIServiceException(VSIServiceMessage.ID0103_CONFIG_FILE_ERROR.create(key, this.getClass().getName()), exc);
                    }
                } else if (VSIConfigurationProxy.class.isAssignableFrom(cls)) {
                    LOCATION.debugT("bindExecute()", "Field is nested structure");
                    // An existing sub configuration is bound, and a null field is replaced by a
                    // new instance that is then set. Without one, a non-null value gets a newly
                    // created sub configuration but is neither given a key nor set again.
                    if (config.existsSubConfiguration(key)) {
                        Configuration subConfig = config.getSubConfiguration(key);
                        if (value == null) {
                            try {
                                newValue = cls.newInstance();
                            } catch (Exception exc) {
                                throw new VSIServiceException(VSIServiceMessage.ID0102_CONFIG_CLASS_INSTANTIATION.create(cls.getName(), key, this.getClass().getName()), exc);
                            }
                        } else {
                            newValue = value;
                        }
                        ((VSIConfigurationProxy)newValue).setKey(key);
                        ((VSIConfigurationProxy)newValue).bind(this._configurationHandler, subConfig);
                    } else if (value != null) {
                        Configuration subConfig = config.createSubConfiguration(key);
                        ((VSIConfigurationProxy)value).bind(this._configurationHandler, subConfig);
                    }
                } else if (cls.isArray() && VSIConfigurationProxy.class.isAssignableFrom(cls.getComponentType())) {
                    LOCATION.debugT("bindExecute()", "Field is array data type");
                    Configuration subConfig = null;
                    // Without an existing sub configuration and with a null value there is nothing
                    // to bind, and the field is skipped.
                    if (config.existsSubConfiguration(key)) {
                        subConfig = config.getSubConfiguration(key);
                    } else if (value != null) {
                        subConfig = config.createSubConfiguration(key);
                    }
                    if (subConfig == null) continue;
                    String[] subNames = subConfig.getAllSubConfigurationNames();
                    // Maps every existing element name to its configuration. A name is nulled once
                    // a current element claims it, so only the unclaimed names are left for the
                    // loop below.
                    HashMap modifyable = new HashMap();
                    for (int i2 = 0; i2 < subNames.length; ++i2) {
                        String name = subNames[i2];
                        modifyable.put(name, subConfig.getSubConfiguration(name));
                    }
                    LinkedList subValues = new LinkedList();
                    if (value != null) {
                        int length = Array.getLength(value);
                        for (int i3 = 0; i3 < length; ++i3) {
                            Configuration subsubConfig;
                            VSIConfigurationProxy subValue = (VSIConfigurationProxy)Array.get(value, i3);
                            String keyValue = subValue.getKey();
                            // An element whose key has no stored node gets a new one. Elements are
                            // matched only by key, so two elements with equal keys bind to the
                            // same node.
                            if (!modifyable.containsKey(keyValue)) {
                                subsubConfig = subConfig.createSubConfiguration(keyValue);
                            } else {
                                subsubConfig = (Configuration)modifyable.get(keyValue);
                                modifyable.put(keyValue, null);
                            }
                            subValue.bind(this._configurationHandler, subsubConfig);
                            subValues.add(subValue);
                        }
                    }
                    // sub configurations not matched by an existing element become new elements
                    for (int i4 = 0; i4 < subNames.length; ++i4) {
                        Configuration subsubConfig;
                        VSIConfigurationProxy subValue;
                        String keyValue = subNames[i4];
                        if ((subsubConfig = (Configuration)modifyable.get(keyValue)) == null) continue;
                        try {
                            subValue = (VSIConfigurationProxy)cls.getComponentType().newInstance();
                        } catch (Exception exc) {
                            throw new VSIServiceException(VSIServiceMessage.ID0102_CONFIG_CLASS_INSTANTIATION.create(cls.getComponentType().getName(), key, this.getClass().getName()), exc);
                        }
                        subValue.setKey(keyValue);
                        subValue.bind(this._configurationHandler, subsubConfig);
                        subValues.add(subValue);
                    }
                    // The result holds the getter's elements first, in order, followed by
                    // unmatched stored nodes in name order. Example: elements [x] and nodes "x",
                    // "y" give [x, new y]. Nodes are never deleted here.
                    Object array = Array.newInstance(cls.getComponentType(), subValues.size());
                    Iterator iter = subValues.iterator();
                    int i5 = 0;
                    while (iter.hasNext()) {
                        Array.set(array, i5++, iter.next());
                    }
                    newValue = array;
                } else {
                    throw new VSIServiceException(VSIServiceMessage.ID0117_CONFIG_UNSUPPORTED_TYPE.create(this.getClass().getName(), key, cls), null);
                }
                // Only a scalar that had no stored entry, a scalar of the wrong stored type, a
                // missing byte file, a nested value without a stored node, or a skipped array
                // reaches this skip.
                if (newValue == null) continue;
                try {
                    set.invoke(this, newValue);
                    continue;
                } catch (Throwable exc) {
                    if (exc instanceof InvocationTargetException) {
                        exc = ((InvocationTargetException)exc).getTargetException();
                    }
                    throw new VSIServiceException(VSIServiceMessage.ID0101_CONFIG_REFLECTION_ERROR.create(this.getClass().getName(), key, setter, getter), exc);
                }
            }
        } catch (Exception e) {
            LOCATION.throwing("bindExecute()", e);
            throw e;
        } finally {
            LOCATION.exiting();
        }
    }

    /**
     * Removes the change listener if one was registered. Field values and the table are left
     * unchanged.
     */
    public void unbind() {
        if (this._listener != null) {
            this._configurationHandler.removeConfigurationChangedListener(this._listener, this._path);
        }
    }

    /**
     * In adapter mode this restores the listener removed by unbind. In properties mode it rebinds
     * from the current table under "vsi" and silently drops any failure.
     */
    public void rebind() {
        if (VSIConfiguration.CONFIG_ADAPTER) {
            if (this._listener != null) {
                this._configurationHandler.addConfigurationChangedListener(this._listener, this._path);
            }
        } else {
            try {
                // setKey("vsi") must run first, since toString and writeConfiguration read the key
                // that identifies the root.
                this.setKey("vsi");
                this.bindExecute(this._properties, "vsi");
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Clears the registered runtime object's tables. In adapter mode it stops there; in properties
     * mode it rebinds from the table already in memory, not from the file, swallowing errors.
     */
    public void reload() {
        VSIServiceRuntimeInterfaceImpl vsiUsrObj = (VSIServiceRuntimeInterfaceImpl)this.getUsrObject();
        if (vsiUsrObj != null) {
            vsiUsrObj.resetTables();
        }
        if (VSIConfiguration.CONFIG_ADAPTER) {
            return;
        }
        try {
            this.setKey("vsi");
            this.bindExecute(this._properties, "vsi");
        } catch (Exception ex) {
        }
    }

    public String getPath() {
        return this._path;
    }

    /**
     * Returns a new empty list each time, so a caller may add to it freely.
     */
    protected List checkInternal() {
        LinkedList<VSIServiceMessage> l = new LinkedList<VSIServiceMessage>();
        return l;
    }

    /**
     * Produces the class name followed by the key in brackets, for example "Foo[vsi]". When getKey
     * is unsupported only the class name appears, and a null key prints as "[null]".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.getClass().getName());
        try {
            String key = this.getKey();
            sb.append("[");
            sb.append(key);
            sb.append("]");
        } catch (UnsupportedOperationException e) {
        }
        return sb.toString();
    }

    /**
     * Serves as both the change listener and a worker thread. The registered instance is never
     * started itself. Each event it receives starts a new instance that performs the rebind and
     * then registers the original listener again.
     */
    private static class ProxyChangedListener
    extends Thread
    implements ConfigurationChangedListener {
        private final VSIConfigurationProxy owner;

        private ProxyChangedListener(VSIConfigurationProxy owner) {
            this.owner = owner;
        }

        /**
         * Unregisters first, so further events are not delivered to this listener while the rebind
         * thread runs. Every event still starts its own thread.
         */
        public void configurationChanged(ChangeEvent event) {
            try {
                Thread confChangeHandler;
                LOCATION.entering();
                LOCATION.debugT(VSILoggingCategories.TRACE_CMACCESS, "configurationChanged()", "Change event received for path {0}", new Object[]{event.getPath()});
                this.owner._configurationHandler.removeConfigurationChangedListener(this.owner._listener, this.owner._path);
                // The thread gets a descriptive name suffix so that it can be told apart in thread
                // dumps.
                ProxyChangedListener listener = new ProxyChangedListener(this.owner);
                confChangeHandler = listener;
                confChangeHandler.setName(confChangeHandler.getName() + " (ConfigurationChangedHandler)");
                confChangeHandler.start();
            } catch (RuntimeException rte) {
                LOCATION.throwing("configurationChanged()", rte);
                throw rte;
            } finally {
                LOCATION.exiting();
            }
        }

        /**
         * Waits 250 ms, then resets the owner and runs a full handler bind. It registers the
         * listener again in every case, including after a logged ConfigurationException, but not
         * after a RuntimeException, which is rethrown.
         */
        public void run() {
            try {
                LOCATION.entering("run()");
                try {
                    Thread.sleep(250);
                } catch (InterruptedException ex) {
                }
                try {
                    this.owner.reset();
                    // Passing false avoids creating a second listener. The existing one is added
                    // back on the next line instead.
                    this.owner.bind(this.owner._configurationHandler, this.owner._path, false);
                } catch (ConfigurationException cex) {
                    VSIServiceMessage.ID0116_CONFIG_HANDLER_EXC.create(this.owner._path).log(Severity.WARNING, VSILoggingCategories.VSI_CONFIGURATION, LOCATION, "run()");
                }
                this.owner._configurationHandler.addConfigurationChangedListener(this.owner._listener, this.owner._path);
            } catch (RuntimeException rte) {
                LOCATION.throwing("run()", rte);
                throw rte;
            } finally {
                LOCATION.exiting();
            }
        }
    }

    /**
     * Properties whose keys() enumeration is sorted. Callers that walk keys, such as getSubKeys,
     * therefore see entries in key order.
     */
    private static class SortedProperties
    extends Properties {
        static final long serialVersionUID = 3283874666572663109L;
        private final VSIConfigurationProxy owner;

        private SortedProperties(VSIConfigurationProxy owner) {
            this.owner = owner;
        }

        /**
         * Returns a sorted snapshot rather than a live view, so callers may remove entries while
         * iterating it.
         */
        public synchronized Enumeration keys() {
            Enumeration keysEnum = super.keys();
            Vector keyList = new Vector();
            while (keysEnum.hasMoreElements()) {
                keyList.add(keysEnum.nextElement());
            }
            // Sorting needs mutually comparable keys. Keys added through load and setProperty are
            // Strings, which compare in natural order.
            Collections.sort(keyList);
            return keyList.elements();
        }
    }
}
