package com.sap.security.core.server.vsi.service;

import com.sap.security.core.server.vsi.api.Adapter;
import com.sap.security.core.server.vsi.api.Driver;
import com.sap.security.core.server.vsi.api.Engine;
import com.sap.security.core.server.vsi.api.Instance;
import com.sap.security.core.server.vsi.api.Parameter;
import com.sap.security.core.server.vsi.api.Provider;
import com.sap.security.core.server.vsi.api.Server;
import com.sap.security.core.server.vsi.api.VSIConstants;
import com.sap.security.core.server.vsi.api.exception.VSIServiceException;
import com.sap.security.core.server.vsi.api.exception.VSIServiceMessage;
import com.sap.security.core.server.vsi.service.jni.VirusScanInterface;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

/**
 * Java side of one virus scan adapter loaded through the JNI layer. It also serves as its own
 * Provider, tracks the instances it hands out, and keeps the return code and error text of the
 * last native call.
 */
public final class VirusScanAdapter implements Adapter, Provider {

    /*
     * Variable to collect the rc returned by the last called function of the
     * JNI interface
     */
    private int m_rc = 0;
    /*
     * String to collect the Error string returned by the last called function
     * of the JNI interface
     */
    private String m_lastError;
    /*
     * String to collect the Error Description String returned by the last
     * called function of the JNI interface
     */
    private String m_lastErrorDescription;

    /*
     * Integer to store the number of parameters of the virus scan adapter
     */
    private int m_NumberOfParameters = 0;

    /*
     * Variable to store the adapter handle, it is checked before further
     * calls to the JNI interface
     */
    private long m_Handle = 0;
    /*
     * String to store the name of the virus scan adapter
     */
    private String m_VsaName = null;
    /*
     * Numbers to store the adapter version
     */
    private int m_MinVsaVersion = 0;
    private int m_MajVsaVersion = 0;
    /*
     * String contains the virus scan adapter vendor name
     */
    private String m_VendorVsaName = null;
    /*
     * String contains the virus scan adapter vendor info text
     */
    private String m_VendorInfoText = null;
    /*
     * TreeMap to store the default setings of the virus scanning adapter
     */
    private volatile TreeMap m_DefaultParameters = new TreeMap();
    /*
     * TreeMap to store the current parameters of the virus scanning adapter
     */
    private TreeMap m_Parameters = null;
    /*
     * Lock and LinkedList of all currently active instances of the virus
     * scanning engine
     */
    private transient volatile Object _threadLock = new Object();
    private transient volatile LinkedList m_Instances = new LinkedList();
    /*
     * Store the time of the last initialisation stored in date format
     */
    private volatile Date m_LastInitialisation;

    /**
     * Creates a new VirusScanAdapter with the given library and name.
     *
     * @param library
     *            The name of the adapter library name
     * @param name
     *            The name of the adapter instance
     * @exception com.sap.security.core.server.vsi.api.exception.VSIServiceException
     *                if an error occurs
     *
     */
    public VirusScanAdapter(String library, String name) throws VSIServiceException {
        this(library, name, null);
    }

    /**
     * Creates a new VirusScanAdapter with the given library and the name
     * VSA_LOCAL.
     *
     * @param library
     *            The name of the adapter library name
     * @exception com.sap.security.core.server.vsi.api.exception.VSIServiceException
     *                if an error occurs
     */
    public VirusScanAdapter(String library) throws VSIServiceException {
        this(library, "VSA_LOCAL");
    }

