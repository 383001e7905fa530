package com.sap.security.core.persistence.replication.imp.usersync;

import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.umap.IUserMapping;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.replication.ISecondaryStorage;
import com.sap.security.core.util.IUMTrace;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Static helpers that read the replication settings from the UME properties and turn each
 * configured adapter entry into a loaded ISecondaryStorage with its id, scope and companies set.
 */
public class Utils
{
    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/persistence/replication/imp/usersync/Utils.java#2 $ from $DateTime: 2004/04/29 10:35:36 $ ($Change: 15711 $)";
    public final static String REPLICATION_R3ADAPTER = "R3Adapter";
    public final static String REPLICATION_XMLADAPTER = "XMLAdapter";
    public final static String REPLICATION_SAPSU01ADAPTER = "SAPSU01Adapter";

    public final static String R3ADAPTER_XMLADAPTER_IMP = "com.sap.security.core.persistence.replication.imp.adapters.r3.UserPersistenceXML";
    public final static String SAPSU01ADAPTER_IMP = "com.sap.security.core.persistence.replication.imp.adapters.r3.UserPersistenceR3";
    public final static String REPLICATION_OPERATION_ASYNC = "ume.replication.operation.async";
    public final static String REPLICATION_ADAPTERS_PREFIX = "ume.replication.adapters.index_";
    public static final String ERROR_NO_USER = "UserSyncHandler, no snyc takes place, no user past";
    public static final String ERROR_NO_ADAPTER = "UserSyncHandler, no snyc takes place, no adapter defined";
    public static final String ERROR_NO_MODE_SPECIFIED = "UserSyncHandler, no snyc takes place, no mode specified";
    public static final String ERROR_NO_TP_SPECIFIED = "UserSyncHandler, no snyc takes place, no trading partner specified";

