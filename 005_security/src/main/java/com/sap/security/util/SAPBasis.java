package com.sap.security.util;

import com.sap.mw.jco.IMetaData;
import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

/**
 * Provides access to a SAP system via a JCO connection pool.
 *
 * <p>Multiple instances of SAPBasis can be configurated. An instance is uniquely identified
 * by an arbitrary, unique key.</p>
 *
 * <p>An instance is configured via <code>Properties</code>. These properties always have
 * the same names as a JCO.Client's properties (cf. JCO documentation).</p>
 *
 * Additionally, functionality is provided for access to a repository.
 *
 * <p>Objects can be configured via the <code>init(Properties, String)</code> method</p>
 *
 * <p>The following properties have a defaults:<BR>
 *
 * <DL>
 *   <DT><code>snc_mode</code>
 *   <DD>0
 *   <DT><code>acceptticket</code>
 *   <DD>0
 *   <DT><code>createticket</code>
 *   <DD>0
 *   <DT><code>poolmaxsize</code>
 *   <DD>3
 *   <DT><code>poolmaxwait</code>
 *   <DD>10s
 * </DL></p>
 */
public class SAPBasis
{
    /**
     * Checked in getProperties when a SecurityManager is installed, since the returned copy can
     * hold connection data such as passwords.
     */
    public final static RuntimePermission PERM_GET_PROPERTIES = new RuntimePermission("com.sap.security.util.SAPBasis.getProperties()");

    //
    //  Constants
    //

    /** Version string */
    public static final String VERSION = "$Id: //shared_tc/com.sap.security.core.server/701_SP_COR/src/_compat/java/_core/com/sap/security/util/SAPBasis.java#1 $ from $DateTime: 2007/10/02 13:27:09 $ ($Change: 23062 $)";

    /**
     * Default value for the maximum size of the connection pool.
     */
    public final static int DEFAULT_POOL_SIZE = 3;

    /**
     * Default value for the maximum timeout for waiting on a free client.
     */
    public final static long DEFAULT_WAIT_TIME = 10000L;



    //
    //  Class fields
    //

    /**
     * Pool of connections.
     */
    private final static PoolManager POOLMANAGER = new PoolManager();

    /** Location */
    private final static Location LOCATION = Location.getLocation(SAPBasis.sapBasisClass == null ? (SAPBasis.sapBasisClass = classForName("com.sap.security.util.SAPBasis")) : SAPBasis.sapBasisClass);

    /** Category */
    private final static Category CATEGORY = Category.getCategory("/Security/SAPBasis");

    /** the instances to work with */
    private final static Map INSTANCES = new HashMap();

    /**
     * Seeded with the clock; it only serves to make pool IDs for this class unique.
     */
    private static final Random RANDOM = new Random(System.currentTimeMillis());



    //
    //  Instance fields
    //

    /** The repository to query for SAP interfaces. */
    private IRepository m_repository;

    /** The client used to create the pool. */
    private JCO.Client m_poolMaster;

    /** The ID of the pool associated with this instance. */
    private String m_poolID;

    /** Whether this SAPBasis accepts logon tickets. */
    private boolean m_acceptsTickets;

    /** Whether this SAPBasis creates logon tickets. */
    private boolean m_createsTickets;

    /** Whether this SAPBasis needs SNCs for user logon. */
    private boolean m_sncEnabled;

    /** The maximum (and actual) size of the connection pool associated with
     *  this instance.
     */
    private int m_poolMaxSize;

    /**
     * Milliseconds to wait for a free pooled client; defaults to DEFAULT_WAIT_TIME, which is 10
     * seconds.
     */
    private long m_poolMaxWait;

    /** The system ID of the system accessed on instance creation */
    private String m_systemID;

    /** The client ID of the system accessed on instance creation */
    private String m_clientID;

    /** The properties passed to the constructor */
    private final Properties m_properties = new Properties();


