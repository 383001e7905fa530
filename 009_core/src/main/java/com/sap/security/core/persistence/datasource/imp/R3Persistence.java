/*
 * Connects the user management engine to an ABAP backend through JCo remote function calls. It
 * acts as a data source for USER and UACC principals: it reads their attributes, checks passwords,
 * searches users, and creates, changes, locks, unlocks and deletes them. init must run first: it
 * validates the configured responsibilities, loads the shared time zone maps and sets up a client
 * pool, a repository and the function templates, and the data access methods refuse to work
 * through assertInitialization until it has succeeded. Reads go through doDispatchRead, which
 * picks backend calls per requested attribute and buffers their results per user name in three
 * per-instance caches; each method that changes backend data clears those entries first. Writes
 * collect single values into a map, normalize it with Util.toCanonicalForm and pass it to
 * doDispatchWrite, which commits or rolls back the BAPI transaction, while transactions from
 * beginTransaction only queue requests and replay them on commit.
 */
package com.sap.security.core.persistence.datasource.imp;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.sap.security.api.AttributeList;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.datasource.imp.r3persistence.LogUtil;
import com.sap.security.core.persistence.datasource.imp.r3persistence.WeakLRUHashMap;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.LogController;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.reflect.Array;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Extends DataSourceBaseImplementation, from which it inherits mConfigurationModel, isInitialized,
 * getId, feelsResponsible, isHomeForPrincipalDatabag, splitPrincipalDatabagID, buildUnion and
 * bindNewPrincipalDatabag as used below. This class adds the ABAP-specific reading, writing,
 * searching and credential checking on top of them.
 */
public class R3Persistence extends DataSourceBaseImplementation implements IDataSource
{
    /**
    *  Constants
    */
    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/persistence/datasource/imp/R3Persistence.java#2 $ from $DateTime: 2004/03/22 15:49:10 $ ($Change: 15082 $)";

    /**
     * Same property key that getDataSourceProperties reads, with master as the default, to choose
     * the ume.r3.connection.<adapter id>. prefix under which the connection settings are found.
     */
    public static final String MASTER_ADAPTERID = "ume.logon.r3master.adapterid";

    /**
    * Default pool size
    */
    public static int DEFAULT_POOL_SIZE = 3;

    /**
    * Default wait time
    */
    public static long DEFAULT_WAIT_TIME = 10000;

    /** The filename of the properties for the time zone mapping. **/
    private static final String TIMEZONE_MAPPING = "timezone.properties";

    /**
    *  Static fields
    */
    private static final Location TRC = Location.getLocation(R3Persistence.class);
    /**
     * Read once when the class loads. Util.logFunction dumps whole function calls only when this
     * system property is present and debug tracing is on for TRC; the property's value is ignored,
     * only its presence counts.
     */
    private static final boolean DEBUG = ( null != System.getProperty("r3persistence.debug") );
    private static final Category CATEGORY = Category.SYS_SECURITY;

    /**
     * Java time zone id to SAP time zone id, filled once by doInitTimeZone and shared by all
     * instances. Several Java ids may point to the same SAP id. setBapiLogonData uses it when
     * writing timezone and throws for an id that is missing here.
     */
    private static final Map HASH_JAVA_TZ = new HashMap();
    /**
     * SAP time zone id to the first Java id listed for it in timezone.properties.
     * doBapiUserGetDetail uses it when reading timezone and fails the whole read when a backend
     * zone has no entry.
     */
    private static final Map HASH_SAP_TZ  = new HashMap();

    /**
     * Guards doInitTimeZone so the file is read once per loaded class. It is set only after a
     * complete load, so a failing load is attempted again by the next init.
     */
    private static boolean _isTimeZoneMappingInitialized = false;

    private static final String EXISTENCE_CONFIRMED_MSGNO = "088";
    private static final String NO_SUCH_USER_MSGNO = "124";
    private static final String BC_MSGID = "01";
    private static final String SAP_BASIS_PASSWD = "passwd";

    private static final String SUSR_LOGIN_CHECK_RFC = "SUSR_LOGIN_CHECK_RFC";
    private static final String SUSR_CHECK_LOGON_DATA = "SUSR_CHECK_LOGON_DATA";
    private static final String BAPI_USER_GETLIST    = "BAPI_USER_GETLIST";

    /**
     * Loaded by doInitRfc only when SUSR_CHECK_LOGON_DATA is not found, and in that case init
     * fails unless it exists. After a successful init exactly one of this field and
     * _susrCheckLogonData is non-null, which lets checkCredentials choose between them with a
     * single null test.
     */
    private IFunctionTemplate _susrLoginCheckRfc = null;
    private IFunctionTemplate _susrCheckLogonData = null;
    /**
     * Null when the backend has no BAPI_USER_GETLIST; getPersistentSearchResult then uses
     * BAPI_HELPVALUES_GET instead.
     */
    private IFunctionTemplate _bapiUserGetlist    = null;

    /**
     * Lock reasons written to the lockreason attribute by doSusrLoginCheckRfc: 2 for the
     * USER_LOCKED key, 1 for PASSWORD_ATTEMPTS_LIMITED and 0 when not locked. doDispatchWrite only
     * performs a lock request whose reason is missing or equals 2 after trimming.
     */
    private static final String LOCKED_ADMIN = Integer.toString(2);
    private static final String LOCKED_AUTO = Integer.toString(1);
    private static final String LOCKED_NO = Integer.toString(0);

    /**
     * Created in doInitRfc on top of the client pool; every function template and function object
     * used by this class is obtained through it.
     */
    private IRepository _repository;

    /**
     * Name of the JCo client pool registered in doInitRfc. getClient and the repository both draw
     * connections from it.
     */
    private String _poolId;

    /**
     * Backend system id, the text CLNT and the client number, built during doInitRfc. It only
     * labels the messages assembled from BAPI return tables.
     */
    private String _systemId;

    /**
     * True when the login check function in use has a USE_NEW_EXCEPTION import parameter. Then
     * checkCredentials and doSusrLoginCheckRfc pass that flag, and checkCredentials also treats
     * locked users and users outside their validity with a correct password as authenticated.
     */
    private boolean _newLockAndOutOfValidityBehavior = false;


    /**
     * Size and time arguments for the three caches below. All three are keyed by the unique user
     * name and are per instance.
     */
    private int BUFFER_SIZE = 20;
    private int BUFFER_TIME_SECS = 5;
    /**
     * Buffers the LoginCheckInfo outcomes of doSusrLoginCheckRfc, so a repeated read of lock and
     * password-change data for the same user can skip the backend call while the entry is held.
     */
    private WeakLRUHashMap _susrLoginCheckRfcCache = new WeakLRUHashMap(BUFFER_SIZE, BUFFER_TIME_SECS);
    /**
     * Buffers the executed BAPI_USER_GET_DETAIL function object itself. On a hit its export
     * structures and RETURN table are read again, so the RETURN check is repeated as well.
     */
    private WeakLRUHashMap _bapiUserGetDetailCache = new WeakLRUHashMap(BUFFER_SIZE, BUFFER_TIME_SECS);
    /**
     * Buffers the Boolean outcome of BAPI_USER_EXISTENCE_CHECK per user name.
     */
    private WeakLRUHashMap _bapiUserExistenceCheckCache = new WeakLRUHashMap(BUFFER_SIZE, BUFFER_TIME_SECS);

    /**
     * Signals that the backend reported message 01/124 for the user. handleBapiRet2Table and
     * handleBapiRet2Struct raise it, and initPrincipalDatabags and doDispatchRead catch it so that
     * a missing principal is recorded instead of failing the call.
     */
    private static class NoSuchPrincipalException extends PersistenceException
    {
        NoSuchPrincipalException()
        {
            super();
        }

        NoSuchPrincipalException( String theMsg )
        {
            super(theMsg);
        }
    }

    /**
     * The steps run in a fixed order: super.init, then assertResponsibility rejects unsupported
     * types, namespaces or attributes before any connection is opened, then the shared time zone
     * maps are loaded and the RFC setup connects to the backend. isInitialized is set only after
     * all of them succeed, so a failure at any step leaves the data source rejected by
     * assertInitialization. Failures are logged as fatal in the security category and rethrown as
     * PersistenceException.
     */
    public void init(DSConfigurationModel dsConf)
        throws PersistenceException
    {
        final String METHOD = "init()";

        try {
            LogUtil.logEntering(TRC, METHOD, new Object[] { dsConf });
            // The configuration description is built only when debug tracing is on, because it
            // walks every home and responsible principal type.
            if(TRC.beDebug()) {
                StringBuffer sb = new StringBuffer();
                String type;

                sb.append("Detail data of DSConfigurationModel: ");
                sb.append(
                    "DataSourceID = " + dsConf.getDataSourceID() + ", " +
                    "DisplayName = " + dsConf.getDisplayName() + ", " +
                    "IsPrimary = " + dsConf.getIsPrimary() + ", " +
                    "IsReadonly = " + dsConf.getIsReadonly() + ", " +
                    "AttributeMapping = " + dsConf.getAttributeMapping()
                );

                Vector homeFor = dsConf.getHomePrincipalTypes();

                // Home principal types are listed first, then each responsible type with its
                // initially populated and responsible namespace attributes.
                for(int i = 0; i < homeFor.size(); ++i) {
                    type = (String) homeFor.elementAt(i);
                    sb.append(", HomeFor = " + type);
                }

                Vector resp = dsConf.getResponsiblePrincipalTypes();

                for(int i = 0; i < resp.size(); ++i) {
                    type = (String) resp.elementAt(i);
                    sb.append(", ResponsibleFor = " + type + " --> [");
                    sb.append(
                        "PopulateInitially = " + dsConf.getPopulateInitially(type)
                    );
                    sb.append(
                        ", Attributes = " + dsConf.getResponsibleNameSpaceAttributes(type)
                    );
                    sb.append("]");
                }

                TRC.pathT(METHOD, sb.toString());
            }

            super.init(dsConf);

            // Checked before any backend contact, so a configuration naming unsupported attributes
            // fails without opening a pool.
            assertResponsibility(dsConf);

            // Runs before doInitRfc; the maps are static, so only the first successful init of any
            // instance loads them.
            doInitTimeZone();

            // Opens a test connection; wrong connection data therefore fail init instead of the
            // first request.
            doInitRfc();

            TRC.infoT(METHOD, "R3Persistence data source initialized");
            isInitialized = true;
        }
        catch(Exception e) {
            // newPersistenceException keeps an existing PersistenceException and wraps anything
            // else, so the fatal message shows the text of the original failure.
            PersistenceException pe = newPersistenceException(TRC, METHOD, e);

            CATEGORY.fatalT(TRC, METHOD,
                "User Management Engine failed to initialize the ABAP backend connection component: {0}",
                new Object[] { ((UMException)pe).getMessage() }
            );

            LogUtil.exitMethodWithException(TRC, METHOD, pe);
            throw pe;
        }
        finally {
            LogUtil.logExiting(TRC, METHOD);
        }
    }

    /**
     * Populates each non-null databag with its initially configured attributes. Then, for databags
     * this source is home for, it verifies existence with BAPI_USER_EXISTENCE_CHECK and replaces
     * missing principals by null in the same array, which is returned. Example: an array for users
     * A and B, where only A exists in the backend, comes back as [A, null].
     */
    public IInternalPrincipalDatabag[] initPrincipalDatabags(IInternalPrincipalDatabag[] principals)
        throws PersistenceException
    {
        final String METHOD = "initPrincipalDatabags()";

        try {
            LogUtil.logEntering(TRC, METHOD, new Object[] { principals });
            assertInitialization();

            int size = principals.length;

            for (int i = 0; i < size; i++) {
                if(null == principals[i])
                    continue;
                // A not-found report during population is ignored here, because the explicit
                // existence check below decides the outcome.
                try {
                    populatePrincipalDatabag(principals[i], null);
                }
                catch ( NoSuchPrincipalException nspe ) {
                    // Existence is checked below
                }

                // Only the home data source may declare a principal absent; databags of other
                // sources keep their array element.
                if ( isHomeForPrincipalDatabag(principals[i]) ) {
                    if ( !principalDatabagExists(principals[i]) ) {
                        TRC.debugT(METHOD,
                            "Principal {0} does not exist --> setting array element to null"
                        );
                        principals[i] = null;
                    }
                }
            }
            // The caller's array is modified in place and also returned.
            return principals;
        }
        catch( Exception e) {
            PersistenceException pe = newPersistenceException(TRC, METHOD, e);
            LogUtil.exitMethodWithException(TRC, METHOD, pe);
            throw pe;
        }
        finally {
            LogUtil.logExiting(TRC, METHOD, (Object) principals);
        }
    }

    /**
     * Delegates element by element. A null array returns at once and null elements are skipped.
     * The first failing element aborts the loop, leaving later elements unpopulated.
     */
    public void populatePrincipalDatabags(IInternalPrincipalDatabag[] principals,
                                          AttributeList populateAttributes)
        throws PersistenceException
    {
        final String METHOD = "populatePrincipalDatabags()";

        try {
            LogUtil.logEntering(TRC, METHOD, new Object[] {"<Parameters see calls to \"populatePrincipalDatabag()\">"} );

            // No initialization check is made for a null array, since nothing is read.
            if (null != principals) {
                for (int i = 0; i < principals.length; i++) {
                    if (null != principals[i])
                        populatePrincipalDatabag(principals[i], populateAttributes);
                }
            } else {
                return;
            }
        }
        catch(Exception e) {
            PersistenceException pe = newPersistenceException(TRC, METHOD, e);
            LogUtil.exitMethodWithException(TRC, METHOD, pe);
            throw pe;
        }
        finally {
            LogUtil.logExiting(TRC, METHOD, "<Parameters at end of method already shown for calls to \"populatePrincipalDatabag()\">");
        }
    }


    /**
     * Fills the databag only when this source is home for it and responsible for its type. It
     * builds a table from namespace to attribute names, reads through doDispatchRead with a lazily
     * connected client, and finally sets an empty vector on every listed attribute that is still
     * unset.
     */
    public void populatePrincipalDatabag(IInternalPrincipalDatabag principal,
                                         AttributeList populateAttributes)
        throws PersistenceException
    {
        final String METHOD = "populatePrincipalDatabag(AttributeList)";

        try {
            LogUtil.logEntering(TRC, METHOD, new Object[] { principal, populateAttributes });

            assertInitialization();

            // Databags of other home sources are left untouched, even if this source is
            // responsible for some of their attributes.
            if (false == isHomeForPrincipalDatabag(principal)) {
                TRC.infoT(METHOD, "Not home datasource of " + principal.getUniqueID());

                return;
            }

            // ID parts are type, data source id and unique name in that order, matching the IDs of
            // the form type.dsid.name that this class builds elsewhere.
            String[] idParts      = principal.getIDParts();
            String principalType  = idParts[0];
            String uniqueName     = idParts[2];

            // A source that is not responsible for the type returns without touching the databag.
            if (false == mConfigurationModel.feelsResponsible(principalType)) {
                TRC.infoT(METHOD, "Not responsible to populate any attributes of " + principalType + " principals");
                return;
            }

            Hashtable nameSpaces;

           /* Computable population: read only the requested attributes;
            * otherwise start from the attributes configured for initial
            * population
            */
            if (isComputablePopulation(populateAttributes, principalType)) {
                // Example: a UACC request for only j_user starts from an empty table, so the loop
                // below adds just j_user, and doDispatchRead fills it from the unique name without
                // any backend call.
                nameSpaces = new Hashtable(1,(float)1);
                TRC.pathT(METHOD, "Computable population: Populating only requested attributes");
            } else {
                // The loop below adds the requested attributes into this configured table, giving
                // the union of configured and requested attributes.
                nameSpaces = mConfigurationModel.getPopulateInitially(principalType);
                TRC.pathT(METHOD, "Non-computable population: Populating union of requested attributes and attributes configured for initial population");
            }

            String ns;
            String attr;
            Vector attributes;

            // A null attribute list adds nothing, so only the configured attributes are read.
            if (null != populateAttributes) {
                int numPopAttrs = populateAttributes.getSize();

                for (int i = 0; i < numPopAttrs; i++) {
                    ns = populateAttributes.getNameSpaceOfAttributeAt(i);
                    attr = populateAttributes.getAttributeNameOfAttributeAt(i);
                    // Requested attributes this source is not responsible for are dropped, so they
                    // are neither read nor filled with empty values.
                    if ( feelsResponsible( principalType, ns, attr ) ) {
                        attributes = (Vector) nameSpaces.get(ns);
                        if (null == attributes) {
                            attributes = new Vector(numPopAttrs);

                            nameSpaces.put(ns, attributes);
                        }
                        attributes.add(attr);
                    }
                }
            }

            // RFC data retrievals
            if (nameSpaces.isEmpty()) {
                // Returning here skips both the backend and the empty-fill, so nothing at all
                // changes on the databag.
                TRC.infoT(METHOD, "Namespace table empty: Not responsible to populate any attributes");
                return;
            }

            // The proxy fetches a pooled client only if a call misses the caches.
            ClientProxy client = new ClientProxy();

            try {
                // The attribute list is null here, so doDispatchRead takes its names from the
                // usermanagement namespace of the table.
                doDispatchRead(client, uniqueName, principalType, null, nameSpaces, principal);
            }
            finally {
                // Runs even when the read fails; release passes null to releaseClient when no
                // client was fetched, and that method ignores null.
                client.release();
            }

            /*
             * Fill the requested attributes that the dispatch did not
             * populate with empty values
             */
            for (Enumeration ens = nameSpaces.keys(); ens.hasMoreElements();) {
                ns = (String) ens.nextElement();
                attributes = (Vector) nameSpaces.get(ns);
                if (null != attributes) {
                    for (int i = 0; i < attributes.size(); i++) {
                        attr = (String) attributes.elementAt(i);
                        // Only sets an empty vector where the read left the attribute null, so
                        // values already read stay as they are.
                        Util.populateEmptyIfNeeded(principal, ns, attr);
                    }
                }
            }

        }
        catch(Exception e) {
            PersistenceException pe = newPersistenceException(TRC, METHOD, e);
            LogUtil.exitMethodWithException(TRC, METHOD, pe);
            throw pe;
        }
        finally {
            LogUtil.logExiting(TRC, METHOD, new Object[] { principal });
        }
    }

    /**
    *    Convenience method
    */
    public boolean populatePrincipalDatabag(IInternalPrincipalDatabag principal,
                                            String nameSpace,
                                            String attribute)
        throws PersistenceException
    {
        // Returns whether this source handled the request: true only when it is home for the
        // principal and responsible for its type; false leaves the databag unchanged.
        final String METHOD = "populatePrincipalDatabag(String,String)";
        boolean responsibleForInstance = false;

        try {
            LogUtil.logEntering(TRC, METHOD, new Object[] {
                principal, nameSpace, attribute
            });
            assertInitialization();

            String[] idParts = principal.getIDParts();
            String principalType  = idParts[0];
            String uniqueName = idParts[2];
            responsibleForInstance =
                isHomeForPrincipalDatabag(principal) &&
                mConfigurationModel.feelsResponsible(principalType);

            if ( responsibleForInstance ) {
                ClientProxy client = new ClientProxy();
                // doDispatchRead receives this single attribute name directly, so the name alone
                // decides which backend calls run; the namespace argument only matters for the
                // empty-fill afterwards.
                Vector attributes = new Vector(1);
                attributes.add(attribute);

                try {
                    doDispatchRead( client, uniqueName, principalType,
                        attributes, null, principal);
                }
                finally {
                    client.release();
                }

                // An attribute the backend did not provide ends up as an empty vector instead of
                // staying null.
                Util.populateEmptyIfNeeded(principal, nameSpace, attribute);
            } else {
                TRC.infoT(METHOD, "Not responsible for principal " + principal.getUniqueID());
            }
            // The finally block logs this same flag, which is still false when an exception is
            // thrown.
            return responsibleForInstance;
        }
        catch(Exception e) {
            PersistenceException pe = newPersistenceException(TRC, METHOD, e);
            LogUtil.exitMethodWithException(TRC, METHOD, pe);
            throw pe;
        }
        finally {
            LogUtil.logExiting(TRC, METHOD, new Boolean(responsibleForInstance), new Object[] { principal });
        }
    }

    public IDataSourceTransaction beginTransaction() throws PersistenceException {
        final String METHOD = "beginTransaction()";
        IDataSourceTransaction result = null;

        try {
            LogUtil.logEntering(TRC, METHOD);
            assertInitialization();
            // The transaction holds a reference to this instance and only queues requests; nothing
            // reaches the backend before its commit.
            result = new R3PersistenceTransaction(this);

            return result;
        }
        catch(Exception e) {
            PersistenceException pe = newPersistenceException(TRC, METHOD, e);
            LogUtil.exitMethodWithException(TRC, METHOD, pe);
            throw pe;
        }
        finally {
            LogUtil.logExiting(TRC, METHOD, new Object[] { result });
        }
    }

    /**
    * Fetches a client lazily on first execution and releases it afterwards
    */
    private class ClientProxy {
        /**
         * Stays null until the first execute, so a proxy whose reads are all served from caches
         * never touches the pool.
         */
        private JCO.Client __client;

        void execute(JCO.Function function)
            throws Exception
        {
            // Later executes reuse the same client, so one read that needs both the detail BAPI
            // and the login check RFC holds a single pooled connection.
            if(null == __client)
                __client = R3Persistence.this.getClient();

            __client.execute(function);
        }

        void release() {
            // Called in a finally block by every user of the proxy; passes null when no client was
            // fetched.
            R3Persistence.this.releaseClient(__client);
        }
    }

