package com.sap.security.core.persistence.datasource.imp;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.sap.security.api.AttributeList;
import com.sap.security.api.UMException;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class R3Persistence extends DataSourceBaseImplementation implements IDataSource
{
    /**
    *  Constants
    */
    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/persistence/datasource/imp/R3Persistence.java#2 $ from $DateTime: 2004/03/22 15:49:10 $ ($Change: 15082 $)";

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
     * Read once at class load; setting the property later has no effect.
     */
    private static final boolean DEBUG = ( null != System.getProperty("r3persistence.debug") );
    private static final Category CATEGORY = Category.SYS_SECURITY;

    private static final Map HASH_JAVA_TZ = new HashMap();
    private static final Map HASH_SAP_TZ  = new HashMap();

    /**
     * Static, so the time zone mapping is shared by all instances in the class loader.
     */
    private static boolean _isTimeZoneMappingInitialized = false;

    private static final String EXISTENCE_CONFIRMED_MSGNO = "088";
    private static final String NO_SUCH_USER_MSGNO = "124";
    private static final String BC_MSGID = "01";
    private static final String SAP_BASIS_PASSWD = "passwd";

    private static final String SUSR_LOGIN_CHECK_RFC = "SUSR_LOGIN_CHECK_RFC";
    private static final String SUSR_CHECK_LOGON_DATA = "SUSR_CHECK_LOGON_DATA";
    private static final String BAPI_USER_GETLIST    = "BAPI_USER_GETLIST";

    private IFunctionTemplate _susrLoginCheckRfc = null;
    private IFunctionTemplate _susrCheckLogonData = null;
    private IFunctionTemplate _bapiUserGetlist    = null;

    /**
     * Lock state codes as strings: 0 means not locked, 1 locked automatically, 2 locked by an
     * administrator.
     */
    private static final String LOCKED_ADMIN = Integer.toString(2);
    private static final String LOCKED_AUTO = Integer.toString(1);
    private static final String LOCKED_NO = Integer.toString(0);

    private IRepository _repository;

    private String _poolId;

    private String _systemId;

    private boolean _newLockAndOutOfValidityBehavior = false;


    private int BUFFER_SIZE = 20;
    private int BUFFER_TIME_SECS = 5;
    /**
     * These caches keep at most BUFFER_SIZE entries each, with entries held for BUFFER_TIME_SECS
     * seconds, so backend results can be up to 5 seconds old.
     */
    private WeakLRUHashMap _susrLoginCheckRfcCache = new WeakLRUHashMap(BUFFER_SIZE, BUFFER_TIME_SECS);
    private WeakLRUHashMap _bapiUserGetDetailCache = new WeakLRUHashMap(BUFFER_SIZE, BUFFER_TIME_SECS);
    private WeakLRUHashMap _bapiUserExistenceCheckCache = new WeakLRUHashMap(BUFFER_SIZE, BUFFER_TIME_SECS);

    /**
     * Signals a principal unknown to the backend, so callers can tell it apart from other
     * persistence failures.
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

    public void init(DSConfigurationModel dsConf)
        throws PersistenceException
    {
        final String METHOD = "init()";

        try {
            LogUtil.logEntering(TRC, METHOD, new Object[] { dsConf });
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

            // The base init runs before the responsibility check, time zone setup and RFC setup,
            // which may depend on the configuration it stores.
            super.init(dsConf);

            assertResponsibility(dsConf);

            doInitTimeZone();

            doInitRfc();

            TRC.infoT(METHOD, "R3Persistence data source initialized");
            // Set only after every step succeeded; on any exception the flag stays false and later
            // calls fail in assertInitialization.
            isInitialized = true;
        }
        catch(Exception e) {
            // Any exception, checked or not, is wrapped so callers see only PersistenceException.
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

    public IInternalPrincipalDatabag[] initPrincipalDatabags(IInternalPrincipalDatabag[] principals)
        throws PersistenceException
    {
        final String METHOD = "initPrincipalDatabags()";

        try {
            LogUtil.logEntering(TRC, METHOD, new Object[] { principals });
            assertInitialization();

            // A null array fails here with NullPointerException, which the catch below wraps as
            // PersistenceException; populatePrincipalDatabags instead returns quietly on null.
            int size = principals.length;

            for (int i = 0; i < size; i++) {
                // Null entries are skipped and stay null in the returned array.
                if(null == principals[i])
                    continue;
                try {
                    // A missing principal is tolerated here because existence is decided by the
                    // home-source check below; other failures still abort the whole batch.
                    populatePrincipalDatabag(principals[i], null);
                }
                catch ( NoSuchPrincipalException nspe ) {
                    // Existence is checked below
                }

                // Only entries this source is home for are checked for existence and may be set to
                // null; entries owned by other sources are returned unchanged.
                if ( isHomeForPrincipalDatabag(principals[i]) ) {
                    if ( !principalDatabagExists(principals[i]) ) {
                        TRC.debugT(METHOD,
                            "Principal {0} does not exist --> setting array element to null"
                        );
                        // Callers receive the same array with missing principals set to null, so
                        // it may hold nulls afterwards.
                        principals[i] = null;
                    }
                }
            }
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

    public void populatePrincipalDatabags(IInternalPrincipalDatabag[] principals,
                                          AttributeList populateAttributes)
        throws PersistenceException
    {
        final String METHOD = "populatePrincipalDatabags()";

        try {
            LogUtil.logEntering(TRC, METHOD, new Object[] {"<Parameters see calls to \"populatePrincipalDatabag()\">"} );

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


    public void populatePrincipalDatabag(IInternalPrincipalDatabag principal,
                                         AttributeList populateAttributes)
        throws PersistenceException
    {
        final String METHOD = "populatePrincipalDatabag(AttributeList)";

        try {
            LogUtil.logEntering(TRC, METHOD, new Object[] { principal, populateAttributes });

            assertInitialization();

            // Principals owned by another data source are left untouched and raise no error.
            if (false == isHomeForPrincipalDatabag(principal)) {
                TRC.infoT(METHOD, "Not home datasource of " + principal.getUniqueID());

                return;
            }

            String[] idParts      = principal.getIDParts();
            // Element 0 of the ID parts is the principal type and element 2 the unique name that
            // is passed to the backend.
            String principalType  = idParts[0];
            String uniqueName     = idParts[2];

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
                // A fresh table is used so only the requested attributes are read; a capacity of 1
                // and load factor of 1 keep it small for the usual single namespace.
                nameSpaces = new Hashtable(1,(float)1);
                TRC.pathT(METHOD, "Computable population: Populating only requested attributes");
            } else {
                // The configured table is used directly, so the puts and adds below act on the
                // object returned by the configuration model.
                nameSpaces = mConfigurationModel.getPopulateInitially(principalType);
                TRC.pathT(METHOD, "Non-computable population: Populating union of requested attributes and attributes configured for initial population");
            }

            String ns;
            String attr;
            Vector attributes;

            if (null != populateAttributes) {
                int numPopAttrs = populateAttributes.getSize();

                for (int i = 0; i < numPopAttrs; i++) {
                    ns = populateAttributes.getNameSpaceOfAttributeAt(i);
                    attr = populateAttributes.getAttributeNameOfAttributeAt(i);
                    // Requested attributes outside this source's responsibility are dropped, so a
                    // request for only foreign attributes ends with an empty table and no RFC
                    // call.
                    if ( feelsResponsible( principalType, ns, attr ) ) {
                        attributes = (Vector) nameSpaces.get(ns);
                        if (null == attributes) {
                            // Sized to the full request count, which caps the number of attributes
                            // one namespace can receive from this request.
                            attributes = new Vector(numPopAttrs);

                            nameSpaces.put(ns, attributes);
                        }
                        attributes.add(attr);
                    }
                }
            }

            // RFC data retrievals
            if (nameSpaces.isEmpty()) {
                TRC.infoT(METHOD, "Namespace table empty: Not responsible to populate any attributes");
                return;
            }

            ClientProxy client = new ClientProxy();

            try {
                // The attribute vector is null here, so the dispatch reads from the namespace
                // table alone; the single-attribute overload does the reverse.
                doDispatchRead(client, uniqueName, principalType, null, nameSpaces, principal);
            }
            finally {
                // Released in finally so the pooled client goes back even when the dispatch
                // throws.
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
            // Both home status and type responsibility are needed; otherwise false is returned and
            // nothing is read.
            responsibleForInstance =
                isHomeForPrincipalDatabag(principal) &&
                mConfigurationModel.feelsResponsible(principalType);

            if ( responsibleForInstance ) {
                ClientProxy client = new ClientProxy();
                Vector attributes = new Vector(1);
                attributes.add(attribute);

                try {
                    doDispatchRead( client, uniqueName, principalType,
                        attributes, null, principal);
                }
                finally {
                    client.release();
                }

                // Runs after the client is released, and gives the attribute an empty value if the
                // read did not set it.
                Util.populateEmptyIfNeeded(principal, nameSpace, attribute);
            } else {
                TRC.infoT(METHOD, "Not responsible for principal " + principal.getUniqueID());
            }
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
            // Each call builds a new transaction bound to this data source.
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
        private JCO.Client __client;

        void execute(JCO.Function function)
            throws Exception
        {
            // The client is fetched on the first execute only, so a proxy that never runs a
            // function never takes a pooled connection.
            if(null == __client)
                __client = R3Persistence.this.getClient();

            __client.execute(function);
        }

        void release() {
            // Called from finally blocks even when execute never ran, so the client passed here
            // may be null.
            R3Persistence.this.releaseClient(__client);
        }
    }
}