    /**
     * Constructs a SAPBasis instance using the given properties.
     *
     * @param     pSapBasis Properties for the SAPBasis and underlying JCO.
     */
    public SAPBasis(Properties pSapBasis)
    {
        String value;

        //
        //   basis-specific properties
        //

        value = pSapBasis.getProperty("snc_mode");
        // Missing or empty values keep the field default false; any value other than "1" also
        // means false.
        if ((null != value) && (!"".equals(value)))
            m_sncEnabled = "1".equals(value);

        value = pSapBasis.getProperty("acceptticket");
        if ((null != value) && (!"".equals(value)))
            m_acceptsTickets = "1".equals(value);

        value = pSapBasis.getProperty("createticket");
        if ((null != value) && (!"".equals(value)))
            m_createsTickets = "1".equals(value);

        value = pSapBasis.getProperty("poolmaxsize");
        if ((null != value) && (!"".equals(value)))
        {
            try
            {
                // A value that doesn't parse is logged and replaced by the default, so a bad
                // setting never stops construction.
                m_poolMaxSize = Integer.parseInt(value);
            }
            catch(Exception e)
            {
                LOCATION.warningT(t2s(e));
                m_poolMaxSize = DEFAULT_POOL_SIZE;
            }
        }
        else
        {
            m_poolMaxSize = DEFAULT_POOL_SIZE;
        }

        value = pSapBasis.getProperty("poolmaxwait");
        if ((null != value) && (!"".equals(value)))
        {
            try
            {
                m_poolMaxWait = Long.parseLong(value);
            }
            catch(Exception e)
            {
                LOCATION.warningT(t2s(e));
                m_poolMaxWait = DEFAULT_WAIT_TIME;
            }
        }
        else
        {
            m_poolMaxWait = DEFAULT_WAIT_TIME;
        }

        //
        //  prepare JCO properties
        //
        Properties pJco = getJcoProperties(pSapBasis);

        //
        //  prepare pool
        //
        m_poolMaster = JCO.createClient(pJco);
        // The random suffix can collide in theory; the same ID passed to addPool again is not
        // checked for here.
        m_poolID = "SAPBasis" + RANDOM.nextInt();
        ((JCO.PoolManager) POOLMANAGER).addPool(m_poolID, m_poolMaster, m_poolMaxSize);
        ((JCO.PoolManager) POOLMANAGER).getPool(m_poolID).setMaxWaitTime(m_poolMaxWait);

        //
        //  prepare repository
        //
        m_repository = new Repository(this, "Repository", m_poolID);

        //
        //  determine system ID and client ID
        //
        JCO.Client client = null;
        // Opens a real connection at construction, so an unreachable system makes the constructor
        // throw.
        try
        {
            client      = ((JCO.PoolManager)POOLMANAGER).getClient(m_poolID);
            m_systemID  = client.getAttributes().getSystemID();
            m_clientID  = client.getAttributes().getClient();
        }
        finally
        {
            // The client is always returned to the pool, even if reading the attributes fails; any
            // error while releasing it is logged, not thrown.
            try
            {
                ((JCO.PoolManager)POOLMANAGER).releaseClient(client);
            }
            catch(Exception e)
            {
                LOCATION.errorT(t2s(e));
            }
        }

        //
        //  finally, share the initialization properties
        //
        m_properties.putAll(pSapBasis);
    }



    //
    //  Instance methods
    //

    /**
     * Gets a client from the connection pool.
     *
     * @return     A pooled client.
     */
    public JCO.Client getClient()
    {
        return ((JCO.PoolManager)POOLMANAGER).getClient(m_poolID);
    }



    /**
     * Gets the repository.
     *
     * @return     The repository.
     */
    public IRepository getRepository()
    {
        return m_repository;
    }



    /**
     * Releases a client back into the pool.
     *
     * @param      client The client to be released.
     */
    public void releaseClient(JCO.Client client)
    {
        // Null is accepted, so callers can release in a finally block even when getClient failed.
        if(null != client)
        {
            try
            {
                ((JCO.PoolManager)POOLMANAGER).releaseClient(client);
            }
            catch(Exception e)
            {
                LOCATION.errorT(t2s(e));
            }
        }
    }

    public String getSystemID()
    {
        return m_systemID;
    }

    public String getClientID()
    {
        return m_clientID;
    }


