package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.datasource.imp.ldap.ext.PagedResultsControl;
import com.sap.security.core.persistence.datasource.imp.ldap.ext.PagedResultsResponseControl;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.util.IUMTrace;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.naming.CommunicationException;
import javax.naming.InterruptedNamingException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.PartialResultException;
import javax.naming.ServiceUnavailableException;
import javax.naming.SizeLimitExceededException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * Data source that reads principals from an LDAP server, using connections handed out and taken
 * back by LDAPConnectionManager.
 */
public class LDAPPersistence extends DataSourceBaseImplementation implements IDataSource {

    private static final String PR = "performExtendedSearch";
    /**
     * Principal type key for user accounts; only this type gets the NO_USER_ACCOUNT and domain
     * checks in performExtendedSearch.
     */
    private static final String UASKEY = "UACC";
    private static IUMTrace trace = null;
    private Hashtable mm_principalPaths = null;
    private Hashtable mm_principalUniqueAttributes = null;
    private boolean mm_userAsUseraccount = false;
    private int mm_action_retrial;
    private int mm_size_limit;
    private int mm_time_limit;
    private static AccessAudit aa = null;
    private LDAPConnectionManager _manager = null;
    private boolean caseSensitive = false;
    private Hashtable mm_mappedDomains = null;
    private boolean mm_multiDomainEnabled = false;