    /**
     * Returns a boolean indicating whether a principal exists in this data source.
     * This data source is checked only if it is home for the principal.
     *
     * @param principal		The <code>IPrincipalDatabag</code> of the principal.
     *
     * @return      A boolean indicating existence.
     */
    public boolean principalDatabagExists(IPrincipalDatabag principal)
            throws PersistenceException {

        final String METHOD = "principalDatabagExists()";

        // Only the unique name part of the ID is checked, through the buffered existence check. A
        // source that is not home for the principal returns false without asking the backend.
        boolean doesExist = false;

        try {
            LogUtil.logEntering(TRC, METHOD, new Object[]{principal});

            // Is this data source responsible?
            assertInitialization();
            // The cast assumes the caller passes an internal databag; isHomeForPrincipalDatabag is
            // defined for that type.
            if (isHomeForPrincipalDatabag((IInternalPrincipalDatabag)principal)) {
                TRC.debugT(METHOD, "Home for " + principal.getUniqueID());

                // Parse principal name. 
                String uniqueName = principal.getIDParts()[2];

                // Perform existence check
                ClientProxy client = new ClientProxy();
                try {
                    // A cached answer is returned without a backend call, and release then has
                    // nothing to return to the pool.
                    doesExist = doBapiUserExistenceCheck(client, uniqueName);
                } finally {
                    client.release();
                }
            } else {
                TRC.debugT(METHOD, "Not home for " + principal.getUniqueID());
            }
        } catch (Exception e) {
            PersistenceException pe = newPersistenceException(TRC, METHOD, e);
            LogUtil.exitMethodWithException(TRC, METHOD, pe);
            throw pe;
        } finally {
            LogUtil.logExiting(TRC, METHOD, new Boolean(doesExist));
        }

        return doesExist;
    }

    /**
     * Searches the data source for principals.
     * This method uses as many searches as needed to resolve the search query.
     * How a search is resolved depends on the type of the search attribute.
     *
     * @param	criteria    The <code>SearchCriteria</code> of the search.
     *
     * @return  The IDs of the found principals.
     */
    public Vector searchPrincipalDatabags(SearchCriteria criteria)
            throws PersistenceException {
        final String METHOD = "searchPrincipalDatabags()";

        Vector searchResult = null;

        try {
            LogUtil.logEntering(TRC, METHOD, new Object[]{criteria});

            assertInitialization();

            String principalType = criteria.getPrincipalType();

            // Drops the principal type pseudo-attribute and every term this source is not
            // responsible for; the remaining count selects the strategy below. With none left, OR
            // mode builds a union over an empty array, and AND mode calls
            // getPersistentSearchResult with an empty list, which returns null.
            List responsibleSearches = getResponsibleSearches(criteria);
            int numResponsibleSearches = responsibleSearches.size();

            // Zero means no limit, as both the trimming check below and the MAX_ROWS computation
            // in getPersistentSearchResult treat it.
            int maxResults = criteria.getSearchSizeLimit();

            // (1) There is exactly one responsible search
            if (numResponsibleSearches == 1) {
                // A single computable or existence-check search is answered without a list query;
                // any other single search goes to the list query with the limit.
                ISearchAttribute search = (ISearchAttribute)responsibleSearches.get(0);
                if (isComputableSearch(search, principalType)) {
                    searchResult = getComputableSearchResult(search, principalType);
                } else if (isExistenceCheck(search, principalType)) {
                    searchResult = getExistenceCheckResult(search, principalType);
                } else {
                    searchResult = getPersistentSearchResult(responsibleSearches, 
                            principalType, maxResults);
                }
            } 
            // (2) There are many responsible searches
            else {
                // (2a) search mode is OR -> each ISearchAttribute is processed
                // separately and the results are put together
                if (criteria.isOrMode()) {
                    // OR mode evaluates each term on its own and merges the per-term vectors with
                    // buildUnion.
                    Iterator iter = responsibleSearches.iterator();
                    Vector [] resultsPerQuery = new Vector[numResponsibleSearches];
                    int resultIndex = 0;
                    // Allocate list with one element that will be re-used to
                    // contain the current search attribute
                    List listWithOneEntry = new ArrayList(1);
                    listWithOneEntry.add(null);
                    while (iter.hasNext()) {
                        ISearchAttribute nextSearch = (ISearchAttribute)iter.next();
                        if (isComputableSearch(nextSearch, principalType)) {
                            resultsPerQuery[resultIndex] = getComputableSearchResult(nextSearch, principalType);
                        } else if (isExistenceCheck(nextSearch, principalType)) {
                            resultsPerQuery[resultIndex] = getExistenceCheckResult(nextSearch, principalType);
                        } else {
                            listWithOneEntry.set(0, nextSearch);
                            // Every OR term is given the full limit, so the union can exceed it
                            // and is cut further below.
                            resultsPerQuery[resultIndex] = getPersistentSearchResult(listWithOneEntry, 
                                    principalType, maxResults);
                        }
                        ++resultIndex;
                    }
                    // The array has one slot per responsible term in their order, filled by the
                    // loop above.
                    searchResult = buildUnion(resultsPerQuery);
                }
                // (2b) search mode is AND -> all searches go to the persistent search
                else {
                    // In AND mode even computable or existence-check terms go to the list query,
                    // because they have to be combined with the other terms.
                    searchResult = getPersistentSearchResult(responsibleSearches, 
                            principalType, maxResults);
                }
            }

            // Example: with a limit of 100 and 101 results, setSize removes one entry and
            // criteria.errorOccurred receives code 4; a null result counts as zero and is returned
            // unchanged.
            int actualResults = (searchResult != null) ? searchResult.size() : 0;
            // Cut the result down to the size limit, if one is set
            if ((maxResults > 0) && actualResults > maxResults) {
                TRC.pathT(METHOD, "Discarding "
                        + (actualResults - maxResults)
                        + " search results");
                searchResult.setSize(maxResults);
                criteria.errorOccurred(4);
            }
            
        } catch (Exception e) {
            PersistenceException pe = newPersistenceException(TRC, METHOD, e);
            // Apart from the trace entry written by newPersistenceException, the failure is warned
            // about in the security category, using the exception message or, when that is null,
            // its localized text.
            CATEGORY.warningT(TRC, METHOD, "Search in the backend resulted " + 
                    "in an exception. The search result returned to the application " +
                    "might be incomplete. Reason: {0}.", 
                    new Object[]{ e.getMessage() != null ? e.getMessage() : 
                        e.getLocalizedMessage()});
            
            LogUtil.exitMethodWithException(TRC, METHOD, pe);
            throw pe;
        } finally {
            LogUtil.logExiting(TRC, METHOD, searchResult);
        }
        return searchResult;
    }


    /**
     * Checks the credentials of a user to see if he or she
     * has access to the data source.
     *
     * @param	credentials    The credentials, for example: username, password
     *
     * @return  A boolean indicating if the check was successful.
     */
    public boolean checkCredentials(Hashtable credentials)
            throws PersistenceException {

        final String METHOD = "checkCredentials()";

        // Returns true when the backend accepts the user and password, and false for a data source
        // not in the requested list, a missing user or password, or a rejecting ABAP exception.
        // Other failures, such as connection errors, are thrown as PersistenceException.
        boolean doesAuthenticate = false;

        try {
            LogUtil.logEntering(TRC, METHOD);

            assertInitialization();

            // First check if this datasource is in list of datasources to be used
            // for the login. If the credential contains a list of dataSourceIDs
            // then only datasources in this list will be used for login.
            
            String[] dsToSearch = (String[])credentials.get("dataSourceIDs");
            // Example: dataSourceIDs {"A", "B"} with this source's id "C" returns false without a
            // backend call; without that entry every data source takes part.
            if (dsToSearch != null) {
                // Get ds name and check if it is in list of ds to search.
                boolean found = false;
                for (int i = 0; i < dsToSearch.length; i++) {
                    // The data source id is compared exactly, including case.
                    if (getId().equals(dsToSearch[i])) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    TRC.pathT(METHOD, "This datasource is not in the list of datasources. Exiting.");
                    doesAuthenticate = false;
                    return doesAuthenticate;
                }
            }

            // Look up user and password
            String userID = (String)credentials.get("j_user");
            // Both keys are looked up as String values; any other value type fails the cast and
            // ends up as a PersistenceException.
            String password = (String)credentials.get("j_password");

            // Null user or null password returns false before any backend call.
            if (userID == null || password == null) {
                TRC.infoT(METHOD, "Credential check in R/3 data source called with user or password initial");
                doesAuthenticate = false;
                return doesAuthenticate;
            }

            // Translate user name to upper case as R3 does it
            userID = Util.charWiseUpperCase(userID);

            // Use the SUSR_CHECK_LOGON_DATA RFC if it is available
            if (_susrCheckLogonData != null) {
                // SUSR_CHECK_LOGON_DATA gets password authentication method P together with the
                // uppercased user and the password as entered.
                TRC.pathT(METHOD, "Using SUSR_CHECK_LOGON_DATA");

                // Obtain the RFC
                JCO.Function f = _susrCheckLogonData.getFunction();

                // Requested authentication method
                JCO.ParameterList imp = f.getImportParameterList();
                ((JCO.Record)imp).setValue("P", "AUTH_METHOD");

                // Set User and Password
                ((JCO.Record)imp).setValue(userID, "USERID");
                ((JCO.Record)imp).setValue(password, "PASSWORD");

                // Set new behavior for lock and expired validity flag
                // if activated
                if (_newLockAndOutOfValidityBehavior) {
                    // Only set when init found USE_NEW_EXCEPTION on this function's import list.
                    TRC.infoT(METHOD, "Activating new behavior with USE_NEW_EXCEPTION = 1");
                    ((JCO.Record)imp).setValue((byte)1, "USE_NEW_EXCEPTION");
                }

                // The export parameters are not needed, so deactivate them
                JCO.ParameterList exp = f.getExportParameterList();
                // Only success or the ABAP exception key matters, so every export field is
                // switched off with setActive(false).
                for (int i = 0; i < exp.getNumFields(); i++) {
                    exp.setActive(false, i);
                }

                // Execute the function
                JCO.Client client = null;
                try {
                    client = getClient();
                    // getClient sits inside the try so releaseClient in finally also runs when the
                    // call fails; with the client still null it does nothing.
                    client.execute(f);
                    // Returning normally from the function means the credentials were accepted.
                    doesAuthenticate = true;
                } catch (JCO.AbapException abapExc) {
                    // Handle exceptions
                    String key = abapExc.getKey();
                    // The message only feeds the trace line; the decision below depends on the
                    // exception key alone.
                    String message = abapExc.getLocalizedMessage();
                    if (message == null || message.trim().length() == 0) {
                        message = abapExc.getMessage();
                    }
                    TRC.debugT("SUSR_CHECK_LOGON_DATA returns exception " + key + "(" + message + ")");
                    // With the new behavior, locked users and users outside
                    // their validity period count as valid credentials
                    if ("USER_LOCKED".equals(key) && _newLockAndOutOfValidityBehavior) {
                        TRC.debugT(METHOD, "New ABAP behavior --> credentials considered valid");
                        doesAuthenticate = true;
                    } else if ("USER_OUTSIDE_VALIDITY".equals(key) && _newLockAndOutOfValidityBehavior) {
                        TRC.debugT(METHOD, "New ABAP behavior --> credentials considered valid");
                        doesAuthenticate = true;
                    }
                    // All other exceptions result in authentication == false
                    else {
                        // Without the new behavior, USER_LOCKED and USER_OUTSIDE_VALIDITY also end
                        // here, as do all other keys. Exceptions that are not ABAP exceptions are
                        // not caught here and propagate as failures.
                        doesAuthenticate = false;
                    }
                } finally {
                    releaseClient(client);
                }
            }
            // Fall back to old SUSR_LOGIN_CHECK_RFC
            else {
                // Reached only when SUSR_CHECK_LOGON_DATA was not found at init, in which case
                // init ensured that this template exists.
                TRC.pathT(METHOD, "Using SUSR_LOGIN_CHECK_RFC");

                // Get the function as JCO.Function from the function template
                JCO.Function f = _susrLoginCheckRfc.getFunction();

                // Set user and password in function
                JCO.ParameterList imp = f.getImportParameterList();
                ((JCO.Record)imp).setValue(userID, "BNAME");
                ((JCO.Record)imp).setValue(password, "PASSWORD");

                // Set new behavior for lock and expired validity flag
                // if activated
                if (_newLockAndOutOfValidityBehavior) {
                    TRC.infoT(METHOD, "Activating new behavior with USE_NEW_EXCEPTION = 1");
                    ((JCO.Record)imp).setValue((byte)1, "USE_NEW_EXCEPTION");
                }

                // Execute function. Checks credentials. An exception means credentials
                // are not Ok, apart from the cases handled below
                JCO.Client client = null;
                try {
                    client = getClient();
                    client.execute(f);
                    // The older function takes the user in BNAME and has no authentication method
                    // parameter.
                    doesAuthenticate = true;
                } catch (JCO.AbapException abapExc) {
                    // Get exception
                    String key = abapExc.getKey();
                    String message = abapExc.getLocalizedMessage();
                    if (message == null || message.trim().length() == 0) {
                        message = abapExc.getMessage();
                    }
                    TRC.debugT("SUSR_LOGIN_CHECK_RFC returns exception " + key + "(" + message + ")");
                    // An expired password still means the credentials are Ok.
                    // With the new behavior, locked and inactive users count as valid too
                    if ("PASSWORD_EXPIRED".equals(key)) {
                        // PASSWORD_EXPIRED counts as authenticated in either mode, unlike the two
                        // keys that follow.
                        doesAuthenticate = true;
                    } else if ("USER_LOCKED".equals(key) && _newLockAndOutOfValidityBehavior) {
                        TRC.debugT(METHOD, "New ABAP behavior --> credentials considered valid");
                        doesAuthenticate = true;
                    }
                    else if ("USER_NOT_ACTIVE".equals(key) && _newLockAndOutOfValidityBehavior) {
                        TRC.debugT(METHOD, "New ABAP behavior --> credentials considered valid");
                        doesAuthenticate = true;
                    }
                    // All the other exceptions result in invalid credentials
                    else {
                        doesAuthenticate = false;
                    }
                } finally {
                    // The client is returned to the pool in every outcome, including a caught ABAP
                    // exception.
                    releaseClient(client);
                }
            }
        } catch (Exception e) {
            PersistenceException pe = newPersistenceException(TRC, METHOD, e);
            LogUtil.exitMethodWithException(TRC, METHOD, e);
            throw pe;
        } finally {
            LogUtil.logExiting(TRC, METHOD, new Boolean(doesAuthenticate));
        }

        return doesAuthenticate;
    }


    /**
     * Delete principal in R/3.
     *
     * @param	principal    The IDs and attributes of the principal to be deleted.
     *
     */
    protected void deletePrincipalDatabag(IInternalPrincipalDatabag principal)
            throws PersistenceException {

        final String METHOD = "deletePrincipalDatabag()";

        try {
            LogUtil.logEntering(TRC, METHOD, new Object[]{principal});

            assertInitialization();

            // A null principal is accepted and ignored, after the initialization check.
            if (null == principal) {
                return;
            }

            // check if this DS is responsible for this principal
            if (!isHomeForPrincipalDatabag(principal)) {
                // Only the home source deletes; others return quietly.
                TRC.infoT(METHOD, "Not home datasource of " + principal.getUniqueID());
                return;
            }

            // check if deletion is possible
            if (!feelsResponsible(principal)) {
                // This check uses the principal-based variant of feelsResponsible inherited from
                // the base class.
                TRC.infoT(METHOD, "Not home responsible for " + principal.getUniqueID());
                return;
            }

            // Decide how to delete user based on principal type
            String[] idParts = principal.getIDParts();
            String principalType = idParts[0];
            String uniqueName = idParts[2];
            // Deleting a UACC does nothing while deleting its USER removes the backend user, so a
            // transaction deleting both performs a single backend delete.
            if ("UACC".equals(principalType)) {
            	// R3 user and uacc are the same object
            	// therefore this call should be ignored
            	TRC.pathT(METHOD, "Ignoring deletion request for user account" +
            			principal.getUniqueID() +
            			" because in ABAP backend user and user account " +
            			"are the same object. " +
            			"User will be deleted when user object is deleted");
            	return;
            } else if ("USER".equals(principalType)) {
            	TRC.pathT(METHOD, "Performing deletion of " + 
            			principal.getUniqueID());
            	JCO.Client client = null;
            	try {
            		client = getClient();
            		// doBapiUserDelete drops buffered entries for the name and throws on the first
            		// error in its RETURN table; no commit call follows here.
            		doBapiUserDelete(client, uniqueName);
            	} finally {
            		releaseClient(client);
            	}
            } else {
            	// Only the types accepted by assertResponsibility reach the backend; anything else
            	// is rejected here.
            	throw new PersistenceException("Failed to delete principal " + 
            			principal.getUniqueID() + ". Reason: " + 
            			"principal type " + principalType + 
            			" is not supported by this datasource");
            }
        } catch (Exception e) {
            PersistenceException pe = newPersistenceException(TRC, METHOD, e);
            LogUtil.exitMethodWithException(TRC, METHOD, pe);
            throw pe;
        } finally {
        	LogUtil.logExiting(TRC, METHOD);
        }
    }

    protected void createPrincipalDatabag(IInternalPrincipalDatabag copy) throws PersistenceException {
        String METHOD = "createPrincipalDatabag()";
        try {
            LogUtil.logEntering(TRC, METHOD, new Object[] { copy });
            assertInitialization();

            // The databag must already be bound, because the unique name is taken from its ID
            // parts.
            if (null == copy.getUniqueID()) {
                throw new PersistenceException("A principal databag has to be bound before it can be created");
            }
            // Creation requests for principals of other home sources are skipped without error.
            if (false == isHomeForPrincipalDatabag(copy)) {
                TRC.infoT(METHOD, "Not home datasource of " + copy.getUniqueID());
                return;
            }

            String[] idParts = copy.getIDParts();
            String principalType = idParts[ 0 ];
            String uniqueName = idParts[ 2 ];
            // Responsibility for the type is required, checked after the home check.
            if (false == mConfigurationModel.feelsResponsible(principalType)) {
                TRC.infoT(METHOD, "Not responsible for creating " + principalType + " principals");
                return;
            }
            // The unique name must have 1 to 12 characters and no lowercase letters;
            // getPrivateIDPart already uppercases names, so IDs built from it pass the second
            // check.
            Util.assertSapUidFormat(uniqueName);

            // USER creation builds the value map inline with the same single-value rules as
            // getCreateValues and calls BAPI_USER_CREATE1 through doDispatchWrite with updateMode
            // false. Without a j_password key, doBapiUserCreateChange creates the user with its
            // password disabled, as the trace message says.
            if ("USER".equals(principalType)) {
                TRC.pathT(METHOD, "Creation request for user --> creating ABAP user with password disabled");
                JCO.Client client = null;
                try {
                    client = getClient();
                    Map createValues = new HashMap();

                    // Prepare dispatch call
                    for (Enumeration ens = copy.getNameSpaces(); ens.hasMoreElements();) {
                        String ns = (String) ens.nextElement();
                        for (Enumeration eatt = copy.getAttributesOnNamespace(ns); eatt.hasMoreElements();) {
                            String att = (String) eatt.nextElement();
                            // Only attributes this source is responsible for on USER principals
                            // are collected; the map is keyed by attribute name without namespace.
                            if (feelsResponsible("USER", ns, att)) {
                                Vector vals = copy.getAttributeValues(ns, att);
                                // Example: one value "Smith" for lastname is stored unwrapped; an
                                // empty or missing vector is stored as null and later turned into
                                // an empty string; two values throw.
                                if (false == (null == vals || 0 == vals.size())) {
                                    if (1 == vals.size()) {
                                        createValues.put(att, vals.firstElement());
                                    }
                                    else {
                                        throw new PersistenceException("Unexpected value count: " + vals.size() + ". " + ns + "|->" + att + " of " + "USER" + " principals must be SINGLE-VALUED if any datasource of class " + R3Persistence.class.getName() + " is responsible for writing it.");
                                    }
                                }
                                else {
                                    // An attribute without value is written as empty
                                    createValues.put(att, null);
                                }
                            }
                        }
                    }

                    if (false == createValues.isEmpty()) {
                        Util.toCanonicalForm(createValues);
                        // doDispatchWrite only calls the create BAPI when an address, company,
                        // locale, time zone or reference user key is present; for example, a map
                        // holding only uniquename leads to no backend call.
                        doDispatchWrite(client, uniqueName, principalType, false, createValues);
                    }
                    else {
                        // A USER with no responsible attribute set is rejected instead of being
                        // created empty.
                        throw new PersistenceException("Creation of users failed because not attribute set");
                    }
                }
                finally {
                    releaseClient(client);
                }
            }
            else if ("UACC".equals(principalType)) {
                TRC.pathT(METHOD, "Creation request for account --> update existing ABAP user");
                // A UACC is the same backend object as its USER, so its creation is an update:
                // validity, password, lock and password-change values are written with updateMode
                // true. An empty map is not an error here and writes nothing.
                Map createValues = getCreateValues(copy, principalType);
                if (false == createValues.isEmpty()) {
                    Util.toCanonicalForm(createValues);
                    JCO.Client client = null;
                    try {
                        client = getClient();
                        // updateMode true makes doDispatchWrite pass change mode to
                        // doBapiUserCreateChange, which therefore calls BAPI_USER_CHANGE.
                        doDispatchWrite(client, uniqueName, principalType, true, createValues);
                    }
                    finally {
                        releaseClient(client);
                    }
                }
            }
            else {
                throw new PersistenceException("Cannot create principal of type \"" + principalType + "\". Reason: datasources of class " + getClass().getName() + " can only create principals of type \"" + "USER" + "\" and \"" + "UACC" + "\". Please check your datasource configuration");
            }
        }
        catch (Exception x) {
            PersistenceException pe = newPersistenceException(TRC, METHOD, x);
            LogUtil.exitMethodWithException(TRC, METHOD, pe);
            throw pe;
        }
        finally {
            LogUtil.logExiting(TRC, METHOD);
        }
    }