    /**
     * Gets a String representation of this instance.
     */
    public String toString ()
    {
        StringBuffer sb = new StringBuffer();

        sb.append(getClass().getName() + ":");

        // The pool may already be gone after finalize, in which case the counters show "n/a".
        JCO.Pool pool = ((JCO.PoolManager)POOLMANAGER).getPool(m_poolID);
        String   num_used = (null != pool ? String.valueOf(pool.getNumUsed()) : "n/a");
        String   max_used = (null != pool ? String.valueOf(pool.getMaxUsed()) : "n/a");

        //
        //  fill buffer
        //
        sb.append("\n   System ID:                  ").append(m_systemID);
        sb.append("\n   Client ID:                  ").append(m_clientID);
        sb.append("\n   Pool ID:                    ").append(m_poolID);
        sb.append("\n   Max. pool size:             ").append(m_poolMaxSize);
        sb.append("\n   Currently used clients:     ").append(num_used);
        sb.append("\n   Max. used clients so far:   ").append(max_used);
        sb.append("\n   Max. wait time for clients: ").append(m_poolMaxWait).append("ms\n");

        return sb.toString();
    }



    /**
     * Gets the connection pool manager.
     *
     * @return     The connection pool manager.
     */
    public JCO.PoolManager getPoolManager() { return POOLMANAGER; }



    /**
     * Gets the ID of the associated connection pool.
     *
     * @return     The ID of the associated connection pool.
     */
    public String getPoolID() { return m_poolID; }



    /**
     * Whether this is configured to accept logon tickets for user validation.
     *
     * @return     <code>true</code>    if this configuration accepts logon tickets.
     * @return     <code>false</code>   if this configuration only accepts sign-on data.
     */
    public boolean acceptsTickets() { return m_acceptsTickets; }

    /**
     * Whether this is configured to create logon tickets.
     *
     * @return     <code>true</code>    if this configuration creates logon tickets.
     * @return     <code>false</code>   otherwise.
     */
    public boolean createsTickets() { return m_createsTickets; }

    /**
     * Whether connections to the associated system are configured to use Secure
     * Network Connectivity.
     *
     * @return     <code>true</code>    if SNCs are being used.
     * @return     <code>false</code>   if SNCs are not being used.
     */
    public boolean isSncEnabled() { return m_sncEnabled; }



    /**
     * Returns a copy of the configuration properties used on instance creation.
     */
    public Properties getProperties()
    {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
            sm.checkPermission(PERM_GET_PROPERTIES);
        // A copy is returned, so callers can't alter the stored configuration.
        Properties p = new Properties();
        p.putAll(m_properties);
        return p;
    }


    //
    //  Class-Methods
    //

    /**
     * Gets the SAPBasis instance registered without a key.
     *
     * @return     The default SAPBasis instance, or <code>null</code> if none is registered.
     */
    public static SAPBasis getSAPBasis()
    {
        return getSAPBasis(null);
    }



    /**
     * Removes all registered instances.
     */
    public static synchronized void unregisterAll() {
        String method = "unregisterAll()";
        LOCATION.entering(CATEGORY, method);
        synchronized (INSTANCES) {
            INSTANCES.clear();
        }
        LOCATION.exiting();
    }


    /**
     * The pool is removed only when this object is garbage-collected; unregisterAll alone leaves
     * pools open.
     */
    protected void finalize()
    {
        ((JCO.PoolManager)POOLMANAGER).removePool(m_poolID);
    }



    /**
     * Gets the SAPBasis instance registered under the given key.
     *
     * @return     The specified instance of SAPBasis, or <code>null</code> if none is registered.
     */
    public static SAPBasis getSAPBasis(String key)
    {
        String method = "getSAPBasis(String)";

        LOCATION.entering(CATEGORY, method, new Object[] { key });

        // Lookup takes the map's own lock, which init and unregisterAll also take when writing
        // the HashMap.
        synchronized (INSTANCES) {
            // A null key finds the instance built from untagged "sapbasis" properties, since
            // getTags reports untagged keys as null.
            SAPBasis i = (SAPBasis)INSTANCES.get(key);
            LOCATION.exiting();
            return i;
        }
    }



    //
    //  private Methods
    //