    private static final IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);
    private static final String prefix = "ume.replication.adapters.";
    private static final String SCOPE = "scope";
    private static final String COMPANIES = "companies";
    private static final String SEPERATOR = ",";

    /**
     * Returns the R3 user id of the given user according to configuration
     * settings.
     *
     * @param user The iUser user object
     * @return String hold the R3 user id for the user
     */
    public static String getR3ID(IUser user)
    {
        String r3mastersystem = UMFactory.getProperties().get("ume.r3.mastersystem");

        // generate the R3 user ID through the user mapping service.
        IUserMapping umap = UMFactory.getUserMapping();

        try
        {
            return umap.getR3UserName(user, r3mastersystem, null, true);
        }
        catch (UMException ex)
        {
            // when the umap fails we handle that some wrong
            // configuration must have occurred.
            trace.errorT("getR3ID","failed to generate r3 id",ex);
            // A mapping failure is logged and returns null rather than propagating, so callers
            // must handle a null R3 id.
            return null;
        }
    }

    /**
     * Returns the logon id of the given user.
     *
     * @param user the user object.
     * @return String hold the logon id for the user
     */
    public static String getLogonId(IUser user)
    {
        // Default to use unique user name as logon ID
        String logonId = user.getUniqueName();

        // Try to retrieve the real logon ID from the user account
        try
        {
            IUserAccount[] ua = user.getUserAccounts();

            // With no accounts, or when reading them fails, the unique name assigned above is
            // returned as the logon id.
            if (ua.length > 0)
            {
                // Only get the first used account ->
                // not yet properly designed for multi account scenario
                logonId = ua[0].getLogonUid();
            }
        }
        catch (UMException ex)
        {
            trace.warningT("getlogonid from user",ex.getMessage(),ex);
        }
        return logonId;
    }

    /**
     * Retrieves all adapter specified at the properties and returns them as array list.
     *
     * @return ArrayList hold secondary adapters
     */
    public static ArrayList getSecondaryStorages()
    {
        ArrayList adapters = new ArrayList();
        ArrayList secondaryAdapters = Utils.getAdapters();

        if (!secondaryAdapters.isEmpty())
        {
            int size = secondaryAdapters.size();
            String sadp = null;
            ISecondaryStorage up = null;
            for(int i=0; i<size; i++)
            {
                sadp = (String)secondaryAdapters.get(i);
                sadp = sadp.trim();
                // The system id must be parsed from the untouched entry before getPersistenceClass
                // strips everything from the "?" onward.
                String sysid = Utils.getSystemId(sadp);
                sadp = Utils.getPersistenceClass(sadp);
                up = Utils.loadClass(sadp);
                //win the adapter has been loaded successfully, add it to the array list
                if (up != null)
                {
                    // If the entry has no "?name=id" part, sysid is null here, and no scope or
                    // companies are set for that adapter.
                    up.setId(sysid);
                    if (sysid != null)
                    {
                    up.setScope(getScope(sysid));
                    up.setCompanies(getCompanies(sysid));
                    }
                    trace.debugT("getSecondaryStorages", 
                                 sadp+" being loaded as secondary adapter");
                    adapters.add(up);
                }
                else
                {
                    trace.errorT("getSecondaryStorages",
                                 " class "+sadp+" could not loaded.");
                }
            }
        }
        else
        {
            trace.infoT("getSecondaryStorages","no adapters defined");
        }
        return adapters;
    }

    /**
     * Collects the values of every property whose name starts with REPLICATION_ADAPTERS_PREFIX.
     * The order follows the properties enumeration, not the index suffix, and values are returned
     * untrimmed.
     */
    public static ArrayList getAdapters()
    {
        IUMParameters ump = UMFactory.getProperties();
        Enumeration umpnames = ump.getProperties().propertyNames();
        ArrayList secondaryAdapters = new ArrayList();
        String name = null;
        String sadp = null;

        while (umpnames.hasMoreElements() )
        {
            name = (String)umpnames.nextElement();

            if (name.startsWith(REPLICATION_ADAPTERS_PREFIX))
            {
                // read the secondary adapter
                sadp = ump.get(name);
                // Blank or whitespace-only values are skipped, so an emptied index entry disables
                // that adapter rather than failing to load.
                if (sadp != null && sadp.trim().length() >= 1)
                {
                    secondaryAdapters.add(sadp);
                }
            }
        }
        return secondaryAdapters;
    }

    /**
     * Returns an iterator for names of adapters which are defined at
     * the properties.
     *
     * @return Iterator object
     */
    public static Iterator getAdapterNames()
    {
        return getAdapters().iterator();
    }

    /**
     * Tryes to load classes for the array of passed strings
     *
     * @param adapters array refering to the classes to be load
     * @return ArrayList of loaded adapters
     */
    protected static ArrayList loadPersistenceAdapters(ArrayList adapters)
    {
        // Null or empty input returns null, not an empty list, and callers must allow for both.
        if (null == adapters || adapters.isEmpty()) return null;
        String secondaryAdapters[] = (String[]) adapters.toArray(new String[adapters.size()]);
        return loadPersistenceAdapters(secondaryAdapters);
    }

    /**
     * Tryes to load classes for the array of passed strings
     *
     * @param adapters array refering to the classes to be load
     * @return ArrayList of loaded adapters
     */
    protected static ArrayList loadPersistenceAdapters(String[] adapters)
    {
        if (adapters == null) return null;
        ArrayList v = new ArrayList(adapters.length);
        int size = adapters.length;
        String sadp = null;
        ISecondaryStorage up = null;

        for (int i = 0; i < size; i++)
        {
            sadp = adapters[i];
            // parse the system-id part
            String sysid = getSystemId(sadp);
            sadp = getPersistenceClass(sadp);

            up = loadClass(sadp);

            //win the adapter has been loaded successfully, add it to the array list
            if (up != null)
            {
                // Unlike getSecondaryStorages, this path tolerates a missing system id and only
                // skips setId. It also sets no scope or companies and does not trim the entry
                // first.
                if (sysid != null)
                {
                up.setId(sysid);
                }
                v.add(up);
            }
        }
        return v;
    }

    /**
     * Retrieves the classname for the given adapter name.
     * It calls <code>getPersistenceAdp</code> which translates custom to
     * internal adapter names.
     * @param adapter the adapter name, optionally followed by "?" and parameters
     * @return the class name of the adapter
     */
    protected static String getPersistenceClass(String adapter)
    {
        int ind = adapter.indexOf("?");

        // is there a systemparametr
        if (ind > 0)
        {
            adapter = adapter.substring(0,ind);
        }
        return getPersistenceAdp(adapter);
    }

    /**
     * Retrives the expanded used persistence adapter name
     * @param adp IUM adapter name
     * @return The real persistence adapter name, internal name, adp if no persistence was found
     */
    protected static String getPersistenceAdp(String adp)
    {
        // The known adapter names match case-insensitively; "R3Adapter" and "XMLAdapter" both map
        // to the same XML implementation class. Any other value is taken to be a full class name.
        if ( REPLICATION_R3ADAPTER.equalsIgnoreCase(adp)
             || REPLICATION_XMLADAPTER.equalsIgnoreCase(adp) )
        {
            return R3ADAPTER_XMLADAPTER_IMP;
        }
        else if ( REPLICATION_SAPSU01ADAPTER.equalsIgnoreCase(adp))
        {
            return SAPSU01ADAPTER_IMP;
        }

        return adp;
    }

    /**
     * Instantiates the persisting adapters.
     *
     * @param cls class name of the persisting adapter
     * @return Object the adapter
     */
    protected static ISecondaryStorage loadClass(String cls)
    {
        try
        {

            // Trimmed here as well, because loadPersistenceAdapters hands entries through
            // untrimmed.
            Class c = Class.forName(cls.trim());
            // Requires a public no-argument constructor. A class that is not an ISecondaryStorage
            // fails the cast and is caught by the Throwable branch below.
            return (ISecondaryStorage)c.newInstance();

        }
        catch (ClassNotFoundException e)
        {
            trace.errorT("loadClass", cls+" : Adapter instantiation failed : class not found: "+e.getMessage(), e);
            return null;
        }
        catch (IllegalAccessException e)
        {
            trace.errorT("loadClass", cls+" : Adapter instantiation failed :IllegalAccessException: "+e.getMessage(), e);
            return null;
        }
        catch (InstantiationException e)
        {
            trace.errorT("loadClass", cls+" : Adapter instantiation failed :InstantiationException: "+e.getMessage(), e);
            return null;
        }
        catch (Throwable e)
        {
            trace.errorT("loadClass", cls+" : Adapter instantiation failed :Throwable: "+e.getMessage(), e);
            return null;
        }
    }

    /**
     * Finds the system-id in the passed name. This is the
     * string after a "?" followed by "=".
     * @param adapter the adapter name.
     * @return the system id. null if no is given
     */
    protected static String getSystemId(String adapter)
    {
        // is there an "?" sign?
        int ind = adapter.indexOf("?");
        // is there a systemparametr?
        if (ind > 0)
        {
            // search for "="
            int i = adapter.indexOf("=");
            // Only text after an "=" that follows the "?" counts, so "R3Adapter?sys=ABC" gives
            // "ABC". The id runs to the end of the string, and an "=" that sits only before the
            // "?" yields null.
            if (i > ind) return adapter.substring(i+1,adapter.length());
        }
        return null;
    }

    /**
     *
     * @param adpid The id of the adapter
     * @return A list of scope informations
     */
    private static String[] getScope(String adpid)
    {
        StringBuffer scope = new StringBuffer(80);
        // The id is lowercased, so "ABC" reads the key "ume.replication.adapters.abc.scope".
        scope.append(prefix).append(adpid.toLowerCase()).append(".").append(SCOPE);
        return getProps(scope.toString());
    }

    /**
     *
     * @param adpid The id of the adapter
     * @return A list of company informations
     */
    private static String[] getCompanies(String adpid)
    {
        StringBuffer companies = new StringBuffer(80);
        companies.append(prefix).append(adpid.toLowerCase()).append(".").append(COMPANIES);
        return getProps(companies.toString());
    }

    /**
     *
     * @param prop_key The key-value in the properties to read
     * @return A list of strings for the scope paramters within the property
     */
    private static String[] getProps(String prop_key)
    {
        String res[] = null;
        IUMParameters ump = UMFactory.getProperties();
        String value = ump.get(prop_key);
        // A missing or empty property yields null, not an empty array.
        if (value != null && ! "".equals(value))
        {
            // Empty items are dropped by the tokenizer, so "a,,b" gives {"a","b"}. Each item is
            // trimmed, and an item that is only spaces becomes "".
            StringTokenizer st = new StringTokenizer(value, SEPERATOR);
            Vector v = new Vector();
            while(st.hasMoreTokens())
            {
                v.add(st.nextToken().trim());
            }
            res = (String[]) v.toArray(new String[v.size()]);
        }
        return res;
    }

}
