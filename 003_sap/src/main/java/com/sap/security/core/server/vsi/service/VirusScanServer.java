/*
 * Connects to an external virus scan server over RFC, using one JCo client pool per instance
 * registered by name with a pool manager that every instance shares. Construction builds that pool
 * and works out PCS, the per-character byte width, from the partner codepage. It then calls
 * startPool, which checks the server's load, reads system info and fetches vendor, server and
 * parameter data. Later calls each borrow a pooled client, run one remote function against a
 * layout sized by PCS, release the client in a finally block and cache parsed results in fields.
 * PCS must be settled before any layout is built, because every field length is multiplied by it.
 */
package com.sap.security.core.server.vsi.service;

import com.sap.mw.jco.JCO;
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
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * One object plays the Server, Adapter and Provider roles at once; getServer and getAdapter both
 * return this object itself.
 */
public final class VirusScanServer
implements Server, Adapter, Provider {
    private static final String DATE_PATTERN = "EEE MMM dd HH:mm:ss yyyy";
    // bytes per character in RFC field lengths: 2 for unicode partners, 1 otherwise
    protected int PCS = 1;
    /**
     * True when the partner codepage matched one of the two values checked below; it is always set
     * together with PCS.
     */
    protected boolean m_Unicode = false;
    private boolean m_isLocalHost = false;
    /**
     * Last load figure returned by VSCAN_RFC_LOAD. It stays -1 until isAvailable has completed a
     * call once, and failed calls leave it unchanged.
     */
    private int m_LOAD = -1;
    /**
     * Serves as both the pool name and the scan server name, set by startPool; every pooled call
     * looks up its client under it.
     */
    private String m_VscanName = null;
    /**
     * Locale used when parsing the server, engine and driver dates.
     */
    protected Locale m_locale = null;
    /**
     * Parameters reported by the server, keyed by parameter name. getVsaInfos replaces this map as
     * a whole, and setParameter uses it as the list of accepted names.
     */
    private TreeMap m_DefaultParameters = new TreeMap();
    /**
     * Working parameter set: the copy of the defaults taken in startPool, plus whatever
     * setParameter or setDefaultConfig have put in since.
     */
    private TreeMap m_Parameters = new TreeMap();
    /**
     * Stays null until getDrivers first fetches the drivers; later calls reuse the same list.
     */
    private ArrayList m_Drivers = null;
    /**
     * Return code behind getLastError, where 0 means no error; only setParameter changes it,
     * setting 20 for an unknown name.
     */
    private int m_rc = 0;
    private String m_lastError;
    private String m_lastErrorDescription;
    /**
     * Created in the static block and shared by all instances; each instance registers its own
     * pool in it under the scan server name.
     */
    protected static JCO.PoolManager m_jcoPoolManager = null;
    /**
     * Volatile so that a time written by reload is visible to threads reading it through
     * getLastInitTime.
     */
    private volatile Date m_LastInitialisation;
    /**
     * Only stored and returned in this class; both the setter and the getter synchronize on this
     * object.
     */
    private volatile int m_ReInitTime = 0;
    /**
     * Version fields use -1, and the strings below use null, to mean not fetched yet; the lazy
     * getters query the server again while a field still holds that value.
     */
    private int m_MinServerVersion = -1;
    private int m_MajServerVersion = -1;
    private String m_ServerVersionString = null;
    private String m_ServerBuildString = null;
    private Date m_ServerDate = null;
    private String m_VsaVendorName = null;
    private String m_VsaVendorInfo = null;
    private int m_MinVsaVersion = -1;
    private int m_MajVsaVersion = -1;
    private int m_MinEngineVersion = -1;
    private int m_MajEngineVersion = -1;
    private String m_EngineVersionString = null;
    private Date m_EngineDate = null;
    private long m_KnownViruses = -1L;
    /**
     * Driver row count from the last engine query; it stays -1 until getEngine has run.
     */
    private short m_DriversNum = (short)-1;
    private static final boolean m_isServer = true;
    private static final Location LOCATION;

    /**
     * Builds the pool from connection properties. The Properties object passed in is changed in
     * place: the client type, the tpname and the detected codepage are written into it before it
     * reaches the pool manager.
     */
    public VirusScanServer(String name, Locale locale, Properties config) throws VSIServiceException {
        LOCATION.entering();
        if (m_jcoPoolManager == null) {
            throw new VSIServiceException(VSIServiceMessage.ID0113_BAD_METHOD_INPUT.create("\"NULL\"", "VirusScanServer<init>"), new NullPointerException("Null object for JCO PoolManager"));
        }
        // Pool capacity defaults to 10 and is raised to 10 if lower, so a configured 4 becomes 10
        // while 25 stays 25. A non-numeric value throws NumberFormatException here, before the try
        // block.
        int poolCap = Integer.parseInt(config.getProperty("jco.destination.pool_capacity", "10"));
        if (poolCap < 10) {
            poolCap = 10;
        }
        try {
            config.setProperty("jco.client.type", "E");
            config.setProperty("jco.client.tpname", name);
            // testClient runs before the pool exists and opens a direct client from the same
            // properties. It sets PCS and m_Unicode as a side effect, and the codepage it returns
            // is stored so the pool's clients use it.
            config.setProperty("jco.client.codepage", this.testClient(name, config));
            m_jcoPoolManager.addClientPool(name, poolCap, config);
            // The wait time is in milliseconds, defaulting to 30000, and is set on the shared
            // manager rather than on this pool.
            m_jcoPoolManager.setMaxWaitTime(Long.parseLong(config.getProperty("jco.destination.max_wait_time", "30000")));
            // If startPool returns false because the server reports itself not available,
            // construction still succeeds, so the initialisation time is recorded either way.
            this.startPool(name, locale);
            this.m_LastInitialisation = new Date();
        }
        catch (VSIServiceException e) {
            // Only VSIServiceException is caught; it is logged and the same exception object is
            // rethrown to the caller.
            LOCATION.traceThrowableT(Severity.ERROR, "VirusScanServer<init>", e);
            LOCATION.exiting((Throwable)e);
            throw e;
        }
        LOCATION.exiting();
    }

    /**
     * Pool setup from explicit credentials. PCS is taken from the partner codepage reported by a
     * pooled client, and keeps its initial value of 1 if no client can be obtained.
     */
    public VirusScanServer(String name, int poolCap, long to, Locale locale, String user, String passwd) throws VSIServiceException {
        LOCATION.entering();
        if (m_jcoPoolManager == null) {
            throw new VSIServiceException(VSIServiceMessage.ID0113_BAD_METHOD_INPUT.create("\"NULL\"", "VirusScanServer<init>"), new NullPointerException("Null object for JCO PoolManager"));
        }
        try {
            // This pool is built from a user and password rather than from properties, with the
            // name also passed as the last argument. poolCap is used as given, with no minimum of
            // 10.
            m_jcoPoolManager.addClientPool(name, poolCap, user, passwd, name);
            // to becomes the manager's wait time as given, with no default applied.
            m_jcoPoolManager.setMaxWaitTime(to);
            // PCS must be known before startPool, because startPool and getVsaInfos build their
            // field layouts from it.
            this.setPcsFromPool(name);
            this.startPool(name, locale);
            this.m_LastInitialisation = new Date();
        }
        catch (VSIServiceException e) {
            LOCATION.traceThrowableT(Severity.ERROR, "VirusScanServer<init>", e);
            LOCATION.exiting((Throwable)e);
            throw e;
        }
        LOCATION.exiting();
    }

    // Sets m_Unicode and PCS from the partner codepage seen by a client of the named pool.
    private void setPcsFromPool(String name) {
        JCO.Client jcoClient = null;
        try {
            jcoClient = m_jcoPoolManager.getClient(name);
            if (jcoClient != null) {
                String codepage = jcoClient.getAttributes().getPartnerCodepage();
                // The check uses exact string equality, so a null codepage gives false and leaves
                // PCS at 1.
                this.m_Unicode = "4102".equals(codepage) || "4103".equals(codepage);
                this.PCS = this.m_Unicode ? 2 : 1;
            }
        }
        catch (JCO.Exception exception) {
            LOCATION.traceThrowableT(Severity.ERROR, "VirusScanServer<init>", (Throwable)exception);
        }
        finally {
            // The client came from the pool, so it goes back to the pool even when reading its
            // attributes failed.
            if (null != m_jcoPoolManager && null != jcoClient) {
                m_jcoPoolManager.releaseClient(jcoClient);
                jcoClient = null;
            }
        }
    }

    // Determines the partner codepage; falls back to "1100" if the server cannot be reached.
    private String testClient(String name, Properties properties) {
        JCO.Client jcoClient = null;
        LOCATION.entering();
        try {
            // This client is created straight from the properties, not taken from a pool. ping
            // runs before the attributes are read, so a connection failure lands in the catch
            // blocks below.
            jcoClient = JCO.createClient(properties);
            jcoClient.ping();
            JCO.Attributes attributes = jcoClient.getAttributes();
            this.m_Unicode = attributes.getPartnerCodepage().equals("4102") || attributes.getPartnerCodepage().equals("4103");
            if (this.m_Unicode) {
                this.PCS = 2;
                // For the two checked codepages, the client's own codepage property is set to the
                // partner's value as well.
                jcoClient.setProperty("jco.client.codepage", attributes.getPartnerCodepage());
            } else {
                this.PCS = 1;
            }
            LOCATION.exiting();
            // Example: a partner reporting one of the two checked codepages yields PCS 2 and that
            // codepage string, which the constructor then stores under jco.client.codepage.
            return jcoClient.getAttributes().getPartnerCodepage();
        }
        catch (JCO.Exception exception) {
            // The exception is built only so it can be logged; the method still returns normally
            // with the fallback codepage.
            VSIServiceException vse = new VSIServiceException(VSIServiceMessage.ID0305_VSI_JRFC_ERROR.create(exception.getKey(), "\n" + ((Throwable)exception).getMessage()), (Throwable)exception);
            LOCATION.traceThrowableT(Severity.ERROR, "VirusScanServer<init>", vse);
            LOCATION.exiting((Throwable)vse);
            this.PCS = 1;
            return "1100";
        }
        catch (Exception exception) {
            VSIServiceException vse = new VSIServiceException(VSIServiceMessage.ID0300_VSI_SERVER_CONNECT.create(name), (Throwable)exception);
            LOCATION.traceThrowableT(Severity.ERROR, "VirusScanServer<init>", vse);
            LOCATION.exiting((Throwable)vse);
            this.PCS = 1;
            return "1100";
        }
        finally {
            if (null != m_jcoPoolManager && null != jcoClient) {
                m_jcoPoolManager.releaseClient(jcoClient);
                jcoClient = null;
            }
        }
    }

    /**
     * Records the name and locale, then holds one borrowed client for the whole method while
     * isAvailable and getVsaInfos each borrow their own, so two clients of the pool are in use at
     * once. Returns true after a full start and false when the server reports itself not
     * available; other failures close the pool and throw.
     */
    private boolean startPool(String name, Locale locale) throws VSIServiceException {
        JCO.Client jcoClient = null;
        LOCATION.entering("startPool");
        this.m_VscanName = name;
        this.m_locale = locale;
        try {
            jcoClient = m_jcoPoolManager.getClient(this.m_VscanName);
            if (jcoClient == null) {
                throw new VSIServiceException(VSIServiceMessage.ID0113_BAD_METHOD_INPUT.create("\"NULL\"", "startPool"), new NullPointerException("Null object for JCO Client"));
            }
            JCO.Pool pool = m_jcoPoolManager.getPool(this.m_VscanName);
            // Clients of this pool go back to it without a reset on release.
            pool.setResetOnRelease(false);
            if (this.isAvailable()) {
                // The RFCSI layout is sized by PCS, which both constructors set before calling
                // this method.
                JCO.MetaData inf = this.getRfcInfo();
                JCO.Function function = new JCO.Function("RFC_SYSTEM_INFO");
                JCO.ParameterList exportParametersList = new JCO.ParameterList();
                exportParametersList.addInfo("RFCSI_EXPORT", 17, inf.getTabLength(), -1, 0, null, null, 6, inf.getMetaData(), null);
                function.setExportParameterList(exportParametersList);
                jcoClient.execute(function);
                if (jcoClient.isValid()) {
                    // Fetches all three parts in one remote call, which fills m_DefaultParameters
                    // before the copy below is made.
                    this.getVsaInfos(true, true, true);
                    if (this.m_DefaultParameters != null) {
                        // The copy lets later setParameter calls change m_Parameters without
                        // touching the defaults.
                        this.m_Parameters = new TreeMap(this.m_DefaultParameters);
                    }
                    // Compares the local host's address with RFCIPADDR from the RFC_SYSTEM_INFO
                    // result, ignoring case.
                    this.m_isLocalHost = InetAddress.getLocalHost().getHostAddress().equalsIgnoreCase(exportParametersList.getStructure(0).getString("RFCIPADDR"));
                    return true;
                }
                // An invalid client after the system info call removes the whole pool before the
                // connect error is thrown, so later pooled calls find no pool under this name.
                this.closeServer();
                LOCATION.exiting();
                throw new VSIServiceException(VSIServiceMessage.ID0300_VSI_SERVER_CONNECT.create(this.m_VscanName), new RuntimeException("Virus Scan Server communication failed!!!"));
            }
            LOCATION.exiting();
            return false;
        }
        catch (JCO.Exception exception) {
            LOCATION.traceThrowableT(Severity.ERROR, "startPool", (Throwable)exception);
            this.closeServer();
            LOCATION.exiting((Throwable)exception);
            // With logAsError set to true, every JCo exception is rethrown as a
            // VSIServiceException, so the return below is not reached.
            this.handleJCOException(true, exception);
            return false;
        }
        catch (Exception exception) {
            // Any other failure, such as the local host address lookup failing, also closes the
            // pool and is wrapped with a generic message.
            this.closeServer();
            LOCATION.exiting((Throwable)exception);
            throw new VSIServiceException(VSIServiceMessage.ID0002_EXCEPTION.create(exception.getLocalizedMessage()), (Throwable)exception);
        }
        finally {
            if (null != m_jcoPoolManager && null != jcoClient) {
                m_jcoPoolManager.releaseClient(jcoClient);
                jcoClient = null;
            }
        }
    }

    @Override
    public Server getServer() {
        return this;
    }

    @Override
    public String getName() {
        return this.m_VscanName;
    }

    @Override
    public boolean isServer() {
        return true;
    }

    @Override
    public boolean isLocalHost() {
        return this.m_isLocalHost;
    }

    @Override
    public void closeServer() {
        // Removal is skipped when no pool is registered under the name, so a second closeServer
        // call does nothing.
        if (m_jcoPoolManager != null && m_jcoPoolManager.getPool(this.m_VscanName) != null) {
            m_jcoPoolManager.removePool(this.m_VscanName);
        }
    }

    @Override
    public synchronized int getReInitTime() {
        return this.m_ReInitTime;
    }

    @Override
    public synchronized void setReInitTime(int reInitTime) {
        this.m_ReInitTime = reInitTime;
    }

    /**
     * Asks the server for its load through VSCAN_RFC_LOAD. Returns false without a remote call
     * when there is no manager or the pool hands out no client. A group 102 JCo exception is only
     * logged at debug level and gives false; any other JCo exception is thrown. Synchronized on
     * this object, like getLoad(boolean).
     */
    public synchronized boolean isAvailable() throws VSIServiceException {
        JCO.Client jcoClient = null;
        boolean result = false;
        LOCATION.entering("isAvailable()");
        try {
            if (m_jcoPoolManager != null) {
                jcoClient = m_jcoPoolManager.getClient(this.m_VscanName);
            }
            if (jcoClient != null) {
                JCO.ParameterList export = new JCO.ParameterList();
                // Declares two export fields, a four-byte integer for the load and a one-character
                // flag, which are read back by position 0 and 1.
                export.addInfo("EF_LOAD", 8, 4);
                export.addInfo("EF_NOT_AVAILABLE", 0, 1);
                JCO.Function function = new JCO.Function("VSCAN_RFC_LOAD");
                function.setExportParameterList(export);
                jcoClient.execute(function);
                // m_LOAD is updated before the flag is read, so it changes even when the server
                // reports itself not available.
                this.m_LOAD = export.getInt(0);
                // a blank "not available" flag means the server is available
                result = ' ' == export.getChar(1);
            }
        }
        catch (JCO.Exception exception) {
            this.handleJCOException(false, exception);
        }
        finally {
            if (this.m_jcoPoolManager != null && jcoClient != null) {
                this.m_jcoPoolManager.releaseClient(jcoClient);
                jcoClient = null;
            }
            LOCATION.exiting();
        }
        return result;
    }

    // Polls the server once per second, up to the given number of tries.
    private boolean checkAvailability(int tries) throws VSIServiceException {
        JCO.Client jcoClient = null;
        LOCATION.entering("checkAvailability()");
        try {
            for (int i = 0; i < tries; ++i) {
                boolean available;
                try {
                    available = this.isAvailable();
                }
                catch (VSIServiceException e) {
                    available = false;
                }
                if (available) {
                    return true;
                }
                Thread.sleep(1000L);
            }
            return false;
        }
        catch (InterruptedException ie) {
            LOCATION.traceThrowableT(Severity.ERROR, "checkAvailability()", ie);
            return false;
        }
        finally {
            if (this.m_jcoPoolManager != null && jcoClient != null) {
                this.m_jcoPoolManager.releaseClient(jcoClient);
                jcoClient = null;
            }
            LOCATION.exiting();
        }
    }

    /**
     * A group 102 JCo exception is thrown as a connect error only when logAsError is true;
     * otherwise it is logged at debug level and swallowed, and the caller carries on. An exception
     * of any other group is always thrown as an RFC error carrying the JCo key and message.
     */
    private void handleJCOException(boolean logAsError, JCO.Exception jcoException) throws VSIServiceException {
        if (jcoException.getGroup() == 102) {
            if (logAsError) {
                LOCATION.traceThrowableT(Severity.ERROR, "handleJCOException", (Throwable)jcoException);
                LOCATION.exiting((Throwable)jcoException);
                throw new VSIServiceException(VSIServiceMessage.ID0300_VSI_SERVER_CONNECT.create(this.m_VscanName), (Throwable)jcoException);
            }
            LOCATION.traceThrowableT(Severity.DEBUG, "handleJCOException", (Throwable)jcoException);
        } else {
            LOCATION.traceThrowableT(Severity.ERROR, "handleJCOException", (Throwable)jcoException);
            LOCATION.exiting((Throwable)jcoException);
            throw new VSIServiceException(VSIServiceMessage.ID0305_VSI_JRFC_ERROR.create(jcoException.getKey(), jcoException.getLocalizedMessage()), (Throwable)jcoException);
        }
    }

    @Override
    public boolean getLoad() throws VSIServiceException {
        LOCATION.entering("getLoad()");
        try {
            return this.isAvailable();
        }
        finally {
            LOCATION.exiting();
        }
    }

    @Override
    public synchronized int getLoad(boolean chached) throws VSIServiceException {
        LOCATION.entering("getLoad(chached)");
        try {
            if (chached) {
                return this.m_LOAD;
            }
            if (this.isAvailable()) {
                return this.m_LOAD;
            }
            return 100;
        }
        finally {
            LOCATION.exiting();
        }
    }

    @Override
    public Date getLastInitTime() throws VSIServiceException {
        // Both constructors set this once startPool returns without throwing, and reload sets it
        // again after the server comes back.
        if (this.m_LastInitialisation == null) {
            throw new VSIServiceException(VSIServiceMessage.getMessage(VSIConstants.VSI_E_LOAD_FAILED), VSIConstants.VSI_E_LOAD_FAILED, null);
        }
        return this.m_LastInitialisation;
    }

    /**
     * Runs VSCAN_RFC_GET_VSA_INFO once and always requests all three parts; the flags only choose
     * which parts are copied into fields. Returns true on success and throws a VSIServiceException
     * on any failure. Conversion errors are caught ahead of the general JCo exception so they get
     * their own message.
     */
    private boolean getVsaInfos(boolean vsaInfo, boolean serverInfo, boolean vsaConfig) throws VSIServiceException {
        JCO.Client jcoClient = null;
        LOCATION.entering("getVsaInfos");
        try {
            jcoClient = m_jcoPoolManager.getClient(this.m_VscanName);
            JCO.MetaData vsaInf = this.getVsaInfo();
            JCO.MetaData sysInf = this.getServerInfo();
            // With a null map, getParamTable supplies only the column layout, which serves as the
            // shape of ET_PARAMETER.
            JCO.MetaData vsaParameter = this.getParamTable(null);
            JCO.ParameterList export = new JCO.ParameterList();
            JCO.ParameterList tables = new JCO.ParameterList();
            JCO.Function function = new JCO.Function("VSCAN_RFC_GET_VSA_INFO");
            export.addInfo("ES_VSA_INFO", 17, vsaInf.getTabLength(), -1, 0, null, null, 6, vsaInf.getMetaData(), null);
            export.addInfo("ES_SERVER_INFO", 17, sysInf.getTabLength(), -1, 0, null, null, 6, sysInf.getMetaData(), null);
            tables.addInfo("ET_PARAMETER", 99, vsaParameter.getTabLength(), -1, 0, null, null, 6, vsaParameter.getMetaData(), null);
            function.setExportParameterList(export);
            function.setTableParameterList(tables);
            jcoClient.execute(function);
            if (serverInfo) {
                JCO.Structure server = function.getExportParameterList().getStructure("ES_SERVER_INFO");
                this.m_ServerVersionString = server.getString("VERSION_TEXT");
                // The version text is split on dots: "6.40" gives major 6 and minor 40, and
                // "6.40.1" ignores the third part. A single token such as "6" leaves both fields
                // at -1, so the lazy getters query the server again on every call.
                StringTokenizer iVersion = new StringTokenizer(server.getString("VERSION"), ".");
                if (iVersion != null && iVersion.countTokens() > 1) {
                    this.m_MajServerVersion = Integer.parseInt(iVersion.nextToken());
                    this.m_MinServerVersion = Integer.parseInt(iVersion.nextToken());
                }
                // STARTUP_DATE must match the weekday, month, time and year pattern, with names in
                // m_locale's language. A mismatch throws ParseException, which the last catch
                // wraps as a generic error.
                this.m_ServerDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", this.m_locale).parse(server.getString("STARTUP_DATE"));
                this.m_ServerBuildString = server.getString("TECH_INFO");
            }
            if (vsaInfo) {
                JCO.Structure vsa = function.getExportParameterList().getStructure("ES_VSA_INFO");
                this.m_VsaVendorName = vsa.getString("ADAPTER_NAME");
                this.m_VsaVendorInfo = vsa.getString("VENDOR_INFO");
                StringTokenizer vsaVersion = new StringTokenizer(vsa.getString("VSA_VERSION"), ".");
                if (vsaVersion != null && vsaVersion.countTokens() > 1) {
                    this.m_MajVsaVersion = Integer.parseInt(vsaVersion.nextToken());
                    this.m_MinVsaVersion = Integer.parseInt(vsaVersion.nextToken());
                }
            }
            if (vsaConfig) {
                JCO.Table table = function.getTableParameterList().getTable("ET_PARAMETER");
                // The new map replaces the old one, so names the server no longer reports stop
                // being accepted by setParameter; m_Parameters is not refreshed here.
                this.m_DefaultParameters = new TreeMap();
                for (int i = 0; i < table.getNumRows(); ++i) {
                    table.setRow(i);
                    // Rows are keyed by the PARAMETER_KEY column, so a repeated key keeps the
                    // values of its last row.
                    this.m_DefaultParameters.put(table.getString(0), new Parameter(table.getString(0), table.getString(1), table.getString(2)));
                }
            }
            return true;
        }
        catch (JCO.ConversionException conversionexception) {
            LOCATION.traceThrowableT(Severity.ERROR, "getVsaInfos", (Throwable)conversionexception);
            LOCATION.exiting((Throwable)conversionexception);
            throw new VSIServiceException(VSIServiceMessage.ID0308_JRFC_CONVERSION_ERROR.create(conversionexception.getKey(), conversionexception.getLocalizedMessage()), (Throwable)conversionexception);
        }
        catch (JCO.Exception exception) {
            LOCATION.traceThrowableT(Severity.ERROR, "getVsaInfos", (Throwable)exception);
            LOCATION.exiting((Throwable)exception);
            throw new VSIServiceException(VSIServiceMessage.ID0305_VSI_JRFC_ERROR.create(exception.getKey(), exception.getLocalizedMessage()), (Throwable)exception);
        }
        catch (Exception exception) {
            LOCATION.traceThrowableT(Severity.ERROR, "getVsaInfos", (Throwable)exception);
            LOCATION.exiting((Throwable)exception);
            throw new VSIServiceException(VSIServiceMessage.ID0002_EXCEPTION.create(exception.getLocalizedMessage()), (Throwable)exception);
        }
        finally {
            if (this.m_jcoPoolManager != null && jcoClient != null) {
                this.m_jcoPoolManager.releaseClient(jcoClient);
                jcoClient = null;
            }
            LOCATION.exiting();
        }
    }

    /**
     * Layout of the ES_VSA_INFO structure. Each field has a character length and a byte length
     * equal to that length times PCS, so VENDOR_INFO takes 132 bytes, or 264 when PCS is 2.
     */
    protected JCO.Structure getVsaInfo() {
        JCO.Structure structure = new JCO.Structure("VSCAN_RFC_VSA_INFO");
        structure.addInfo("VENDOR_INFO", 0, 132, 132 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("ADAPTER_NAME", 0, 132, 132 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("VSA_VERSION", 0, 32, 32 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("VSA_ID", 0, 10, 10 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("VSA_THREADMODEL", 0, 10, 10 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("VSA_SCAN_OPTIONS", 6, 10, 10 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("VSA_ACTION_OPTIONS", 6, 10, 10 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("VSA_MESSAGE_OPTIONS", 6, 10, 10 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("VSA_IO_OPTIONS", 6, 10, 10 * this.PCS, -1, 0, null, null, 6, null, null);
        return structure;
    }

    /**
     * Layout for ES_SERVER_INFO, sized by PCS in the same way; getVsaInfos reads VERSION,
     * VERSION_TEXT, STARTUP_DATE and TECH_INFO from it.
     */
    protected JCO.Structure getServerInfo() {
        JCO.Structure structure = new JCO.Structure("VSCAN_RFC_VSA_INFO");
        structure.addInfo("VERSION", 0, 10, 10 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("VERSION_TEXT", 0, 132, 132 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("STARTUP_DATE", 0, 64, 64 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("TECH_INFO", 0, 132, 132 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("NW_VSI_VERSION", 0, 10, 10 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("START_TIMESTAMP", 0, 14, 14 * this.PCS, -1, 0, null, null, 6, null, null);
        return structure;
    }

    /**
     * Layout with five character fields sized by PCS; for example, CODEPAGE holds 4 characters in
     * 4 bytes, or 8 bytes when PCS is 2.
     */
    protected JCO.Structure getVsaConfig() {
        JCO.Structure structure = new JCO.Structure("VSCAN_RFC_COMMAND_LINE");
        structure.addInfo("TRACELEVEL", 0, 1, 1 * this.PCS, -1, 0, null, null, 5, null, null);
        structure.addInfo("CODEPAGE", 0, 4, 4 * this.PCS, -1, 0, null, null, 5, null, null);
        structure.addInfo("MAX_INSTANCES", 0, 3, 3 * this.PCS, -1, 0, null, null, 5, null, null);
        structure.addInfo("VSA_LIB", 0, 132, 132 * this.PCS, -1, 0, null, null, 5, null, null);
        structure.addInfo("CONFIG_FILE", 0, 132, 132 * this.PCS, -1, 0, null, null, 5, null, null);
        return structure;
    }

    /**
     * Builds the three-column parameter table. With a non-null map it also appends one row per
     * Parameter in sorted key order, so a map holding CUST_A and X yields a single row, for X.
     */
    protected JCO.Table getParamTable(TreeMap paramList) {
        JCO.Table table = new JCO.Table("VSCAN_RFC_PARAM");
        table.addInfo("PARAMETER_KEY", 0, 30, 30 * this.PCS, -1, 0, null, null, 6, null, null);
        table.addInfo("PARAMETER_TYPE", 0, 6, 6 * this.PCS, -1, 0, null, null, 6, null, null);
        table.addInfo("PARAMETER_VALUE", 0, 128, 128 * this.PCS, -1, 0, null, null, 6, null, null);
        if (paramList != null) {
            Iterator iterator = paramList.values().iterator();
            while (iterator.hasNext()) {
                Parameter parameter = (Parameter)iterator.next();
                // customer-specific parameters are not sent to the server
                if (parameter.getParameterName().startsWith("CUST_")) continue;
                table.appendRow();
                // Columns are set by position in the order declared above: key, type, value.
                table.setValue(parameter.getParameterName(), 0);
                table.setValue(parameter.getParamterType(), 1);
                table.setValue(parameter.getParameterValue(), 2);
            }
        }
        return table;
    }

    protected JCO.Structure getRfcInfo() {
        // Layout of the RFCSI structure returned by RFC_SYSTEM_INFO. startPool reads only
        // RFCIPADDR, whose 15 characters fit a dotted four-part address of four three-digit groups
        // and three dots.
        JCO.Structure structure = new JCO.Structure("RFCSI");
        structure.addInfo("RFCPROTO", 0, 3, 3 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("RFCCHARTYP", 0, 4, 4 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("RFCINTTYP", 0, 3, 3 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("RFCFLOTYP", 0, 3, 3 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("RFCDEST", 0, 32, 32 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("RFCHOST", 0, 8, 8 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("RFCSYSID", 0, 8, 8 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("RFCDATABS", 0, 8, 8 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("RFCDBHOST", 0, 32, 32 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("RFCDBSYS", 0, 10, 10 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("RFCSAPRL", 0, 4, 4 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("RFCMACH", 0, 5, 5 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("RFCOPSYS", 0, 10, 10 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("RFCTZONE", 0, 6, 6 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("RFCDAYST", 0, 1, 1 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("RFCIPADDR", 0, 15, 15 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("RFCKERNRL", 0, 4, 4 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("RFCHOST2", 0, 32, 32 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("RFCSI_RESV", 0, 12, 12 * this.PCS, -1, 0, null, null, 6, null, null);
        return structure;
    }

    @Override
    public Instance getInstance() throws VSIServiceException {
        if (m_jcoPoolManager != null) {
            return new ServerInstance(this, new TreeMap());
        }
        throw new VSIServiceException(VSIServiceMessage.ID0300_VSI_SERVER_CONNECT.create(this.m_VscanName), new Exception("No Virus Scan Server available"));
    }

    @Override
    public String getBuildInfo() throws VSIServiceException {
        // Lazy getter: while the field still holds null or -1, it runs getVsaInfos for only the
        // server part, then returns the cached field; the other version and vendor getters follow
        // the same pattern.
        if (this.m_ServerBuildString == null) {
            this.getVsaInfos(false, true, false);
        }
        return this.m_ServerBuildString;
    }

    @Override
    public int getServerMajorVersion() throws VSIServiceException {
        if (this.m_MajServerVersion == -1) {
            this.getVsaInfos(false, true, false);
        }
        return this.m_MajServerVersion;
    }

    @Override
    public int getServerMinorVersion() throws VSIServiceException {
        if (this.m_MinServerVersion == -1) {
            this.getVsaInfos(false, true, false);
        }
        return this.m_MinServerVersion;
    }

    @Override
    public String getServerVersion() throws VSIServiceException {
        if (this.m_ServerVersionString == null) {
            this.getVsaInfos(false, true, false);
        }
        return this.m_ServerVersionString;
    }

    @Override
    public Date getStartupDate() throws VSIServiceException {
        // Unlike the other server getters, this one queries the server on every call.
        this.getVsaInfos(false, true, false);
        return this.m_ServerDate;
    }

    @Override
    public Parameter getParameter(String parameterName) {
        // m_Parameters stays empty unless startPool reached the point of copying the defaults, so
        // this call returns null for every name before that.
        return (Parameter)this.m_Parameters.get(parameterName);
    }

    @Override
    public Parameter[] getParameters() {
        // Returns the parameters in key order, as an array separate from the map.
        return (Parameter[])this.m_Parameters.values().toArray(new Parameter[0]);
    }

    @Override
    public String getVendorInfoText() throws VSIServiceException {
        if (this.m_VsaVendorInfo == null) {
            this.getVsaInfos(true, false, false);
        }
        return this.m_VsaVendorInfo;
    }

    @Override
    public int getVsaMajorVersion() throws VSIServiceException {
        if (this.m_MajVsaVersion == -1) {
            this.getVsaInfos(true, false, false);
        }
        return this.m_MajVsaVersion;
    }

    @Override
    public int getVsaMinorVersion() throws VSIServiceException {
        if (this.m_MinVsaVersion == -1) {
            this.getVsaInfos(true, false, false);
        }
        return this.m_MinVsaVersion;
    }

    @Override
    public String getVsaVendorName() throws VSIServiceException {
        if (this.m_VsaVendorName == null) {
            this.getVsaInfos(true, false, false);
        }
        return this.m_VsaVendorName;
    }

    @Override
    public boolean setParameter(Parameter parameter) throws VSIServiceException {
        String key = parameter.getParameterName();
        if (this.m_DefaultParameters.containsKey(key) || key.startsWith("CUST_")) {
            this.m_Parameters.put(key, parameter);
            return true;
        }
        VSIServiceException exception = new VSIServiceException(VSIServiceMessage.ID0455_VSI_PARAMETER_UNKNOWN.create(key, this.m_VscanName), null);
        this.m_rc = 20;
        this.m_lastError = "VSI_E_PARAM_UNSUPPORTED";
        this.m_lastErrorDescription = exception.getLocalizedMessage();
        throw exception;
    }

    @Override
    public boolean setDefaultConfig() {
        // Overwrites every default-named entry with its default value and keeps entries whose
        // names are not among the defaults, such as CUST_ ones.
        this.m_Parameters.putAll(this.m_DefaultParameters);
        return true;
    }

    /**
     * Returns the live map, not a copy, so changes made through it alter what setParameter
     * accepts.
     */
    public TreeMap getDefaultParameter() {
        return this.m_DefaultParameters;
    }

    @Override
    public Adapter getAdapter() {
        return this;
    }

    @Override
    public String getLastError() {
        // The error texts are returned only while m_rc is non-zero. Since m_rc is never set back
        // to 0, from then on they describe the last rejected parameter.
        if (this.m_rc != 0) {
            return this.m_lastError;
        }
        return null;
    }

    @Override
    public String getLastErrorDescription() {
        if (this.m_rc != 0) {
            return this.m_lastErrorDescription;
        }
        return null;
    }

    @Override
    public int setTraceLevel(long traceLevel) {
        JCO.Client jcoClient = null;
        boolean result = false;
        LOCATION.entering("setTracelevel()");
        try {
            jcoClient = m_jcoPoolManager.getClient(this.m_VscanName);
            JCO.ParameterList export = new JCO.ParameterList();
            export.addInfo("TRACELEVEL", 8, 4);
            export.addInfo("TRACELEVEL_MEM", 8, 4);
            export.addInfo("OPERATION", 8, 4);
            export.setValue((int)traceLevel, 0);
            export.setValue(0, 1);
            export.setValue(5, 2);
            JCO.Function function = new JCO.Function("VSCAN_RFC_TRACE");
            function.setImportParameterList(export);
            jcoClient.execute(function);
        }
        catch (JCO.Exception exception) {
            // result true marks a failed call, which maps to the return value 1.
            result = true;
            LOCATION.traceThrowableT(Severity.ERROR, "setTracelevel()", (Throwable)exception);
        }
        finally {
            if (this.m_jcoPoolManager != null && jcoClient != null) {
                this.m_jcoPoolManager.releaseClient(jcoClient);
                jcoClient = null;
            }
            LOCATION.exiting();
        }
        return result ? 1 : 0;
    }

    // Fills the engine and driver fields; the result is always false. A failed call is rethrown
    // as a VSIServiceException, as in getVsaInfos.
    private boolean getEngineInfos(boolean info, boolean drivers) throws VSIServiceException {
        JCO.Client jcoClient = null;
        LOCATION.entering("getEngineInfos()");
        try {
            jcoClient = m_jcoPoolManager.getClient(this.getName());
            JCO.MetaData engineInf = this.getEngineInfo();
            JCO.MetaData driverTable = this.getDriverTable();
            JCO.ParameterList export = new JCO.ParameterList();
            JCO.ParameterList tables = new JCO.ParameterList();
            JCO.Function function = new JCO.Function("VSCAN_RFC_GET_ENGINE_INFO");
            export.addInfo("ES_ENGINE_INFO", 17, engineInf.getTabLength(), -1, 0, null, null, 6, engineInf.getMetaData(), null);
            tables.addInfo("ET_DRIVER_INFO", 99, driverTable.getTabLength(), -1, 0, null, null, 6, driverTable.getMetaData(), null);
            function.setExportParameterList(export);
            function.setTableParameterList(tables);
            jcoClient.execute(function);
            if (info) {
                JCO.Structure engine = function.getExportParameterList().getStructure("ES_ENGINE_INFO");
                this.m_EngineVersionString = engine.getString("VERSION_STRING");
                // Uses the same dotted version parsing as getVsaInfos; with fewer than two parts,
                // the engine version fields keep their previous values.
                StringTokenizer iVersion = new StringTokenizer(engine.getString("VERSION"), ".");
                if (iVersion != null && iVersion.countTokens() > 1) {
                    this.m_MajEngineVersion = Integer.parseInt(iVersion.nextToken());
                    this.m_MinEngineVersion = Integer.parseInt(iVersion.nextToken());
                }
                String edate = engine.getString("ENGINE_DATE");
                if (edate != null && edate.length() > 0) {
                    this.m_EngineDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", this.m_locale).parse(edate);
                } else {
                    // An empty ENGINE_DATE becomes time value 0, so getEngine can always call
                    // getTime on the stored date.
                    this.m_EngineDate = new Date(0L);
                }
                JCO.Table table = function.getTableParameterList().getTable("ET_DRIVER_INFO");
                // The driver count comes from the table's row count and is stored whenever info is
                // true, even if drivers is false.
                this.m_DriversNum = (short)table.getNumRows();
                // An empty KNOWN_VIRUSES string counts as 0 and is not passed to getLong.
                if (engine.getString("KNOWN_VIRUSES").length() > 0) {
                    this.m_KnownViruses = engine.getLong("KNOWN_VIRUSES");
                } else {
                    this.m_KnownViruses = 0L;
                }
            }
            if (drivers) {
                JCO.Table table = function.getTableParameterList().getTable("ET_DRIVER_INFO");
                this.m_Drivers = new ArrayList(table.getNumRows());
                // major and minor carry over between rows: a row whose VERSION has fewer than two
                // parts keeps the previous row's numbers, or 1 and 0 for the first row.
                int minor = 0;
                int major = 1;
                for (int i = 0; i < table.getNumRows(); ++i) {
                    table.setRow(i);
                    String name = table.getString("DRIVER_NAME");
                    StringTokenizer iVersion = new StringTokenizer(table.getString("VERSION"), ".");
                    if (iVersion != null && iVersion.countTokens() > 1) {
                        major = Integer.parseInt(iVersion.nextToken());
                        minor = Integer.parseInt(iVersion.nextToken());
                    }
                    String edate = table.getString("DRIVER_DATE");
                    // Driver dates use the same pattern and the same time-0 fallback as the engine
                    // date.
                    Date tmpEDate = edate != null && edate.length() > 0 ? new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", this.m_locale).parse(edate) : new Date(0L);
                    long knownViruses = 0L;
                    if (table.getString("KNOWN_VIRUSES").length() > 0) {
                        knownViruses = table.getLong("KNOWN_VIRUSES");
                    }
                    // The driver receives its date as milliseconds, so the fallback date gives 0.
                    Driver driver = new Driver(major, minor, name, tmpEDate.getTime(), knownViruses);
                    this.m_Drivers.add(driver);
                }
            }
            return false;
        }
        catch (JCO.ConversionException conversionexception) {
            LOCATION.traceThrowableT(Severity.ERROR, "getEngineInfos()", (Throwable)conversionexception);
            throw new VSIServiceException(VSIServiceMessage.ID0308_JRFC_CONVERSION_ERROR.create(conversionexception.getKey(), conversionexception.getLocalizedMessage()), (Throwable)conversionexception);
        }
        catch (JCO.Exception exception) {
            LOCATION.traceThrowableT(Severity.ERROR, "getEngineInfos()", (Throwable)exception);
            throw new VSIServiceException(VSIServiceMessage.ID0305_VSI_JRFC_ERROR.create(exception.getKey(), exception.getLocalizedMessage()), (Throwable)exception);
        }
        catch (Exception exception) {
            LOCATION.traceThrowableT(Severity.ERROR, "getEngineInfos()", (Throwable)exception);
            throw new VSIServiceException(VSIServiceMessage.ID0002_EXCEPTION.create(exception.getLocalizedMessage()), (Throwable)exception);
        }
        finally {
            if (this.m_jcoPoolManager != null && jcoClient != null) {
                this.m_jcoPoolManager.releaseClient(jcoClient);
                jcoClient = null;
            }
            LOCATION.exiting();
        }
    }

    private JCO.Structure getEngineInfo() {
        // Layout of ES_ENGINE_INFO, sized by PCS; KNOWN_VIRUSES is a 10-character field that
        // getEngineInfos reads back as a long.
        JCO.Structure structure = new JCO.Structure("VSCAN_RFC_GET_ENGINE_INFO");
        structure.addInfo("VERSION", 0, 32, 32 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("VERSION_STRING", 0, 132, 132 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("ENGINE_DATE", 0, 64, 64 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("KNOWN_VIRUSES", 0, 10, 10 * this.PCS, -1, 0, null, null, 6, null, null);
        structure.addInfo("ENGINE_TIMESTAMP", 0, 14, 14 * this.PCS, -1, 0, null, null, 6, null, null);
        return structure;
    }

    private JCO.Table getDriverTable() {
        // Row layout of ET_DRIVER_INFO; these column names must match those read by name in
        // getEngineInfos.
        JCO.Table table = new JCO.Table("VSCAN_RFC_DRIVER_INFO");
        table.addInfo("VERSION", 0, 32, 32 * this.PCS, -1, 0, null, null, 6, null, null);
        table.addInfo("DRIVER_NAME", 0, 132, 132 * this.PCS, -1, 0, null, null, 6, null, null);
        table.addInfo("DRIVER_DATE", 0, 64, 64 * this.PCS, -1, 0, null, null, 6, null, null);
        table.addInfo("KNOWN_VIRUSES", 0, 10, 10 * this.PCS, -1, 0, null, null, 6, null, null);
        table.addInfo("DRIVER_TIMESTAMP", 0, 14, 14 * this.PCS, -1, 0, null, null, 6, null, null);
        return table;
    }

    @Override
    public Driver[] getDrivers() throws VSIServiceException {
        // The drivers are fetched on the first call; a failure of that fetch is thrown.
        if (this.m_Drivers == null) {
            this.getEngineInfos(false, true);
        }
        return (Driver[])this.m_Drivers.toArray(new Driver[0]);
    }

    @Override
    public Engine getEngine() throws VSIServiceException {
        // Always queries the server; if that query fails, its error is thrown.
        this.getEngineInfos(true, false);
        // m_EngineDate cannot be null here, because getEngineInfos with info true sets it before
        // returning, either from the server's date or to time 0.
        return new Engine(this.m_MajEngineVersion, this.m_MinEngineVersion, this.m_EngineVersionString, this.m_EngineDate.getTime(), this.m_KnownViruses, this.m_DriversNum);
    }

    @Override
    public String toString() {
        // Returns the scan server name that startPool recorded.
        return this.getName();
    }

    @Override
    public boolean reload() throws VSIServiceException {
        JCO.Client jcoClient = null;
        LOCATION.entering("reload()");
        try {
            // IF_REINIT is sent as the one-character flag X.
            char reInit = 'X';
            jcoClient = m_jcoPoolManager.getClient(this.m_VscanName);
            JCO.ParameterList export = new JCO.ParameterList();
            JCO.MetaData table = this.getParamTable(null);
            JCO.ParameterList tables = new JCO.ParameterList();
            export.addInfo("IF_REINIT", 0, 1);
            export.setValue(reInit, 0);
            // IT_INIT_PARAM takes its layout from getParamTable(null), but no rows are filled in,
            // so m_Parameters is not sent with this call.
            tables.addInfo("IT_INIT_PARAM", 99, table.getTabLength(), -1, 0, null, null, 5, table.getMetaData(), null);
            JCO.Function function = new JCO.Function("VSCAN_RFC_INIT");
            function.setImportParameterList(export);
            function.setTableParameterList(tables);
            jcoClient.execute(function);
            if (this.checkAvailability(10)) {
                this.m_LastInitialisation = new Date();
                return true;
            }
            return false;
        }
        catch (JCO.Exception exception) {
            this.handleJCOException(false, exception);
            return false;
        }
        finally {
            if (this.m_jcoPoolManager != null && jcoClient != null) {
                this.m_jcoPoolManager.releaseClient(jcoClient);
                jcoClient = null;
            }
            LOCATION.exiting();
        }
    }

    static {
        // Runs once at class load, so every instance shares this logging location and this pool
        // manager.
        LOCATION = Location.getLocation(VirusScanServer.class);
        m_jcoPoolManager = JCO.createPoolManager(VirusScanServer.class.getName());
    }
}
