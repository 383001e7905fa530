package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.UMFactory;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.util.IUMTrace;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;

/**
 * LDAP data source. The per-type tables (paths, objectclasses, naming attributes, unique
 * attributes) are keyed by principal type strings such as "USER", "UACC" and "GRUP", the same
 * strings this class passes to getPhysicalAttribute.
 */
public class LDAPPersistence extends DataSourceBaseImplementation implements IDataSource {
    private static IUMTrace trace = null;
    private Hashtable mm_principalPaths = null;
    private Hashtable mm_principalObjectclasses = null;
    private Hashtable mm_principalNamingAttributes = null;
    private Hashtable mm_principalUniqueAttributes = null;
    private int mm_flatUserGroupHierachy;
    private boolean mm_userAsUseraccount = false;
    private String mm_serverType = null;
    private static NameParser _centralNameParser = null;
    private boolean lazyInitialisation = false;
    private boolean caseSensitive = false;
    private boolean mm_multiDomainEnabled = false;
    private boolean mm_extendedSearchEnabled = false;
    private Hashtable mm_userFilter = null;

    /**
     * Turns the criteria into one LDAP filter and merges in results that need no filter (group
     * membership, derived parents, user accounts, bridge DNs). Returns null when no criterion
     * applied to this data source. Otherwise it returns the merged IDs with blocked principals
     * removed, and those IDs are also cached.
     */
    public Vector searchPrincipalDatabags(SearchCriteria criteria) throws PersistenceException {
        String mn = "searchPrincipalDatabag";
        boolean destroyContext = false;

        if (trace.bePath()) {
            trace.entering(mn, new Object[]{criteria});
        }

        Vector bArrays = new Vector();
        // Starts at -1 so the first certificate gets placeholder {0}, which indexes bArrays
        // element 0.
        int bCount = -1;
        boolean pagedSearch = false;

        Vector foundIDs = new Vector();
        Vector foundParentIDs = new Vector();
        boolean parentsFound = false;
        boolean pleaseSearch = false;

        Vector groupMemberShip = new Vector();
        boolean groupMemberShipSearch = false;
        Vector accountForUserID = new Vector();
        boolean accountForUserIDSearch = false;
        Vector dnBridgeSearchIDs = new Vector();
        boolean dnBridgeSearch = false;
        int elementCount = 0;
        String myDomain = null;

        // Entered whenever lazyInitialisation is set, whatever isInitialized says. Group searches
        // then return an empty Vector, not null. Other types retry the connection manager and
        // throw if that fails.
        if (!isInitialized || lazyInitialisation) {
            trace.errorT(mn, "data source is not initialized");
            if (!lazyInitialisation) {
                trace.logErrorT("DataSource {0}: Data source is not initialized", new Object[]{getId()});
                throw new PersistenceException("data source " + getId() + " not initialized");
            }
            if (criteria.getPrincipalType().equals("GRUP")) {
                if (trace.beWarning())
                    trace.warningT(mn, "Lazy initialisation failed: returning empty search result for group search");
                return new Vector();
            }
            if (!reinitializeConnectionManager()) {
                trace.logErrorT("DataSource {0}: Data source is not initialized", new Object[]{getId()});
                throw new PersistenceException("data source " + getId() + " not initialized");
            }
            if (trace.beWarning())
                trace.warningT(mn, "connection manager initialized");
        }
        String type = criteria.getPrincipalType();
        // A paged search is only done if the data source also has mm_extendedSearchEnabled (see
        // the branch before performExtendedSearch).
        pagedSearch = criteria.extendedSearch();
        if (trace.beWarning()) {
            trace.warningT(mn, "Paged search is enabled with criteria {0}, extended search possible {1}", new Object[]{criteria, new Boolean(mm_extendedSearchEnabled)});
        }

        Vector objectclasses = (Vector) mm_principalObjectclasses.get(type);
        // With several objectclasses for the type, one combined filter is not built. Each
        // criterion is searched on its own and the results are merged. This path returns early, so
        // its results are never cached.
        if (objectclasses != null && objectclasses.size() > 1) {
            if (trace.beInfo())
                trace.infoT(mn, "multiple objectclasses defined: switch to search with different objectclasses");
            Vector mfoundIDS = null;
            SearchCriteria crit;
            for (int i = 0; i < criteria.getElementSize(); i++) {
                crit = new SearchCriteria(criteria.isOrMode(), criteria.getPrincipalType());
                ISearchAttribute sa = criteria.getAttribute(i);
                // The principal type criterion is skipped here, since
                // searchWithMultipleObjectClasses is only called per remaining criterion.
                if (!sa.getAttributeNameSpace().equals("com.sap.security.core.usermanagement") || !sa.getAttributeName().equals("PRINCIPAL_TYPE_ATTRIBUTE")) {
                    // Operator codes: 0 equals, 2 greater than, 3 less than. Every other code, 1
                    // included, becomes a like element.
                    switch (sa.getOperator()) {
                        case 0:
                            crit.addEqualsElement(sa.getAttributeNameSpace(), sa.getAttributeName(), sa.getAttributeValue(), sa.isCaseSensitive());
                            break;
                        case 2:
                            crit.addGreaterThanElement(sa.getAttributeNameSpace(), sa.getAttributeName(), sa.getAttributeValue(), sa.isCaseSensitive());
                            break;
                        case 3:
                            crit.addLessThanElement(sa.getAttributeNameSpace(), sa.getAttributeName(), sa.getAttributeValue(), sa.isCaseSensitive());
                            break;
                        default:
                            crit.addLikeElement(sa.getAttributeNameSpace(), sa.getAttributeName(), sa.getAttributeValue(), sa.isCaseSensitive());
                            break;
                    }
                    Vector tempElements = searchWithMultipleObjectClasses(crit);

                    if (tempElements != null) {
                        // The last argument is false while the first vector is only the empty
                        // start, and true once it holds an earlier result. The merges near the end
                        // pass pleaseSearch the same way.
                        if (mfoundIDS == null)
                            mfoundIDS = mixupResults(new Vector(), tempElements, criteria.isOrMode(), false);
                        else
                            mfoundIDS = mixupResults(mfoundIDS, tempElements, criteria.isOrMode(), true);
                    }
                }
            }
            mfoundIDS = removeBlockedPrincipals(mfoundIDS);

            return mfoundIDS;
        }

        int criteriaCount = criteria.getElementSize();
        StringBuffer _filter = new StringBuffer();
        for (int i = 0; i < criteriaCount; i++) {
            ISearchAttribute sElement = criteria.getAttribute(i);
            String namespace = sElement.getAttributeNameSpace();
            String attributeName = sElement.getAttributeName();
            int op = sElement.getOperator();
            Object value = sElement.getAttributeValue();
            boolean membership = false;


            // Member-of search for groups. The member ID splits into type [0], data source ID [1]
            // and unique name [2]. Only members stored in this data source are handled.
            if (attributeName.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE") && namespace.equals("com.sap.security.core.usermanagement.relation") && type.equals("GRUP") && feelsResponsible(type, namespace, attributeName)) {
                String member = (String) sElement.getAttributeValue();
                String[] IDParts = splitPrincipalDatabagID(member);
                if (IDParts[1].equals(getId())) {
                    String dn = IDParts[2];
                    if (mm_principalUniqueAttributes.get(IDParts[0]) != null && ((ArrayList) mm_principalUniqueAttributes.get(IDParts[0])).size() > 0)
                        dn = getDNfromID((ArrayList) mm_principalUniqueAttributes.get(IDParts[0]), IDParts[2], IDParts[0]);
                    if (dn != null) {
                        String objectclass = "";
                        Vector _objectclasses = (Vector) mm_principalObjectclasses.get(IDParts[0]);
                        // The parent attribute is looked up per objectclass
                        // ("oc:PRINCIPAL_RELATION_PARENT_ATTRIBUTE") only for non-group members
                        // whose type has several objectclasses.
                        if (_objectclasses.size() > 1 && !IDParts[0].equals("GRUP"))
                            objectclass = getObjectclass(IDParts[0], dn) + ":";
                        StringBuffer attributeToCheck = new StringBuffer();
                        attributeToCheck.append(objectclass);
                        attributeToCheck.append("PRINCIPAL_RELATION_PARENT_ATTRIBUTE");
                        // If the member's own type maps a parent attribute, the parents are read
                        // from the member entry. Otherwise, if the group type maps it, groups are
                        // searched for the member. Either way membership is set, so the criterion
                        // is not also added to the filter below.
                        if (!getPhysicalAttribute(IDParts[0], namespace, attributeToCheck.toString()).equals("*null*")) {
                            membership = true;
                            Vector parentsOfPrincipal = readParentsOfPrincipal(IDParts, member, type, null);
                            if (parentsOfPrincipal != null) {
                                groupMemberShip = mixupResults(groupMemberShip, parentsOfPrincipal, criteria.isOrMode(), groupMemberShipSearch);
                                groupMemberShipSearch = true;
                            }
                        } else if (!getPhysicalAttribute(type, namespace, attributeToCheck.toString()).equals("*null*")) {
                            membership = true;
                            Vector parentsOfPrincipal = searchParentsOfPrincipal(member, type, op, criteria.getSearchSizeLimit(), criteria);
                            if (parentsOfPrincipal != null) {
                                groupMemberShip = mixupResults(groupMemberShip, parentsOfPrincipal, criteria.isOrMode(), groupMemberShipSearch);
                                groupMemberShipSearch = true;
                            }
                        }
                    } else if (trace.beInfo()) {
                        trace.infoT(mn, "Calculated distinguished name is null for {0}; ignored", new Object[]{member});
                    }
                }
            }

            // The else further down pairs with the inner instanceof test, not with this if.
            if (!membership && feelsResponsible(type, namespace, attributeName))
                if (!(value instanceof String)) {
                    // The only non-string value handled is a certificate on a user account. Its
                    // encoded bytes go into bArrays, and the filter gets a JNDI argument
                    // placeholder, e.g. "(attr={0})" for the first and "(attr={1})" for the
                    // second. If encoding fails, the criterion is dropped and only traced.
                    if (type.equals("UACC") && namespace.equals("com.sap.security.core.usermanagement") && attributeName.equals("javax.servlet.request.X509Certificate")) {
                        String physAttribute = getPhysicalAttribute(type, namespace, attributeName);
                        if (!physAttribute.equals("*null*")) {
                            X509Certificate cert = (X509Certificate) value;
                            byte _value[] = null;
                            try {
                                _value = cert.getEncoded();
                                bArrays.add(_value);
                                bCount++;
                                _filter.append("(").append(physAttribute).append("=");
                                _filter.append("{").append(bCount).append("})");
                                elementCount++;
                                pleaseSearch = true;
                            } catch (CertificateEncodingException e) {
                                trace.errorT(mn, "Error getting byte[] from certificate, could not search for the useraccount", e);
                            }
                        }
                    }
                } else {
                    String physAttribute = getPhysicalAttribute(type, namespace, attributeName);
                    // "*null*" means the attribute has no physical mapping. Such criteria skip the
                    // filter and go to the special cases after this switch.
                    if (!physAttribute.equals("*null*"))
                        switch (op) {
                            case 0:
                                // IDs from another data source are dropped. So are IDs whose
                                // unique part has upper case when the source is not case
                                // sensitive.
                                if (attributeName.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE") || attributeName.equals("userid")) {
                                    String[] iDParts = splitPrincipalDatabagID((String) value);
                                    if (iDParts[1].equals(getId()) && (caseSensitive || iDParts[2].equals(iDParts[2].toLowerCase()))) {
                                        String IDParts[] = splitPrincipalDatabagID((String) value);
                                        String _dnID = IDParts[2];
                                        ArrayList uniAttr = (ArrayList) mm_principalUniqueAttributes.get(IDParts[0]);
                                        if (uniAttr != null)
                                            _dnID = getDNfromID(uniAttr, IDParts[2], IDParts[0]);
                                        if (_dnID != null) {
                                            if (attributeName.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE")) {
                                                _dnID = JNDIUtils.specialHandlingBackMSADS(_dnID);
                                                _dnID = JNDIUtils.escapeBothBackSlash(_dnID);
                                            }
                                            _dnID = JNDIUtils.escForSearchFilter(_dnID);
                                            _dnID = JNDIUtils.unescapeSlash(_dnID);
                                            // Only equality branches call escapeWildCards. Case 1
                                            // leaves it out, and that is all that separates a like
                                            // search from an equality search here.
                                            _dnID = escapeWildCards(_dnID);
                                            _filter.append("(").append(physAttribute).append("=");
                                            _filter.append(_dnID).append(")");
                                            elementCount++;
                                            pleaseSearch = true;
                                        }
                                    }
                                } else if (mm_multiDomainEnabled && attributeName.equals("j_user") && ((String) value).indexOf("\\") != -1) {
                                    String domain = ((String) value).substring(0, ((String) value).indexOf("\\"));
                                    String _logonid = ((String) value).substring(((String) value).indexOf("\\") + 1, ((String) value).length());
                                    if (isDomainAllowed(domain)) {
                                        _logonid = JNDIUtils.escapeAttributeValue(_logonid);
                                        _logonid = JNDIUtils.escForSearchFilter(_logonid);
                                        _logonid = escapeWildCards(_logonid);
                                        String changedPhysicalAttribute = getPhysicalAttribute("UACC", "com.sap.security.core.usermanagement", "domain_j_user");
                                        _filter.append("(").append(changedPhysicalAttribute).append("=");
                                        _filter.append(_logonid).append(")");
                                        if (myDomain == null)
                                            myDomain = domain;
                                        elementCount++;
                                        pleaseSearch = true;
                                    }
                                } else
                                if ((attributeName.equals("PRINCIPAL_CREATION_DATE") || attributeName.equals("PRINCIPAL_MODIFY_DATE")) && namespace.equals("com.sap.security.core.usermanagement")) {
                                    // Dates arrive as milliseconds and are converted for the
                                    // server type without escaping. A null conversion drops the
                                    // criterion.
                                    value = JNDIUtils.convertMillisToUTC((String) value, mm_serverType);
                                    if (value != null) {
                                        _filter.append("(").append(physAttribute).append("=");
                                        _filter.append((String) value).append(")");
                                        elementCount++;
                                        pleaseSearch = true;
                                    }
                                } else {
                                    value = JNDIUtils.escapeAttributeValue((String) value);
                                    value = JNDIUtils.escForSearchFilter((String) value);
                                    value = escapeWildCards((String) value);
                                    _filter.append("(").append(physAttribute).append("=");
                                    _filter.append((String) value).append(")");
                                    elementCount++;
                                    pleaseSearch = true;
                                }
                                break;

                            // Like search: escaped, but wildcards in the caller's value pass
                            // through.
                            case 1:
                                _filter.append("(").append(physAttribute).append("=");
                                value = JNDIUtils.escapeAttributeValue((String) value);
                                value = JNDIUtils.escForSearchFilter((String) value);
                                _filter.append((String) value).append(")");
                                elementCount++;
                                pleaseSearch = true;
                                break;

                            // LDAP filters have no strict greater-than, so this matches values
                            // equal to the bound as well.
                            case 2:
                                if ((attributeName.equals("PRINCIPAL_CREATION_DATE") || attributeName.equals("PRINCIPAL_MODIFY_DATE")) && namespace.equals("com.sap.security.core.usermanagement"))
                                    value = JNDIUtils.convertMillisToUTC((String) value, mm_serverType);
                                else {
                                    value = JNDIUtils.escapeAttributeValue((String) value);
                                    value = JNDIUtils.escForSearchFilter((String) value);
                                }
                                if (value != null) {
                                    _filter.append("(").append(physAttribute).append(">=");
                                    _filter.append((String) value).append(")");
                                    elementCount++;
                                    pleaseSearch = true;
                                }
                                break;

                            // Likewise, less than is sent as <=, which includes the bound.
                            case 3:
                                if ((attributeName.equals("PRINCIPAL_CREATION_DATE") || attributeName.equals("PRINCIPAL_MODIFY_DATE")) && namespace.equals("com.sap.security.core.usermanagement"))
                                    value = JNDIUtils.convertMillisToUTC((String) value, mm_serverType);
                                else {
                                    value = JNDIUtils.escapeAttributeValue((String) value);
                                    value = JNDIUtils.escForSearchFilter((String) value);
                                }
                                if (value != null) {
                                    _filter.append("(").append(physAttribute).append("<=");
                                    _filter.append((String) value).append(")");
                                    elementCount++;
                                    pleaseSearch = true;
                                }
                                break;

                            default:
                                if (trace.beWarning())
                                    trace.warningT(mn, (new StringBuffer()).append("Ignoring unsupported search operator ").append(op).toString());
                                break;
                        }
                    else
                    if (type.equals("UACC") && attributeName.equals("userid") && mm_userAsUseraccount) {
                        String user = (String) sElement.getAttributeValue();
                        String[] IDParts = splitPrincipalDatabagID(user);
                        String uniqueName = IDParts[2];
                        if (IDParts[1].equals(getId()) && (caseSensitive || IDParts[2].equals(IDParts[2].toLowerCase()))) {
                            accountForUserIDSearch = true;
                            StringBuffer sb = new StringBuffer();
                            sb.append("UACC").append(".");
                            sb.append(IDParts[1]).append(".");
                            if (caseSensitive)
                                sb.append(IDParts[2]);
                            else
                                sb.append(IDParts[2].toLowerCase());
                            accountForUserID.add(sb.toString());
                        } else if (trace.beInfo()) {
                            trace.infoT(mn, (new StringBuffer()).append("User account ").append(IDParts[2]).append(" is not on data souce ").append(getId()).toString());
                        }
                    } else if (attributeName.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE") && type.equals("GRUP") && mm_flatUserGroupHierachy != 0 && op == 0 && (caseSensitive || splitPrincipalDatabagID((String) value)[2].equals(splitPrincipalDatabagID((String) value)[2].toLowerCase()))) {
                        String _value = (String) value;
                        String _internalDN = splitPrincipalDatabagID(_value)[2];
                        String _datasourceID = splitPrincipalDatabagID(_value)[1];
                        String _type = splitPrincipalDatabagID(_value)[0];
                        ArrayList uniAttr = (ArrayList) mm_principalUniqueAttributes.get(_type);
                        if (uniAttr != null)
                            _internalDN = getDNfromID(uniAttr, _internalDN, _type);
                        String _path = (String) mm_principalPaths.get(type);
                        if (_internalDN != null && !_path.equalsIgnoreCase(_internalDN) && _path.length() < _internalDN.length()) {
                            Name newDN = null;
                            String DNtoCheck = null;
                            try {
                                if (getId().equals(_datasourceID)) {
                                    newDN = _centralNameParser.parse(_internalDN);
                                    // Drops the member's own RDN, e.g. "cn=u1,ou=g1,o=x" becomes
                                    // "ou=g1,o=x".
                                    newDN = newDN.getPrefix(newDN.size() - 1);
                                    DNtoCheck = newDN.toString();
                                    if (DNtoCheck != null && _path.length() <= DNtoCheck.length()) {
                                        // Walks up one RDN at a time until a local group is found
                                        // or the DN is empty. At most one parent is added.
                                        for (; !checkGroupLocal(DNtoCheck) && DNtoCheck.length() > 0; DNtoCheck = newDN.toString()) {
                                            newDN = _centralNameParser.parse(DNtoCheck);
                                            newDN = newDN.getPrefix(newDN.size() - 1);
                                        }

                                        if (checkGroupLocal(DNtoCheck) && DNtoCheck.length() > 0) {
                                            ArrayList _uniAttr = (ArrayList) mm_principalUniqueAttributes.get("GRUP");
                                            if (_uniAttr != null)
                                                DNtoCheck = getIDFromDN(DNtoCheck, "GRUP");
                                            if (DNtoCheck != null) {
                                                foundParentIDs.add(getUMID(type, DNtoCheck));
                                                parentsFound = true;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                if (trace.beWarning())
                                    trace.warningT(mn, (new StringBuffer()).append("Exception when trying to parse dn ").append(DNtoCheck).toString(), e);
                            }
                        }
                    } else if (attributeName.equals("dn") && namespace.equals("com.sap.security.core.bridge") && op == 0 && type.equals("GRUP")) {
                        String _value = (String) value;
                        if (checkGroupLocal(_value)) {
                            String newid = convertDNintoUMEID(_value, type);
                            if (newid != null) {
                                dnBridgeSearchIDs.add(newid);
                                dnBridgeSearch = true;
                            } else {
                                trace.logWarningT("Could not create id from dn {0}, please check trace file", new Object[]{_value});
                                trace.warningT(mn, (new StringBuffer()).append("Could not create id from dn ").append(_value).append(" for type ").append(type).toString());
                            }
                        }
                    }
                }
        }

        StringBuffer _completeFilter = new StringBuffer();
        if (_filter.length() > 0) {
            // One element is used as is. Several are wrapped by mode, e.g. "(&(a=1)(b=2))" or
            // "(|(a=1)(b=2))".
            if (elementCount > 1)
                if (criteria.isOrMode())
                    _completeFilter.append("(|").append(_filter.toString()).append(")");
                else
                    _completeFilter.append("(&").append(_filter.toString()).append(")");
            else
                _completeFilter.append(_filter.toString());
        }


        StringBuffer searchFilter = new StringBuffer();
        // Opens an outer AND with the first objectclass only. It is closed after the criteria,
        // e.g. "(&(objectclass=oc)(cn=a))".
        if (objectclasses != null && objectclasses != null)
            searchFilter.append("(&(objectclass=").append((String) objectclasses.firstElement()).append(")");
        // Excludes users that match any configured pair. {x=[1,2]} gives "(!(|(x=1)(x=2)))", which
        // is ANDed with the criteria filter. Configured values are appended unescaped.
        if (type.equals("USER") || type.equals("UACC"))
            if (mm_userFilter != null) {
                StringBuffer userfilter = new StringBuffer("(!(|");
                for (Enumeration filterKeys = mm_userFilter.keys(); filterKeys.hasMoreElements(); ) {
                    String key = (String) filterKeys.nextElement();
                    Vector values = (Vector) mm_userFilter.get(key);
                    for (int a = 0; a < values.size(); a++)
                        userfilter.append("(").append(key).append("=").append(values.elementAt(a)).append(")");

                }

                userfilter.append("))");
                String _searchFilter = _completeFilter.toString();
                _completeFilter = new StringBuffer();
                _completeFilter.append("(&").append(_searchFilter).append(userfilter).append(")");
            }

        searchFilter.append(_completeFilter.toString());
        searchFilter.append(")");
        String base = "";
        InitialDirContext ctx = null;
        SearchControls sc = null;
        String physDescription = getPhysicalAttribute(type, "com.sap.security.core.usermanagement", "description");

        UMFactory.getProperties();
        // LDAP is only queried if at least one criterion reached the filter. Otherwise foundIDs
        // stays an empty Vector for the merges below.
        if (pleaseSearch) {
            Vector retAttr = (Vector) mm_principalNamingAttributes.get(type);
            Vector _myRetAttributes = new Vector();
            if (retAttr != null && retAttr.size() > 0) {
                for (int i = 0; i < retAttr.size(); i++)
                    _myRetAttributes.add((String) retAttr.elementAt(i));

            }
            if (type.equals("UACC") && physDescription != null && !physDescription.equals("*null*"))
                _myRetAttributes.add(physDescription);
            // Only the first unique attribute is requested.
            if (mm_principalUniqueAttributes.get(type) != null)
                _myRetAttributes.add(((ArrayList) mm_principalUniqueAttributes.get(type)).get(0));
            String[] returningAttributes = new String[0];
            if (_myRetAttributes.size() > 0)
                returningAttributes = (String[]) _myRetAttributes.toArray(new String[0]);
            if (pagedSearch && mm_extendedSearchEnabled) {
                foundIDs = performExtendedSearch(type, criteria, returningAttributes, searchFilter.toString(), base, myDomain, bCount, bArrays, physDescription);
            } else {
                foundIDs = performSimpleSearch(type, criteria, returningAttributes, searchFilter.toString(), base, myDomain, bCount, bArrays, physDescription);
            }
        }

        // Each lookup kind is merged into the LDAP result in this fixed order, using the
        // criteria's AND/OR mode.
        if (groupMemberShipSearch)
            foundIDs = mixupResults(foundIDs, groupMemberShip, criteria.isOrMode(), pleaseSearch);
        if (parentsFound)
            foundIDs = mixupResults(foundIDs, foundParentIDs, criteria.isOrMode(), pleaseSearch);
        if (accountForUserIDSearch)
            foundIDs = mixupResults(foundIDs, accountForUserID, criteria.isOrMode(), pleaseSearch);
        if (dnBridgeSearch)
            foundIDs = mixupResults(foundIDs, dnBridgeSearchIDs, criteria.isOrMode(), pleaseSearch);
        if (trace.beInfo()) {
            StringBuffer sb = new StringBuffer("found principals: ");
            if (foundIDs != null && foundIDs.size() > 0) {
                for (int i = 0; i < foundIDs.size(); i++) {
                    sb.append((String) foundIDs.elementAt(i));
                    sb.append(",");
                }

            } else {
                sb.append("no results found");
            }
            trace.infoT(mn, sb.toString());
        }
        // Blocked principals are removed after tracing, so the trace also lists IDs that are
        // filtered out here.
        foundIDs = removeBlockedPrincipals(foundIDs);
        // null tells the caller this source handled none of the criteria. An empty Vector means it
        // searched and found nothing, and only that result is cached.
        if (!pleaseSearch && !parentsFound && !groupMemberShipSearch && !accountForUserIDSearch && !dnBridgeSearch)
            return null;
        putResultsIntoCache(foundIDs);
        return foundIDs;
    }

}