    protected void updatePrincipalDatabag(IInternalPrincipalDatabagMaint copy) throws PersistenceException {
        String METHOD = "updatePrincipalDatabag()";
        try {
            LogUtil.logEntering(TRC, METHOD, new Object[] { copy });
            assertInitialization();
            String[] idParts = copy.getIDParts();
            String principalType = idParts[ 0 ];
            String uniqueName = idParts[ 2 ];

            // No home check is made here, unlike create and delete; responsibility for the
            // principal type alone decides. The client is opened before the values are collected
            // so that getUpdateValues can use it for lookups of stored values.
            if (mConfigurationModel.feelsResponsible(principalType)) {
                JCO.Client client = null;
                try {
                    client = getClient();
                    // Translates the pending set, delete, add and remove changes into one map of
                    // single values to write.
                    Map updateValues = getUpdateValues(copy, principalType, client);
                    // Nothing is written when every change cancelled out or concerned attributes
                    // of other sources.
                    if (false == updateValues.isEmpty()) {
                        Util.toCanonicalForm(updateValues);
                        // Change mode for both types, since the principal already exists in the
                        // backend.
                        doDispatchWrite(client, uniqueName, principalType, true, updateValues);
                    }
                }
                finally {
                    releaseClient(client);
                }
            }
            else {
                TRC.infoT(METHOD, "Not responsible for any attributes  of principal type " + principalType);
            }
        }
        catch (Exception x) {
            PersistenceException pe = newPersistenceException(TRC, METHOD, x);
            LogUtil.exitMethodWithException(TRC, METHOD, pe);
            throw pe;
        }
        finally {
            LogUtil.logExiting(TRC, METHOD);
        }
    }

    /**
     * @param principal the principal being processed
     * @return A vector holding the one namespace of this datasource
     */
    public Vector getAttributeNamespaces(IPrincipalDatabag principal) throws PersistenceException {
        String METHOD = "getAttributeNamespaces()";
        Vector result = null;
        try {
            LogUtil.logEntering(TRC, METHOD, new Object[] { principal });
            assertInitialization();
            // Always the single usermanagement namespace, whatever the principal or its type.
            result = new Vector(1);
            result.add("com.sap.security.core.usermanagement");
            return result;
        }
        catch (Exception x) {
            PersistenceException pe = newPersistenceException(TRC, METHOD, x);
            LogUtil.exitMethodWithException(TRC, METHOD, pe);
            throw pe;
        }
        finally {
            LogUtil.logExiting(TRC, METHOD, result);
        }
    }

    /**
     * @param principal the principal being processed
     * @param nameSpace Name space to get information about
     * @return A vector of strings representing the available attribute names.
     *         If no attribute is available the vector returned has size 0
     *         (and is not null).
     */
    public Vector getAttributeNames(IPrincipalDatabag principal, String nameSpace) throws PersistenceException {
        String METHOD = "getAttributeNames()";
        Vector result = null;
        try {
            LogUtil.logEntering(TRC, METHOD, new Object[] { principal, nameSpace });
            assertInitialization();

            // The lists depend on the type: USER names are identity, address and reference user
            // fields, UACC names are logon, validity and lock fields; any other type or namespace
            // gives an empty vector, never null.
            String type = principal.getIDParts()[ 0 ];
            if ("com.sap.security.core.usermanagement".equals(nameSpace)) {
                if ("USER".equals(type)) {
                    result = new Vector(14);
                    result.add("uniquename");
                    result.add("firstname");
                    result.add("lastname");
                    result.add("salutation");
                    result.add("title");
                    result.add("jobtitle");
                    result.add("department");
                    result.add("email");
                    result.add("telephone");
                    result.add("fax");
                    result.add("locale");
                    result.add("timezone");
                    result.add("referenceuser");
                }
                else if ("UACC".equals(type)) {
                    result = new Vector(6);
                    result.add("j_user");
                    result.add("userid");
                    result.add("validfrom");
                    result.add("validto");
                    result.add("islocked");
                    result.add("lockreason");
                    result.add("passwordchangerequired");
                }
                else {
                    result = new Vector(0);
                }
            }
            else {
                result = new Vector(0);
            }

            return result;
        }
        catch (Exception x) {
            PersistenceException pe = newPersistenceException(TRC, METHOD, x);
            LogUtil.exitMethodWithException(TRC, METHOD, pe);
            throw pe;
        }
        finally {
            LogUtil.logExiting(TRC, METHOD, result);
        }
    }

    /**
     * Runs the Util self-test, which prints All OK or throws on the first mismatch.
     */
    public static void main(String args[]) throws Exception {
        Test.doTest();
    }

    protected String getPrivateIDPart(IPrincipalDatabag copy) throws PersistenceException {
        String METHOD = "getPrivateIDPart()";
        String privateIDPart = null;

        try {
            LogUtil.logEntering(TRC, METHOD, new Object[] { copy });
            assertInitialization();
            // uniquename takes precedence over j_user, and only the first value is used. Example:
            // j_user "abc" with no uniquename yields "ABC"; a 13-character value fails the length
            // check before it is uppercased.
            Vector attributeValues = copy.getAttributeValues("com.sap.security.core.usermanagement", "uniquename");
            if (null == attributeValues || true == attributeValues.isEmpty()) {
                attributeValues = copy.getAttributeValues("com.sap.security.core.usermanagement", "j_user");
            }
            if (null == attributeValues || true == attributeValues.isEmpty()) {
                throw new PersistenceException("Cannot determine private ID part of " + copy + ". " + "Reason: Neither " + "com.sap.security.core.usermanagement" + "|->" + "uniquename" + " nor " + "com.sap.security.core.usermanagement" + "|->" + "j_user" + " is set");
            }
            // The first value must be a String; any other type fails the cast.
            privateIDPart = (String) attributeValues.firstElement();
            Util.assertSapUidLength(privateIDPart);
            // Uppercasing keeps the length, so the checked length still holds for the returned
            // value.
            privateIDPart = Util.charWiseUpperCase(privateIDPart);
            return privateIDPart;
        }
        catch (Exception x) {
            PersistenceException pe = newPersistenceException(TRC, METHOD, x);
            LogUtil.exitMethodWithException(TRC, METHOD, pe);
            throw pe;
        }
        finally {
            LogUtil.logExiting(TRC, METHOD, privateIDPart);
        }
    }

    private List getResponsibleSearches(SearchCriteria criteria) throws Exception {
        String METHOD = "getResponsibleSearches()";
        List responsibleSearches = null;
        try {
            LogUtil.logEntering(TRC, METHOD, new Object[] { criteria });
            // Keeps only terms in namespaces and attributes this source is responsible for, in the
            // caller's order. The principal type pseudo-attribute is always dropped because the
            // type is already fixed by the criteria.
            int numAttributes = criteria.getElementSize();
            responsibleSearches = new ArrayList(numAttributes);
            ISearchAttribute searchAttribute;
            for (int i = 0; i < numAttributes; i++) {
                searchAttribute = criteria.getAttribute(i);
                String nameSpace = searchAttribute.getAttributeNameSpace();
                String attribute = searchAttribute.getAttributeName();
                if ("com.sap.security.core.usermanagement".equals(nameSpace) && "PRINCIPAL_TYPE_ATTRIBUTE".equals(attribute)) {
                    // the principal type attribute is skipped
                }
                else if (feelsResponsible(criteria.getPrincipalType(), nameSpace, attribute)) {
                    // Responsibility is judged for the criteria's principal type, not per term.
                    responsibleSearches.add(searchAttribute);
                }
            }
            return responsibleSearches;
        }
        catch (Exception x) {
            LogUtil.exitMethodWithException(TRC, METHOD, x);
            throw x;
        }
        finally {
            LogUtil.logExiting(TRC, METHOD, responsibleSearches);
        }
    }

    private Vector getExistenceCheckResult(ISearchAttribute searchAttribute, String principalType) throws Exception {
        String METHOD = "getExistenceCheckResult()";
        // Answers an equals search on j_user or uniquename with at most one ID. Example: j_user
        // "abc" on data source "R3" checks "ABC" and, if it exists, returns "UACC.R3.ABC"; a value
        // longer than 12 characters returns an empty vector without a backend call.
        Vector result = new Vector(1);
        try {
            LogUtil.logEntering(TRC, METHOD, new Object[] { searchAttribute, principalType });
            String attributeName = searchAttribute.getAttributeName();
            String attributeValue = (String) searchAttribute.getAttributeValue();
            // The data source id becomes the middle part of every ID returned.
            String dataSourceId = getId();
            // Name passed to the existence check; stays null if the value is no valid SAP user name
            String idForExistenceCheck = null;
            // Type prefix and dot, datasource id, dot and a user name of at most 12 characters
            int approximateIDLength = 5 + dataSourceId.length() + 1 + 12;
            // The capacity only sizes the buffer; longer IDs still fit because StringBuffer grows.
            StringBuffer uniqueId = new StringBuffer(approximateIDLength);
            if ("j_user".equals(attributeName)) {
                String logonId = Util.charWiseUpperCase(attributeValue);
                // Length is checked after uppercasing, which does not change it.
                if (Util.isSapUidLength(logonId)) {
                    uniqueId.append("UACC");
                    uniqueId.append(".");
                    uniqueId.append(dataSourceId);
                    uniqueId.append(".");
                    uniqueId.append(logonId);
                    idForExistenceCheck = logonId;
                }
            }
            else if ("uniquename".equals(attributeName)) {
                String uniqueName = Util.charWiseUpperCase(attributeValue);
                if (Util.isSapUidLength(uniqueName)) {
                    uniqueId.append("USER");
                    uniqueId.append(".");
                    uniqueId.append(dataSourceId);
                    uniqueId.append(".");
                    uniqueId.append(uniqueName);
                    idForExistenceCheck = uniqueName;
                }
            }
            else {
                // isExistenceCheck only lets these two attributes through, so this branch guards
                // other callers.
                throw new Exception("Search cannot be performed via existence check: " + searchAttribute);
            }

            // A value rejected by the length check leaves this null, and the empty result is
            // returned without contacting the backend.
            if (null != idForExistenceCheck) {
                ClientProxy client = new ClientProxy();
                try {
                    if (doBapiUserExistenceCheck(client, idForExistenceCheck)) {
                        result.add(uniqueId.toString());
                    }
                }
                finally {
                    client.release();
                }
            }
        }
        catch (Exception x) {
            LogUtil.exitMethodWithException(TRC, METHOD, x);
            throw x;
        }
        finally {
            LogUtil.logExiting(TRC, METHOD, result);
        }

        return result;
    }


    /**
     * Maps a userid search to the matching UACC ID without any backend call, because account and
     * user share the unique name. Example: value "user.r3.abc" on data source "R3" gives
     * "UACC.R3.ABC". If the type is not USER, the data source differs or the name is not 1 to 12
     * characters, the result is empty.
     */
    private Vector getComputableSearchResult (
        ISearchAttribute searchAttribute,
        String principalType)
    throws Exception {

        final String METHOD = "getComputableSearchResult()";
        LogUtil.logEntering (TRC, METHOD, new Object[] { searchAttribute, principalType });
        Vector result = new Vector (1);
        try {
            String searchName = searchAttribute.getAttributeName ();
            if (! "userid".equals (searchName)) {
                throw new Exception ("Search must access persistent storage: "
                    + searchAttribute);
            }
            // The search value is a full principal ID; its parts are type, data source id and
            // name.
            String[] parts = splitPrincipalDatabagID (
                (String) searchAttribute.getAttributeValue ());
            String myId = getId ();
            // Type and data source are compared ignoring case, while the returned ID uses this
            // source's id as stored.
            if (  "USER".equalsIgnoreCase (parts[0])
               && myId.equalsIgnoreCase (parts[1])
               && Util.isSapUidLength (parts[2]) ) {
                String uniqueName = Util.charWiseUpperCase (parts[2]);
                StringBuffer id = new StringBuffer (
                    5 + myId.length () + 1
                    + uniqueName.length ());
                id.append ("UACC");
                id.append (".");
                id.append (myId);
                id.append (".");
                id.append (uniqueName);
                result.add (id.toString ());
            }
            return result;
        }
        catch (Exception error) {
            LogUtil.exitMethodWithException (TRC, METHOD, error);
            throw error;
        }
        finally {
            LogUtil.logExiting (TRC, METHOD, result);
        }
    }

    /**
     * Appends one BAPI_USER_GETLIST selection row for a search term: PARAMETER and FIELD choose
     * the backend field, OPTION the operator and LOW the value, uppercased for fields searched
     * case-insensitively. Unsupported attributes or operators throw, which aborts the whole
     * search.
     */
    private void addTableLine (
        JCO.Table table,
        ISearchAttribute attr)
    throws Exception {

        final String METHOD = "addTableLine()";
        String name = attr.getAttributeName ();
        String sval = (String)attr.getAttributeValue ();
        // islocked ignores the requested value and operator: the row matches users whose UFLAG is
        // not 0.
        if ("islocked".equals (name)) {
            table.appendRow ();
            table.setValue ("LOGONDATA", "PARAMETER"); table.setValue ("UFLAG", "FIELD");
            table.setValue ("NE", "OPTION"); table.setValue ("0", "LOW");
            return;
        }
        String parameter;
        String field;
        boolean backendIsCaseSensitive;
        int backendLength;
        String backendSearchValue;

        // Each branch fixes the backend field, whether it compares case-sensitively and its
        // searchable length; for example lastname goes to ADDRESS-LASTNAME, 40 characters,
        // uppercased.
        if ("j_user".equals (name) || "uniquename".equals (name)) {
            parameter = "USERNAME"; field = ""; backendIsCaseSensitive = false;
            backendLength = 12; backendSearchValue = Util.charWiseUpperCase (sval);
        }
        else if ("userid".equals (name)) {
            parameter = "USERNAME"; field = ""; backendIsCaseSensitive = false;
            backendLength = 12;
            // userid values are full principal IDs, so only part 2, the unique name, is searched.
            backendSearchValue = Util.charWiseUpperCase (
                splitPrincipalDatabagID (sval)[2]);
        }
        else if ("firstname".equals (name)) {
            parameter = "ADDRESS"; field = "FIRSTNAME"; backendIsCaseSensitive = false;
            backendLength = 40; backendSearchValue = Util.charWiseUpperCase (sval);
        }
        else if ("lastname".equals (name)) {
            parameter = "ADDRESS"; field = "LASTNAME"; backendIsCaseSensitive = false;
            backendLength = 40;
            backendSearchValue = Util.charWiseUpperCase (sval);
        }
        else if ("department".equals (name)) {
            // department and jobtitle keep their case because the backend compares them
            // case-sensitively.
            parameter = "ADDRESS"; field = "DEPARTMENT"; backendIsCaseSensitive = true;
            backendLength = 40;
            backendSearchValue = sval;
        }
        else if ("jobtitle".equals (name)) {
            parameter = "ADDRESS"; field = "FUNCTION"; backendIsCaseSensitive = true;
            backendLength = 40;
            backendSearchValue = sval;
        }
        else if ("email".equals (name)) {
            parameter = "ADDRESS"; field = "E_MAIL"; backendIsCaseSensitive = false;
            backendLength = 241; backendSearchValue = Util.charWiseUpperCase (sval);
            // Warns unless the value ends with '*': "ab*cd" and "abc" warn, "abc*" does not.
            if (backendSearchValue.lastIndexOf ('*') < backendSearchValue.length () - 1) {
                CATEGORY.warningT (TRC, METHOD, "Search for attribute eMail in ABAP" +
                    " backend with star (*) not as last character can give incomplete" +
                    " results because the searchable part of the eMail address is" +
                    " only the first 20 characters");
            }
        }
        else {
            throw new PersistenceException (
                "Search attribute \"" + name
                + "\" is not supported for users in the ABAP backend system");
        }

        // A mismatch only warns; the search still runs in the backend's mode.
        boolean searchIsCaseSensitive = attr.isCaseSensitive ();
        if (searchIsCaseSensitive != backendIsCaseSensitive) {
            CATEGORY.warningT (TRC, METHOD, "Search for attribute \"{0}\" was requested"
                + " in mode {1} but this search type is not supported by the ABAP backend"
                + " system. Performing the search operation in mode {2}.",
                new Object[] {
                    name,
                    searchIsCaseSensitive ? "case-sensitive" : "not case-sensitive",
                    backendIsCaseSensitive ? "case-sensitive" : "not case-sensitive" });
        }

        int operator = attr.getOperator ();
        String operatorBackend;
        // Maps the operator to selection option codes: equals to EQ, like to CP, greater to GT and
        // less to LT.
        switch (operator) {
            case ISearchAttribute.EQUALS_OPERATOR:
                operatorBackend = "EQ"; break;
            case ISearchAttribute.LIKE_OPERATOR:
                operatorBackend = "CP"; break;
            case ISearchAttribute.GREATER_THAN_OPERATOR:
                operatorBackend = "GT"; break;
            case ISearchAttribute.LESS_THAN_OPERATOR:
                operatorBackend = "LT"; break;
            default:
                throw new PersistenceException ("Search operator "
                    + operator + " not supported");
        }

        table.appendRow ();
        table.setValue (parameter, "PARAMETER"); table.setValue (field, "FIELD");
        table.setValue (operatorBackend, "OPTION");
        // Longer values are still sent; the warning states they will be clipped to the field
        // length, for example 45 characters against 40.
        if (backendSearchValue.length () > backendLength) {
            CATEGORY.warningT (TRC, METHOD, "A search request for users in the ABAP"
                + " backend system with search attribute {0} and search value \"{1}\" was"
                + " issued. The length of the value exceeds the length of the searchable"
                + " field length in the backend ({2}) and will therefore be clipped.",
                new Object[] { name, backendSearchValue, new Integer (backendLength) } );
        }
        table.setValue (backendSearchValue, "LOW");
    }


    /**
     * Runs one backend list query that combines all given terms with AND and turns the returned
     * user names into IDs of the given type. BAPI_USER_GETLIST is used when present, otherwise
     * BAPI_HELPVALUES_GET, which is only attempted if SUSR_BAPI_F4_AUTHORITY exists. Returns null
     * when no term could be added.
     */
    private Vector getPersistentSearchResult (
        List /* of ISearchAttribute */ searchAttributes,
        String _principalType,
        int maxResults)
    throws Exception {

        final String METHOD = "getPersistentSearchResult()";
        LogUtil.logEntering (TRC, METHOD, new Object[] { searchAttributes, _principalType, new Integer (maxResults) });
        Vector result = null;
        try {
            if (_bapiUserGetlist != null) {
                TRC.pathT (METHOD, "Using BAPI_USER_GETLIST");
                // A fresh function object is taken from the template for each search, so no
                // selection rows carry over.
                JCO.Function getlist = _bapiUserGetlist.getFunction ();
                // Asking for one row more than the limit lets searchPrincipalDatabags notice that
                // the limit was exceeded; for example a limit of 50 requests 51 rows, and 0 stays
                // 0.
                getlist.getImportParameterList ().setValue (maxResults == 0 ? 0 : maxResults + 1, "MAX_ROWS");
                JCO.Table selection = getlist.getTableParameterList ().getTable ("SELECTION_EXP");
                // Row 0 is the AND operator; each term then appends one row after it.
                selection.appendRow ();
                selection.setValue ("AND", "LOGOP");
                Iterator iter = searchAttributes.iterator ();
                while (iter.hasNext ()) {
                    ISearchAttribute attr = (ISearchAttribute) iter.next ();
                    addTableLine (selection, attr);
                }
                // only the AND row, no search criteria were added
                if (selection.getNumRows () == 1) return result;
                // ARITY on the operator row counts its operands: with two terms the table has 3
                // rows and ARITY becomes 2.
                selection.setRow(0);
                selection.setValue(selection.getNumRows() - 1, "ARITY");
                JCO.Client client = null;
                try {
                    client = getClient ();
                    // The client is returned in finally even if the call fails.
                    client.execute (getlist);
                } finally {
                    releaseClient (client);
                }
                JCO.Table tabReturn = getlist.getTableParameterList ().getTable ("RETURN");
                // Any error or fatal message in RETURN aborts before the user list is read.
                handleBapiRet2Table(METHOD, "BAPI_USER_GETLIST", tabReturn);


                JCO.Table userlist = getlist.getTableParameterList ().getTable ("USERLIST");
                result = new Vector (userlist.getNumRows ());
                String myId = getId ();
                // The prefix type.dsid. is written once and only the name after uniqueNameOffset
                // is replaced per row; replace treats an end beyond the current length as the
                // length, so passing the capacity replaces the whole previous name.
                StringBuffer id = new StringBuffer (
                    5 + myId.length () + 1 + 12);
                id.append (_principalType);
                id.append (".");
                id.append (myId);
                id.append (".");
                int uniqueNameOffset = id.length ();
                for (int i = 0; i < userlist.getNumRows (); i++) {
                    userlist.setRow (i);
                    id.replace (uniqueNameOffset, id.capacity (), (String)userlist.getValue ("USERNAME"));
                    result.add (id.toString ());
                }
            }
            else {
                TRC.pathT (METHOD, "Using BAPI_HELPVALUES_GET");
                IFunctionTemplate susrBapiF4Authority;
                try {
                    // A JCO.Exception from getFunctionTemplate is treated like a missing function.
                    susrBapiF4Authority = _repository.getFunctionTemplate ("SUSR_BAPI_F4_AUTHORITY");
                }
                catch (JCO.Exception error) {
                    susrBapiF4Authority = null;
                }

                // The authority function is only checked for existence here, never called.
                if (susrBapiF4Authority == null) {
                    throw new PersistenceException ("Search for users is only possible"
                        + " if SAP Note 486908 is applied to the backend system");
                }
                // Requests the USER_ADDR search help values for the UserName parameter of the USER
                // object's GetDetail method.
                JCO.Function function = _repository.getFunctionTemplate ("BAPI_HELPVALUES_GET").getFunction ();
                JCO.ParameterList imp = function.getImportParameterList ();
                imp.setValue ("USER", "OBJNAME");
                imp.setValue ("GetDetail", "METHOD");
                imp.setValue ("UserName", "PARAMETER");
                imp.getStructure ("EXPLICIT_SHLP").setValue ("USER_ADDR", "SHLPNAME");
                imp.getStructure ("EXPLICIT_SHLP").setValue ("SH", "SHLPTYPE");
                JCO.Table table = function.getTableParameterList ().getTable ("SELECTION_FOR_HELPVALUES");
                Iterator iter = searchAttributes.iterator ();
                while (iter.hasNext ()) {
                    ISearchAttribute attr = (ISearchAttribute) iter.next ();
                    String name = attr.getAttributeName ();
                    String sval = (String)attr.getAttributeValue ();
                    table.appendRow ();
                    table.setValue ("I", "SIGN");
                    switch (attr.getOperator ()) {
                        case ISearchAttribute.EQUALS_OPERATOR:
                            table.setValue ("EQ", "OPTION"); break;
                        case ISearchAttribute.LIKE_OPERATOR:
                            table.setValue ("CP", "OPTION"); break;
                        case ISearchAttribute.GREATER_THAN_OPERATOR:
                            table.setValue ("GT", "OPTION"); break;
                        case ISearchAttribute.LESS_THAN_OPERATOR:
                            table.setValue ("LT", "OPTION"); break;
                        default:
                            throw new PersistenceException ("Unsupported operator "
                                + attr.getOperator ());
                    }
                    String select_fld;
                    String search_val;
                    // Field names here are the search help's own: BNAME for the user, MC_NAMEFIR
                    // and MC_NAMELAS for names.
                    if ("j_user".equals (name) || "uniquename".equals (name)) {
                        select_fld = "BNAME";
                        search_val = Util.charWiseUpperCase (sval);
                    }
                    else if ("userid".equals (name)) {
                        select_fld = "BNAME";
                        search_val = Util.charWiseUpperCase (
                            splitPrincipalDatabagID (sval)[2]);
                    }
                    else if ("firstname".equals (name)) {
                        select_fld = "MC_NAMEFIR";
                        search_val = Util.charWiseUpperCase (sval);
                    }
                    else if ("lastname".equals (name)) {
                        select_fld = "MC_NAMELAS";
                        search_val = Util.charWiseUpperCase (sval);
                    }
                    else if ("department".equals (name)) {
                        select_fld = "DEPARTMENT";
                        search_val = sval;
                    }
                    else {
                        throw new PersistenceException (
                            "Search attribute \"" + name
                            + "\" is not supported for users in the"
                            + " ABAP backend system");
                    }
                    table.setValue (select_fld, "SELECT_FLD");
                    table.setValue (search_val, "LOW");
                }
                // Reached only with an empty term list, since every term either appends a row or
                // throws.
                if (table.getNumRows () == 0) return null;
                JCO.Client client = getClient ();
                try {
                    client.execute (function);
                } finally {
                    releaseClient (client);
                }
                JCO.Structure ret = function.getExportParameterList ().getStructure ("RETURN");
                String msgty = ret.getString ("TYPE");
                // Message code S&013 with type E, A or W yields an empty result instead of an
                // exception; other messages of those types throw.
                if ("E".equals (msgty) || "A".equals (msgty) || "W".equals (msgty)) {
                    if ("S&013".equals (ret.getString ("CODE"))) {
                        result = new Vector (0);
                        return result;
                    }
                    throw new PersistenceException ("Exception from BAPI_HELPVALUES_GET"
                        + ": Code = " + ret.getString ("CODE")
                        + ", message = " + ret.getString ("MESSAGE"));
                }
                // locate the user name column inside the fixed-width help value rows
                JCO.Table desc = function.getTableParameterList ().getTable ("DESCRIPTION_FOR_HELPVALUES");
                // Each help value row is fixed-width text; the OFFSET and LENG of BNAME in the
                // description table locate the user name, with 0 and 12 as fallback. Example:
                // offset 5 and length 12 take characters 5 to 16, which are then trimmed.
                int offset = 0, length = 12;
                for (int i = 0; i < desc.getNumRows (); i++) {
                    desc.setRow (i);
                    if ("BNAME".equals (desc.getValue("FIELDNAME"))) {
                        offset = desc.getInt ("OFFSET");
                        length = desc.getInt ("LENG");
                        TRC.debugT (METHOD, "Located BNAME at offset " + offset
                            + " with length " + length);
                        break;
                    }
                }
                JCO.Table helpvalues = function.getTableParameterList ().getTable ("HELPVALUES");
                result = new Vector ();
                for (int i = 0; i < helpvalues.getNumRows (); i++) {
                    helpvalues.setRow (i);
                    String userName = helpvalues.getString ("HELPVALUES")
                        .substring ( offset, offset + length ).trim ();
                    // The ID is assembled as type, data source id and trimmed name, joined by
                    // dots.
                    result.add (_principalType + "."
                        + getId () + "." + userName);
                }
            }
        }
        catch (Exception error) {
            LogUtil.exitMethodWithException (TRC, METHOD, error);
            throw error;
        }
        finally {
            LogUtil.logExiting (TRC, METHOD, result);
        }
        return result;
    }