    /***
     * Perform extended search, using paged results control.
     *
     * @param type UMFactory specific type of principal
     * @param criteria the search criteria for performing the extended search
     * @param returningAttributes attributes for optimized search
     * @param searchFilter search filter for searching
     * @param base the base dn
     * @param myDomain the domain alias a found user account has to belong to
     * @param bCount Number of base parameters
     * @param bArrays the value for base parameters (used in parameterized search)
     * @param physDescription name of the attribute holding the description of a user account
     * @return Vector with the unique IDs of found principals
     * @throws PersistenceException
     */
    private Vector performExtendedSearch(String type, SearchCriteria criteria,
            String[] returningAttributes, String searchFilter, String base, String myDomain, int bCount,
            Vector bArrays, String physDescription) throws PersistenceException {

        final String mn = PR;
        Vector foundIDs = new Vector();
        IUMParameters props = UMFactory.getProperties();
        boolean success = false;
        int count = 0;
        // Each attempt takes a fresh connection. Only connection-level failures lead to another
        // attempt; any other NamingException or Exception ends the search at once. If
        // mm_action_retrial is zero or less, no search runs and an empty Vector is returned.
        while (!success && count < mm_action_retrial) {
            // prepare search
            count++;
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            sc.setDerefLinkFlag(false);
            sc.setReturningAttributes(returningAttributes);
            int criteriaLimit = criteria.getSearchSizeLimit();
            // The criteria limit is used only when it is positive and tighter than the configured
            // one. With mm_size_limit 200, a criteria limit of 50 gives 50, and 0 or 500 gives
            // 200.
            if (criteriaLimit > 0 && criteriaLimit < mm_size_limit) {
                sc.setCountLimit(criteriaLimit);
            } else {
                sc.setCountLimit(mm_size_limit);
            }
            sc.setTimeLimit(mm_time_limit);

            // create connection context
            InitialDirContext ctx = _manager.getConnection(mn, type, count);
            // we now have a connection.
            // now create a special context which enables the use of paged results control
            LdapContext ldapctx = null;
            // Set only by the connection-failure handlers, so the connection manager discards that
            // connection instead of reusing it.
            boolean destroyContext = false;
            try {
                // get connections environment and copy properties
                Hashtable env = ctx.getEnvironment();
                // A separate table, so that setting the protocol version leaves the pooled
                // connection's environment as it is.
                Hashtable newEnv = new Hashtable();
                Enumeration _keys = env.keys();
                while (_keys.hasMoreElements()) {
                    // Every key and value must be a String. Any other type throws
                    // ClassCastException, which the generic handler turns into a
                    // PersistenceException without a retry.
                    String key = (String) _keys.nextElement();
                    String val = (String) env.get(key);
                    newEnv.put(key, val);
                }
                // change ldap protocol version, required for paged results control
                newEnv.put("java.naming.version", "3");
                // now perform search as long as there is some result
                int pageSize = getConfigurationIntValue(mConfigurationModel,
                        "ume.ldap.access.extended_search_size", 1000);
                if (trace.beInfo()) {
                    trace.infoT(mn, "Defined page size for extended search is " + pageSize);
                }
                PagedResultsControl cont = new PagedResultsControl(pageSize);
                // Exceptions thrown inside run() arrive wrapped in a PrivilegedActionException, so
                // they reach the generic Exception handler, not the retrying naming handlers.
                ldapctx = (LdapContext) AccessController.doPrivileged(new doGetLDAPContext(newEnv));

                // The first request carries only the page size; later requests add the cookie from
                // the previous response.
                ldapctx.setRequestControls(new Control[]{cont});
                boolean finished = false;
                // Each pass repeats the same search for the next page, until the server stops
                // sending a cookie or sends no response controls.
                while (!finished) {
                    // record search access
                    long time = 0;
                    if (props.getBoolean("ume.ldap.record_access", false)) {
                        time = System.currentTimeMillis();
                        StringBuilder sb = new StringBuilder();
                        sb.append(mn + ": ldap access at ").append(time);
                        sb.append("\n\twith search  base:").append(base);
                        sb.append("\n\tsearchfilter:").append(searchFilter.toString());
                        aa.print(sb.toString());
                    }
                    NamingEnumeration sResults = null;
                    // Only the sign of bCount is used. When it is zero or more, bArrays must be
                    // non-null, and its elements fill the {0}, {1}, ... placeholders of the
                    // filter.
                    if (bCount >= 0) {
                        // we have a parameterized search
                        Object[] bObjects = new Object[bArrays.size()];
                        for (int i = 0; i < bArrays.size(); i++) {
                            bObjects[i] = (Object) bArrays.elementAt(i);
                        }
                        sResults = ldapctx.search(base, searchFilter.toString(), bObjects, sc);
                    } else {
                        sResults = ldapctx.search(base, searchFilter.toString(), sc);
                    }
                    if (props.getBoolean("ume.ldap.record_access", false)) {
                        // time held the start timestamp and now holds the elapsed milliseconds.
                        time = System.currentTimeMillis() - time;
                        aa.print(mn + ": returnig from ldap after:" + time + " ms");
                    }
                    try {
                        while (sResults != null && sResults.hasMore()) {
                            SearchResult sr = (SearchResult) sResults.next();
                            sr.setRelative(true);
                            String completeName = null;
                            String srName = sr.getName();
                            srName = JNDIUtils.removeQuotes(srName);
                            /* Perform special handling, if ldap server is a MS AD LDS*/
                            srName = JNDIUtils.specialHandlingBackMSADS(srName);
                            srName = JNDIUtils.specialHandlingMSADS(srName);
                            String path = (String) mm_principalPaths.get(type);
                            // Example: srName "cn=a" with path "ou=x,o=y" gives "cn=a,ou=x,o=y".
                            // The type must have an entry in mm_principalPaths, or path.length()
                            // throws.
                            if ((path.length() > 0) && (srName.length() > 0)) {
                                completeName = srName + "," + path;
                            } else if (path.length() == 0) {
                                completeName = srName;
                            } else if (srName.length() == 0) {
                                completeName = path;
                            }

                            // only add user accounts
                            // Uses the readable description of the useraccount, to check if a real useraccount exists
                            if (type.equals(UASKEY) && mm_userAsUseraccount) {
                                // get description, i.e. physical user of useraccount
                                Attribute description = sr.getAttributes().get(physDescription);
                                if (description != null) {
                                    NamingEnumeration allDescriptions = description.getAll();
                                    while (allDescriptions.hasMore()) {
                                        // A single value equal to NO_USER_ACCOUNT is enough to
                                        // drop the entry.
                                        if (((String) allDescriptions.next()).equals("NO_USER_ACCOUNT")) {
                                            completeName = null;
                                        }
                                    }
                                }
                            }

                            // check if user is in domain
                            if (type.equals(UASKEY)
                                    && this.mm_multiDomainEnabled
                                    && mm_mappedDomains != null) {

                                // Entries that do not belong to myDomain are dropped.
                                if (!checkDomainOfDN(completeName, myDomain)) {
                                    completeName = null;
                                }
                            }

                            // check if user contains unique and retrieve attribute value
                            // for unique attribute
                            if (completeName != null) {
                                // When a unique attribute is configured for the type, the ID is
                                // built from its first value instead of the DN. Entries that lack
                                // the attribute or its value are dropped, so it has to be among
                                // returningAttributes.
                                ArrayList uniAttr = (ArrayList) mm_principalUniqueAttributes.get(type);
                                if (uniAttr != null) {
                                    // only take first value!
                                    String uniAttrName = (String) uniAttr.get(0);
                                    Attribute uniAttribute = sr.getAttributes().get(uniAttrName);
                                    if (uniAttribute != null) {
                                        NamingEnumeration vals = uniAttribute.getAll();
                                        if (vals.hasMore()) {
                                            completeName = (String) vals.next();
                                            if (!caseSensitive) {
                                                // Lowercased so that IDs compare case-insensitively
                                                // when the data source is not case-sensitive.
                                                completeName = completeName.toLowerCase();
                                            }
                                        } else {
                                            completeName = null;
                                        }
                                    } else {
                                        completeName = null;
                                    }
                                }
                            }

                            if (completeName != null) {
                                foundIDs.add(getUMID(type, completeName));
                            }
                        }
                    } catch (SizeLimitExceededException se) {
                        criteria.errorOccurred(4);
                        if (trace.beWarning()) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("Size limit reached when searching in persistence ").append(getId());
                            sb.append(" with search filter ").append(searchFilter.toString());
                            sb.append(" Exception: ").append(se.getMessage());
                            trace.warningT(mn, sb.toString());
                        }
                    } catch (TimeLimitExceededException te) {
                        criteria.errorOccurred(8);
                        if (trace.beWarning()) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("Time limit reached when searching in persistence ").append(getId());
                            sb.append(" with search filter ").append(searchFilter.toString());
                            sb.append(" Exception: ").append(te.getMessage());
                            trace.warningT(mn, sb.toString());
                        }
                    } catch (PartialResultException pe) {
                        if (trace.beInfo()) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("Partial Result Exception when searching in persistence ").append(getId());
                            sb.append(" with search filter ").append(searchFilter.toString());
                            sb.append(" Exception: ").append(pe.getMessage());
                            trace.infoT(mn, sb.toString());
                        }
                    }
                    // read returning controls and set in order to get next part of results
                    Control[] cs = ldapctx.getResponseControls();
                    if (cs != null && cs.length > 0) {
                        if (trace.beInfo()) {
                            trace.infoT(mn, "Search result controls found " + cs.length);
                        }
                        byte[] b = null;
                        // check for next page:
                        for (int i = 0; i < cs.length; i++) {
                            // Only the control with this ID carries the paging cookie; it is the
                            // same ID passed to PagedResultsResponseControl below.
                            if (cs[i].getID().equals("1.2.840.113556.1.4.319")) {
                                b = cs[i].getEncodedValue();
                                break;
                            }
                        }
                        if (b != null) {
                            PagedResultsResponseControl respCont = new PagedResultsResponseControl("1.2.840.113556.1.4.319", true, b);
                            // reset cookie to return cookie
                            b = (byte[]) respCont.getCookie();

                            // A null cookie means the server has no more pages.
                            if (b != null) {
                                // The cookie is sent back as received, with the same page size, to
                                // get the next page.
                                PagedResultsControl _cont = new PagedResultsControl(pageSize, b, true);
                                ldapctx.setRequestControls(new Control[]{_cont});
                                finished = false;
                            } else {
                                finished = true;
                            }
                        }
                    } else {
                        // there were no response controls, we are finished
                        finished = true;
                    }
                }   // finished
                // Set only after every page has been read, so a failure on any page leaves this
                // attempt unsuccessful.
                success = true;
            } catch (ServiceUnavailableException e) {
                if (trace.beInfo()) {
                    trace.infoT(mn, "Service Unavailable Exception, closing used context, check availability of LDAP server", e);
                }
                destroyContext = true;
                // Earlier attempts fall through to finally and loop; only the last one gives up
                // with the cause wrapped.
                if (count == mm_action_retrial) {
                    throw new PersistenceException(e);
                }
            } catch (InterruptedNamingException e) {
                if (trace.beInfo()) {
                    trace.infoT(mn, "Interrupted Naming Exception, closing used context, check availability of LDAP server", e);
                }
                destroyContext = true;
                if (count == mm_action_retrial) {
                    throw new PersistenceException(e);
                }
            } catch (CommunicationException ce) {
                destroyContext = true;
                if (trace.beInfo()) {
                    // this is an indicator that we should try once more to create a new connection
                    trace.infoT(mn, "Communication exception, destroying corrupt context", ce);
                }
                if (count == mm_action_retrial) {
                    throw new PersistenceException(ce);
                }
            } catch (NoInitialContextException ce) {
                destroyContext = true;
                if (trace.beInfo()) {
                    // this is an indicator that we should try once more to create a new connection
                    trace.infoT(mn, "No initial context exception, destroying corrupt context", ce);
                }
                if (count == mm_action_retrial) {
                    throw new PersistenceException(ce);
                }
            } catch (NamingException e) {
                StringBuilder sb = new StringBuilder();
                sb.append("Naming exception when searching for a principal with filter ");
                sb.append(searchFilter.toString());
                trace.errorT(mn, sb.toString(), e);
                trace.logErrorT("DataSource {0}: Problem when searching for principals with searchfilter {1}",
                        new Object[]{getId(), searchFilter.toString()});
                throw new PersistenceException(e);
            } catch (Exception e) {
                StringBuilder sb = new StringBuilder();
                sb.append("Exception when searching for a principal with filter ");
                sb.append(searchFilter.toString());
                trace.errorT(mn, sb.toString(), e);
                trace.logErrorT("DataSource {0}: Problem when searching for principals with searchfilter {1}",
                        new Object[]{getId(), searchFilter.toString()});
                throw new PersistenceException(e);
            } finally {
                // Runs on every attempt. The pooled connection goes back to the manager, destroyed
                // after a connection failure, and the paging context opened here is closed
                // separately.
                if (ctx != null) {
                    _manager.releaseConnection(type, ctx, destroyContext);
                }
                if (ldapctx != null) {
                    try {
                        ldapctx.close();
                    } catch (Exception e) {
                        // A failure to close does not hide the result or the exception of the
                        // search.
                        trace.warningT(mn, "Problem when closing ldap context (ignored): " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }
        // May hold fewer IDs than exist when a size limit, time limit or partial result was hit.
        return foundIDs;
    }

    /**
     * A PrivilegedExceptionAction way to create the initial context
     */
    protected class doGetLDAPContext implements PrivilegedExceptionAction {

        private Hashtable _newEnv;

        doGetLDAPContext(Hashtable table) {
            _newEnv = table;
        }

        public Object run() throws Exception {
            // No connection request controls; the paging control is set on the context after it is
            // created.
            return new InitialLdapContext(_newEnv, null);
        }
    }
}
