package com.sap.security.core.persistence.datasource.imp;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.cache.ICache;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InterruptedNamingException;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.PartialResultException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * LDAP implementation for accessing the directory service.
 */

public class LDAPPersistence extends DataSourceBaseImplementation implements IDataSource {

    /**
     * Shared by all instances and dereferenced without a null check, so it must be set before
     * checkCredentials runs.
     */
    private static IUMTrace trace = null;

    /**
     * Keyed by principal type. The "UACC" entry is appended to search result names to form the
     * full distinguished name.
     */
    private Hashtable mm_principalPaths = null;

    /**
     * Keyed by principal type. The "UACC" entry is a Vector of object class names used to build
     * the logon filter when no login attributes are configured.
     */
    private Hashtable mm_principalObjectclasses = null;

    /**
     * The "UACC" entry lists the attributes requested from the logon search.
     */
    private Hashtable mm_principalNamingAttributes = null;

    /**
     * When a "UACC" entry is present, it is an ArrayList used to resolve a unique id to a
     * distinguished name before the rest of the check.
     */
    private Hashtable mm_principalUniqueAttributes = null;

    /**
     * When true, the USER description attribute is requested at index 0, ahead of the naming
     * attributes.
     */
    private boolean mm_userAsUseraccount = false;

    /**
     * Compared case-insensitively with "MSADS" before the bind, so it must be non-null whenever a
     * distinguished name was found.
     */
    private String mm_serverType = null;

    /**
     * Used as the initial context factory of the bind that verifies the password.
     */
    private String mm_socketFactory = null;

    private boolean mm_sslEnabled = false;

    private String mm_sslSocketFactory = null;

    /**
     * Upper bound on search attempts. Zero or less means no search is tried, name stays null, and
     * the check returns false.
     */
    private int mm_action_retrial;

    /**
     * Passed to SearchControls.setTimeLimit, which JNDI reads as milliseconds, with 0 meaning no
     * limit.
     */
    private int mm_time_limit;

    /*
     * Name parser shared by all instances.
     */
    private static NameParser _centralNameParser = null;

    //AccessAudit for LDAP access
    private static AccessAudit aa = null;

    // Search cache
    private ICache search_cache = null;

    /**
     * Hands out a connection per attempt number and takes it back with a flag saying whether to
     * discard it.
     */
    private LDAPConnectionManager _manager = null;

    /**
     * When true, a login of the form domain\id is split and matched against the "domain_j_user"
     * mapping.
     */
    private boolean mm_multiDomainEnabled = false;

    /**
     * protected class to cache search results
     */
    protected class SearchCacheEntry {
        /**
         * Keeps the given Vector itself. The search path stores SearchResult objects here and uses
         * the first one as the match.
         */
        private Vector _ids = null;
        /**
         * The search path always stores 0.
         */
        private int _flag;

        /**
         * Constructor for a new caching entry
         *
         * @param results a Vector containing ids to cache
         * @param flag with wich flag result was found
         *
         */
        protected SearchCacheEntry(Vector results, int flag) {
            _ids = results;
            _flag = flag;
        }

        protected int getFlag() {
            return _flag;
        }

        protected Vector getResultsIDs() {
            return _ids;
        }
    }


    /**
     * Checks if the user represented by the input parameter credentials belongs
     * to data source. For the check, the word stored in the fields "j_password" is used
     * to check the login id stored in the field "j_user" or  the user is identified by the
     * unique id (in the internal format databagID:dsID:dn) stored in the field "uniqueIDOfPrincipal".
     * If both are specified and the unique id can be parsed, the unique id will be preferred.
     * If a certificate is given, the certificate check is used instead.
     *
     * @param credentials a hashtable containing login id and user password
     *
     * @return true if the check was successful (the user is found and credentials are ok),
     * 	       false otherwise.
     *
     * @throws PersistenceException in the case of an internal error in the LDAP data source.
     */