  /**
   * Collects the values of those attributes of the given principal that 
   * this datasource is responsible for, to be written when the principal 
   * is created.
   * 
   * @param  principal      The principal  whose attribute's values are to be persisted
   * @param  type           The principal's type
  */
  private Map getCreateValues(IInternalPrincipalDatabag principal, String type) 
               throws Exception {
    final String         METHOD      = "getCreateValues()";
    Map                  createValues = new HashMap();
    
    try {
      LogUtil.logEntering(TRC, METHOD, new Object[] {principal, type});
      
      // Review all namespaces...
      for (Enumeration ens = principal.getNameSpaces(); ens.hasMoreElements();) {
        String ns = (String)ens.nextElement();
        // Having all attributes on namespace "ns"...
        for (Enumeration eattrs=principal.getAttributesOnNamespace(ns); 
           eattrs.hasMoreElements();) {
          String attr = (String)eattrs.nextElement();
          // For which this datasource is responsible...
          if (false == feelsResponsible(type, ns, attr)) { continue; }
          // By transferring its (one-elemented) values into the map...
          Vector values = principal.getAttributeValues(ns, attr);
          // Keys the map by attribute name only, without namespace: missing or empty values become
          // null, a single value is stored unwrapped and more than one throws. Example: lastname
          // [A] and fax [] give lastname=A and fax=null.
          if (null == values) {
            // .. empty for null
            createValues.put(attr, null);
          } else switch(values.size()) {
            case 0 : 
              // .. null for an empty vector
              createValues.put(attr, null);
            break;
            
            case 1 : 
              // .. else, adding the single value WITHOUT vector ENVELOPE
              createValues.put(attr, values.firstElement());
            break;
              
            default :
              // .. rejecting multiple values
              throw new PersistenceException("Unexpected value count: "+ values.size()+ ". "
                + ns + "|->" +attr + " of " +type+ " principals must be SINGLE-VALUED"
                + " if any datasource of class " + R3Persistence.class.getName()+
                " is responsible for writing it.");
          }
        }
      }
    } catch (Exception e) {
      LogUtil.exitMethodWithException(TRC, METHOD, e); throw e;
    } finally {
      // Values are traced only at path level and through sensitiveMap2s, which masks the password
      // keys.
      LogUtil.logExiting(TRC, METHOD, 
        (false == TRC.bePath())? null : sensitiveMap2s(createValues));
    }
    return createValues;
  }
  
  /**
   * Collects the values to be written when attributes of the given principal
   * are changed, for those attributes that this datasource is responsible for.
   * Values to be added or removed are checked against pending values and 
   * against the values in persistent storage.
   * 
   * @param  principal      The principal  whose attribute's values are to be persisted
   * @param  type           The principal's type
   * @param  client         Connected client for ABAP-R3, used to read the 
   *                        values already in persistent storage
  */
  private Map getUpdateValues(IInternalPrincipalDatabagMaint principal, String type, JCO.Client client) 
               throws Exception {
    final String         METHOD      = "getUpdateValues()";
    // Builds the map in a fixed order of phases: SET values, then oldpassword, then DELETE, ADD
    // and REMOVE, each later phase seeing what earlier ones stored. Example: SET firstname "A"
    // followed by REMOVE "A" leaves no firstname entry, while DELETE followed by ADD "B" writes
    // "B".
    Map                  updateValues = new HashMap();
    try {
      LogUtil.logEntering(TRC, METHOD, new Object[] {principal, type, client});
      
      // Old password is treated specially...
      
      // Attributes whose values are set...
      Map readValues = new HashMap();
      for (Enumeration ens = principal.getNameSpaces(IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA); 
                                                     ens.hasMoreElements();) {
        String ns = (String)ens.nextElement();
        
        for (Enumeration eattrs=principal.getAttributesOnNamespace(ns, 
          IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA); eattrs.hasMoreElements();) {
          String attr = (String)eattrs.nextElement();
          
          if (false == feelsResponsible(type, ns, attr)) { continue; }
          
          Vector values = principal.getAttributeValues(ns, attr, IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA);
          // A null or empty SET vector means the attribute is cleared and is stored as null, which
          // toCanonicalForm later turns into an empty string.
          switch(null==values?0:values.size()) {
            case 0 : 
              updateValues.put(attr, (String)null);
            break;
            
            case 1 : 
              updateValues.put(attr, values.firstElement());
            break;
              
            default :
              // Rejecting multiple values
              throw new PersistenceException("Unexpected value count: "+ values.size()+ ". "
                + ns + "|->" +attr + " of " +type+ " principals must be SINGLE-VALUED"
                + " if any datasource of class " + R3Persistence.class.getName()+ 
                  " is responsible for writing it.");
          }
        }
      }
      
      // Checking consistency of old password after adding to updateValues !
      if (updateValues.containsKey("j_password")) {
        // oldpassword is taken only when a new j_password is being set, since only the password
        // change RFC needs it. With an empty vector just a warning is traced, and the new password
        // is then written by doBapiUserCreateChange instead of the change RFC.
        Vector values = principal.getAttributeValues("com.sap.security.core.usermanagement", 
          "oldpassword", IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA);
        if (null != values) {
          switch(values.size()) {
            case 0 : 
              TRC.warningT(METHOD, 
                "Values of attribute com.sap.security.core.usermanagement|->oldpassword are NULL");
            break;
            
            case 1 : 
              updateValues.put("oldpassword", values.firstElement());
            break;
              
            default :
              // Rejecting multiple values
              throw new PersistenceException("Unexpected value count: "+ values.size()+ ". "
                + "com.sap.security.core.usermanagement" + "|->" + "oldpassword" + " of " +type+ " principals must be SINGLE-VALUED");
          }
        }
      }
    
      // Attributes whose values are cleared...
      for (Enumeration ens = principal.getNameSpaces(IInternalPrincipalDatabagMaint.PERSISTENCE_DELETE_DATA); 
                                                     ens.hasMoreElements();) {
        String ns = (String)ens.nextElement();
        
        for (Enumeration eattrs=principal.getAttributesOnNamespace(ns, 
          IInternalPrincipalDatabagMaint.PERSISTENCE_DELETE_DATA); eattrs.hasMoreElements();) {
          String attr = (String)eattrs.nextElement();

          if (false == feelsResponsible(type, ns, attr)) { continue; }

          // Cleared attributes are stored as null, replacing any value from the SET phase.
          updateValues.put(attr, (String)null);
        }
      }
      
      // Addition of attributes...
      for (Enumeration ens = principal.getNameSpaces(IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA); 
                                                     ens.hasMoreElements();) {
        String ns = (String)ens.nextElement();
        
        for (Enumeration eattrs=principal.getAttributesOnNamespace(ns, 
          IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA); eattrs.hasMoreElements();) {
          String attr = (String)eattrs.nextElement();

          if (false == feelsResponsible(type, ns, attr)) { continue; }
          
          Vector values = principal.getAttributeValues(ns, attr, IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA);
          if (null == values) {
            TRC.warningT(METHOD, "Ignoring write request for "
              + ns + "|->" + attr + ". Reason: Values to be ADDED are NULL. "
                + "Principal:" + principal);
            continue;
          }

          // An empty ADD vector is skipped. One non-null value is accepted only where no non-null
          // value is pending or, when nothing is pending, where readValues holds null after
          // doReadPersistent; more than one value throws.
          switch(values.size()) {
            case 0 : 
              continue;
              
            case 1 : 
              // One new value. The attribute is single-valued in ABAP, so the
              // value may only be added where no other value is pending or stored.
              Object o = values.firstElement();
              if (null != o){
                if (updateValues.containsKey(attr)) {
                  Object oUpd = updateValues.get(attr);

                  // If old value is null, replace it ! 

                  if (null == oUpd) {
                    // A pending null from SET or DELETE is replaced, so clearing and adding in one
                    // update writes the new value.
                    updateValues.put(attr,o);
                  } else {
                    throw new PersistenceException("Cannot ADD value \""+o+"\" to "+
                      ns+"|->"+attr+" of "+type+" principal. "+ 
                      "Reason: attribute is single-valued "+
                      "in ABAP, and storage of value \"" + oUpd + "\" is already pending");
                  }
                } else {    
                  // If attribute is not yet set, go and read it first.
                  doReadPersistent(readValues, attr, client);
                  Object oRead = readValues.get(attr);
                  if (null == oRead) {
                    updateValues.put(attr, o);
                  } else {
                    throw new PersistenceException("Cannot ADD value \""+o+"\" to "+
                      ns+"|->"+attr+" of "+type+" principal. "+ "Reason: attribute "+ 
                      "is single-valued in ABAP, and already has a value \"" + oRead + "\" in persistent storage");
                  }
                }
              } else {
                TRC.warningT(METHOD, "Ignoring write request for "
                  + ns + "|->" + attr + ". Reason: Single value "+ 
                    "to be ADDED is NULL. " + "Principal: " + principal);
                continue;
              }
              
            break;
              
            default :
              // Rejecting multiple values
              throw new PersistenceException("Unexpected value count: "+ values.size()+ ". "
                + ns + "|->" +attr + " of " +type+ " principals must be SINGLE-VALUED"
                + " if any datasource of class " + R3Persistence.class.getName()+ 
                  " is responsible for writing it.");
          }
        }
      }
      
      // Removal of attribute values...
      for (Enumeration ens = principal.getNameSpaces(IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA); 
                                                     ens.hasMoreElements();) {
        String ns = (String)ens.nextElement();
        
        for (Enumeration eattrs=principal.getAttributesOnNamespace(ns, 
          IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA); eattrs.hasMoreElements();) {
          String attr = (String)eattrs.nextElement();

          if (false == feelsResponsible(type, ns, attr)) { continue; }

          Vector values = principal.getAttributeValues(ns, attr, IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA);
          if (null == values) {
            TRC.warningT(METHOD, "Ignoring write request for "
              + ns + "|->" + attr + ". Reason: Values to be REMOVED are NULL. "
                + "Principal: " + principal);
            continue;
          }

          // Removing one value succeeds only if it equals the pending value, which then disappears
          // from the map, or, when nothing is pending, the value in readValues, which turns into a
          // clear stored as null.
          switch(values.size()) {
            case 0 : 
              continue;

            case 1 : 
              // One value to be removed. It must equal the pending value or,
              // if none is pending, the value in persistent storage.
              Object o = values.firstElement();
              if (null != o){
                if (updateValues.containsKey(attr)) {
                  Object oUpd = updateValues.get(attr);

                  // Remove old value from update list iff equal !
                  if (o.equals(oUpd)) {
                    updateValues.remove(attr);
                  } else {
                    throw new PersistenceException("Cannot REMOVE value \""+o+"\" from "+
                      ns+"|->"+attr+" of "+type+" principal. "+ "Reason: no such value ("+
                      "storage of value \"" + oUpd + "\" is already pending)");
                  }
                } else {                    
                  // If attribute is not yet set, go and read it first.
                  doReadPersistent(readValues, attr, client);
                  Object oRead = readValues.get(attr);
                  // Compare read value to requested removal value
                  if (o.equals(oRead)) {
                    updateValues.put(attr, (String)null);
                  } else {
                    throw new PersistenceException("Cannot REMOVE value \""+o+"\" from "+
                      ns+"|->"+attr+" of "+type+" principal. "+ "Reason: no such value ("+
                      "value in persistent storage is \"" + oRead + "\")");
                  }
                }
              } else {
                TRC.warningT(METHOD, "Ignoring write request for "
                  + ns + "|->" + attr + ". Reason: Single value "+ 
                  "to be REMOVED is NULL. " + "Principal: " + principal);
                continue;
              }
            break;
              
            default :
              // Rejecting multiple values
              throw new PersistenceException("Unexpected value count: "+ values.size()+ ". "
                + ns + "|->" +attr + " of " +type+ " principals must be SINGLE-VALUED"
                + " if any datasource of class " + R3Persistence.class.getName()+ 
                  " is responsible for writing it.");
          }
        }
      }
    } catch (Exception e) {
      LogUtil.exitMethodWithException(TRC, METHOD, e); throw e;
    } finally {
      LogUtil.logExiting(TRC, METHOD, 
        (false == TRC.bePath())? null : sensitiveMap2s(updateValues));
    }
    return updateValues;
  }

  /**
   * Writes the collected values of a USER or UACC principal to the ABAP 
   * system, commits the BAPI transaction if one was started, and rolls it 
   * back on failure.
   * 
   * @param  client         ABAP client, connected
   * @param  uniqueName     The principal's unique name
   * @param  type           The principal's type ("USER" or "UACC")
   * @param  updateMode     Passed on to {@link #doBapiUserCreateChange doBapiUserCreateChange()} 
   *                        for USER principals
   * @param  values         Map of attribute values collected in 
   *                        {@link #getCreateValues getCreateValues()} or 
   *                        {@link #getUpdateValues getUpdateValues()}
  */
  private void doDispatchWrite(JCO.Client client, String uniqueName, String type, 
                               boolean updateMode, Map values) throws Exception {
    final String         METHOD       = "doDispatchWrite()";
    // isTransaction is set just before each BAPI that changes data, so the catch block rolls back
    // exactly when such a call was started, and the commit at the end runs only when one was made.
    boolean              isTransaction = false;
    try {
      LogUtil.logEntering(TRC, METHOD, 
        new Object[] {
          client, uniqueName, type, new Boolean(updateMode), 
          (false == TRC.bePath())? null 
                                 : sensitiveMap2s(values)
        });
        
      // For USER only address, company, locale, time zone and reference user keys lead to a BAPI
      // call; other keys such as uniquename cause no backend work here.
      if ("USER".equals(type)) {
        // A BAPI operation is only needed if a user attribute is written.
        if (values.containsKey("salutation") 
          || values.containsKey("title")

          || values.containsKey("firstname") 
          || values.containsKey("lastname") 
          || values.containsKey("email")
          
          || values.containsKey("telephone") 
          || values.containsKey("fax")
          || values.containsKey("locale") 
          || values.containsKey("timezone")

          || values.containsKey("department") 
          || values.containsKey("jobtitle")
          || values.containsKey("company") 
          || values.containsKey("companyid")
          || values.containsKey("referenceuser") ) {
          isTransaction = true;  // Mark this as transacted operation.
          doBapiUserCreateChange(client, uniqueName, updateMode, values);
        }  
      } else if ("UACC".equals(type)) {
        
        // Drop the passwordchangerequired flag where it matches what the
        // password change implies anyway.
        if (values.containsKey("passwordchangerequired")) {
          // Example: j_password without oldpassword and a flag of "true" removes the flag, as does
          // j_password with oldpassword and a flag of "false"; every other combination keeps it,
          // and it is then written through LTIME.
          boolean pwdChangeReqd = "true".equals(values.get("passwordchangerequired"));
          
          boolean pwdInValues = values.containsKey("j_password");
          boolean oldPwdInValues = values.containsKey("oldpassword");
          
          if (pwdInValues && !oldPwdInValues && pwdChangeReqd 
            || pwdInValues && oldPwdInValues && !pwdChangeReqd) {
            values.remove("passwordchangerequired");
          }
        }
        
        // isTransaction is not set for the password change RFC, so a map whose only change is a
        // password with its old value commits nothing here.
        if (values.containsKey("j_password") 
          && values.containsKey("oldpassword")) {
          doSusrUserChangePasswordRfc(client, uniqueName, values);
        }
        
        // BAPI_USER_CHANGE handles validity dates, the password-change flag and a new password
        // given without the old one.
        if (values.containsKey("validfrom") 
          || values.containsKey("validto")
          || values.containsKey("passwordchangerequired")
          || (values.containsKey("j_password") &&
             false == values.containsKey("oldpassword"))) {
          isTransaction = true;  // Mark this as transacted operation BEFORE
                                 // the operation is called.
          doBapiUserCreateChange(client, uniqueName, true, values);
        }
        if (values.containsKey("islocked")) {
          String locked = (String)values.get("islocked");
          if ("true".equals(locked)) {
            // Only administrator locks can be set in the ABAP system.
            String lockReason = (String)values.get("lockreason");
            // Example: lockreason "1" is only logged, while " 2 " after trimming, or no reason at
            // all, locks the user.
            if (null != lockReason && false == LOCKED_ADMIN.equals(lockReason.trim())) {
              CATEGORY.infoT(TRC, METHOD, 
                "The lock type {0} should be set for the backend user {1}. "+
                "This request is ignored because only administrator locks can be "+
                "set for users in the ABAP backend system.", 
                new Object[] {lockReason, uniqueName});
            } else {
              // Perform requested lock on ABAP instance, setting transaction flag BEFORE.
              isTransaction = true; 
              doBapiUserLock(client, uniqueName);
            }
          } else {
            // Reset lock of ABAP instance, setting transaction flag BEFORE.
            isTransaction = true;
            // Any islocked value other than "true", including the empty string of a cleared
            // attribute, unlocks the user.
            doBapiUserUnlock(client, uniqueName);
          }
        }
      } else {
        // Only USER and UACC values can be written; other types fail before any backend call.
        throw new PersistenceException("This datasource cannot store attributes of " 
          + type+ " principals");
      }
        
      // Commit transaction.
      if (false != isTransaction) {
        // Commits once for all BAPI calls made above, so the address and logon changes of one
        // write are committed together.
        doBapiTransactionCommit(client);
      }
    } catch (Exception e) {
      // Roll back the BAPI changes made so far.
      if (false != isTransaction) {
        // The original exception is rethrown after the rollback attempt, because
        // doBapiTransactionRollback only traces its own failures.
        doBapiTransactionRollback(client);
      }
      
      LogUtil.exitMethodWithException(TRC, METHOD, e); throw e;
    } finally {
      LogUtil.logExiting(TRC, METHOD);
    }
  } // end of class ClientProxy