    /**
     * Copies all given properties to a JCO properties object, prefixing each key.
     * For e.g. "jcoClient" becomes "jco.client.jcoClient"
     *
     */
    private Properties getJcoProperties(Properties p) {
        Properties pJco = new Properties();
        for (Iterator iter = p.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry)iter.next();
            // Every key is prefixed, including non-JCO keys such as poolmaxsize; a non-String
            // value would throw ClassCastException here.
            pJco.setProperty("jco.client." + entry.getKey(), (String)entry.getValue());
        }
        return pJco;
    }


    /**
     * (Re)initializes the behaviour of this class.
     *
     * <p>Initialization properties are parsed by Tagged Properties. Each tag found
     * under the namespace <code>sapbasis</code> yields one SAPBasis instance, registered
     * under that tag.</p>
     *
     * @param      p Init: Properties to reinitialize this class.
     * @param      instance_id Instance ID: If non-<code>null</code>, properties tagged
     *             <code>clusterelement[instance_id]</code> are copied into <code>p</code>,
     *             replacing global values, before the instances are created.
     */
    public static synchronized void init(Properties p, String instance_id) throws Exception
    {
        String       method = "init(Properties,String)";

        try {
        // log only the keys, since the values may contain passwords
        LOCATION.entering(CATEGORY, method, new Object[] { p.keySet(), instance_id });

        //
        //  collect the new instances
        //
        Map      instances = new HashMap();
        TaggedProperties pTagged = new TaggedProperties(p);

        if (instance_id != null) {
            // Changes the caller's own Properties, so instance-specific values replace the global
            // ones in p itself.
            p.putAll(pTagged.getProperties("clusterelement", instance_id));
            // Rebuilt so the tag scan below sees the merged keys.
            pTagged  = new TaggedProperties(p);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            for (Iterator keys = p.keySet().iterator(); keys.hasNext();)
                pw.println(keys.next());
            pw.flush();
            LOCATION.debugT(CATEGORY, method, "Replaced global with instance-specific data:\n" + sw.toString());
        }

        String[]    tags     = pTagged.getTags("sapbasis");

        for(int i = 0; i < tags.length; ++i)
        {
            Properties pInstance = pTagged.getProperties("sapbasis", tags[  i]);
            // If any instance fails, the exception is thrown before the putAll below, so none of
            // this run's instances get registered.
            instances.put(tags[  i], new SAPBasis(pInstance));
            LOCATION.infoT(CATEGORY, method, "Initialization of SAPBasis [" + tags[i] + "] successful");
        }

        // Adds to or replaces existing entries; instances whose tags are gone from p stay
        // registered.
        synchronized (INSTANCES) {
            INSTANCES.putAll(instances);
        }

        LOCATION.exiting();

        } catch (Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        LOCATION.errorT(CATEGORY, method, sw.toString());
        throw e;
        }

    }


    private static String t2s(Throwable t)
    {
        StringWriter sw = new StringWriter();

        t.printStackTrace(new PrintWriter(sw));

        return sw.toString();
    }



    //
    //  Classes
    //

    /**
     * Subclass in order to hide the JCO PoolManager constructor and making
     * sure only one is created.
     */
    private static class PoolManager extends JCO.PoolManager {
        /**
         * Lets the class build its single shared pool manager, held in POOLMANAGER.
         */
        public PoolManager() {}
    }



    /**
     * Subclass in order to hide the JCO Repository constructor and to make
     * it local to a SAPBasis implementation.
     */
    private static class Repository extends JCO.Repository {
        private final SAPBasis owner;

        public Repository (SAPBasis owner, java.lang.String key, java.lang.String poolID) {
            // The pool comes from owner.m_poolID; the poolID argument is ignored.
            super(key, new String[] {owner.m_poolID});
            this.owner = owner;
        }

        public IMetaData queryFunctionInterface(String function_name, String pool_name) {
           JCO.Client client = null;
           IMetaData meta = null;
           try {
             // Each query borrows a client and returns it in finally, so a failed query never
             // leaks a pooled connection.
             client = ((JCO.PoolManager)POOLMANAGER).getClient(pool_name);
             meta = super.queryFunctionInterface(client,function_name);
           } finally {
             ((JCO.PoolManager)POOLMANAGER).releaseClient(client);
           }
           return meta;
        }

        public IMetaData queryStructureDefinition(String structure_name, String pool_name) {
           JCO.Client client = null;
           IMetaData meta = null;
           try {
             client = ((JCO.PoolManager)POOLMANAGER).getClient(pool_name);
             meta = super.queryStructureDefinition(client, structure_name);
           } finally {
             ((JCO.PoolManager)POOLMANAGER).releaseClient(client);
           }
           return meta;
        }

    }



	static Class sapBasisClass;





	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}


}