    public boolean checkCredentials(Hashtable credentials) throws PersistenceException {

        String mn = "checkCredentials";
        boolean destroyContext = false;
        if (trace.bePath()) {
            trace.entering("checkCredentials");
        }

        // Runs first so the configuration maps read below are current.
        this.reinitialize();

        // A null list lets every data source answer. Otherwise this source answers only if its id
        // is listed, so an empty array always yields false.
        String[] dsToSearch = (String[]) credentials.get("dataSourceIDs");

        if (dsToSearch != null) {
            boolean found = false;
            int s = dsToSearch.length;
            for (int k = 0; k < s && !found; k++) {
                if (this.getId().equals(dsToSearch[k])) {
                    found = true;
                }
            }
            if (!found) {
                return false;
            }
        }
        
        String userLogin = (String) credentials.get("j_user");
        String userPassword = (String) credentials.get("j_password");
        String dn = (String) credentials.get("uniqueIDOfPrincipal");
        
        Object cert = credentials.get("javax.servlet.request.X509Certificate");
        
        
        // If a UACC unique attribute is configured, the unique id is resolved
        // to a distinguished name through it
        ArrayList accountUniAttr = this.mm_principalUniqueAttributes.get("UACC") != null ? (ArrayList) this.mm_principalUniqueAttributes.get("UACC") : null;
         
        
        
        
        // Only the third token of the unique id goes into the lookup, and its result replaces dn.
        if (dn != null && accountUniAttr != null) {
        	String[] tokens = splitPrincipalDatabagID(dn);
        	dn = getDNfromID(accountUniAttr, tokens[2], "UACC");
        }
        

        boolean u_pwdLogon = userLogin != null ? true : false;
        boolean certLogon = cert != null ? true : false;


        // If password logon is impossible (attributes not handled here, or no j_user) and
        // certificate logon is impossible too, the check goes on only when the private attribute
        // check_credentials is true. A failure reading that attribute counts as false.
        if (!this.feelsResponsible("com.sap.security.core.usermanagement", "j_user") || !this.feelsResponsible("com.sap.security.core.usermanagement", "j_password") || !u_pwdLogon) {
            if (!this.feelsResponsible("com.sap.security.core.usermanagement", "javax.servlet.request.X509Certificate") || !certLogon) {
                try {
                    if (!this.mConfigurationModel.getPrivateAttributeBooleanValue("check_credentials"))
                        {
                            if (trace.bePath()) {
                                trace.exiting("checkCredentials", new Boolean(false));
                            }
                            return false;
                        }
                } catch (PersistenceException pex) {
                    trace.warningT("checkCredentials", "Excepiton when checking check credentials with certificate attribute " + ((UMException) pex).getMessage());
                    if (trace.bePath()) {
                        trace.exiting("checkCredentials", new Boolean(false));
                    }
                    return false;
                }
            }
        }

        // A certificate takes precedence over login and password. It is checked before the super
        // user rule and the empty-value rules below.
        if (cert != null) {
            if (trace.beInfo()) {
                trace.infoT("checkCredentials", "user authentication with certification on datasource " + this.getId());
            }
            return this.checkCertificateCredentials(credentials);
        }

        // The login SAP* is never authenticated by this data source, whatever the password.
        if ("SAP*".equalsIgnoreCase(userLogin)) {
            if (trace.beInfo()) {
                trace.infoT("checkCredentials", "can check credentials of super user");
            }
            return false;
        }


        if (userLogin == null || userLogin.length() == 0) {
            if (trace.beWarning()) {
                trace.warningT("checkCredentials", "insufficient credential: login id is null");
            }
            return false;
        }

        // An empty password must be refused here. LDAP servers commonly treat a simple bind with
        // an empty password as an unauthenticated bind that succeeds, which would let the bind
        // below pass.
        if (userPassword == null || userPassword.length() == 0) {
            if (trace.beWarning()) {
                trace.warningT("checkCredentials", "insufficient credentials: password is null");
            }
            return false;
        }


        StringBuffer filter = new StringBuffer();

        // Both escapings are applied before the login is placed into the search filter, so its
        // special characters are taken as data.
        userLogin = JNDIUtils.escapeDistinguishedName(userLogin);
        userLogin = JNDIUtils.escForSearchFilter(userLogin);

        // Comma-separated "objectclass:attribute" pairs. When the attribute is absent, the pairs
        // come from the UACC object classes and their mapped j_user attribute.
        String objectClassesAndAttributeNames = this.mConfigurationModel.getPrivateAttribute("check_credentials.login_attributes");
        Vector classesAndAttributes = new Vector();

        if (objectClassesAndAttributeNames == null) {
            //fill classesAndAttribute with values form mapping
            Vector objectClasses = (Vector) this.mm_principalObjectclasses.get("UACC");
            for (int i = 0; i < objectClasses.size(); i++) {
                String objectclass = (String) objectClasses.elementAt(i);
                String logonid = this.getPhysicalAttribute("UACC", "com.sap.security.core.usermanagement", objectclass + ":" + "j_user");
                logonid = this.getRealPhysicalAttribute(logonid);
                classesAndAttributes.add(objectclass + ":" + logonid);
            }
        } else {
            StringTokenizer strt = new StringTokenizer(objectClassesAndAttributeNames, ",", false);
            while (strt.hasMoreTokens()) {
                classesAndAttributes.add(((String) strt.nextToken()).trim());
            }
        }


        Vector oClasses = new Vector();
        Vector aNames = new Vector();
        String clAndAttr = null;
        int indexOfColon = -1;

        // Entries without a colon are skipped. The rest split at the first colon, so "person:uid"
        // gives class person and attribute uid.
        for (int i = 0; i < classesAndAttributes.size(); i++) {
            clAndAttr = (String) classesAndAttributes.elementAt(i);
            indexOfColon = clAndAttr.indexOf(":");
            if (indexOfColon == -1) {
                continue;
            }
            oClasses.add(clAndAttr.substring(0, indexOfColon));
            aNames.add(clAndAttr.substring(indexOfColon + 1));
        }

        String myDomain = null;
        String myLogonID = null;

        // With two pairs the result is "(|(&(objectclass=A)(a=v))(&(objectclass=B)(b=v)))". The
        // ")" appended after the branches closes "(|" here, or "(&" in the single-class branch.
        if (oClasses.size() > 1) {
            filter.append("(|");
            for (int i = 0; i < oClasses.size(); i++) {
                myLogonID = userLogin;
                String logName = (String) aNames.elementAt(i);
                // The part before the first backslash becomes the domain, and the rest becomes the
                // id that is searched for.
                if (this.mm_multiDomainEnabled && userLogin.indexOf("\\") != -1) {
                    myDomain = userLogin.substring(0, userLogin.indexOf("\\"));
                    myLogonID = userLogin.substring(userLogin.indexOf("\\") + 1, userLogin.length());
                    logName = "domain_j_user";
                }
                logName = (String) oClasses.elementAt(i) + ":" + logName;
                String physAttr = this.getPhysicalAttribute("UACC", "com.sap.security.core.usermanagement", logName);
                physAttr = this.getRealPhysicalAttribute(physAttr);
                String objectclass = (String) oClasses.elementAt(i);
                filter.append("(&(objectclass=" + objectclass + ")");
                filter.append("(" + physAttr + "=" + myLogonID + "))");
            }
        } else {   //only one object class is chosen as filter for logon id search
            myLogonID = userLogin;
            String logName = "j_user";
            if (this.mm_multiDomainEnabled && userLogin.indexOf("\\") != -1) {
                logName = "domain_j_user";
                myDomain = userLogin.substring(0, userLogin.indexOf("\\"));
                myLogonID = userLogin.substring(userLogin.indexOf("\\") + 1, userLogin.length());
            }
            String physAttr = this.getPhysicalAttribute("UACC", "com.sap.security.core.usermanagement", logName);
            filter.append("(&(objectclass=" + oClasses.firstElement() + ")");
            filter.append("(");
            filter.append(physAttr);
            filter.append("=" + myLogonID + ")");
        }

        filter.append(")");


        String[] dnParts = null;
        Name _tmpID = null;
        String name = null;

        // The unique id has the form databagID:dsID:dn. It is used directly, skipping the search,
        // only when the databag is UACC and the dsID is this source. Any parse failure falls
        // through to the search.
        if (dn != null) {
            try {
                dnParts = splitPrincipalDatabagID(dn);
                if (dnParts[0].equalsIgnoreCase("UACC") && dnParts[1].equalsIgnoreCase(this.getId())) {
                    _tmpID = LDAPPersistence._centralNameParser.parse(dnParts[2]);
                    name = _tmpID.toString();
                }
            } catch (Exception e) {
                if (trace.beWarning()) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Exception when parsing dn ").append(dn).append("; Excepiton: ");
                    sb.append(e.getMessage());
                    trace.warningT(mn, sb.toString());
                }
                //fall trough, try luck with searching
            }
        }