	/**
	 * Fills the requested attributes, choosing backend calls by attribute name: USER address
	 * fields and UACC validity dates need BAPI_USER_GET_DETAIL, UACC lock and password-change
	 * fields need SUSR_LOGIN_CHECK_RFC, and uniquename, userid and j_user are derived from the
	 * unique name. When a backend call ran, the home source also records whether the principal
	 * exists.
	 */
	private void doDispatchRead( ClientProxy client,
								 String uniqueName,
								 String principalType,
								 Vector attributes,
								 Hashtable nameSpaces,
								 IInternalPrincipalDatabag principal )
		throws Exception {
		final String METHOD = "doDispatchRead()";

		try{
			LogUtil.logEntering( TRC,
								 METHOD,
								 new Object[]{ client,
											   uniqueName,
											   principalType,
											   attributes,
											   nameSpaces,
											   principal } );

			// Whether the principal's existence has been determined, and the result
			boolean existenceChecked = false;
			boolean exists = false;

			try{

				// Called with either an explicit attribute list or a namespace table; of the table
				// only the usermanagement namespace is consulted.
				if ( null == attributes) {
					attributes = (Vector)nameSpaces.get( "com.sap.security.core.usermanagement" );
				} // end of if ()

				if ("USER".equals(principalType)) {

					// uniquename needs no backend call, since its value is the ID's name part.
					if ( attributes.contains( "uniquename" )
						 && feelsResponsible( principalType,
											  "com.sap.security.core.usermanagement",
											  "uniquename" ) ){
						principal.addAttributeValue( "com.sap.security.core.usermanagement",
													 "uniquename",
													 uniqueName );
					} // end of if ()

					if ( attributes.contains( "salutation" )
						 || attributes.contains( "title" )
						 || attributes.contains( "firstname" )
						 || attributes.contains( "lastname" )
						 || attributes.contains( "email" )
						 || attributes.contains( "telephone" )
						 || attributes.contains( "fax" )
						 || attributes.contains( "locale" )
						 || attributes.contains( "timezone" )
						 || attributes.contains( "department" )
						 || attributes.contains( "jobtitle" )
						 || attributes.contains( "company" )
						 || attributes.contains( "companyid" )
						 || attributes.contains( "referenceuser" )) {
						// A successful detail read proves existence; a 01/124 message in its
						// RETURN table arrives in the catch below instead.
						doBapiUserGetDetail( client,
											 uniqueName,
											 principalType,
											 principal);
						existenceChecked = true;
						exists = true;
	                } // end of if ()

				} // end of if ()
				else if ("UACC".equals(principalType)) {
					if ( attributes.contains( "userid" )
						 && feelsResponsible( principalType,
											  "com.sap.security.core.usermanagement",
											  "userid" ) ) {
						StringBuffer sb = new StringBuffer();
						// The userid of an account is the ID of the user with the same name, for
						// example name ABC on source R3 gives USER.R3.ABC.
						sb.append( "USER" ).append( "." ).append( getId() ).append( "." ).append( uniqueName );
						principal.addAttributeValue( "com.sap.security.core.usermanagement",
													 "userid",
													 sb.toString() );
					} // end of if ()

					if ( attributes.contains( "j_user" )
						 && feelsResponsible( principalType,
											  "com.sap.security.core.usermanagement",
											  "j_user" ) ) {
						principal.addAttributeValue( "com.sap.security.core.usermanagement",
													 "j_user",
													 uniqueName );
					} // end of if ()

					if ( attributes.contains( "validfrom" )
						 || attributes.contains( "validto" )) {
						doBapiUserGetDetail( client,
											 uniqueName,
											 principalType,
											 principal);
						existenceChecked = true;
						exists = true;
					} // end of if ()
					// doSusrLoginCheckRfc never raises NoSuchPrincipalException itself, so a
					// missing user is detected here only through the detail read; its unexpected
					// exception keys propagate as failures.
					if ( attributes.contains( "passwordchangerequired" )
						 || attributes.contains( "islocked" )
						 || attributes.contains( "lockreason" )) {
						doSusrLoginCheckRfc( client, uniqueName, principal );
						existenceChecked = true;
						exists = true;
					} // end of if ()
				} // end of if ()
				else {
					throw new PersistenceException( "This datasource cannot read "
													+ "attributes of "
													+ principalType
													+ " principals" );
				} // end of else
			} // end of try
			catch ( NoSuchPrincipalException npe ) {
				// A not-found report means existence was determined as false; the method then
				// returns normally and leaves the requested attributes to the caller's empty-fill.
				existenceChecked = true;
				exists = false;
			} // end of catch
			if ( existenceChecked ) {
				// Only the home source may record existence on the databag.
				if ( isHomeForPrincipalDatabag( principal ) ) {
					principal.setExists( exists );
				} // end of if ()
			} // end of if ()
		} // end of try
		catch ( Exception e ){
			LogUtil.exitMethodWithException( TRC, METHOD, e );
			throw e;
		} // end of catch
		finally{
			LogUtil.logExiting( TRC, METHOD, new Object[]{ principal } );
		} // end of finally
	} // end of doDispatchRead()

	private void doReadPersistent( Map databag,
								   String attribute,
								   JCO.Client client )
		throws Exception {

		throw new UnsupportedOperationException( "doReadPersistent is not implemented" );
	} // end of doReadPersistent()


	/**
	 * Calls SUSR_LOGIN_CHECK_RFC, or uses the buffered result for the
	 * user, and fills in "islocked", "lockreason" and
	 * "passwordchangerequired". Values that cannot be determined are
	 * populated empty where needed.
	 *
	 * @param client a <code>ClientProxy</code> value.
	 * @param uniqueName a <code>String</code> value.
	 * @param principal an <code>IInternalPrincipalDatabag</code> value .
	 * @exception Exception if an error occurs
	 */
	private void doSusrLoginCheckRfc( ClientProxy client,
									  String uniqueName,
									  IInternalPrincipalDatabag principal)
		throws Exception {
		final String METHOD = "doSusrLoginCheckRfc()";

		try{
			LogUtil.logEntering( TRC,
								 METHOD,
								 new Object[]{ client, uniqueName, principal } );

			String rfcFunc = "SUSR_LOGIN_CHECK_RFC";

			// Local holder for one login check outcome; instances are stored in
			// _susrLoginCheckRfcCache and cast back on a hit, which works because it is the same
			// class on every call.
			final class LoginCheckInfo {
				/** "false"/"true" */
				public String isLocked;
				/** LOCKED_NO etc */
				public String lockReason;
				/** "false"/"true" */
				public String isPwdChangeReq;
			} // end of class LoginCheckInfo


			String isLocked;
			String lockReason;
			String isPwChangeReq;


			// A cache hit skips the RFC entirely; a miss calls it with only the user name, so the
			// outcome comes solely from the exception key.
			LoginCheckInfo info = (LoginCheckInfo)_susrLoginCheckRfcCache.get( uniqueName );

			if ( null == info ){
				try {
					JCO.Function checkLogin = _repository.getFunctionTemplate( rfcFunc ).getFunction();
					((JCO.Record)checkLogin.getImportParameterList()).setValue( uniqueName,
																				"BNAME" );
					// The flag changes which exception keys the backend raises, as in
					// checkCredentials.
					if ( _newLockAndOutOfValidityBehavior ) {
						((JCO.Record)checkLogin.getImportParameterList()).setValue( (byte)0x01,
																				   "USE_NEW_EXCEPTION" );
					} // end of if ()
					// Returning normally means not locked, reason 0 and no password change
					// required.
					client.execute( checkLogin );
					Util.logFunction( METHOD, checkLogin );
					isLocked = "false";
					lockReason = LOCKED_NO;
					isPwChangeReq = "false";
				} // end of try
				catch ( JCO.AbapException ae ) {
					// Outcomes by key: USER_LOCKED gives locked with reason 2,
					// PASSWORD_ATTEMPTS_LIMITED locked with reason 1, PASSWORD_EXPIRED not locked
					// with a change required, USER_NOT_ACTIVE not locked with the change flag
					// unknown, NO_CHECK_FOR_THIS_USER everything unknown; null marks unknown.
					final String key = ((JCO.Exception)ae).getKey();
					if ( "USER_LOCKED".equals( key ) ) {
						isLocked = "true";
						lockReason = LOCKED_ADMIN;
						isPwChangeReq = null;
						TRC.debugT( METHOD,
									  "User "
									  + principal.getUniqueID()
									  + " locked by admin. Cannot determine password "
									  + "change requirement." );
					} // end of if ()
					else if ( "PASSWORD_ATTEMPTS_LIMITED".equals( key ) ) {
						isLocked = "true";
						lockReason = LOCKED_AUTO;
						isPwChangeReq = null;
						TRC.debugT( METHOD,
									  "User "
									  + principal.getUniqueID()
									  + " locked by password attempts. Cannot determine password "
									  + "change requirement." );
					} // end of if ()
					else if ( "NO_CHECK_FOR_THIS_USER".equals( key ) ) {
						isLocked = null;
						lockReason = null;
						isPwChangeReq = null;
						TRC.debugT( METHOD,
										"Exception NO_CHECK_FOR_THIS_USER for user "
									  + principal.getUniqueID()
									  + ". Lock state and password change requirement "
									  + "cannot be determined" );
					} // end of else if ()
					else if ( "PASSWORD_EXPIRED".equals( key ) ) {
						isLocked = "false";
						lockReason = LOCKED_NO;
						isPwChangeReq = "true";
					} // end of if ()
					else if ( "USER_NOT_ACTIVE".equals( key ) ) {
						isLocked = "false";
						lockReason = LOCKED_NO;
						isPwChangeReq = null;
						TRC.infoT( METHOD,
									 "Cannot determine password change requirement for user "
									 + principal.getUniqueID()
									 + " because user not in validity range" );
					} // end of if ()
					else {
						// Other keys propagate and nothing is cached, so the next read calls the
						// RFC again.
						throw ae;
					} // end of if ()
				} // end of catch

				info = new LoginCheckInfo();
				info.isLocked = isLocked;
				info.lockReason = lockReason;
				info.isPwdChangeReq = isPwChangeReq;

				// Outcomes with unknown parts are cached too, so they are reused like complete
				// ones.
				_susrLoginCheckRfcCache.put( uniqueName, info );

			} // end of if ()
			else{
				TRC.pathT( METHOD, "Using buffered data" );
				isLocked = info.isLocked;
				lockReason = info.lockReason;
				isPwChangeReq = info.isPwdChangeReq;
			} // end of else

			// Each value is set only if this source is responsible for it on UACC principals;
			// unknown values become empty vectors instead of being added.
			if (feelsResponsible("UACC",
								 "com.sap.security.core.usermanagement",
								 "islocked")) {
				if(isLocked != null) {
					principal.addAttributeValue("com.sap.security.core.usermanagement",
												"islocked",
												isLocked);
				} // end of if ()
				else{
					Util.populateEmptyIfNeeded( principal, "islocked" );
				} // end of if ()
			} // end of if ()

			if ( feelsResponsible("UACC",
								  "com.sap.security.core.usermanagement",
								  "lockreason") ) {
				if ( lockReason != null) {
					principal.addAttributeValue( "com.sap.security.core.usermanagement",
												 "lockreason",
												 lockReason );
				} // end of if ()
				else{
					Util.populateEmptyIfNeeded( principal, "lockreason" );
				} // end of if ()
			} // end of if ()

			if ( feelsResponsible( "UACC",
								   "com.sap.security.core.usermanagement",
								   "passwordchangerequired" ) ) {
				if ( isPwChangeReq != null ) {
					principal.addAttributeValue( "com.sap.security.core.usermanagement",
												 "passwordchangerequired",
												 isPwChangeReq );
				} // end of if ()
				else{
					Util.populateEmptyIfNeeded( principal, "passwordchangerequired" );
				} // end of if ()
			} // end of if ()
		} // end of try
		catch (Exception e) {
			LogUtil.exitMethodWithException( TRC, METHOD, e );
			throw e;
		} // end of catch
		finally{
			LogUtil.logExiting( TRC, METHOD, new Object[]{ principal } );
		} // end of finally

	} // end of doSusrLoginCheckRfc()


	/**
	 * Set a new password for the user specified by its id.
	 *
	 * @exception Exception, if an error occurs
	 */
	private void doSusrUserChangePasswordRfc( JCO.Client client,
											  String uniqueName,
											  Map databag)
		throws Exception {
		final String METHOD = "doSusrUserChangePasswordRfc()";

		try{
			// The map is traced only through sensitiveMap2s, which masks both passwords.
			LogUtil.logEntering( TRC,
								 METHOD,
								 new Object[]{
									 client,
									 uniqueName,
									 ((LogController)TRC).bePath()
									 ? sensitiveMap2s( databag )
									 : null } );

			// Drop buffered data for this user
			WeakLRUHashMap.clearAllInstances( uniqueName );

			// Both oldpassword and j_password must be keys of the map; the old one goes to
			// PASSWORD and the new one to NEW_PASSWORD for user BNAME.
			final String rfcFunc = "SUSR_USER_CHANGE_PASSWORD_RFC";
			JCO.Function changepassword = _repository
				.getFunctionTemplate( rfcFunc )
				.getFunction();

			JCO.ParameterList imports = changepassword.getImportParameterList();
			((JCO.Record)imports).setValue( uniqueName, "BNAME" );

			String oldPassword;
			if ( databag.containsKey( "oldpassword" ) ) {
				oldPassword = (String)databag.get( "oldpassword" );
			} // end of if ()
			else{
				throw new PersistenceException( "Missing required attribute \"oldpassword\"" );
			} // end of if ()
			((JCO.Record)imports).setValue( oldPassword, "PASSWORD" );

			String newPassword;
			if ( databag.containsKey( "j_password" ) ) {
				newPassword = (String)databag.get( "j_password" );
			} // end of if ()
			else{
				throw new PersistenceException( "Missing required attribute \"j_password\"" );
			} // end of else

			((JCO.Record)imports).setValue( newPassword, "NEW_PASSWORD" );

			// Unlike the BAPI calls, no return table is checked; failures arrive only as
			// exceptions from execute.
			client.execute( changepassword );

			Util.logFunction( METHOD, changepassword );

		} // end of try
		catch ( Exception e ){
			LogUtil.exitMethodWithException( TRC, METHOD, e );
			throw e;
		} // end of catch
		finally{

			LogUtil.logExiting( TRC, METHOD );

		} // end of finally

	} // end of doSusrUserChangePasswordRfc()


	/**
	 * Creates or changes the backend user using BAPI calls.
	 * @param client a <code>JCO.Client</code> value
	 * @param updateMode a <code>boolean</code> value
	 * @param databag a <code>Map</code> value
	 * @exception Exception if an error occurs
	 */
	private void doBapiUserCreateChange( JCO.Client client,
										 String uniqueName,
										 boolean updateMode,
										 Map databag)
		throws Exception {
		final String METHOD = "doBapiUserCreateChange()";

		try{
			LogUtil.logEntering( TRC,
								 METHOD,
								 new Object[]{
									 client,
									 uniqueName,
									 new Boolean( updateMode ),
									 ((LogController)TRC).bePath()
									 ? sensitiveMap2s( databag )
									 : null } );

			// Drop buffered data for this user
			WeakLRUHashMap.clearAllInstances( uniqueName );

			// updateMode picks BAPI_USER_CHANGE, where each written field is also flagged with X
			// in the matching X structure, or BAPI_USER_CREATE1, for which null is passed in place
			// of those structures.
			final String rfcFunc;
			if ( updateMode ) {
				rfcFunc = "BAPI_USER_CHANGE";
			} // end of if ()
			else {
				rfcFunc = "BAPI_USER_CREATE1";
			} // end of else

			// A fresh function object is taken from the template on each call.
			JCO.Function changeuser = _repository.getFunctionTemplate( rfcFunc ).getFunction();
			JCO.ParameterList imports = changeuser.getImportParameterList();
			((JCO.Record)imports).setValue( Util.charWiseUpperCase( uniqueName ),
										  "USERNAME" );

			setBapiLogonData( ((JCO.Record)imports).getStructure( "LOGONDATA" ),
							  ( updateMode
								? ((JCO.Record)imports).getStructure( "LOGONDATAX" )
								: null ),
							  databag );

			// On creation without a j_password key, CODVN is set to X, which creates the user with
			// its password disabled as the creation trace message says.
			if ( !updateMode  &&  !databag.containsKey( "j_password" ) ){
				((JCO.Record)((JCO.Record)imports).getStructure( "LOGONDATA" )).setValue( "X", "CODVN" );
			} // end of if ()

			setBapiAddress( ((JCO.Record)imports).getStructure( "ADDRESS" ),
							( updateMode
							  ? ((JCO.Record)imports).getStructure( "ADDRESSX" )
							  : null ),
							databag );

			// Only company is transferred, into the COMPANY structure.
			if (databag.containsKey("company")) {
				String company = (String)databag.get("company");

				if ( updateMode ) {
					((JCO.Record)((JCO.Record)imports).getStructure( "COMPANYX" )).setValue( "X", "COMPANY" );
				} // end of if ()

				((JCO.Record)((JCO.Record)imports).getStructure( "COMPANY" )).setValue( company,
																						"COMPANY" );
			} // end of if ()

			// A password is written here only when no oldpassword accompanies it; otherwise
			// doSusrUserChangePasswordRfc has already set it.
			if ( databag.containsKey( "j_password" ) ) {
				if (false == databag.containsKey( "oldpassword" )){
					String password = (String)databag.get("j_password");
					((JCO.Record)((JCO.Record)imports).getStructure( "PASSWORD" )).setValue( password,
																							"BAPIPWD" );

					if ( updateMode ) {
						((JCO.Record)((JCO.Record)imports).getStructure( "PASSWORDX" )).setValue( "X", "BAPIPWD" );
					} // end of if ()
				} // end of if ()
			} // end of if ()

			if ( databag.containsKey( "referenceuser" ) ) {
				String referenceuser = (String)databag.get("referenceuser");

				// After toCanonicalForm a cleared reference user arrives as an empty string rather
				// than null and is written that way.
				if ( null != referenceuser ){
					referenceuser = Util.charWiseUpperCase( referenceuser );
				} // end of if ()

				((JCO.Record)((JCO.Record)imports).getStructure( "REF_USER" )).setValue( referenceuser,
																						 "REF_USER" );

				if ( updateMode ) {
					((JCO.Record)((JCO.Record)imports).getStructure( "REF_USERX" )).setValue( "X", "REF_USER" );
				} // end of if ()

			} // end of if ()

			// De-activate all table parameters but the
			// RETURN/BAPIRET2 that is automatically returned and
			// contains information about the status of the operation.

			JCO.ParameterList tables = changeuser.getTableParameterList();

			// All table parameters are switched off and RETURN switched back on, so only the
			// status messages are transferred and checked.
			for ( int i = 0, fieldCnt = ((JCO.MetaData)tables).getFieldCount();
				  i < fieldCnt;
				  ++i ){
				tables.setActive( false, i );
			} // end of for ()

			tables.setActive( true, "RETURN" );

			client.execute( changeuser );

			Util.logFunction( METHOD, changeuser );

			JCO.Table tabReturn = ((JCO.Record)tables).getTable( "RETURN" );

			// Throws on the first error, or on a 01/124 message, so doDispatchWrite can roll back.
			handleBapiRet2Table( METHOD, rfcFunc, tabReturn );
		} // end of try
		catch ( Exception e ){
			LogUtil.exitMethodWithException( TRC, METHOD, e );
			throw e;
		} // end of catch
		finally{

			LogUtil.logExiting( TRC, METHOD );

		} // end of finally

	}


  /**
   * Reads the user details via BAPI_USER_GET_DETAIL (buffered) and fills
   * the attributes of the principal for the given type.
   * @param client The client proxy used for BAPI execution.
   * @param uniqueName The unique name to read data for 
   * @param type The principal type (UACC or USER); defines 
   *             which attributes are filled. 
   * @param principal The principal databag that receives the attribute values.
   */
  private void doBapiUserGetDetail(ClientProxy client, 
                                   String uniqueName,
                                   String type,
                                   IInternalPrincipalDatabag principal) 
    throws Exception {

    final String METHOD = "doBapiUserGetDetail()";
    
    try {
      LogUtil.logEntering(TRC, 
                          METHOD, 
                          new Object [] {client, uniqueName, type, principal});
      
      final String rfcFunc = "BAPI_USER_GET_DETAIL";

      // The cached object is the executed function; a hit reuses its export values without a call.
      JCO.Function getdetail = (JCO.Function)_bapiUserGetDetailCache.get(uniqueName);
      
      if (getdetail == null) {
        getdetail = _repository.getFunctionTemplate(rfcFunc).getFunction();
        //call bapi
        ((JCO.Record)getdetail.getImportParameterList()).setValue(uniqueName, "USERNAME");
        
        // only the RETURN table is needed
        JCO.ParameterList tables = getdetail.getTableParameterList();
        // Among the tables only RETURN is needed; address, company, logon and reference data come
        // from export structures.
        int fieldCnt = ((JCO.MetaData)tables).getFieldCount();
        for (int i = 0; i < fieldCnt; i++) {
          tables.setActive(false, i);
        }
        tables.setActive(true, "RETURN");        
        
        client.execute(getdetail);
        
        // log function call
        Util.logFunction(METHOD, getdetail);
        
        // Cached before RETURN is checked, so a not-found or error result is buffered too and
        // thrown again by handleBapiRet2Table on each hit while the entry is held.
        _bapiUserGetDetailCache.put(uniqueName, getdetail);
      }
      else {
        TRC.pathT(METHOD, "Using buffered data");
      }
      
      JCO.ParameterList exports = getdetail.getExportParameterList();
      JCO.Structure expAddress = ((JCO.Record)exports).getStructure("ADDRESS");
      JCO.Structure expCompany = ((JCO.Record)exports).getStructure("COMPANY");
      JCO.Structure expLogonData = ((JCO.Record)exports).getStructure("LOGONDATA");
      JCO.Structure expRefUser = ((JCO.Record)exports).getStructure("REF_USER");
      
      JCO.ParameterList tables = getdetail.getTableParameterList();
      JCO.Table tabReturn = ((JCO.Record)tables).getTable("RETURN");
      
      // handle error codes from bapi function call
      handleBapiRet2Table(METHOD, 
                          "BAPI_USER_GET_DETAIL", 
                          tabReturn);
      
      // Each attribute is filled only if this source is responsible for it; an empty backend field
      // becomes an empty vector rather than an empty string value.
      if ("USER".equals(type)) {
        if (this.feelsResponsible(type, 
                                  "com.sap.security.core.usermanagement", 
                                  "company")) {
          // company and companyid are both read from the same COMPANY field.
          String company = ((JCO.Record)expCompany).getString("COMPANY");
          if ("".equals(company) == false)
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                        "company", 
                                        company);
          else 
            Util.populateEmptyIfNeeded(principal,
                                              "company");
        }
          
        if (this.feelsResponsible(type, 
                                  "com.sap.security.core.usermanagement", 
                                  "companyid")) {
          String companyId = ((JCO.Record)expCompany).getString("COMPANY");
          if ("".equals(companyId) == false)
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                        "companyid", 
                                        companyId);
          else 
            Util.populateEmptyIfNeeded(principal,
                                              "companyid");
        }
            
        if (this.feelsResponsible(type, 
                                  "com.sap.security.core.usermanagement", 
                                  "title")) {
          String title = ((JCO.Record)expAddress).getString("TITLE_ACA1");
          if ("".equals(title) == false)
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                        "title", 
                                        title);
          else 
            Util.populateEmptyIfNeeded(principal, "title"); 
        }            
            