    /**
     * Creates the adapter with given parameters and settings.
     *
     * @param library
     *            The name of the adapter library name
     * @param name
     *            The name of the adapter instance
     * @param params
     *            Parameters array that contains the set value of the new
     *            adapter
     * @exception com.sap.security.core.server.vsi.api.exception.VSIServiceException
     *                if an error occurs
     */
    public VirusScanAdapter(String library, String name, Parameter[] params)
            throws VSIServiceException {

        String libPath = null;

        if ((library != null) && (library.length() > 0)) {
            libPath = library;
        }

        // The native layer receives this object and reports back through it. m_Handle is never
        // assigned in this class, so any non-zero handle checked further down comes from the
        // native side.
        m_rc = VirusScanInterface.initVSA(libPath, this);

        if (m_rc == 0) {
            ArrayList paras = new ArrayList();
            VirusScanInterface.getParameters(this, paras);

            for (int i = 0; i < paras.size(); i++) {
                final Parameter tp = (Parameter) paras.get(i);
                m_DefaultParameters.put(tp.getParameterName(), tp);
            }
            m_VsaName = name;
            if (params != null) {
                int rc = 0;

                String ttError = null;
                String ttErrorDescription = null;

                for (int i = 0; i < params.length; i++) {

                    m_rc = VirusScanInterface.setParameter(this, params[i]);
                    // Only the first failing parameter is kept. Each later setParameter call
                    // overwrites m_rc and the error fields, so copies are held here and restored
                    // after the loop. For example, if two parameters fail with codes 4 and then 9,
                    // m_rc ends as 4.
                    if ((m_rc != 0) && (rc == 0)) {
                        /* First error code will be returned */
                        rc = m_rc;
                        ttError = new String(m_lastError);
                        ttErrorDescription =
                            new String(m_lastErrorDescription);
                    }
                }
                if (rc != 0) {

                    /* if an error was recognized the first error is used */
                    m_rc = rc;
                    m_lastError = ttError;
                    m_lastErrorDescription = ttErrorDescription;
                    // The constructor does not throw on a rejected parameter. Callers see that
                    // failure only through getLastErrorRC and getLastError.
                    return;
                }
            }
            return;
        } else {
            m_VsaName = null;
            /* If method init was not successful throw VSIServiceException */
            try {
                // When the native init supplied a description, that text goes into the message,
                // and the nested exception carries the generic message for the same code.
                if (m_lastErrorDescription
                        != null) {
                    throw new VSIServiceException(
                        VSIServiceMessage.ID0457_VSI_LOAD_POOL_FAILED.create(
                            m_lastErrorDescription),
                        m_rc,
                        new VSIServiceException(VSIServiceMessage.getMessage(m_rc), m_rc, null));
                }
                System.load(libPath);

                return;
            } catch (Throwable t) {
                // The exception built above is rethrown as it is, so only failures from the load
                // step below get wrapped.
                if (t instanceof VSIServiceException)
                    throw (VSIServiceException) t;
                // An existing file that still failed to load keeps its own cause. A path with no
                // file gets a separate "No adapter found" message.
                if ((new File(libPath)).exists()) {
                    throw new VSIServiceException(
                        VSIServiceMessage.ID0457_VSI_LOAD_POOL_FAILED.create(
                            t.getMessage()),
                        m_rc,
                        t);
                }

                throw new VSIServiceException(
                    VSIServiceMessage.ID0457_VSI_LOAD_POOL_FAILED.create(
                        "No adapter found at: " + libPath + " "),
                    m_rc,
                    new Exception("No adapter found at: " + libPath + " "));
            }

        }

    }

    /*
     * This method returns always the this pointer than the correct adapter is
     * treated
     */
    public Adapter getAdapter() {
        return this;
    }

    /*
     * This method returns a boolean value to indicate that the current virus
     * scanning adapter is no server. It's static because constant
     */
    public boolean isServer() {
        return VirusScanAdapter.m_isServer;
    }

    /**
     * Synchronized helper function for accessing the re-initialisation time.
     * The time is stored as an integer represents minutes
     *
     * @return Integer containing the re-initialisation time
     *
     */
    public synchronized int getReInitTime() {
        return m_ReInitTime;
    }

    /**
     * Synchronized helper function for setting the re-initialisation time.
     *
     * @param mins
     *            Integer re-initialisation time, 0 deactivates the time
     *            triggered re-initialisation
     */
    public synchronized void setReInitTime(int mins) {
        m_ReInitTime = mins;
    }

    /**
     * Integer re-initialisation time, 0 deactivates the time triggered
     * re-initialisation
     */
    private volatile int m_ReInitTime = 0;

