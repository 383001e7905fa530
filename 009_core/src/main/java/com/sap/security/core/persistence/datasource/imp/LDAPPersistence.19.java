package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.util.IUMTrace;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import javax.naming.CommunicationException;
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

public class LDAPPersistence extends DataSourceBaseImplementation implements IDataSource {
    private static IUMTrace trace = null;
    private Hashtable mm_principalPaths = null;
    private Hashtable mm_principalObjectclasses = null;
    private Hashtable mm_principalNamingAttributes = null;
    private Hashtable mm_principalUniqueAttributes = null;
    private int mm_flatUserGroupHierachy;
    private int mm_action_retrial;
    private int mm_size_limit;
    private int mm_time_limit;
    private static NameParser _centralNameParser = null;
    private static AccessAudit aa = null;
    private LDAPConnectionManager _manager = null;
    private Vector _blockedPrincipals = null;

    /**
     * Adds the principal's direct parent groups to its PRINCIPAL_RELATION_PARENT_ATTRIBUTE values.
     * When mm_flatUserGroupHierachy is 0, it searches for groups whose member attribute names the
     * principal. Otherwise the parent is the nearest ancestor in the principal's own DN that is a
     * group. If no DN can be found for the principal, the method returns and the principal is left
     * unchanged.
     */
    private void populateDirectParents(IInternalPrincipalDatabag principal) throws PersistenceException {
        String mn = "populateDirectParents";
        String[] IDParts = principal.getIDParts();
        String orgid = IDParts[2];
        // When unique attributes are configured for this principal type, IDParts[2] is not a DN
        // and must be mapped to one first. Otherwise it is used as the DN directly.
        ArrayList uniAttributes = (ArrayList)mm_principalUniqueAttributes.get(IDParts[0]);
        if (uniAttributes != null) {
            orgid = getDNfromID(uniAttributes, IDParts[2], IDParts[0]);
        }
        if (orgid == null) {
            if (trace.beInfo()) {
                trace.infoT("populateDirectParents", new StringBuffer().append("can not populate direct parents if distinguished name = null for ").append(principal.getUniqueID()).toString());
            }
            return;
        }

        Vector foundParents = new Vector();
        // Search for the groups whose member attribute lists the principal

        if (mm_flatUserGroupHierachy == 0) {
            IUMParameters props = UMFactory.getProperties();
            String principalID = null;
            try {
                // Parsing and printing the DN puts it in the parser's normal form, so it can match
                // the stored member attribute values.
                Name _principalID = (Name)_centralNameParser.parse(orgid);
                principalID = _principalID.toString();
            } catch (NamingException e) {
                if (trace.beWarning()) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Naming exception when parsing id ").append(orgid);
                    sb.append("; Exception: ").append(e.getMessage());
                    trace.warningT("populateDirectParents", sb.toString());
                }
                return;
            }
            // get me the attribute name
            String attributeName = getPhysicalAttribute("GRUP", "com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE");
            // finally, construct the search filter
            StringBuffer filterBuffer = new StringBuffer();
            filterBuffer.append("(&(objectclass=");
            Vector objectclasses = (Vector)mm_principalObjectclasses.get("GRUP");
            filterBuffer.append((String)objectclasses.firstElement());
            filterBuffer.append(")(");
            filterBuffer.append(attributeName).append("=");
            principalID = JNDIUtils.specialHandlingBackMSADS(principalID);
            filterBuffer.append(principalID).append("))");
            if (trace.beInfo()) {
                trace.infoT("populateDirectParents", new StringBuffer().append("seachfilter is ").append(filterBuffer.toString()).toString());
            }
            // Spot it! the basedn will be EMPTY. only if you set this to something
            // different, you need to take that into account.
            String base = "";
            SearchControls sc = new SearchControls();
            Vector namingAttributes = (Vector)mm_principalNamingAttributes.get("GRUP");
            sc.setReturningAttributes(new String[] { (String)namingAttributes.firstElement()});
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            sc.setDerefLinkFlag(false);
            // Running into the count or time limit while reading results raises a NamingException
            // that is not caught inside. The whole call then fails with PersistenceException
            // rather than returning a partial list.
            sc.setCountLimit(mm_size_limit);
            sc.setTimeLimit(mm_time_limit);
            boolean success = false;
            int count = 0;
            // Only connection-level failures are retried, each time with a fresh attempt number
            // passed to the connection manager. If mm_action_retrial is 0 or less, no search runs
            // and no parents are added.
            while (!success && (count < mm_action_retrial)) {
                count++;
                // This is set to true before the inner catches rethrow, so the finally block below
                // hands a broken connection back for destruction instead of reuse.
                boolean destroyContext = false; // defaults to false
                NamingEnumeration results = null;
                try {
                    InitialDirContext ctx = _manager.getConnection("populateDirectParents", "GRUP", count);
                    try {
                        long time = 0;
                        if (props.getBoolean("ume.ldap.record_access", false)) {
                            time = System.currentTimeMillis();
                            StringBuffer sb = new StringBuffer();
                            sb.append("populateDirectParents: ldap access at ").append(time);
                            sb.append("\n\twith search(): base: ").append(base);
                            sb.append("\n\tsearchfilter :").append(filterBuffer.toString());
                            aa.print(sb.toString());
                        }
                        results = ctx.search(base, filterBuffer.toString(), sc);
                        if (props.getBoolean("ume.ldap.record_access", false)) {
                            time = System.currentTimeMillis() - time;
                            aa.print(new StringBuffer().append("populateDirectParents: returning from ldap with search after ").append(time).append(" ms").toString());
                        }
                    } // catch all those exceptions we do generate a new connection on
                    catch (ServiceUnavailableException e) {
                        destroyContext = true;
                        throw e;
                    } catch (InterruptedNamingException e) {
                        destroyContext = true;
                        throw e;
                    } catch (CommunicationException ce) {
                        destroyContext = true;
                        throw ce;
                    } catch (NoInitialContextException ce) {
                        destroyContext = true;
                        throw ce;
                    } finally {
                        // release the connection to the pool
                        _manager.releaseConnection("GRUP", ctx, destroyContext);
                    }
                    // here we have the results. See, whether we've found the principal
                    if (trace.beInfo()) {
                        trace.infoT("populateDirectParents", new StringBuffer().append("ldap access successfully, setting existence check to true for principal ").append(principal.getUniqueID()).toString());
                    }
                    // Existence is only confirmed for principals that belong to this data source,
                    // and only after the search returned without throwing.
                    if (IDParts[1].equals(getId())) {
                        principal.setExists(true);
                    }
                    try {
                        while (results.hasMore()) {
                            SearchResult sr = (SearchResult)results.next();
                            String resultName = sr.getName();
                            StringBuffer sb = new StringBuffer(resultName);
                            sb.append(",").append(mm_principalPaths.get("GRUP"));
                            resultName = sb.toString();
                            try {
                                // Each name is parsed into the same normal form as the principal's
                                // DN. It is mapped back to a unique id when unique attributes are
                                // in use. A null id drops that entry.
                                resultName = (_centralNameParser.parse(resultName)).toString();
                                if (uniAttributes != null) {
                                    resultName = getIDFromDN(resultName, "GRUP");
                                }
                                if (resultName != null) {
                                    foundParents.add(getUMID("GRUP", resultName));
                                }

                            } catch (NamingException ne) {
                                if (trace.beWarning()) {
                                    StringBuffer _sb = new StringBuffer();
                                    _sb.append("Naming exception when parsing id ").append(orgid);
                                    _sb.append("; Exception: ").append(ne.getMessage());
                                    trace.warningT("populateDirectParents", _sb.toString());
                                }
                            }
                        }
                    } catch (PartialResultException e) {
                        if (trace.beInfo()) {
                            StringBuffer sb = new StringBuffer();
                            sb.append("Partial result exception when searching with searchfilter ").append(filterBuffer.toString());
                            sb.append(", Exception: ").append(e.getMessage());
                            trace.warningT("populateDirectParents", sb.toString());
                        }
                    }
                    // We have the parent group(s) of the principal. Let's clean up...
                    foundParents = removeBlockedPrincipals(foundParents);
                    // Found parents are merged with the values already present, so parents set
                    // earlier are kept, not replaced.
                    principal.setAttributeValues("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_PARENT_ATTRIBUTE", (buildUnion(new Vector[] { foundParents, principal.getAttributeValues("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_PARENT_ATTRIBUTE") })));
                    if (trace.beInfo()) {
                        trace.infoT("populateDirectParents", new StringBuffer().append("direct parents populated for ").append(principalID).append(" : ").append(principal.toString()).toString());
                    }
                    success = true;
                } // catch exceptions
                catch (ServiceUnavailableException e) {
                    if (trace.beInfo()) {
                        trace.infoT("populateDirectParents", "Service Unavailable Exception, closing used context, check availability of LDAP server", e);
                    }
                    destroyContext = true;
                    // The last failed attempt turns the connection error into
                    // PersistenceException. Earlier ones fall through to the next loop pass.
                    if (count == mm_action_retrial) {
                        throw new PersistenceException(e);
                    }
                } catch (InterruptedNamingException e) {
                    if (trace.beInfo()) {
                        trace.infoT("populateDirectParents", "Interrupted Naming Exception, closing used context, check availability of LDAP server", e);
                    }
                    destroyContext = true;
                    if (count == mm_action_retrial) {
                        throw new PersistenceException(e);
                    }
                } catch (CommunicationException ce) {
                    destroyContext = true;
                    if (trace.beInfo()) {
                        trace.infoT("populateDirectParents", "communication exception, destroying corrupt context", ce);
                    }
                    if (count == mm_action_retrial) {
                        throw new PersistenceException(ce);
                    }
                } catch (NoInitialContextException ce) {
                    destroyContext = true;
                    if (trace.beInfo()) {
                        trace.infoT("populateDirectParents", "no initial context exception, destroying corrupt context", ce);
                    }
                    if (count == mm_action_retrial) {
                        throw new PersistenceException(ce);
                    }
                } catch (NamingException ne) {
                    trace.errorT("populateDirectParents", new StringBuffer().append("Naming exception when searching for direct parents for principal ").append(principal.getUniqueID()).toString(), ne);
                    trace.logErrorT("DataSource {0}: Naming Exception when trying to get the direct parents of {1}", new Object[] { getId(),
                                                                                                                                   principal });
                    throw new PersistenceException(ne);
                } catch (Exception e) {
                    trace.errorT("populateDirectParents", new StringBuffer().append("Exception when searching for direct parents for principal ").append(principal.getUniqueID()).toString(), e);
                    trace.logErrorT("DataSource {0}: Exception when trying to get the direct parents of {1}", new Object[] { getId(),
                                                                                                                             principal });
                    throw new PersistenceException(e);
                } finally {
                    // close the enumeration
                    if (results != null) {
                        try {
                            results.close();

                        } catch (NamingException ne) {
                            if (trace.beInfo()) {
                                trace.infoT("populateDirectParents", new StringBuffer().append("Exception when trying to close search result ").append(ne.getMessage()).toString());
                            }
                        }
                    }
                }
            }
        }
        // Otherwise the groups form the DN tree: the parent is the nearest ancestor entry that is a group
        else {
            Name _principalID = null;
            String id = null;
            // Unlike the flat branch, this one never falls back to IDParts[2] as the DN. Without
            // unique attributes it warns and returns.
            if (uniAttributes != null) {
                id = getDNfromID(uniAttributes, IDParts[2], IDParts[0]);
            }
            if (id != null) {
                try {
                    _principalID = (Name)_centralNameParser.parse(id);
                } catch (NamingException ne) {
                    if (trace.beWarning()) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("Naming Exception when parsing dn ").append(id).append(", Exception; ").append(ne.getMessage());
                        trace.warningT("populateDirectParents", sb.toString());
                    }
                    return;
                }
            } else {
                if (trace.beWarning()) {
                    trace.warningT("populateDirectParents", new StringBuffer().append("can not process dn = null for ").append(IDParts[2]).toString());
                }
                return;
            }
            Vector groupNamingAttributes = (Vector)mm_principalNamingAttributes.get("GRUP");