        if (this.feelsResponsible(type,
                                  "com.sap.security.core.usermanagement", 
                                  "salutation")) {
          String salutation = ((JCO.Record)expAddress).getString("TITLE_P");
          if ("".equals(salutation) == false)
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                        "salutation", 
                                        salutation);
          else 
            Util.populateEmptyIfNeeded(principal, "salutation");
        }            
            
        if (this.feelsResponsible(type, 
                                  "com.sap.security.core.usermanagement", 
                                  "firstname")) {
          String firstName = ((JCO.Record)expAddress).getString("FIRSTNAME");
          if ("".equals(firstName) == false)
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                        "firstname", 
                                        firstName);
          else 
            Util.populateEmptyIfNeeded(principal, "firstname");
        }
            
        if (this.feelsResponsible(type, 
                                  "com.sap.security.core.usermanagement", 
                                  "lastname")) {
          String lastName = ((JCO.Record)expAddress).getString("LASTNAME");
          if ("".equals(lastName) == false)
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                        "lastname", 
                                        lastName);
          else 
            Util.populateEmptyIfNeeded(principal, "lastname");
        }            
            
        if (this.feelsResponsible(type, 
                                  "com.sap.security.core.usermanagement", 
                                  "department")) {
          String department = ((JCO.Record)expAddress).getString("DEPARTMENT");
          if ("".equals(department) == false)
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                        "department", 
                                        department);
          else 
            Util.populateEmptyIfNeeded(principal, "department");
        }            
            
        if (this.feelsResponsible(type, 
                                  "com.sap.security.core.usermanagement", 
                                  "jobtitle")) {
          String jobTitle = ((JCO.Record)expAddress).getString("FUNCTION");
          if ("".equals(jobTitle) == false)
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                        "jobtitle", 
                                        jobTitle);
          else 
            Util.populateEmptyIfNeeded(principal, "jobtitle");
        }            
            
        if (this.feelsResponsible(type, 
                                  "com.sap.security.core.usermanagement", 
                                  "telephone")) {
          String number = ((JCO.Record)expAddress).getString("TEL1_NUMBR");
          String extension = ((JCO.Record)expAddress).getString("TEL1_EXT");                        
          // Number and extension are joined with '-', so 555 and 12 give 555-12; only when both
          // are empty does the attribute become an empty vector.
          if ((number.equals("")==false) || (extension.equals("")==false)) {
            StringBuffer telephone = new StringBuffer(number.length()+
                                                      1+ 
                                                      extension.length());
            telephone.append(number).append('-').append(extension);
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                          "telephone", 
                                          telephone.toString());                  
          }
          else
            Util.populateEmptyIfNeeded(principal, "telephone");
        }
            
        if (this.feelsResponsible(type, 
                                  "com.sap.security.core.usermanagement", 
                                  "fax")) {
          String number =((JCO.Record)expAddress).getString("FAX_NUMBER");
          String extension = ((JCO.Record)expAddress).getString("FAX_EXTENS");
          if ((number.equals("")==false) || (extension.equals("")==false)) {
            StringBuffer fax = new StringBuffer(number.length()+
                                                1+ 
                                                extension.length());
            fax.append(number).append('-').append(extension);
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                        "fax", 
                                        fax.toString());
          }
          else
            Util.populateEmptyIfNeeded(principal, "fax");
        }
            
        if (this.feelsResponsible(type, 
                                  "com.sap.security.core.usermanagement", 
                                  "email")) {
          String email =((JCO.Record)expAddress).getString("E_MAIL");
          if ("".equals(email) == false)
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                        "email", 
                                        email);
          else
            Util.populateEmptyIfNeeded(principal, "email");
        }
          
        if (this.feelsResponsible(type, 
                                  "com.sap.security.core.usermanagement", 
                                  "locale")) {
          String language =((JCO.Record)expAddress).getString("LANGUP_ISO");
          String country =((JCO.Record)expAddress).getString("NAMCOUNTRY");
          // Example: LANGUP_ISO EN and NAMCOUNTRY us give en_US; a country without language gives
          // _US.
          StringBuffer locale = new StringBuffer(5);
          if ("".equals(language) == false) 
            locale.append(language.toLowerCase());
          if ("".equals(country) == false) 
            locale.append('_').append(country.toUpperCase());
          if (locale.length() > 0)
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                        "locale", 
                                        locale.toString());
          else
            Util.populateEmptyIfNeeded(principal, "locale");
        }
          
        if (this.feelsResponsible(type, 
                                  "com.sap.security.core.usermanagement", 
                                  "timezone")) {
          String sapTimeZone = ((JCO.Record)expLogonData).getString("TZONE");
          if ("".equals(sapTimeZone) == false) {
            // A backend zone with no Java mapping fails the whole read instead of leaving timezone
            // empty.
            String javaTimeZone = (String)HASH_SAP_TZ.get(sapTimeZone);
            if (null == javaTimeZone)
              throw new PersistenceException("No Java timezone mapped to SAP timezone \""+sapTimeZone+"\"");
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                        "timezone", 
                                        javaTimeZone);
          }
          else
            Util.populateEmptyIfNeeded(principal, "timezone");
        }
          
        if (this.feelsResponsible(type, 
                                  "com.sap.security.core.usermanagement", 
                                  "referenceuser")) {
          String referenceUser = ((JCO.Record)expRefUser).getString("REF_USER");
          if ("".equals(referenceUser) == false)
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                        "referenceuser", 
                                        referenceUser);
          else
            Util.populateEmptyIfNeeded(principal, "referenceuser");
        }
        
      } // eof if (type = "USER")
      else if ("UACC".equals(type)) {
        // date values are stored as milliseconds
        if (this.feelsResponsible(type, 
                                  "com.sap.security.core.usermanagement", 
                                  "validfrom")) {
          // Dates are stored as milliseconds since the epoch in decimal text, the same form
          // setBapiLogonData parses when writing.
          Date validFrom = ((JCO.Record)expLogonData).getDate("GLTGV");
          if (null != validFrom)
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                        "validfrom", 
                                        Long.toString(validFrom.getTime()));
          else
            Util.populateEmptyIfNeeded(principal, "validfrom");
        }
            
        if (this.feelsResponsible(type, 
                                  "com.sap.security.core.usermanagement", 
                                  "validto")) {
          Date validTo = ((JCO.Record)expLogonData).getDate("GLTGB");
          if (null != validTo)
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                        "validto", 
                                        Long.toString(validTo.getTime()));
          else
            Util.populateEmptyIfNeeded(principal, "validto");
        }
      } // eof if (type = "UACC")
      else {
        throw new PersistenceException("Unsupported principal type: "+type);
      }
    }
    catch (Exception e) {
      LogUtil.exitMethodWithException(TRC, METHOD, e);
      // rethrow for handling
      throw e;
    }
    finally {
      LogUtil.logExiting(TRC, 
                         METHOD, 
                         new Object [] {principal});
    }
  }  


  /**
   * Locks the user via BAPI_USER_LOCK.
   */
  private void doBapiUserLock(JCO.Client client, String uniqueName) throws Exception {

    final String METHOD = "doBapiUserLock()";
    
    try {
      LogUtil.logEntering(TRC, 
                          METHOD, 
                          new Object [] {client, uniqueName});
      
      // Buffered entries for this name are dropped before the change so later reads go to the
      // backend.
      WeakLRUHashMap.clearAllInstances(uniqueName);      
      
      final String rfcFunc = "BAPI_USER_LOCK";

      JCO.Function lockuser = _repository.getFunctionTemplate(rfcFunc).getFunction();

      ((JCO.Record)lockuser.getImportParameterList()).setValue(uniqueName, "USERNAME");
      
      // No commit here; doDispatchWrite set isTransaction before calling this and commits
      // afterwards.
      client.execute(lockuser);
      
      JCO.Table tabReturn = ((JCO.Record)lockuser.getTableParameterList()).getTable("RETURN");
      
      // handle error codes from bapi function call
      handleBapiRet2Table(METHOD, 
                          "BAPI_USER_LOCK", 
                          tabReturn);
    }
    catch (Exception e) {
      LogUtil.exitMethodWithException(TRC, METHOD, e);
      // rethrow for handling
      throw e;
    }
    finally {
      LogUtil.logExiting(TRC, METHOD);
    }
  }  


  /**
   * Unlocks the user via BAPI_USER_UNLOCK.
   */
  private void doBapiUserUnlock(JCO.Client client, String uniqueName) throws Exception {

    final String METHOD = "doBapiUserUnlock()";
    
    try {
      LogUtil.logEntering(TRC, 
                          METHOD, 
                          new Object [] {client, uniqueName});
      
      // Same cache clearing as for locking, before the backend change.
      WeakLRUHashMap.clearAllInstances(uniqueName);            
      
      final String rfcFunc = "BAPI_USER_UNLOCK";

      JCO.Function unlockuser = _repository.getFunctionTemplate(rfcFunc).getFunction();

      ((JCO.Record)unlockuser.getImportParameterList()).setValue(uniqueName, "USERNAME");
      
      client.execute(unlockuser);
      
      // log function call
      Util.logFunction(METHOD, unlockuser);
      
      JCO.Table tabReturn = ((JCO.Record)unlockuser.getTableParameterList()).getTable("RETURN");
      
      // handle error codes from bapi function call
      handleBapiRet2Table(METHOD, 
                          "BAPI_USER_UNLOCK", 
                          tabReturn);
    }
    catch (Exception e) {
      LogUtil.exitMethodWithException(TRC, METHOD, e);
      // rethrow for handling
      throw e;
    }
    finally {
      LogUtil.logExiting(TRC, METHOD);
    }
  }
  

  /**
   * Deletes the user via BAPI_USER_DELETE.
   */
  private void doBapiUserDelete(JCO.Client client, String uniqueName) throws Exception {

    final String METHOD = "doBapiUserDelete()";
    
    try {
      LogUtil.logEntering(TRC, 
                          METHOD, 
                          new Object [] {client, uniqueName});
      
      // Buffered entries for the name are dropped before the user is deleted.
      WeakLRUHashMap.clearAllInstances(uniqueName);            
      
      final String rfcFunc = "BAPI_USER_DELETE";

      JCO.Function delete = _repository.getFunctionTemplate(rfcFunc).getFunction();

      ((JCO.Record)delete.getImportParameterList()).setValue(uniqueName, "USERNAME");
      
      client.execute(delete);
      
      JCO.Table tabReturn = ((JCO.Record)delete.getTableParameterList()).getTable("RETURN");
      
      // handle error codes from bapi function call
      handleBapiRet2Table(METHOD, 
                          "BAPI_USER_DELETE", 
                          tabReturn);
    }
    catch (Exception e) {
      LogUtil.exitMethodWithException(TRC, METHOD, e);
      // rethrow for handling
      throw e;
    }
    finally {
      LogUtil.logExiting(TRC, METHOD);
    }
  }  


  /**
   * Checks via BAPI_USER_EXISTENCE_CHECK (buffered) whether the user exists.
   * @param client    The client proxy used for BAPI execution.
   * @param uniqueName The unique name to check for.
   */
  private boolean doBapiUserExistenceCheck(ClientProxy client, 
                                           String uniqueName) throws Exception {

    final String METHOD = "doBapiUserExistenceCheck()";
    
    Boolean exists = null, existsObject = null;
    try {
      LogUtil.logEntering(TRC, 
                          METHOD, 
                          new Object [] {client, uniqueName});

      final String rfcFunc = "BAPI_USER_EXISTENCE_CHECK";

      // Existence is true only when RETURN carries message class 01 with number 088; any other
      // message, including an error, counts as not existing and is cached the same way.
      existsObject = (Boolean)_bapiUserExistenceCheckCache.get(uniqueName);
      
      if (existsObject == null) {
        JCO.Function existencecheck = _repository.getFunctionTemplate(rfcFunc).getFunction();
        
        // call bapi
        ((JCO.Record)existencecheck.getImportParameterList()).setValue(uniqueName, 
                                                                   "USERNAME");
        client.execute(existencecheck);
        JCO.Structure structReturn = ((JCO.Record)existencecheck.getExportParameterList()).getStructure("RETURN");
        // message 01/088 reports an existing user
        existsObject =new Boolean("01".equals(((JCO.Record)structReturn).getString("ID")) 
                       && "088".equals(((JCO.Record)structReturn).getString("NUMBER")));
     
        _bapiUserExistenceCheckCache.put(uniqueName, existsObject);
      }
      else {
        TRC.pathT(METHOD, "Using buffered data");
      }
      // The cached Boolean is unwrapped and wrapped again; the returned value is the cached one.
      exists = existsObject.booleanValue();
      
      return exists.booleanValue();
    }
    catch (Exception e) {
      LogUtil.exitMethodWithException(TRC, METHOD, e);
      // rethrow for handling
      throw e;
    }
    finally {
      LogUtil.logExiting(TRC, 
                         METHOD, 
                         existsObject);
    }
  }  


  /**
   * Commits the transaction via BAPI_TRANSACTION_COMMIT.
   */
  private void doBapiTransactionCommit(JCO.Client client) throws Exception {

    final String METHOD = "doBapiTransactionCommit()";
    
    try {
      LogUtil.logEntering(TRC, METHOD, new Object [] {client});
      
      final String rfcFunc = "BAPI_TRANSACTION_COMMIT";

      // WAIT is set to X on the commit call; an error in its RETURN structure throws, which
      // doDispatchWrite answers with a rollback.
      JCO.Function commit = _repository.getFunctionTemplate(rfcFunc).getFunction();
      
      // call BAPI_TRANSACTION_COMMIT
      ((JCO.Record)commit.getImportParameterList()).setValue("X", "WAIT");
      client.execute(commit);
      
      // log function call
      Util.logFunction(METHOD, commit);
      
      JCO.ParameterList exports = commit.getExportParameterList();
      // handle any errors returned
      handleBapiRet2Struct(METHOD, 
                           "BAPI_TRANSACTION_COMMIT", 
                           ((JCO.Record)exports).getStructure("RETURN"));
    }
    catch (Exception e) {
      LogUtil.exitMethodWithException(TRC, METHOD, e);
      // rethrow for handling
      throw e;
    }
    finally {
      LogUtil.logExiting(TRC, METHOD);
    }
  }  


  /**
   * Rolls back the transaction via BAPI_TRANSACTION_ROLLBACK.
   */
  private void doBapiTransactionRollback(JCO.Client client) throws Exception {

    final String METHOD = "doBapiTransactionRollback()";
    
    try {
      LogUtil.logEntering(TRC, METHOD, new Object [] {client});
      
      final String rfcFunc = "BAPI_TRANSACTION_ROLLBACK";

      // A null client, or any failure of the rollback call or its RETURN check, is only traced, so
      // the caller's original exception is not replaced.
      if (client != null) {
        try {
          JCO.Function rollback = _repository.getFunctionTemplate(rfcFunc).getFunction();
          
          // call BAPI_TRANSACTION_ROLLBACK
          // !!! ingnore any errors while rolling back !!!
          client.execute(rollback);
          
          // log function call
          Util.logFunction(METHOD, rollback);          
          
          JCO.ParameterList exports = rollback.getExportParameterList();
          // handle any errors
          handleBapiRet2Struct(METHOD, 
                               "BAPI_TRANSACTION_ROLLBACK", 
                               ((JCO.Record)exports).getStructure("RETURN"));
        }
        catch (Exception e) {
          TRC.errorT(METHOD,
                      "Caught Exception: "+LogUtil.getStackTrace(e));
        }
      }
    }
    catch (Exception e) {
      LogUtil.exitMethodWithException(TRC, METHOD, e);
      // rethrow for handling
      throw e;
    }
    finally {
      LogUtil.logExiting(TRC, METHOD);
    }
  }



	//////////////////////////////////////////////////////////////////////////
	// private stuff
	
	
	private void setBapiAddress(final JCO.Structure bapiaddr3, final JCO.Structure bapiaddr3x, final Map databag) throws Exception 
	{
		// Copies only keys present in the map, so a change touches just those fields; a present
		// key with an empty value writes an empty field and, in change mode, is flagged with X in
		// ADDRESSX.
		final String METHOD = "setBapiAddress()";

		try
		{

			LogUtil.logEntering(TRC, METHOD, new Object[]{ bapiaddr3, bapiaddr3x, TRC.bePath() ? sensitiveMap2s(databag) : null });

			// title 
			if (databag.containsKey("salutation")) 
			{
				if (bapiaddr3x != null) bapiaddr3x.setValue("X", "TITLE_P");
				bapiaddr3.setValue(databag.get("salutation"), "TITLE_P");
			}

			// academic title
			if (databag.containsKey("title")) 
			{
				if (bapiaddr3x != null) bapiaddr3x.setValue("X", "TITLE_ACA1");
				bapiaddr3.setValue(databag.get("title"), "TITLE_ACA1");
			}

			// job title -> FUNCTION
			if (databag.containsKey("jobtitle")) 
			{
				if (bapiaddr3x != null) bapiaddr3x.setValue("X", "FUNCTION");
				bapiaddr3.setValue(databag.get("jobtitle"), "FUNCTION");
			}

			// department
			if (databag.containsKey("department")) 
			{
				if (bapiaddr3x != null) bapiaddr3x.setValue("X", "DEPARTMENT");
				bapiaddr3.setValue(databag.get("department"), "DEPARTMENT");
			}
      
			// firstname 
			if (databag.containsKey("firstname")) 
			{
				if (bapiaddr3x != null) bapiaddr3x.setValue("X", "FIRSTNAME");
				bapiaddr3.setValue(databag.get("firstname"), "FIRSTNAME");
			}

			// lastname 
			if (databag.containsKey("lastname")) 
			{
				if (bapiaddr3x != null) bapiaddr3x.setValue("X", "LASTNAME");
				bapiaddr3.setValue(databag.get("lastname"), "LASTNAME");
			}

			// telephone
			if (databag.containsKey("telephone")) 
			{
				// Example: 555-1234 splits into 555 and 1234; a value without any delimiter goes
				// wholly into the number field with an empty extension.
				final String[] numberextension = Util.getPhoneNumberParts((String)databag.get("telephone"));

				if (bapiaddr3x != null)
				{
					bapiaddr3x.setValue("X", "TEL1_NUMBR");
					bapiaddr3x.setValue("X", "TEL1_EXT");
				}

				bapiaddr3.setValue(numberextension[0], "TEL1_NUMBR");
				bapiaddr3.setValue(numberextension[1], "TEL1_EXT");
			}

			// fax 
			if (databag.containsKey("fax")) 
			{
				final String[] numberextension = Util.getPhoneNumberParts((String)databag.get("fax"));

				if (bapiaddr3x != null)
				{
					bapiaddr3x.setValue("X", "FAX_NUMBER");
					bapiaddr3x.setValue("X", "FAX_EXTENS");
				}

				bapiaddr3.setValue(numberextension[0], "FAX_NUMBER");
				bapiaddr3.setValue(numberextension[1], "FAX_EXTENS");
			}

			// email
			if (databag.containsKey("email")) 
			{
				if (bapiaddr3x != null) bapiaddr3x.setValue("X", "E_MAIL");
				bapiaddr3.setValue(databag.get("email"), "E_MAIL");
			}

			// locale
			if (databag.containsKey("locale"))  
			{
				if (bapiaddr3x != null) 
				{
					bapiaddr3x.setValue("X", "LANGUP_ISO"); 
					bapiaddr3x.setValue("X", "LANGU_P");
					bapiaddr3x.setValue("X", "NAMCOUNTRY");
				}

				// Example: en_US writes LANGUP_ISO EN and NAMCOUNTRY US; de writes DE and an empty
				// country.
				final String[] localeParts = Util.getLocaleParts((String)databag.get("locale"));
				bapiaddr3.setValue(localeParts[0].toUpperCase(), "LANGUP_ISO");
				bapiaddr3.setValue(localeParts[1], "NAMCOUNTRY");
			}

		}
		catch (final Exception e)
		{
			LogUtil.exitMethodWithException(TRC, METHOD, e);
			throw e;
		}
		finally
		{
			LogUtil.logExiting(TRC, METHOD);
		}

	}


	private void setBapiLogonData(final JCO.Structure bapilogond, final JCO.Structure bapilogonx, final Map databag) throws Exception
	{		
		final String METHOD = "setBapiLogonData()";

		try
		{
			LogUtil.logEntering(TRC, METHOD, new Object[]{ bapilogond, bapilogonx, TRC.bePath() ? sensitiveMap2s(databag) : null });

			// valid from
			if(databag.containsKey("validfrom"))
			{
				// Example: "0" becomes new Date(0), an empty string is passed as is to clear the
				// date, and non-numeric text throws NumberFormatException.
				final String strValidFrom = (String)databag.get("validfrom");
				Object oValidFrom;
				
				if(false == "".equals(strValidFrom))
				{
					final long lValidFrom = Long.parseLong(strValidFrom);

					oValidFrom = new Date(lValidFrom);
				}
				else
				{
					oValidFrom = strValidFrom;
				}
				
				((JCO.Record)bapilogond).setValue(oValidFrom, "GLTGV");			
				if(bapilogonx != null) ((JCO.Record)bapilogonx).setValue("X", "GLTGV");
			}
			
			// valid to
			if(databag.containsKey("validto"))
			{
				final String strValidTo = (String)databag.get("validto");
				Object oValidTo;
				
				if(false == "".equals(strValidTo))
				{
					final long lValidTo = Long.parseLong(strValidTo);
					oValidTo = new Date(lValidTo);
				}
				else
				{
					oValidTo = strValidTo;
				}
				
				((JCO.Record)bapilogond).setValue(oValidTo, "GLTGB");
				if(bapilogonx != null) ((JCO.Record)bapilogonx).setValue("X", "GLTGB");
			}
			
			// timezone mapping
			if(databag.containsKey("timezone")) 
			{
				final String javaTimeZone = (String)databag.get("timezone");
				String sapTimeZone;
			
				// An empty Java zone clears TZONE; an unmapped one throws before anything is sent.
				if("".equals(javaTimeZone))
				{
					sapTimeZone = "";
				}
				else
				{
					sapTimeZone = (String)HASH_JAVA_TZ.get(javaTimeZone);
					if(null == sapTimeZone)
					{
						throw new PersistenceException("No SAP timezone mapped to Java timezone \"" + javaTimeZone + "\"");
					}
				}

				((JCO.Record)bapilogond).setValue(sapTimeZone, "TZONE");
				if(bapilogonx != null) ((JCO.Record)bapilogonx).setValue("X", "TZONE");
			}

			// password change required
			if(databag.containsKey("passwordchangerequired"))  
			{
				final String value = (String)databag.get("passwordchangerequired");
				// "true" writes LTIME 000000, any other value 000001.
				final boolean isPwChangeReq = "true".equals(value); 

				((JCO.Record)bapilogond).setValue(isPwChangeReq ? "000000" : "000001", "LTIME");
				if(bapilogonx != null) ((JCO.Record)bapilogonx).setValue("X", "LTIME");
			}
					
		}
		catch (final Exception e)
		{
			LogUtil.exitMethodWithException(TRC, METHOD, e);
			throw e;
		}
		finally
		{
			LogUtil.logExiting(TRC, METHOD);
		}

	}


	/**
	 * Reuses a PersistenceException as is and wraps anything else. It always logs the stack trace,
	 * so a failure passing through nested public methods, such as populatePrincipalDatabags
	 * calling populatePrincipalDatabag, is logged once per level.
	 */
	private PersistenceException newPersistenceException(final Location location, final String method, final Throwable t)
	{
		PersistenceException pe;

		if (t instanceof PersistenceException) 
		{
			pe = (PersistenceException)t;
		}
		else
		{
			pe = new PersistenceException(t);
		}

		location.errorT(method, "An exception was thrown in the UME/ABAP user management connector: {0}",
			new Object[] { LogUtil.getStackTrace(pe) });

		return pe;
	}


	/**
	 * Logs every row of a BAPIRET2 table and only then throws. A 01/124 row always yields
	 * NoSuchPrincipalException, even after an earlier error, while among the other rows the first
	 * error or fatal one is kept. Example: rows E 01/001 then E 01/124 throw
	 * NoSuchPrincipalException; rows of type W alone throw nothing.
	 */
	private void handleBapiRet2Table(final String callingMethod, final String rfcFunc, final JCO.Table tabBapiRet2) throws Exception
	{
		Exception firstException = null;
		final StringBuffer message = new StringBuffer();

		for (int i = 0; i < tabBapiRet2.getNumRows(); i++) 
		{
			tabBapiRet2.setRow(i);

			final String msgId     = ((JCO.Record)tabBapiRet2).getString("ID");
			final String msgNumber = ((JCO.Record)tabBapiRet2).getString("NUMBER");
			final int    severity = Util.getMessageSeverity(((JCO.Record)tabBapiRet2).getString("TYPE"));

			message.append(rfcFunc).append('@');
			message.append(_systemId);
			message.append(": ID=").append(msgId);
			message.append(", NUMBER=").append(msgNumber);
			message.append(", MESSAGE=");
			message.append(((JCO.Record)tabBapiRet2).getString("MESSAGE"));

            logT(severity, callingMethod, message.toString());

            if ("01".equals(msgId) && "124".equals(msgNumber)) 
			{
				firstException = new NoSuchPrincipalException(message.toString());
			}
			else if (null == firstException && (Severity.FATAL == severity || Severity.ERROR == severity))
			{
				firstException = new PersistenceException(message.toString());
			}

            // The buffer is reused for each row, so it is cleared after the text has been logged
            // and copied into any exception.
            message.delete(0, message.length());
		}

		// An empty table throws nothing.
		if (null != firstException) throw firstException;
	}


	/**
	 * Single-structure variant: an empty type or id means nothing was reported; otherwise the
	 * message is logged, and 01/124 or an error or fatal type throws at once.
	 */
	private void handleBapiRet2Struct(final String callingMethod, final String rfcFunc, final JCO.Structure structBapiRet2) throws Exception
    {
        final String msgType = structBapiRet2.getString("TYPE");

		final String msgId = structBapiRet2.getString("ID");
		final String msgNumber = structBapiRet2.getString("NUMBER");
		
		//bapi return2 not filled--->OK
        if ("".equals(msgType) || "".equals(msgId)) return;

		final int severity = Util.getMessageSeverity(msgType);

  		final StringBuffer message = new StringBuffer();
  		message.append(rfcFunc).append('@');
		message.append(_systemId);
		message.append(": ID=").append(msgId);
		message.append(", NUMBER=").append(msgNumber);
		message.append(", MESSAGE=");
		message.append(structBapiRet2.getString("MESSAGE"));

        logT(severity, callingMethod, message.toString());

		// handle "Principal does not exist" message
		if("01".equals(msgId) && "124".equals(msgNumber))
		{
            throw new NoSuchPrincipalException(message.toString());
		}
    	// all other errors
		else if (Severity.FATAL == severity || Severity.ERROR == severity)
		{
			throw new PersistenceException(message.toString());
		}
	}


	/**
	 * Creates the JCo client pool and repository, determines the backend system id
	 * and reads the function templates used by this data source.
	 */
	private void doInitRfc() throws Exception
	{
		
		final String METHOD = "doInitRfc()";

		try
		{
			LogUtil.logEntering(TRC, METHOD);
			
			// parse configuration
			final Properties pDataSource = getDataSourceProperties();

			// A missing, empty or non-numeric poolmaxsize falls back to 3, with a warning only for
			// the non-numeric case; poolmaxwait falls back to 10000 in the same way.
			int poolmaxsize;
			String value = pDataSource.getProperty("poolmaxsize");
			if (value == null || "".equals(value))
			{
				poolmaxsize = DEFAULT_POOL_SIZE;
			}
			else
			{
				try
				{
					poolmaxsize = Integer.parseInt(value);
				}
				catch (final Exception e)
				{
					CATEGORY.warningT(TRC, METHOD, "UME configuration parameter \"poolmaxsize\" is no integer. Using default value.");
					poolmaxsize = DEFAULT_POOL_SIZE;
				}
			}

			long poolmaxwait;
			value = pDataSource.getProperty("poolmaxwait");
			if (value == null || "".equals(value))
			{
				poolmaxwait = DEFAULT_WAIT_TIME;
			}
			else
			{
				try
				{
					poolmaxwait = Long.parseLong(value);
				}
				catch (final Exception e)
				{
					CATEGORY.warningT(TRC, METHOD, "UME configuration parameter \"poolmaxwait\" is no integer. Using default value.");
					poolmaxwait = DEFAULT_WAIT_TIME;
				}
			}

			
			final Properties pJco = new Properties();
			
			Iterator iter = pDataSource.keySet().iterator();
			
			while(iter.hasNext())
			{
				final String key = (String) iter.next();
				
				// Every data source property is prefixed for JCo, so passwd becomes
				// jco.client.passwd, which sensitiveMap2s masks when the connection data are
				// logged.
				pJco.put("jco.client."+key, pDataSource.get(key));
			}
			
			// register the pool			
			_poolId = "R3Persistence" + System.currentTimeMillis();
			
			// The pool name carries the current time, so separate inits register separate pools;
			// the wait time is then set on the registered pool.
			JCO.addClientPool(_poolId, poolmaxsize, pJco);
			JCO.getClientPoolManager().getPool(_poolId).setMaxWaitTime(poolmaxwait);
			
			// get the repository
			_repository = JCO.createRepository("R3PersistenceRepository", _poolId);
			
			// generate the system id
			JCO.Client client = null;

			try
			{
				// A test connection is taken at init, so wrong connection data fail init rather
				// than the first request; the client is released in finally.
				client = JCO.getClient(_poolId);

				final StringBuffer systemId = new StringBuffer();

				systemId.append(client.getAttributes().getSystemID());
				systemId.append("CLNT");
				systemId.append(client.getAttributes().getClient());

				// Example: system ID ABC and client 100 give ABCCLNT100.
				_systemId = systemId.toString();

				CATEGORY.infoT(TRC, METHOD, "User Management Engine connected to ABAP backend system {0}", new Object[]{_systemId});
			}
			catch (final Exception e)
			{
				// Fall back to the localized message if the exception has none.
				
				String message = e.getMessage();
				// The message and the masked connection data go into the fatal log entry before
				// the exception is rethrown.
				if (message == null || message.trim().length() == 0) message = e.getLocalizedMessage();
				
				CATEGORY.fatalT(TRC, METHOD,
					"User Management Engine failed to connect to ABAP backend system. Check that connection data are correct and the backend system is available. Error message: \"{0}\". Connection data: \"{1}\".",
					new Object[]{message, sensitiveMap2s(pJco)});

				throw e;
			}
			finally 
            {
                if (null != client) {
                    try 
                        {JCO.releaseClient(client);}
                    catch (final Exception ignore) {}
                }
            }
				
			// Read template for SUSR_CHECK_LOGON_DATA
			try
			{
				// A missing function is detected through the JCO.Exception thrown by
				// getFunctionTemplate.
				_susrCheckLogonData = _repository.getFunctionTemplate("SUSR_CHECK_LOGON_DATA");
				TRC.infoT(METHOD, "SUSR_CHECK_LOGON_DATA found in backend system");
			}
			catch (final JCO.Exception e)
			{
				_susrCheckLogonData = null;
			}

			// Fall back to SUSR_LOGIN_CHECK_RFC if SUSR_CHECK_LOGON_DATA is not found
			if (_susrCheckLogonData != null)
			{
				// USE_NEW_EXCEPTION is looked up on whichever login check function will be used.
				if (_susrCheckLogonData.getImportParameterList().hasField("USE_NEW_EXCEPTION"))
				{
					_newLockAndOutOfValidityBehavior = true;
					TRC.infoT(METHOD, "USE_NEW_EXCEPTION parameter found");
				}
			}
			else
			{
				try
				{
					_susrLoginCheckRfc = _repository.getFunctionTemplate("SUSR_LOGIN_CHECK_RFC");
				}
				catch (final JCO.Exception e)
				{
					_susrLoginCheckRfc = null;
				}

				// no function found
				if(_susrLoginCheckRfc == null)
				{
					// Init fails here when neither login check function exists, so later code can
					// rely on one of the two templates.
					throw new PersistenceException("Unable to access either SUSR_CHECK_LOGON_DATA or SUSR_LOGIN_CHECK_RFC. R/3 user management requires at least basis release 4.6C");
				}

				// check for parameter USE_NEW_EXCEPTION
				if (_susrLoginCheckRfc.getImportParameterList().hasField("USE_NEW_EXCEPTION"))
				{
					_newLockAndOutOfValidityBehavior = true;
					TRC.infoT(METHOD, "USE_NEW_EXCEPTION parameter found");
				}
			}
			
			// Read template for BAPI_USER_GETLIST
			try
			{
				// Optional: without it searches use BAPI_HELPVALUES_GET.
				_bapiUserGetlist = _repository.getFunctionTemplate("BAPI_USER_GETLIST");
				TRC.infoT(METHOD, "BAPI_USER_GETLIST found in backend system");
			}
			catch (final JCO.Exception e)
			{
				_bapiUserGetlist = null;
			}
		}
		catch(final Exception e)
		{
			LogUtil.exitMethodWithException(TRC, METHOD, e);
			throw e;
		}
		finally
		{
			LogUtil.logExiting(TRC, METHOD);
		}
			
	}

	
	/**
	 * Asserts that this datasource is initialized properly.
	 * @throws PersistenceException is thrown when this is not the case 
	 */	
	/** Traces a message on TRC with the given severity (Severity.* values). */
	private static void logT(final int severity, final String method, final String message)
	{
		// Relies on Severity constants growing with severity, as the >= comparisons show; fatal
		// and error map to error traces, anything below info to debug.
		if (severity >= Severity.ERROR) TRC.errorT(method, message);
		else if (severity >= Severity.WARNING) TRC.warningT(method, message);
		else if (severity >= Severity.INFO) TRC.infoT(method, message);
		else TRC.debugT(method, message);
	}


	/**
	 * Guards the data access methods; isInitialized becomes true only at the end of a successful
	 * init.
	 */
	private void assertInitialization() throws Exception
 	{
 		if(!isInitialized) throw new PersistenceException("Data source is not initialized");
 	}
 	
 	
	/**
	 * Checks the configuration of this datasource for responsibility 
	 * for principal types, attribute names and attribute namespaces.
	 * @param configuration data source configuration
	 * @throws PersistenceException if the configuration contains an unsupported
	 * principal type, namespace or attribute.
	 */ 	
 	private void assertResponsibility(final DSConfigurationModel configuration) throws Exception
 	{
		final String METHOD = "assertResponsibility()";

		try
		{
			LogUtil.logEntering(TRC, METHOD, new Object[]{ configuration });
			
			// Responsibility is checked per type, then per namespace, then per attribute, and the
			// first unsupported entry aborts init.
			final Hashtable typeHash = configuration.getResponsibleFor();
			final Enumeration typeEnum = typeHash.keys(); 
			
			// loop over the type list
			while(typeEnum.hasMoreElements())
			{
				final String typeKey = (String)typeEnum.nextElement();
				
				// we only manage user accounts and users
				if(!"UACC".equals(typeKey) && !"USER".equals(typeKey))
				{
					throw new PersistenceException(
						"Datasource " + getId() + 
						": Unsupported principal type \"" + typeKey + "\". " +
						"Datasources of type " + R3Persistence.class.getName() + " only support principal types \"" + "UACC" + "\" and \"" + "USER" + "\""
						);
				}
				
				final DSPrincipalModel principal = (DSPrincipalModel)typeHash.get(typeKey);
				
				final Hashtable nsHash = principal.getResponsibleNameSpaceAttributes();
				final Enumeration nsEnum = nsHash.keys();
				
				// loop over all namespaces per principal type
				while(nsEnum.hasMoreElements())
				{
					// we only support the com.sap.security.core.usermanagement namespace
					final String nsKey = (String)nsEnum.nextElement();

					if(!"com.sap.security.core.usermanagement".equals(nsKey))
					{
						throw new PersistenceException(
							"Datasource " + getId() +
							": Unsupported namespace \"" + nsKey +
							". Datasources of type " + R3Persistence.class.getName() + " only support attributes in the namespace \"com.sap.security.core.usermanagement\""
							);
					}
					
					final Vector attributes = (Vector)nsHash.get(nsKey);
					final int numAttributes = attributes.size();
					
					// loop over all attributes
					for(int i = 0; i < numAttributes; i++)
					{
						final String attr = (String)attributes.get(i);
						
						// check for attributes of user accounts
						if("UACC".equals(typeKey))
						{
							// The attribute names accepted for UACC principals; any other name
							// throws.
							if( 
								!"j_user".equals(attr) &&
								!"j_password".equals(attr) &&
								!"userid".equals(attr) &&
								!"islocked".equals(attr) &&
								!"lockreason".equals(attr) &&
                                !"passwordchangerequired".equals(attr) &&
                                !"validfrom".equals(attr) &&
                                !"validto".equals(attr)
                            )
							{
								throw new PersistenceException(
									"Datasource " + getId() +
									": Unsupported attribute name \"" + attr + "\". " +
									"Principal type: " + typeKey + ", namespace: " + nsKey
								);
							}
						}

                        // check for attributes of users
                        else
						{
							// The attribute names accepted for USER principals; any other name
							// throws.
							if( 
								!"uniquename".equals(attr) &&
								!"salutation".equals(attr) &&
								!"title".equals(attr) &&
								!"firstname".equals(attr) &&
								!"lastname".equals(attr) &&
								!"email".equals(attr) &&
								!"telephone".equals(attr) &&
								!"fax".equals(attr) &&
								!"locale".equals(attr) &&
								!"timezone".equals(attr) &&
								!"department".equals(attr) &&
								!"jobtitle".equals(attr) &&
								!"company".equals(attr) &&
								!"companyid".equals(attr) &&
								!"referenceuser".equals(attr)
							)
							{
								throw new PersistenceException(
									"Datasource " + getId() +
									": Unsupported attribute name \"" + attr + "\". " +
									"Principal type: " + typeKey + ", namespace: " + nsKey
								);
							}
						}
					}
				}
			}
		}
		catch (final Exception e)
		{
			LogUtil.exitMethodWithException(TRC, METHOD, e);
			throw e;
		}
		finally
		{
			LogUtil.logExiting(TRC, METHOD);
		}
	}

	/**
	 * Takes a client from the pool registered in doInitRfc; every caller returns it through
	 * releaseClient in a finally block.
	 */
	private JCO.Client getClient() throws Exception {
		String METHOD = "getClient()";
		JCO.Client client = null;
		LogUtil.logEntering(TRC, METHOD);
		try {
			// Pool name to get a proper r3 client from the pool
			client = JCO.getClient (_poolId);
			return client;
		} catch (Exception e) {
			LogUtil.exitMethodWithException(TRC, METHOD, e);

			throw e;
		} finally {
			LogUtil.logExiting(TRC, METHOD, client);
		}
	}

	/**
	 * Tolerates null and only traces release failures, so finally blocks never replace a pending
	 * exception.
	 */
	private void releaseClient (final JCO.Client client) {
		String METHOD = "releaseClient()";
		try {
			LogUtil.logEntering(TRC, METHOD, new Object[] {client});
			if (client != null) {
				try {
					JCO.releaseClient (client);
				} catch (Exception ex) {
					TRC.errorT(METHOD, LogUtil.getStackTrace(ex));
				}
			}
		} finally {
			LogUtil.logExiting(TRC, METHOD);
		}
	}
	//-----------------------------------------------------------------------------
	private static synchronized void doInitTimeZone() throws Exception {
		final String METHOD = "doInitTimeZone()";
		LogUtil.logEntering(TRC, METHOD);
		try {
			// Static and synchronized, so concurrent inits of several data sources load the shared
			// maps once.
			if ( _isTimeZoneMappingInitialized ) {
				TRC.pathT(METHOD, "Time zone mappings already initialized");
				return;
			}
	
			final InputStream is = UMFactory.getProperties()
											.getInputStream("timezone.properties");
	
			// A missing file makes init fail.
			if ( null==is ) 
				throw new PersistenceException("File timezone.properties not found");
	
			final Properties p = new Properties();
			p.load(is);
			is.close();
			
			final Iterator iter = p.entrySet().iterator();
			while ( iter.hasNext() ) {
				final Map.Entry entry = (Map.Entry) iter.next();
				final String sapId = (String) entry.getKey();
				// Each entry maps one SAP id to a comma list of Java ids. Example: S=A,B sets
				// HASH_SAP_TZ S to A and HASH_JAVA_TZ A and B to S, so reading S yields A and
				// writing B yields S. If a Java id appears under two SAP ids, the entry processed
				// later wins, following the Properties iteration order.
				final StringTokenizer st = new StringTokenizer((String) entry.getValue(), ",");
				String javaId;
				if ( st.hasMoreTokens() ) {
					// Create one-to-one mapping for the first javaId.
					javaId = st.nextToken().trim();
					HASH_SAP_TZ.put(sapId, javaId);
					HASH_JAVA_TZ.put(javaId, sapId);
				}
					
				// for all other javaId create one-to-many mapping.
				while ( st.hasMoreTokens() ) {
					javaId = st.nextToken().trim();
					HASH_JAVA_TZ.put(javaId, sapId);
				}
			}
	
			TRC.infoT( METHOD, 
				"Created timezone mappings: " + HASH_JAVA_TZ.size() 
				+ " Java timezone IDs mapped to " + HASH_SAP_TZ.size() 
				+ " SAP timezone IDs)");
			// Set only after all entries are stored, so a failing load is attempted again by the
			// next init.
			_isTimeZoneMappingInitialized = true;
		} catch (Exception ex) {
			LogUtil.exitMethodWithException(TRC, METHOD, ex);
			throw ex;
		} finally {
			LogUtil.logExiting(TRC, METHOD);
		}
	}

	/**
	 * True only when every requested attribute can be derived from the unique name: j_user or
	 * userid for UACC, uniquename for USER, all in the usermanagement namespace. A null or empty
	 * list means all attributes and gives false; the loop stops at the first attribute that cannot
	 * be derived.
	 */
	private static boolean isComputablePopulation
		( final AttributeList attributeList
		, final String         principalType ) throws Exception {

		final String METHOD = "isComputablePopulation()";
		boolean isComputablePopulation = false;

		LogUtil.logEntering
			( TRC
			, METHOD
			, new Object[] { attributeList
						   , principalType } );
		try {
			if ( null == attributeList
			  || 0 == attributeList.getSize() ) { // empty list 'all' search

				isComputablePopulation = false;
			} else {

				isComputablePopulation = true;

				final int numAttributes = attributeList.getSize();
				String    ns;
				String    attr;

				if ( "UACC".equals(principalType) ) {
					for ( int i = 0
				  	  ; isComputablePopulation && i < numAttributes
				  	  ; i++ ) {
				  
						ns = attributeList
								.getNameSpaceOfAttributeAt(i);
						attr = attributeList
								.getAttributeNameOfAttributeAt(i);
					
						isComputablePopulation =
							"com.sap.security.core.usermanagement".equals(ns)
						 && ( "j_user".equals(attr)
						   || "userid".equals(attr) );
					}
				} else if ( "USER".equals(principalType) ) {
					for ( int i = 0
				  	  ; isComputablePopulation && i < numAttributes
				  	  ; i++ ) {
				  
						ns = attributeList
								.getNameSpaceOfAttributeAt(i);
						attr = attributeList
								.getAttributeNameOfAttributeAt(i);
					
						isComputablePopulation =
							"com.sap.security.core.usermanagement".equals(ns)
						 && "uniquename".equals(attr);
					}
				} else {

					isComputablePopulation = false;
				}
			}
		} catch (final Exception ex) {
			LogUtil.exitMethodWithException(TRC, METHOD, ex);
			throw ex;
		} finally {
			LogUtil.logExiting
				( TRC
				, METHOD
				, new Boolean(isComputablePopulation) );
		}
		return isComputablePopulation;
	}

	//-----------------------------------------------------------------------------
	private static boolean isComputableSearch(ISearchAttribute searchAttribute, String principalType) throws Exception {
		final String METHOD = "isComputableSearch()";

		boolean result = false;
		LogUtil.logEntering(TRC, METHOD, new Object[] {searchAttribute, principalType});
		try {
			boolean isComputableSearch =
				   ISearchAttribute.EQUALS_OPERATOR == searchAttribute.getOperator()
				&& "com.sap.security.core.usermanagement".equals(searchAttribute.getAttributeNameSpace())
				&& "UACC".equals(principalType)
				&& "userid".equals(searchAttribute.getAttributeName());
			result = isComputableSearch;
			return isComputableSearch;
		} catch (Exception ex) {
			LogUtil.exitMethodWithException(TRC, METHOD, ex);
			throw ex;
		} finally {
			LogUtil.logExiting(TRC, METHOD, new Boolean(result));
		}
	}
	//-----------------------------------------------------------------------------
	private static boolean isExistenceCheck(ISearchAttribute searchAttribute, String principalType) throws Exception {
		final String METHOD = "isExistenceCheck()";
		boolean result = false;
		LogUtil.logEntering(TRC, METHOD, new Object[] {searchAttribute, principalType});
		try {
			String attribute = searchAttribute.getAttributeName();
			boolean isExistenceCheck = 
					ISearchAttribute.EQUALS_OPERATOR == searchAttribute.getOperator()
			     && "com.sap.security.core.usermanagement".equals(searchAttribute.getAttributeNameSpace()) 
			     && ( ( "UACC".equals(principalType) 
			     		&& "j_user".equals(attribute))
			     		|| ( "USER".equals(principalType) 
					       		&& "uniquename".equals(attribute)) );
			result = isExistenceCheck;
			return isExistenceCheck;
		} catch (Exception ex) {
			LogUtil.exitMethodWithException(TRC, METHOD, ex);
			throw ex;
		} finally {
			LogUtil.logExiting(TRC, METHOD, new Boolean(result));
		}
	}

	//-----------------------------------------------------------------------------
	// Utility methods
	//-----------------------------------------------------------------------------
	private static Properties getDataSourceProperties() throws Exception {
		// Collects the connection settings from the UME properties whose keys start with
		// ume.r3.connection.<adapter id>. (adapter id default master), strips that prefix and
		// renames keys through the optional R3Persistence.properties resource. Example:
		// ume.r3.connection.master.client becomes client, or its translation if one is listed. The
		// password is added separately afterwards.
		final String METHOD = "getDataSourceProperties()";
		Properties result = null;
		LogUtil.logEntering(TRC, METHOD);
		try {
			// Read translation properties file
			final Properties pTrans = new Properties();
			final InputStream is = R3Persistence.class.
				getResourceAsStream("R3Persistence.properties");
			if (is != null) {
				try {
					pTrans.load(is);
				} finally {
					is.close();
				}
			}
			final IUMParameters params = UMFactory.getProperties();
			if (params == null) throw new PersistenceException("UMFactory.getProperties() returned NULL");
			final String ns = "ume.r3.connection." + params.get("ume.logon.r3master.adapterid", "master") + "."; // ns == namespace
			TRC.debugT(METHOD, "ns = " + ns);
			final Properties pSapum = params.getProperties();
			if (pSapum == null) throw new PersistenceException("params.getProperties() returned NULL");

			// Create translated hashTable with the needed values of the r3master configuration
			final Properties pInit = new Properties();
			final Iterator iter = pSapum.entrySet().iterator();
			TRC.infoT(METHOD, "Starting transcription of properties");
			while(iter.hasNext()) {
				final Map.Entry entry = (Map.Entry) iter.next();
				String key = (String) entry.getKey();
				String value = (String) entry.getValue();
				TRC.debugT(METHOD, "Processing key = \"" + key + "\"");
				// A key equal to the prefix alone is skipped, like keys of other adapters.
				if (!key.startsWith(ns) || key.length() <= ns.length()) {
					TRC.debugT(METHOD, "Skipping this entry (not my namespace)");
					continue;
				}
				key = key.substring(ns.length());
				TRC.debugT(METHOD, "key = \"" + key + "\" (namespace stripped)");
				String keyTrans;
				if ((keyTrans = pTrans.getProperty(key)) != null) {
					TRC.debugT(METHOD, "Mapping key from \""
					+ key + "\" to \"" + keyTrans + "\"");
					key = keyTrans;
				} else {
					TRC.debugT(METHOD, "No mapping available for this key");
				}
				pInit.setProperty(key, value);
			}
			//Take care, that password is never logged or traced in plain text!
			TRC.pathT(METHOD, "Adding protected properties");
			final String passwdKey = ns + "passwd"; // final for anonymous inner class variables
			final IUMParameters getPasswordParams = params;
			// getPassword runs in doPrivileged so that this class's permissions apply instead of
			// its callers'. The result overwrites any passwd from the plain properties; a null
			// password makes setProperty throw NullPointerException.
			String value = (String) AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					return getPasswordParams.getPassword(passwdKey);
				}
			});
			pInit.setProperty("passwd", value);
			result = pInit;
			return pInit;
		} catch  (Exception e) {
			LogUtil.exitMethodWithException(TRC, METHOD, e);
			throw e;
		} finally {
			LogUtil.logExiting(TRC, METHOD, (TRC.bePath() && result != null ? sensitiveMap2s(result) : null));
		}
	}
	//-----------------------------------------------------------------------------
	private static String sensitiveMap2s(Map map) {
		// Renders a map one key per line for traces, replacing the values of j_password,
		// oldpassword, passwd and jco.client.passwd with asterisks; all other values are printed
		// as they are.
		StringBuffer sb = new StringBuffer();
		Iterator iter = map.entrySet().iterator();
		sb.append("{\n");
		while ( iter.hasNext() ) {
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String) entry.getKey();
			sb.append("  ").append(key).append('=');

			if ( "j_password".equals(key)
				 || "oldpassword".equals(key)
				 || "passwd".equals(key)
				 || "jco.client.passwd".equals(key)
			 	) {
				sb.append("********");
			} else {
				sb.append(entry.getValue());
			}

			sb.append("\n");
		}
		sb.append("}\n");
		return sb.toString();
	}
	//-----------------------------------------------------------------------------
    private static class R3PersistenceTransaction implements IDataSourceTransaction {
        private static final int CREATE = 1;
        private static final int DELETE = 2;
        private static final int UPDATE = 3;
        /**
         * One queued request: its action code and the databag as passed in, held by reference, so
         * commit writes the databag as it is at commit time.
         */
        private static final class R3PersistenceAction {
            public int action;
            public IPrincipalDatabag principal;
            public R3PersistenceAction(
                int action,
                IPrincipalDatabag principal) {
                this.action = action;
                this.principal = principal;
            }
        }
        R3Persistence _dataSource;
        /**
         * Requests in arrival order; commit and rollback both empty it.
         */
        private LinkedList _actions = null;

        public R3PersistenceTransaction(R3Persistence dataSource) {
            _dataSource = dataSource;
            _actions = new LinkedList();
        }

        /**
         * Binding is not deferred but goes straight to the data source.
         */
        public boolean bindNewPrincipalDatabag(IInternalPrincipalDatabag principal)
            throws
                PersistenceException {
            final String METHOD =
                "R3PersistenceTransaction.bindNewPrincipalDatabag()";
            TRC.entering(METHOD, new Object[] { principal });
            boolean result = _dataSource.bindNewPrincipalDatabag(principal);
            TRC.exiting(new Boolean(result));
            return result;
        }

        public void createPrincipalDatabag(IInternalPrincipalDatabag principal)
            throws
                PersistenceException {
            TRC.pathT(
                "R3PersistenceTransaction.createPrincipalDatabag()",
                "Storing incoming principal only");
            // Nothing is sent to the backend here; the request runs when commit replays the queue.
            _actions.add(new R3PersistenceAction(CREATE, principal));
        }

        public void updatePrincipalDatabag(IInternalPrincipalDatabagMaint principalMaint)
            throws
                PersistenceException {
            TRC.pathT(
                "R3PersistenceTransaction.updatePrincipalDatabag()",
                "Storing incoming principal only");
            _actions.add(new R3PersistenceAction(UPDATE, principalMaint));
        }

        public void deletePrincipalDatabag(IPrincipalDatabag principal)
            throws
                PersistenceException {
            TRC.pathT(
                "R3PersistenceTransaction.deletePrincipalDatabag()",
                "Storing incoming principal only");
            _actions.add(new R3PersistenceAction(DELETE, principal));
        }

        // Replays the queued actions against the data source in their original order.
        public void commit() throws PersistenceException {
            final String METHOD = "R3PersistenceTransaction.commit()";
            // If one replayed action throws, the remaining ones are skipped and the queue is still
            // cleared in finally; actions already run stay in effect.
            try {
                TRC.entering("R3PersistenceTransaction.commit()");
                Iterator iter = _actions.iterator();
                while (iter.hasNext()) {
                    R3PersistenceAction action =
                        (R3PersistenceAction) iter.next();
                    // The casts follow the queueing methods: CREATE and DELETE entries are used as
                    // IInternalPrincipalDatabag, UPDATE entries as IInternalPrincipalDatabagMaint.
                    switch (action.action) {
                        case CREATE :
                            _dataSource.createPrincipalDatabag((IInternalPrincipalDatabag) action.principal);
                            break;
                        case DELETE :
                            _dataSource.deletePrincipalDatabag((IInternalPrincipalDatabag) action.principal);
                            break;
                        case UPDATE :
                            _dataSource.updatePrincipalDatabag(
                                (IInternalPrincipalDatabagMaint)action.principal);
                            break;
                    }
                }
            } finally {
                _actions.clear();
                TRC.exiting();
            }

        }

        /**
         * Only drops the queue; queued actions have not reached the backend yet, so nothing needs
         * undoing.
         */
        public void rollback() throws PersistenceException {
            final String METHOD = "R3PersistenceTransaction.rollback()";
            LogUtil.logEntering(TRC, "R3PersistenceTransaction.rollback()");
            _actions.clear();
            LogUtil.logExiting(TRC, "R3PersistenceTransaction.rollback()");
        }
    }
    /**
     * Minimal self-test for Util.charWiseUpperCase, run through main.
     */
    private static class Test {
        static void doTest() throws Exception {
            String test, in, actual;
            test = "charWiseUpperCase: Input NULL";
            try {
                in = null;
                // Null input must raise NullPointerException; reaching the next line means the
                // check failed.
                actual = Util.charWiseUpperCase(in);
                throw new Exception("Should throw NullPointerException");
            } catch (NullPointerException npe) { }

            test = "charWiseUpperCase: Input empty string";
            in = "";
            actual = Util.charWiseUpperCase(in);
            String expected = "";
            assertEquals(expected, actual, test);

            test = "charWiseUpperCase: Input non-empty lowercase string";
            in = "abap";
            actual = Util.charWiseUpperCase(in);
            expected = "ABAP";
            assertEquals(expected, actual, test);

            test = "charWiseUpperCase: Input non-empty uppercase string";
            in = "ABAP";
            actual = Util.charWiseUpperCase(in);
            expected = "ABAP";
            assertEquals(expected, actual, test);

            test = "charWiseUpperCase: Input non-empty mixed case string";
            in = "aBaP";
            actual = Util.charWiseUpperCase(in);
            expected = "ABAP";
            assertEquals(expected, actual, test);

            test = "charWiseUpperCase: Input non-empty mixed case string";
            in = "aBaP";
            actual = Util.charWiseUpperCase(in);
            expected = "ABAP";
            assertEquals(expected, actual, test);

            // Character.toUpperCase leaves U+00DF unchanged, whereas String.toUpperCase would
            // expand it to two letters; char-wise conversion keeps the output length equal to the
            // input's.
            test = "charWiseUpperCase: Input string mixed case with SZ";
            in = "Spa\u00DF";
            actual = Util.charWiseUpperCase(in);
            expected = "SPA\u00DF";
            assertEquals(expected, actual, test);

            System.out.println("All OK");
        }
        /**
         * Equal when both are null or actual equals expected; otherwise throws with both values in
         * the message.
         */
        private static void assertEquals(Object expected, Object actual, String message) throws Exception {
            if (
                (    ( null != actual )
                  && ( actual.equals(expected) )
                )
              ||
                (    ( null == actual )
                  && ( null == expected )
                )
            ) {
            } else {
                throw new Exception(String.valueOf(message) + ". Arguments not equal: expected \"" + expected + "\", actual \"" + actual + "\"");
            }
        }
    }


    

    /**
     * Thrown by the Util user ID checks; it is not a PersistenceException, so the public methods
     * wrap it through newPersistenceException.
     */
    private static class SapUidFormatException extends Exception {
        SapUidFormatException() {}

        SapUidFormatException(String message) {
            super(message);
        }
    }

    /**
     * Static helpers for user ID checks, empty-filling, value parsing and formatting, message
     * severities and trace dumps.
     */
    private static class Util {
        public static final String RFC_DUMP_HEADER = "-----BEGIN REMOTE FUNCTION CALL-----";
        public static final String RFC_DUMP_FOOTER = "-----END REMOTE FUNCTION CALL-----";
        /**
         * Delimiters tried in this order by getPhoneNumberParts; the first one that splits into
         * two non-empty parts wins.
         */
        private static final char[] PHONE_DELIMS = new char[] { '-', '/', ')', ' ', '\t' };
        private static final int SAP_UID_MINLEN = 1;
        private static final int SAP_UID_MAXLEN = 12;
        /**
         * Null-safe; for example 12 characters pass, while 13 and 0 fail.
         */
        static boolean isSapUidLength(String sapUid) {
            return null != sapUid
               && sapUid.length() >= SAP_UID_MINLEN
               && sapUid.length() <= SAP_UID_MAXLEN;
        }
        static void assertSapUidLength(String sapUid) throws SapUidFormatException {
            if (false == isSapUidLength(sapUid)) {
                throw new SapUidFormatException(
                        "Not a valid SAP user ID: \"" + sapUid + "\". "
                      + "Reason: SAP user ID must contain at least "
                                + SAP_UID_MINLEN + " and at most "
                                + SAP_UID_MAXLEN + " characters"
                );
            }
        }
        /**
         * A string that uppercasing leaves unchanged counts as capitals, so digits and symbols
         * pass.
         */
        static boolean isSapUidCapitals(String sapUid) {
            return null != sapUid
                && sapUid.equals(Util.charWiseUpperCase(sapUid));
        }
        static void assertSapUidCapitals(String sapUid) throws SapUidFormatException {
            if (false == isSapUidCapitals(sapUid)) {
                throw new SapUidFormatException(
                        "Not a valid SAP user ID: \"" + sapUid + "\". "
                      + "Reason: SAP user ID "
                      + "must not contain lowercase letters"
                );
            }
        }
        /**
         * Length first, then capitals, so an overlong lowercase name reports the length problem.
         */
        static void assertSapUidFormat(String sapUid) throws SapUidFormatException {
            assertSapUidLength(sapUid);
            assertSapUidCapitals(sapUid);
        }

        /**
         * Sets an empty vector only when the attribute has no value vector yet; existing values,
         * even empty vectors, are kept.
         */
        static void populateEmptyIfNeeded(IInternalPrincipalDatabag principal, String attribute)
        throws Exception {
            Vector values = principal.getAttributeValues("com.sap.security.core.usermanagement", attribute);
            if (null == values) {
                principal.setAttributeValues("com.sap.security.core.usermanagement", attribute, new Vector(1));
            }
        }
        static void populateEmptyIfNeeded(IInternalPrincipalDatabag principal, String nameSpace, String attribute)
        throws Exception {
            Vector values = principal.getAttributeValues(nameSpace, attribute);
            if (null == values) {
                principal.setAttributeValues(nameSpace, attribute, new Vector(1));
            }
        }
        // Splits a locale string at the first two underscores into language, country and variant
        static String[] getLocaleParts(final String strLocale) {
            // Unset parts stay "" for language and country and null for the variant. Example:
            // en_US_POSIX gives en, US, POSIX; de gives de, "", null; underscores after the second
            // one stay in the variant, so a_b_c_d gives a, b, c_d.
            String[] localeParts = { "", "", null };
            final int len = strLocale.length();
            final StringBuffer part = new StringBuffer();
            int partsIndex = 0;
            for (int i = 0; i < len; i++) {
                char c = strLocale.charAt(i);
                if (partsIndex < 2 && '_' == c) {
                    localeParts[partsIndex++] = part.toString();
                    part.delete(0, part.length());
                    continue;
                }
                else {
                    part.append(c);
                }
            }
            if (part.length() > 0) {
                localeParts[partsIndex] = part.toString();
            }
            return localeParts;
        }
        // Splits a phone number into number and extension at the last delimiter found
        static String[] getPhoneNumberParts(final String composedNumber) {
            // Example: "(06) 1234" has no '-' or '/', so ')' splits it into "(06)" and "1234",
            // keeping the parenthesis; "12/34-5" splits at '-' into "12/34" and "5". A delimiter
            // at the very start or end leaves a null part, so the next delimiter is tried; when
            // none works, the whole input is the number with an empty extension.
            String number = null, extension = null;
            int i = 0;
            for (; i < Util.PHONE_DELIMS.length; i++) {
                int delimPos =
                    composedNumber.lastIndexOf(Util.PHONE_DELIMS[i]);
                if (delimPos != -1) {
                    if (delimPos > 0) {
                        int numberLen = 0;
                        if (Util.PHONE_DELIMS[i] == ')') {
                            numberLen = delimPos + 1;
                        }
                        else {
                            numberLen = delimPos;
                        }
                        number =
                            composedNumber.substring(0, numberLen).trim();
                    }
                    else {
                        number = null;
                    }
                    if (delimPos < composedNumber.length() - 1) {
                        extension = composedNumber.substring(delimPos + 1, composedNumber.length()).trim();
                    }
                    else {
                        extension = null;
                    }
                    if (number != null && extension != null) {
                        break;
                    }
                }
            }
            return
                number != null && extension != null
              ? new String[] { number, extension }
              : new String[] { composedNumber, "" };
        }


        /**
         * Prepares a value map for JCo: null becomes "" and a value of any non-String type throws.
         * Entries are changed through Map.Entry.setValue during iteration, which HashMap permits.
         */
        static void toCanonicalForm(Map databag)
        throws Exception {
            for (Iterator iter = databag.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iter.next();
                Object value = entry.getValue();
                if (null == value) {
                    entry.setValue("");
                    continue;
                }
                else
                if (false == value instanceof String) {
                    throw new PersistenceException(
                        "Unexpected data type: "
                            + (value != null ? value.getClass().getName() : "null")
                            + ". Values of attribute "
                            + "com.sap.security.core.usermanagement"
                            + "|->"
                            + entry.getKey()
                            + " must have type String"
                            + " if any datasource of class "
                            + R3Persistence.class.getName()
                            + " is responsible for writing them."
                    );
                }
            }
        }
        static int getMessageSeverity(String msgType) {
            int severity = Severity.INFO;
            if (1 == msgType.length()) {
                switch (msgType.charAt(0)) {
                    case 'A' :
                    case 'X' :
                        severity = Severity.FATAL;
                        break;
                    case 'E' :
                        severity = Severity.ERROR;
                        break;
                    case 'W' :
                        severity = Severity.WARNING;
                        break;
                    case 'I' :
                    case 'S' :
                        severity = Severity.INFO;
                        break;
                    default :
                        TRC.warningT("Unknown message type: " + msgType);
                        break;
                }
            }
            else {
                TRC.warningT("Unknown message type: " + msgType);
            }
            return severity;
        }
        /**
         * Dumps the function as HTML between header and footer lines only when the debug system
         * property is set and debug tracing is on; failures of the dump are traced, not thrown.
         */
        static void logFunction(final String callingMethod, JCO.Function function) {
            if (DEBUG && ((LogController)TRC).beDebug()) {
                try {
                    StringWriter sw = new StringWriter();
                    StringBuffer sb = sw.getBuffer();
                    sb.append("\n" + RFC_DUMP_HEADER + "\n");
                    function.writeHTML(sw);
                    sb.append("\n" + RFC_DUMP_FOOTER);
                    TRC.debugT(callingMethod, sb.toString());
                }
                catch (Exception e) {
                    TRC.errorT(callingMethod, "Logging of remote function call failed: " + LogUtil.getStackTrace(e));
                }
            }
        }
        /**
         * Uppercases one char at a time with Character.toUpperCase, so the result always has the
         * input's length; null is rejected with an explicit NullPointerException, as the self-test
         * expects.
         */
        static String charWiseUpperCase(String in)
        throws NullPointerException {
            if (null == in) {
                throw new NullPointerException("Input string is NULL");
            }
            StringBuffer out = new StringBuffer(in.length());
            final char[] inChars = in.toCharArray();
            for (int i = 0; i < inChars.length; i++) {
                out.append(Character.toUpperCase(inChars[i]));
            }
            return out.toString();
        }
    }
}