    /**
     * This method delivers the information if still available or if it was
     * successfully initialised.
     *
     * @return Boolean telling if the adapter has been initialised
     * @exception com.sap.security.core.server.vsi.api.exception.VSIServiceException
     *                if an error occurs
     */
    public boolean isAvailable() throws VSIServiceException {
        // A non-zero native handle is the only test for availability.
        if (m_Handle != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This method returns null, because the method is not implemented for a
     * Virus Scanning Adapter
     *
     */
    public Server getServer() {
        return null;
    }

    /**
     * This method returns the return code of the last called method from this
     * adapter class
     *
     * @return Integer containing the last error code. Return code 0
     *         means no error
     *
     */
    public int getLastErrorRC() {
        return m_rc;
    }

    /**
     * This method returns the error string which was set from the last called
     * adapter class method, if an error occurred. If no error occurred null is
     * returned
     *
     * @return String containing the error string or null in case of no
     *         error
     *
     */
    public String getLastError() {
        // Error text is reported only while the last code is non-zero. Text left over from an
        // earlier failure stays hidden after a successful call.
        if (m_rc != 0) {
            return m_lastError;
        }
        return null;
    }

    /**
     * This method returns the error description which was set from the last
     * called adapter class method, if an error occurred. If no error occurred
     * null is returned. This information is always from the JNI interface
     *
     * @return String containing the error description or null in case
     *         of no error.
     */
    public String getLastErrorDescription() {
        if (m_rc != 0) {
            return m_lastErrorDescription;
        }
        return null;
    }

    /**
     * This method creates a new instance of this virus scanning adapter and
     * adds it to the list of active instances.
     *
     * @return Newly created virus scanning instance
     * @exception com.sap.security.core.server.vsi.api.exception.VSIServiceException
     *                if an error occurs
     */
    public Instance getInstance() throws VSIServiceException {
        AdapterInstance newInstance = null;

        newInstance = new AdapterInstance(this, m_Parameters);

        /* the new instance is added to the list */
        synchronized (_threadLock) {
            // The instance list is guarded by _threadLock, so returnInstance, terminateAdapter and
            // reload(true) all see the same membership.
            m_Instances.add(newInstance);
            return newInstance;
        }

    }

    /**
     * This method returns the instance to the adapter and frees it. This call
     * is mandatory. If this method is not called memory can be lost.
     *
     * @param anInstance
     *            Instance that is returned to the adapter
     *
     */
    public void returnInstance(Instance anInstance) {
        // Passing null is a no-op.
        if (anInstance == null) {
            return;
        }

        final String _method = "returnInstance()";
        try {
            /*
             * Check if the passed instance object is not a VSI instance object
             */
            if (!(anInstance instanceof AdapterInstance)) {
                throw new VSIServiceException(
                    VSIServiceMessage.ID0114_WRONG_INSTANCE_PASSED.create(),
                    null);
            }
            /*
             * Free the passed instance and remove it from the active instances
             */

            synchronized (_threadLock) {
                // Instances that are not in the list are still freed natively when a handle
                // exists. Only the removal from the list depends on membership.
                if (m_Instances.contains(anInstance)) {
                    if (m_Handle != 0) {
                        m_rc =
                                VirusScanInterface.freeInstance(
                                    (AdapterInstance) anInstance);
                        if (m_rc != 0) {
                            throw new VSIServiceException(
                                VSIServiceMessage.getMessage(m_rc),
                                m_rc,
                                null);
                        }
                    }

                    // Removal happens only after a successful free. When the free fails, the
                    // instance stays listed and is freed again by terminateAdapter or
                    // reload(true).
                    m_Instances.remove(anInstance);

                } else {
                    if (m_Handle != 0) {
                        m_rc =
                                VirusScanInterface.freeInstance(
                                    (AdapterInstance) anInstance);
                        if (m_rc != 0) {
                            throw new VSIServiceException(
                                VSIServiceMessage.getMessage(m_rc),
                                m_rc,
                                null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Every failure here, including a wrong instance type, is traced instead of thrown, so
            // this method never throws to its caller.
            LOCATION.traceThrowableT(Severity.ERROR, _method, e);
        }

    }

    /**
     * This method returns the name of the virus scan adapter.
     *
     * @return String containing the adapter name
     */
    public String getName() {
        return m_VsaName;
    }

    /**
     * This method returns the vendor name of the internal called virus
     * scanning program.
     *
     * @return Calling Virus Scanning Adapter string containing the name of the
     *         real vsa vendor
     */
    public String getVsaVendorName() {
        return m_VendorVsaName;
    }

    /**
     * This method returns the vendor info text of the virus scan adapter.
     *
     * @return String containing the vendor info text
     */
    public String getVendorInfoText() {
        return m_VendorInfoText;
    }

    /**
     * This method returns the current virus scanning engine object, for the
     * calling thread
     *
     * @return Engine current initialised engine object
     * @exception com.sap.security.core.server.vsi.api.exception.VSIServiceException
     *                if an error occurs
     */
    public Engine getEngine() throws VSIServiceException {
        AdapterInstance anInstance = null;
        // Code 7 is the one used throughout this class when no adapter handle or initialisation is
        // present.
        if (m_Handle == 0) {
            throw new VSIServiceException(
                VSIServiceMessage.getMessage(VSIConstants.VSI_E_LOAD_FAILED),
                VSIConstants.VSI_E_LOAD_FAILED,
                new Exception("No adapter available"));
        }

        try {
            // A temporary instance is borrowed for the native call and always handed back in
            // finally, even when that call throws.
            anInstance = (AdapterInstance) getInstance();
            return VirusScanInterface.getEngine(anInstance);

        } finally {
            if (anInstance != null) {
                returnInstance(anInstance);
            }
        }
    }

    /**
     * This method returns an array containing all scanning drivers of this
     * engine
     *
     * @return Driver[] Array containing all scanning drivers of this engine
     * @exception com.sap.security.core.server.vsi.api.exception.VSIServiceException
     *                if an error occurs
     */
    public Driver[] getDrivers() throws VSIServiceException {
        AdapterInstance anInstance = null;

        if (m_Handle == 0) {
            throw new VSIServiceException(
                VSIServiceMessage.getMessage(VSIConstants.VSI_E_LOAD_FAILED),
                VSIConstants.VSI_E_LOAD_FAILED,
                new Exception("No adapter available"));
        }

        try {
            anInstance = (AdapterInstance) getInstance();
            // The size is only a capacity hint; the native call fills the list.
            ArrayList driverList = new ArrayList(m_NumberOfParameters);
            m_rc = VirusScanInterface.getDrivers(anInstance, driverList);

            if (m_rc == 0) {
                return (Driver[]) driverList.toArray(new Driver[0]);
            }

        } finally {
            if (anInstance != null) {
                returnInstance(anInstance);
            }
        }
        // A failed native call yields an empty array, and its code stays readable in m_rc.
        return new Driver[0];
    }

    /**
     * This method allows the setting of an adapter parameter
     *
     * @param aParameter The parameter which should be set
     * @return boolean Returns true if the parameter could be set.
     * @exception com.sap.security.core.server.vsi.api.exception.VSIServiceException
     *                if an error occurs
     */
    public boolean setParameter(Parameter aParameter)
            throws VSIServiceException {

        String key = aParameter.getParameterName();
        // Names with the CUST_ prefix return true at once. They are neither stored nor sent to the
        // native layer, and m_rc keeps its previous value.
        if (key.startsWith("CUST_")) {
            /*
             * Customer parameters are accepted without passing them to the
             * native adapter.
             */
            return true;
        }

        m_rc = VirusScanInterface.setParameter(this, aParameter);
        if (m_rc == 0) {
            m_Parameters.put(key, aParameter);
            return true;
        }

        // Here codes 20 and 3 are both reported as an unknown parameter name, and 19 as an unknown
        // type. Any other code uses the generic message for that code.
        switch (m_rc) {
            case 20 :
            case 3 :
                throw new VSIServiceException(
                    VSIServiceMessage.ID0455_VSI_PARAMETER_UNKNOWN.create(
                        aParameter.getParameterName(),
                        getName()),
                    null);

            case 19 :
                throw new VSIServiceException(
                    VSIServiceMessage.ID0454_VSI_PARAMETERTYPE_UNKNOWN.create(
                        aParameter.getParamterType(),
                        key),
                    null);

            default :
                throw new VSIServiceException(
                    VSIServiceMessage.getMessage(m_rc),
                    m_rc,
                    null);
        }
    }

    /**
     * This method returns the all parameters of a virus scanning adapter, it
     * allows the user to modify the current parameter settings
     *
     * @return Parameter[] Array containing all parameters of current virus
     *         scanning engine
     */
    public Parameter[] getParameters() {
        ArrayList al = new ArrayList(m_NumberOfParameters);

        // On failure an empty array is returned, and the code is left in m_rc.
        m_rc = VirusScanInterface.getParameters(this, al);
        if (m_rc == 0) {
            return (Parameter[]) al.toArray(new Parameter[0]);
        }

        return new Parameter[0];
    }

    /**
     * This method returns a single parameter of a viursscanning adapter, it
     * allows the user to check the current parameter settings
     *
     */
    public Parameter getParameter(String aParameterKey) {
        // The native call fills in the passed object by name. The method returns null when the
        // lookup fails.
        final Parameter aParameter = new Parameter(aParameterKey);
        m_rc = VirusScanInterface.getParameter(this, aParameter);

        if (m_rc == 0) {
            return aParameter;
        }
        return null;
    }

    /**
     * This method sets the default configuration to the scanning engine and its
     * drivers
     *
     * @exception com.sap.security.core.server.vsi.api.exception.VSIServiceException
     *                if an error occurs
     */
    public boolean setDefaultConfig() throws VSIServiceException {
        m_rc = VirusScanInterface.setDefaultConfig(this);

        if (m_rc == 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * This method returns a TreeMap containing the default parameter of the
     * virus scanning engine.
     *
     * @return TreeMap containing the default parameter of this VSA
     */
    public TreeMap getDefaultParameter() {
        // This returns the live map, not a copy, so changes made by the caller affect the stored
        // defaults.
        return m_DefaultParameters;
    }

    /*
     * This method terminates the virus scanning adapter adapter client function
     */
    protected int endAdapter() throws VSIServiceException {
        if (m_Handle != 0) {

            try {
                m_rc = VirusScanInterface.endVSA(this);

                if (m_rc != 0) {
                    throw new VSIServiceException(
                        VSIServiceMessage.getMessage(m_rc),
                        m_rc,
                        null);
                }

                return m_rc;
            } catch (Exception e) {
                throw new VSIServiceException(
                    VSIServiceMessage.getMessage(VSIConstants.VSI_E_END_FAILED),
                    VSIConstants.VSI_E_END_FAILED,
                    e);
            }
        }
        return 0;
    }

    /*
     * This method terminates the virus scanning adapter and makes a complete
     * cleanup of all used resources. It is called in finalize()
     */
    protected int terminateAdapter() throws VSIServiceException {
        // The codes from the per-instance frees are overwritten. Only the results of freePool and
        // endVSA decide whether an exception is thrown.
        int ttRc = 0;
        if (m_Handle != 0) {
            synchronized (_threadLock) {
                // Instances are freed here but stay in the list.
                if (m_Instances.size() > 0) {
                    Iterator it = m_Instances.iterator();
                    while (it.hasNext()) {
                        ttRc =
                            VirusScanInterface.freeInstance(
                                (AdapterInstance) it.next());
                    }
                }
                ttRc = VirusScanInterface.freePool(this);

                // endVSA runs only after the pool was freed successfully.
                if (ttRc == 0) {
                    ttRc = VirusScanInterface.endVSA(this);
                }
                if (ttRc != 0) {
                    throw new VSIServiceException(
                        VSIServiceMessage.getMessage(ttRc),
                        ttRc,
                        null);
                }
            }
        }

        return ttRc;
    }

    /*
     * This method is called by the java framework to clean up the Adapter
     */
    protected void finalize() throws Throwable {
        super.finalize();
        try {
            terminateAdapter();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * This method returns the integer value of the major version of the scan
     * drivers delivered by vendor which are currently in use
     *
     * @return Integer containing major version of the scan drivers delivered by
     *         vendor which are currently in use
     */
    public int getVsaMajorVersion() {
        return m_MajVsaVersion; // no native call is needed
    }

    /**
     * This method returns the integer value of the minor version of the scan
     * drivers delivered by vendor which are currently in use
     *
     * @return Integer containing minor version of the scan drivers delivered by
     *         vendor which are currently in use
     */
    public int getVsaMinorVersion() {
        return m_MinVsaVersion; // no native call is needed
    }

    /**
     * This method sets the internal traces of the virus scanning library
     * instance
     *
     * @param level
     *            Sets the vsi trace level to the given value.
     * @return int Returns the result of the native call.
     */
    public int setTraceLevel(long level) {
        return VirusScanInterface.setTraceLevel(level);
    }

    public static int VsiSetTraceLevel(long level) {
        return VirusScanInterface.setTraceLevel(level);
    }

    /*
     * Trace file of the vsi service, it is set only once
     */
    private static String m_vsiTraceFile = null;

    public static int VsiSetTrace(String filename, long level) {
        int rc = 0;
        // Once a trace file is set, later calls change nothing and return 0.
        if (m_vsiTraceFile == null) {

            long traceLevel = 0;
            /*
             * The java property "vsi.trace.level" overrides the given level.
             * If no file name is given, the java property "vsi.trace.file"
             * names the trace file.
             */

            String ttTraceLevel = System.getProperty("vsi.trace.level");

            if (ttTraceLevel != null) {
                // The system property takes precedence over the argument. A non-numeric value
                // throws NumberFormatException.
                traceLevel = new Long(ttTraceLevel).longValue();
            } else {
                traceLevel = level;
            }

            // A level of 0 or less leaves m_vsiTraceFile unset, so a later call can still
            // configure tracing.
            if (traceLevel > 0) {

                if (filename == null) {
                    // With no file name given, the property is used, falling back to dev_VSI.trc.
                    m_vsiTraceFile =
                        System.getProperty("vsi.trace.file", "dev_VSI.trc");
                } else {
                    m_vsiTraceFile = filename;
                }
                rc = VirusScanInterface.setTrace(m_vsiTraceFile, traceLevel);
            }
            return rc;
        }
        return rc;
    }

    /** {@inheritDoc} */
    public String toString() {
        return getName();
    }

    /**
     * Sets the size for the internal cached instances<BR>
     * (only used for engines which support pool instances or cache
     * instances)
     *
     * @param poolSize
     *            Number of cached instances
     * @return integer 0 if all was ok otherwise an error code is returned
     */
    public int setPoolSize(int poolSize) {
        return VirusScanInterface.setPoolSize(this, poolSize);
    }

    /**
     * returns the current maximum size of cached instances (only used for
     * engines which supports instance caching)
     *
     * @return integer current pool size
     */
    public int getPoolSize() {
        return VirusScanInterface.getPoolSize(this);
    }

    /**
     * Reset the current adapter (cleanup + load) All current instances are
     * still available
     *
     * @return boolean true if all was ok otherwise false is returned
     * @exception com.sap.security.core.server.vsi.api.exception.VSIServiceException
     *                if an error occurs
     */
    public boolean reload() throws VSIServiceException {
        boolean rc;

        rc = false;
        if (VirusScanInterface.reloadVSA(this) == 0) {
            // The timestamp is updated only on success; getLastInitTime reads it.
            m_LastInitialisation = new Date();
            rc = true;
        }
        return rc;
    }

    /**
     * Reset the current adapter.
     *
     * @param cleanupInstances
     *            If true all current instances will be cleanup if false no
     *            cleanup is called.
     * @return boolean true if all was ok otherwise false is returned
     * @exception com.sap.security.core.server.vsi.api.exception.VSIServiceException
     *                if an error occurs
     */
    public boolean reload(boolean cleanupInstances) throws VSIServiceException {
        boolean returnCode = false;
        // 16 stays as the result when no handle exists, so the method returns false without any
        // native call.
        int rc = 16;

        if (cleanupInstances) {
            if (m_Handle != 0) {

                synchronized (_threadLock) {
                    if (m_Instances.size() > 0) {
                        Iterator it = m_Instances.iterator();
                        while (it.hasNext()) {
                            // Return codes from these frees are ignored, and the instances stay in
                            // the list.
                            VirusScanInterface.freeInstance(
                                (AdapterInstance) it.next());
                        }

                    }
                    rc = VirusScanInterface.reloadVSA(this);
                    if (rc == 0) {
                        m_LastInitialisation =
                                new Date();
                    }
                }
            }
            returnCode = rc == 0;

        } else {
            // Without cleanup, this delegates to reload(), which leaves the existing instances
            // untouched.
            returnCode = reload();
        }

        return returnCode;
    }

    /*
     * This method loads the instance pool with the given pool size and auto
     * restore setting.
     */
    public int loadPool(int poolSize, boolean autoRestore) {
        m_rc = VirusScanInterface.loadPool(this, poolSize, autoRestore);
        if (m_rc == 0) {
            m_LastInitialisation = new Date();
        }
        return m_rc;
    }

    /**
     * This method returns the information date and time for the last
     * initialisation of the program. The following information are returned as
     * a date object. If the adapter was not successful initialised a
     * VSIServiceException is thrown
     *
     * @return Date containing the last individual engine initialisation time or
     *         and exception if adapter was not initialised
     * @exception com.sap.security.core.server.vsi.api.exception.VSIServiceException
     *                if an error occurs
     */
    public Date getLastInitTime() throws VSIServiceException {

        // Until a reload or loadPool has succeeded, this throws with code 7 instead of returning
        // null.
        if (m_LastInitialisation == null) {
            throw new VSIServiceException(VSIServiceMessage.getMessage(VSIConstants.VSI_E_LOAD_FAILED), VSIConstants.VSI_E_LOAD_FAILED, null);
        } else {
            return m_LastInitialisation;
        }
    }

    private static final boolean m_isServer = false;

    private static final Location LOCATION =
        Location.getLocation(VirusScanAdapter.class);
}