            // get rid of the last item (as thats the leaf)
            int size = _principalID.size();
            boolean parentfound = false;
            String foundParent = null;
            // Each step drops one more component, nearest ancestor first. For a DN of size 4, the
            // prefixes checked have 3, 2, 1 and finally 0 components.
            for (int i = 1; (i <= size) && !parentfound; i++) {
                String checkName = _principalID.getPrefix(size - i).toString();
                if (checkGroupLocal(checkName)) {
                    parentfound = true;
                    if (uniAttributes != null) {
                        // If the group DN has no unique id, the search goes on to the next
                        // ancestor up.
                        checkName = getIDFromDN(checkName, "GRUP");
                        if (checkName == null) {
                            parentfound = false;
                        }
                    }
                    foundParent = checkName;
                }
            }
            // Only the nearest group is checked against the blocked list. A blocked parent gives
            // no parent at all; higher ancestors are not tried.
            if (_blockedPrincipals.contains(foundParent)) {
                foundParent = null;
            }

            if (foundParent != null) {
                // This branch adds a single value to the existing ones, while the flat branch
                // merges a whole list.
                foundParent = getUMID("GRUP", foundParent);
                principal.addAttributeValue("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_PARENT_ATTRIBUTE", foundParent);
            } else {
                // With no parent found, the existing values are written back through the same
                // union with an empty set.
                principal.setAttributeValues("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_PARENT_ATTRIBUTE", (buildUnion(new Vector[] { new Vector(), principal.getAttributeValues("com.sap.security.core.usermanagement.relation",
                                                                                                                                                                                            "PRINCIPAL_RELATION_PARENT_ATTRIBUTE") })));
            }
            if (trace.beInfo()) {
                trace.infoT("populateDirectParents", new StringBuffer().append("direct parents populated for principal ").append(principal.getUniqueID()).append(" ; ").append(principal.toString()).toString());
            }
        }

    }
}