        // Property object
        IUMParameters props = UMFactory.getProperties();


        if (name == null) {
            //we have to search for the distinguished name of the login id
            Vector namAttr = (Vector) this.mm_principalNamingAttributes.get("UACC");


            String[] returningAttributes = null;

            int offset = 0;
            // With two naming attributes, the array has three slots and the description sits at
            // index 0.
            if (this.mm_userAsUseraccount) {
                String physDescription = this.getPhysicalAttribute("USER", "com.sap.security.core.usermanagement", "description");
                returningAttributes = new String[namAttr.size() + 1];
                returningAttributes[0] = physDescription;
                offset++;
            } else {
                returningAttributes = new String[namAttr.size()];
            }
            for (int i = 0; i < namAttr.size(); i++) {
                returningAttributes[i + offset] = (String) namAttr.elementAt(i);
            }

            //search all possibilities for logon id
            boolean success = false;
            int count = 0;

            // The connection is requested for the current attempt number, and count is raised
            // right after, so an attempt that throws still counts toward the limit.
            while (!success && count < this.mm_action_retrial) {
                InitialDirContext accountCtx = this._manager.getConnection("checkCredentials", "UACC", count);
                // count this attempt so that retrials end
                count++;
                // Reset on each attempt so that only a connection whose attempt failed is
                // discarded.
                destroyContext = false;

                SearchControls sc = new SearchControls();
                sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
                sc.setDerefLinkFlag(false);
                sc.setReturningAttributes(returningAttributes);
                sc.setTimeLimit(this.mm_time_limit);

                NamingEnumeration searchResults = null;

                try {
                    //check if the search was tested recent

                    SearchCacheEntry _tmpEntry = (SearchCacheEntry) this.search_cache.get("search." + filter.toString());
                    SearchResult sr = null;
                    // Results are cached under "search." plus the filter. Only non-empty results
                    // are stored, so a login that matched nothing is searched again on every call.
                    if (_tmpEntry == null) //if not found do the search
                    {
                        if (trace.beDebug()) {
                            StringBuffer sb = new StringBuffer();
                            sb.append("ldap access: search with base: and searchfilter: "+ filter.toString());
                            trace.debugT(mn, sb.toString());
                        }

                        long time = 0;


                        // Audit perfomance if specified by configuration parameter
                        if (props.getBoolean("ume.ldap.record_access", false)) {
                            time = System.currentTimeMillis();
                            StringBuffer sb = new StringBuffer();
                            sb.append("checkCredentials(): ldap access at ").append(time);
                            sb.append("\n\twith search(): base: ");
                            sb.append("\n\tsearch filter ").append(filter.toString());

                            aa.print(sb.toString());
                        }
                        //search in ldap
                        searchResults = accountCtx.search("",
                                filter.toString(),
                                sc);

                        // Trace duration of exec search(...) call if specified by configuration parameter
                        if (props.getBoolean("ume.ldap.record_access", false)) {
                            time = System.currentTimeMillis() - time;
                            aa.print("checkCredentials: returning from ldap with search after " + time + " ms");
                        }

                        Vector _sResults = null;
                        // All results are drained into the cache entry. A PartialResultException
                        // during the drain keeps what was read so far.
                        if (searchResults.hasMore()) {
                            _sResults = new Vector();
                            sr = (SearchResult) searchResults.next();
                            _sResults.add(sr);
                            try {
                                while (searchResults.hasMore()) {
                                    _sResults.add((SearchResult) searchResults.next());
                                }
                            } catch (PartialResultException ex) {
                                if (trace.beInfo()) {
                                    StringBuffer sb = new StringBuffer();
                                    sb.append("Partial result exception when searching with searchfilter ");
                                    sb.append(filter.toString()).append("; Exception: ").append(ex.getMessage());
                                    trace.infoT(mn, sb.toString());
                                }
                            }

                            //put result in the cache
                            this.search_cache.put("search." + filter.toString(), new SearchCacheEntry(_sResults, 0));

                        }
                    } else {
                        Vector _tmpResults = _tmpEntry.getResultsIDs();
                        if (_tmpResults.size() > 0) {
                            sr = (SearchResult) _tmpResults.firstElement();
                        }
                    }

                    // When several entries match, only the first is used.
                    if (sr != null) {
                        //form full name with the given path in mapping

                        String srName = sr.getName();
                        srName = JNDIUtils.removeQuotes(srName);
                        srName = JNDIUtils.specialHandlingBackMSADS(srName);
                        srName = JNDIUtils.specialHandlingMSADS(srName);

                        String path = (String) this.mm_principalPaths.get("UACC");
                        // Result names are relative to the searched context, so the UACC path is
                        // appended. "cn=jdoe" with path "ou=people,o=corp" gives
                        // "cn=jdoe,ou=people,o=corp". If either part is empty, the result name is
                        // used as is.
                        if (path.length() > 0 && srName.length() > 0) {
                            name = srName + "," + path;
                        } else {
                            name = srName;
                        }

                        // myDomain is null when the login carried no domain.
                        if (!this.checkDomainOfDN(name, myDomain)) {
                            // the found name does not belong to the domain
                            // specified with the logonID (by the principal)
                            name = null;
                        }
                    }

                    //everything is ok, save ...
                    success = true;

                } catch (ServiceUnavailableException e) {
                    // Connection-type failures mark the context for destruction and move on to the
                    // next attempt. Only the last allowed attempt rethrows.
                    if (trace.beInfo()) {
                        trace.infoT(mn, "Service Unavailable Exception, closing used context, check availability of LDAP server", e);
                    }
                    destroyContext = true;
                    if (count == this.mm_action_retrial) {
                        throw new PersistenceException(e);
                    }
                } catch (InterruptedNamingException e) {
                    if (trace.beInfo()) {
                        trace.infoT(mn, "Interrupted Naming Exception, closing used context, check availability of LDAP server", e);
                    }
                    destroyContext = true;
                    if (count == this.mm_action_retrial) {
                        throw new PersistenceException(e);
                    }
                } catch (CommunicationException ce) {
                    if (trace.beInfo()) {
                        trace.infoT(mn, "CommunicationException: destroying context", ce);
                    }
                    destroyContext = true;
                    if (count == this.mm_action_retrial) {
                        throw new PersistenceException(ce);
                    }
                } catch (NoInitialContextException ce) {
                    if (trace.beInfo()) {
                        trace.infoT(mn, "NoInitialContextException: destroying context", ce);
                    }
                    destroyContext = true;
                    if (count == this.mm_action_retrial) {
                        throw new PersistenceException(ce);
                    }
                } catch (PartialResultException ne) {
                    if (trace.beInfo()) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("Partial result exception when searching with searchfilter ");
                        sb.append(filter.toString()).append("; Exception: ").append(ne.getMessage());
                        trace.infoT(mn, sb.toString());
                    }
                } catch (NamingException ne) {
                    // Any other naming or general failure ends the check at once, without further
                    // attempts.
                    if (trace.beWarning()) {
                        trace.warningT(mn, "NamingException: no user account found", ne);
                    }
                    throw new PersistenceException(ne);
                } catch (Exception e) {
                    if (trace.beWarning()) {
                        trace.warningT(mn, "some error occurred when checking some credentials", e);
                    }
                    throw new PersistenceException(e);
                } finally {
                    if (searchResults != null) {
                        try {
                            searchResults.close();
                        } catch (NamingException ne) {
                            if (trace.beInfo()) {
                                trace.infoT(mn, "Exception when closing search result " + ne.getMessage());
                            }
                        }
                    }
                    // Always returns the connection, discarding it only when this attempt hit a
                    // connection-type failure.
                    this._manager.releaseConnection("UACC", accountCtx, destroyContext);
                }
            } // end while
        }
        // end if (name == null)


        if (name != null) {
            //check the credantials by opening a new ctx with the given logon id and the user password
            String providerURL = this._manager.getActiveURL("UACC");

            // A separate context is built with the user's own name and password. Opening it
            // successfully is the password check, and the pooled connections are left untouched.
            Hashtable env = new Hashtable();

            env.put(Context.INITIAL_CONTEXT_FACTORY, this.mm_socketFactory);
            env.put(Context.SECURITY_AUTHENTICATION, "simple");

            //the principal is unescaped for MS AD only
            if (mm_serverType.equalsIgnoreCase("MSADS")) {
                String positivePrinciple = JNDIUtils.unescapeSlash(name);
                env.put(Context.SECURITY_PRINCIPAL, positivePrinciple);
            } else {
                env.put(Context.SECURITY_PRINCIPAL, name);
            }

            env.put(Context.SECURITY_CREDENTIALS, userPassword);
            env.put(Context.PROVIDER_URL, providerURL);
            // Both settings are required together: the protocol asks for SSL, and the socket
            // factory supplies the SSL sockets.
            if (mm_sslEnabled) {
                env.put(Context.SECURITY_PROTOCOL, "ssl");
                env.put("java.naming.ldap.factory.socket", mm_sslSocketFactory);
                if (trace.beInfo()) {
                    trace.infoT(mn, "using a ssl connection");
                }

            }


            //remember the context class loader to restore it afterwards
            ClassLoader cl = Thread.currentThread().getContextClassLoader();

            boolean authenticationDone = false;
            boolean authenticated = false;

            // At most two binds. Only a CommunicationException leads to a second try. An
            // authentication or other naming failure ends with false, and so do two communication
            // failures.
            for (int i = 0; i < 2 && !authenticationDone; i++) {
                InitialDirContext ctx = null;
                long time = 0;

                try {
                    // Switched so that JNDI loads the configured factory through this class's
                    // loader. It is restored in the finally block whatever the outcome.
                    Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
                    if (props.getBoolean("ume.ldap.record_access", false)) {
                        time = System.currentTimeMillis();
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("-> trying to bind to ldap in order to check the password of ").append(env.get(Context.SECURITY_PRINCIPAL));
                        aa.print(buffer.toString());
                    }

                    try {

                        final Hashtable env_final = env;
                        // The context is created with this class's permissions rather than those
                        // of callers further up the stack.
                        ctx = (InitialDirContext) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                            public Object run() throws NamingException {
                                return new InitialDirContext(env_final);
                            }
                        });
                    } catch (PrivilegedActionException e) {

                        // unpack exception
                        Exception ex = e.getException();

                        // Throw CommunicationException if root cause is CommunicationException
                        if (ex instanceof CommunicationException) {
                            // PrivilegedActionException wraps only checked exceptions, and run
                            // throws only NamingException. Unwrapping lets the catch blocks below
                            // see the real type.
                            throw (CommunicationException) ex;
                        }

                        // Throw AuthenticationException if root cause is AuthenticationException
                        else if (ex instanceof AuthenticationException) {
                            throw (AuthenticationException) ex;
                        }
                        // Ex isn't exception other than CommunicationException or AuthenticationException
                        else {
                            trace.errorT(mn, "exception when checking credentials ", e);
                            trace.logErrorT("DataSource {0}: Problem when checking credentials for logonid {1}", new Object[]{this.getId(), userLogin});
                            throw (NamingException) ex;
                        }
                    }
                    //close the context
                    ctx.close();

                    // Reaching this point means the server accepted the bind with the given
                    // password.
                    authenticationDone = true;
                    authenticated = true;

                    if (props.getBoolean("ume.ldap.record_access", false)) {
                        time = System.currentTimeMillis() - time;
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("-> bind to ldap successfull for ").append(env.get(Context.SECURITY_PRINCIPAL));
                        buffer.append(" after ").append(time).append(" ms");
                        aa.print(buffer.toString());
                    }

                } catch (CommunicationException ce) {
                    if (trace.beInfo()) {
                        trace.infoT(mn, "CommunicationException: can not open context to check credentials: " + ce.getMessage());
                    }
                    if (props.getBoolean("ume.ldap.record_access", false)) {
                        time = System.currentTimeMillis() - time;
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("-> bind to ldap NOT successfull for ").append(env.get(Context.SECURITY_PRINCIPAL));
                        buffer.append(" after ").append(time).append(" ms");
                        aa.print(buffer.toString());
                    }
                } catch (AuthenticationException ae) {
                    // A wrong login or password ends the loop without a retry.
                    trace.warningT(mn, "AuthenticationException using wrong logonid or user passsword", ae);
                    trace.logWarningT("Authentication failed on LDAP server: back end message {0}", new Object[]{ae.getMessage()});
                    authenticationDone = true;
                    authenticated = false;

                    if (props.getBoolean("ume.ldap.record_access", false)) {
                        time = System.currentTimeMillis() - time;
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("-> bind to ldap NOT successfull for ").append(env.get(Context.SECURITY_PRINCIPAL));
                        buffer.append(" after ").append(time).append(" ms");
                        aa.print(buffer.toString());
                    }
                } catch (NamingException e) {
                    trace.warningT(mn, "NamingException when checking credentials [" + e.getMessage() + "]", e);
                    authenticationDone = true;
                    authenticated = false;
                    if (props.getBoolean("ume.ldap.record_access", false)) {
                        time = System.currentTimeMillis() - time;
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("-> bind to ldap NOT successfull for ").append(env.get(Context.SECURITY_PRINCIPAL));
                        buffer.append(" after ").append(time).append(" ms");
                        aa.print(buffer.toString());
                    }
                } finally {
                    Thread.currentThread().setContextClassLoader(cl);
                    if (ctx != null) {
                        try {
                            ctx.close();
                        } catch (NamingException ne) {
                            if (trace.beInfo()) {
                                StringBuffer sb = new StringBuffer();
                                sb.append("Naming Exception when closing used context to check credentials ");
                                sb.append("Exception ").append(ne.getMessage());
                                trace.infoT(mn, sb.toString());
                            }
                        }
                    }
                }
            }

            if (trace.beDebug()) {
                trace.debugT(mn, "check credentials of " + userLogin + " successful = " + authenticated);
            }
            // True only when a bind succeeded. A bind that was never tried or that failed returns
            // false.
            return authenticated;
        } else {
            //name == null, i.e. no user account found
            if (trace.beDebug()) {
                trace.debugT(mn, "ckeck credentials of " + userLogin + " not successful");
            }
            return false;
        }
    }
    
}
