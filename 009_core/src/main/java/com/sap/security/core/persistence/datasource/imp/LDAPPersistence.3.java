package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.datasource.imp.ldap.ext.PagedResultsControl;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.cache.ICache;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * LDAP persistence data source. Holds the paged search control check, the
 * string form of the data source, the cache factory and the entry points that
 * initialise and populate principal databags.
 */
public class LDAPPersistence
    extends DataSourceBaseImplementation
    implements IDataSource {

    private static IUMTrace trace = null;

    // Maps between the different principal types and the corresponding LDAP path
    private Hashtable mm_principalPaths = null;
    // Maps between the different principal types and the corresponding LDAP naming attribute
    private Hashtable mm_principalNamingAttributes = null;

    // Tells if the LDAP directory is tree or flat based
    private int mm_flatUserGroupHierachy;

    // Contains the server type of the data source
    private String mm_serverType = null;

    private LDAPConnectionManager _manager = null;
    // for multidomain
    private Hashtable mm_mappedDomains = null;
    private boolean mm_multiDomainEnabled = false;

    /**
     * Privileged action that opens a fresh LDAP context with the given environment.
     */
    protected class doGetLDAPContext implements PrivilegedExceptionAction {
        private Hashtable _newEnv;
        /**
         * The environment table is kept as given, not copied.
         */
        doGetLDAPContext(Hashtable env) {
            _newEnv = env;
        }
        
        public Object run() throws Exception {
            // get a fresh context using the provided new environment
            return new InitialLdapContext(_newEnv, null);
        }
    }


    /**
     * Check,if the Control paged Results is supported by the DirectoryServer
     * This is done by reading the supportedcontrol attribute of the control url.
     * @return true, if the paged Results control is supported by the directory server
     */
    private boolean controlAllowed() {

        String mn = "controlAllowed";
        InitialDirContext ctx = null;
        LdapContext ldapctx = null;
        PagedResultsControl con = null;
        String _path;
        Hashtable env;
        boolean found = false;

        try {
                // Only the control's ID is compared against the supportedcontrol values; the page
                // size of 10 plays no part in the check.
                con = new PagedResultsControl(10);
                //get dir context from the pool, use the USER connection
                //dont care about this resolve timeout = 0
                ctx = this._manager.getConnection(mn, "USER",0);
                env = (Hashtable) ctx.getEnvironment().clone();

                env.keys();
                _path = this.getConfigurationStringValue(mConfigurationModel, "ume.ldap.access.control_url","");
                if ((_path == null) || (_path.length() == 0)) {
                    StringBuffer path = new StringBuffer();
                    path.append("ldap://"); //$NON-NLS-1$
                    path.append(this.getConfigurationStringValue(mConfigurationModel, "ume.ldap.access.server_name",""));//$NON-NLS-1$
                    path.append(":");///$NON-NLS-1$    
                    path.append(this.getConfigurationStringValue(mConfigurationModel, "ume.ldap.access.server_port",""));
                    _path = path.toString();
                }
                if (trace.beWarning()) {
                    trace.warningT(mn,
                                   new StringBuffer().append("Control url = ").append(_path).toString()); //$NON-NLS-1$
                }
                // The separate context is opened inside doPrivileged, so it runs with this class's
                // own permissions rather than the caller's. It is built from a clone of the pooled
                // context's environment, so the pooled context is left as it was. This context is
                // closed in the finally block, never returned to the pool.
                ldapctx = (InitialLdapContext)AccessController.doPrivileged(new doGetLDAPContext(env));
                Attributes attrs = ldapctx.getAttributes(_path.toString(),new String[] {"supportedcontrol"});//$NON-NLS-1$
                Attribute controls = attrs.get("supportedcontrol");//$NON-NLS-1$
                NamingEnumeration vals = controls.getAll();

                while (vals.hasMore()) {
                    Object s = vals.next();
                    // The match needs a value equal to the control ID string exactly.
                    if (s.equals(con.getID())) {
                        found = true;
                        break;
                    }
                }

        }
        catch (Exception e) {
            trace.errorT(mn, "Trying to get the supported controls failed no paged search can be performed, because {0}",new Object[]{e});
        }
        finally {
            // The pooled connection is returned under the same "USER" key it was taken with; a
            // failure here is only logged.
            if (ctx != null) {
                try {
                    this._manager.releaseConnection("USER",ctx);
                }
                catch (Exception e) {
                    trace.warningT(mn, "Problem when releasing used dir context and returning it to pool: {0}", new Object[] {e} );
                }
            }
            if (ldapctx != null) {
                try {
                    ldapctx.close();
                }
                catch (Exception e) {
                    if (trace.beInfo())
                    {
                        trace.infoT(mn, new StringBuffer().append("Problem when closing used ldap context (can be ignored) ").append(e.getMessage()).toString());
                    }
                }
            }
        }

        // The result is false both when the server lacks the control and when the check itself
        // failed.
        if (!found) {
            trace.errorT(mn, "Control Paged Search is not supported by defined LDAP server, only normal search is possible");
        }
        return found;
    }

    /**
     * Returns a string representation of the data source.
     * @return A string representation of the data source including everything that is interesting,
     *         even configuration parameters.
     */
    public String toString() {

        trace.entering("toString"); //$NON-NLS-1$
        StringBuffer sb = new StringBuffer();
        // A PersistenceException from any of these getters skips the rest of this block, but the
        // remaining parts of the string are still built.
        try {
            sb.append("LDAP datasource with id = ").append(getId()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
            sb.append("\t server type = ").append(mm_serverType).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
            sb.append("\t readonly = ").append(isReadonly()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
            sb.append("\t primary = ").append(isPrimary()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
            sb.append("\t flat hierachy = ").append(mm_flatUserGroupHierachy).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }catch (PersistenceException ex) {
            if (trace.beInfo()) {
                StringBuffer mes = new StringBuffer();
                mes.append("Persistence exception when trying to get some configuration parameters LDAP datasource "); //$NON-NLS-1$
                mes.append(" [Exception: ").append(((UMException)ex).getMessage()).append("]"); //$NON-NLS-1$ //$NON-NLS-2$
                trace.infoT("toString",mes.toString()); //$NON-NLS-1$

            }
        }
        // Hashtable key order is not defined, so the order of principal types in the output can
        // vary; commas go only between entries.
        Enumeration _principalTypes = mm_principalNamingAttributes.keys();
        sb.append("\t responsible for = "); //$NON-NLS-1$
        while (_principalTypes.hasMoreElements()) {
            sb.append((String)_principalTypes.nextElement());
            if (_principalTypes.hasMoreElements()) {
                sb.append(","); //$NON-NLS-1$
            }
        }
        sb.append("\n");
        
        _principalTypes = mm_principalPaths.keys();
        while (_principalTypes.hasMoreElements()) {
            String _type = (String)_principalTypes.nextElement();
            sb.append("\t url for ").append(_type).append(":").append(_manager.getActiveURL(_type)); //$NON-NLS-1$ //$NON-NLS-2$
        }
        sb.append("\n");
        
        if (mm_multiDomainEnabled) {
            sb.append("\t mutli domain enabled = ").append(mm_multiDomainEnabled).append(":"); //$NON-NLS-1$ //$NON-NLS-2$
            // The mapped domains are listed only when multi-domain is enabled and the map exists.
            if (mm_mappedDomains != null) {
                for (Iterator keys = this.mm_mappedDomains.keySet().iterator(); keys.hasNext();) {
                    String domainAlias = (String)keys.next();
                    String mappedPath = (String)this.mm_mappedDomains.get(domainAlias);
                    sb.append("[").append(domainAlias).append("-->").append(mappedPath).append("]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            }
        }
        return (sb.toString());
    }

    /**
     *
     * returns a user managment engine cache to use with this datasource
     * configuration paraneters for this cache:
     * ume.ldap.cache_size       = maximium number of items in the list
     * ume.ldap.cache_lifetime   = totel lifetime of items in the list
     * @return: a user managment cache
     * @throws PersistenceException
     */
    private ICache getUMCache(String owner) throws PersistenceException {

        IUMParameters props = UMFactory.getProperties();
        // Defaults are 100 items and a lifetime of 300 when the parameters are not set.
        int cachesize = props.getNumber("ume.ldap.cache_size", 100);
        int cachelifetime = props.getNumber("ume.ldap.cache_lifetime", 300);
        ICache cache = null;
        if (trace.beInfo()) {
            trace.infoT("getUMCache",new StringBuffer().append("asking for a new cache :").append(owner).append( "- with size ").append(cachesize).append( " and lifetime ").append(cachelifetime).toString());
        }
        // A real cache is built only when both size and lifetime are positive. Zero or a negative
        // value in either gives the non-caching kind. The cache name joins class name, owner and
        // id. For example, owner "user" and id "ds1" give "<class name>_user_ds1", so each owner
        // and data source gets its own cache.
        if ( (cachesize > 0) && (cachelifetime > 0)) {

            cache = InternalUMFactory.getCache(
                4,
                cachesize,
                cachelifetime,
                new StringBuffer().append(this.getClass().getName()).append("_").append(owner).append("_").append(this.getId()).toString(),
                false);
        } else {
            if (trace.beInfo()) {
                trace.infoT("getUMCache","asking for no caching cache");
            }
            // no caching cache
            cache = InternalUMFactory.getCache(
                3,
                cachesize,
                cachelifetime,
                new StringBuffer().append(this.getClass().getName()).append("_").append(owner).append("_").append(this.getId()).toString(),
                false);
        }
        return cache;

    }

    /**
     * As LDAP is not transactional this call simply populates the principals
     * databag for further usage and returns the loaded databags
     *
     * @param principals
     *            Array of UME principals that need to be populated from the
     *            persistent layer.
     * @return Array of populated principals.
     * @throws PersistenceException
     * @see com.sap.security.core.persistence.datasource.IDataSource#initPrincipalDatabags(com.sap.security.core.persistence.IInternalPrincipalDatabag[])
     */
    public IInternalPrincipalDatabag[] initPrincipalDatabags(IInternalPrincipalDatabag[] principals)
        throws PersistenceException {

        String mn = "initPrincipalDatabags";

        if (trace.bePath()) {
            trace.entering(mn, new Object[]{principals});
        }

        reinitialize();

        for (int count = 0; count < principals.length; count++) {

            try {
                // Databags that belong to another data source are left untouched and are returned
                // as they were passed in.
                if (isHomeForPrincipalDatabag(principals[count])) {
                    this.populatePrincipalDatabag(principals[count], null);
                }
            } catch (PersistenceException e) {
                StringBuffer sb = new StringBuffer();
                sb.append("Exception when populating ").append(principals[count]);//$NON-NLS-1$
                trace.errorT(mn, sb.toString(), e);
                principals[count] = null;
                // and proceed with the next one ...
            }

        }

        if (trace.bePath()) {
            trace.exiting(mn);
        }

        return principals;
    }

    /**
     * Populates the properties of the principal databags with the list of
     * stored configuration values on LDAP server.<br/>
     * <Br/>
     * As LDAP is not transactional this call simply populates the principals
     * databag for further usage.
     *
     * @param populateAttributes
     *            The principal attributes that sould be read from the persistence.
     * @throws PersistenceException
     * @see com.sap.security.core.persistence.datasource.IDataSource#populatePrincipalDatabags(com.sap.security.core.persistence.IInternalPrincipalDatabag[],
     *      com.sap.security.api.AttributeList)
     */
    public void populatePrincipalDatabags(IInternalPrincipalDatabag[] principals, AttributeList populateAttributes)
        throws PersistenceException {

        if (trace.bePath()) {
            trace.entering("populatePrincipalDatabags", new Object[] {principals, populateAttributes}); //$NON-NLS-1$
        }

        this.reinitialize();

        // Unlike initPrincipalDatabags, this loop has no home check and no per-item catch. The
        // first PersistenceException stops the loop and propagates, leaving later databags
        // unpopulated.
        for (int count = 0; count < principals.length; count++) {
            this.populatePrincipalDatabag(principals[count], populateAttributes);
        }

        if (trace.bePath()) {
            trace.exiting("populatePrincipalDatabags"); //$NON-NLS-1$
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see com.sap.security.core.persistence.datasource.IDataSource#beginTransaction()
     */
    public IDataSourceTransaction beginTransaction() throws PersistenceException {

        if (trace.bePath()) {
            trace.entering("beginTransaction"); //$NON-NLS-1$
        }

        // A transaction can only be started once the data source is initialized; otherwise a
        // PersistenceException is thrown. Each call returns a new transaction object.
        if (!isInitialized) {
            trace.errorT("beginTransaction", "data source is not initialized");
            trace.logErrorT("Data source {0} not initialized", new Object[] { getId() });
            throw new PersistenceException("Data source " + getId() + " not initialized");
        }

        if (trace.bePath()) {
            trace.exiting("beginTransaction"); //$NON-NLS-1$
        }

        return new LDAPDataSourceTransaction(this);

    }
}
