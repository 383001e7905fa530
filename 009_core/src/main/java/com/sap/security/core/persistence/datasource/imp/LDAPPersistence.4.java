package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.util.IUMTrace;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import javax.naming.CommunicationException;
import javax.naming.InterruptedNamingException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.PartialResultException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

/**
 * LDAP-backed data source. Principal DNs are resolved from the configured path and
 * unique-attribute mappings of each principal type.
 */
public class LDAPPersistence extends DataSourceBaseImplementation implements IDataSource {
    private static IUMTrace trace = null;
    private Hashtable mm_principalPaths = null;         //keep the mapping between the principal type and path
    private Hashtable mm_principalObjectclasses = null;
    private Hashtable mm_principalUniqueAttributes = null;  //keep the mapping between the unique attribute and principal types if the principal types use unique attribute
    private String mm_serverType = null;
    private int mm_action_retrial;               //number of retry times for every action

    private static NameParser _centralNameParser = null;     //central parser for distinguished names

    private static AccessAudit aa = null;
    private LDAPConnectionManager _manager = null; //ldap connection pool manager
    /**
     * Members found here are left out of populated relation values.
     */
    private Vector _blockedPrincipals = null;      //blocked principal list
    /**
     * When false, internal ids and rebuilt DNs are lowercased, and ids that are not all lowercase
     * are ignored.
     */
    private boolean caseSensitive = false;
    private boolean mm_defaultMemberEnabled = false;

    /**
     * Fills the databag with the requested attributes and the attributes configured to be
     * populated initially, reading from LDAP with one getAttributes call. It returns without
     * change when the principal is not handled by this data source. It throws PersistenceException
     * for a null unique id, an unparsable internal id, a missing entry, other directory errors, or
     * when all retries fail.
     */
    public void populatePrincipalDatabag(IInternalPrincipalDatabag principal, AttributeList populateAttributes) throws PersistenceException {
        boolean popBridgeDN = false;
        boolean popDN = false;

        String mn = "populatePrincipalDatabag";

        if (trace.bePath()) {
            trace.entering("populatePrincipalDatabag", new Object[]{principal, populateAttributes});
        }

        // A non-primary data source returns without touching the databag.
        if (!isPrimary()) {
            StringBuffer message = new StringBuffer();
            message.append("Data source ");
            message.append(getId());
            message.append(" is not primary, it is used as secondary/replication datasource");
            trace.infoT(mn, message.toString());
            return;
        }

        // A databag without a unique id is rejected. Every other early return in this method is
        // silent.
        String uniqueID = principal.getUniqueID();
        //Parameter check: unique id is not null
        if (uniqueID == null) {
            trace.warningT(mn, "Principal databag not bound to a data source, unique id is null");
            throw new PersistenceException("Unique is null");
        }

        // IDParts[0] is the principal type used as the key into the configuration tables,
        // IDParts[1] is the data source id and IDParts[2] is the internal id.
        String[] IDParts = principal.getIDParts();

        String orgID = IDParts[2];

        //check the principal id on the data source
        if (!IDParts[1].equals(getId())) {
            if (trace.beInfo()) {
                trace.infoT(mn, new StringBuffer().append("Principal ").append(principal.getUniqueID()).append(" not on this datasource").toString());
            }
            return;
        }

        //check the case sensitive
        if (!caseSensitive && !IDParts[2].equals(IDParts[2].toLowerCase())) {
            // When not case sensitive, only all-lowercase internal ids are handled here. Others
            // are skipped with a warning and no exception.
            StringBuffer sb = new StringBuffer("Principal ");
            sb.append(IDParts[2]).append(" is not completely in lower cases and is not created by this datasource");
            trace.warningT(mn, sb.toString());
            return;
        }

        // Runs before the configuration tables are read below.
        reinitialize();

        // first get dn from {uniqueAttribute=uniqueID,-path}
        ArrayList uniqueAttributes = (ArrayList) mm_principalUniqueAttributes.get(IDParts[0]);
        // For types that use a unique attribute, orgID is replaced by the result of getDNfromID.
        // Otherwise the internal id is used as is. Later orgID is parsed as a DN.
        if (uniqueAttributes != null) {
            orgID = getDNfromID(uniqueAttributes, IDParts[2], IDParts[0]);
        }

        Vector objectclasses = (Vector) mm_principalObjectclasses.get(IDParts[0]);

        // check attribute
        String attributeName = null;
        String nameSpace = null;
        String physAttribute = null;

        // objectclass prefix for attribute
        String objectclass = "";

        // With more than one objectclass for the type, attribute mappings are keyed as
        // "<objectclass>:<attribute>". getRealPhysicalAttribute is then applied to the result.
        if (objectclasses != null && objectclasses.size() > 1) {
            objectclass = new StringBuffer().append(getObjectclass(IDParts[0], orgID)).append(":").toString();
        }

        // only use if searchFilter contains only uniqueID or user
        if (populateAttributes != null && populateAttributes.getSize() == 1) {
            // With exactly one requested attribute, uniquename or j_user can be answered from
            // orgID without any LDAP access. This runs before the feelsResponsible(principal)
            // check below and returns early.
            attributeName = populateAttributes.getAttributeNameOfAttributeAt(0);
            nameSpace = populateAttributes.getNameSpaceOfAttributeAt(0);
            if (feelsResponsible(IDParts[0], nameSpace, attributeName)) {
                if (IDParts[1].equals(getId())) {
                    // uniqueName will use to get dn
                    if ((attributeName.equals("uniquename") || attributeName.equals("j_user")) && nameSpace.equals("com.sap.security.core.usermanagement")) {
                        physAttribute = getPhysicalAttribute(IDParts[0], nameSpace, new StringBuffer().append(objectclass).append(attributeName).toString());
                        // the physAttribute may be toLowerCase
                        physAttribute = getRealPhysicalAttribute(physAttribute);
                        // The value is taken from the DN text only when the mapped attribute is
                        // the naming attribute and the principal type uses a unique attribute. In
                        // that case orgID holds the DN and its first RDN value is the requested
                        // value.
                        if (checkAttributeAsNamingAttribute(physAttribute, IDParts[0]) && mm_principalUniqueAttributes.get(IDParts[0]) != null) {
                            // remove the dn from orgID
                            int sindex = orgID.indexOf('=');
                            int eindex = orgID.indexOf('=', sindex + 1);
                            // Worked example: orgID "cn=jdoe,ou=people,o=corp" gives sindex 2 and
                            // eindex 10, so subid is "=jdoe,ou". The next step cuts from index 1
                            // up to the last comma, giving "jdoe". The cut uses lastIndexOf, so an
                            // escaped comma inside the value survives: "cn=doe\, john,ou=x" yields
                            // "doe\, john" before unescaping. An orgID with fewer than two '='
                            // makes eindex -1, and substring throws.
                            String subid = orgID.substring(sindex, eindex);

                            // remove the ","
                            subid = subid.substring(1, subid.lastIndexOf(','));

                            // check for MSADS
                            subid = JNDIUtils.specialHandlingBackMSADS(subid);
                            // unescape comma after handling with backslash. \, should not be affected.
                            subid = JNDIUtils.unescapeDistinguishedName(subid);

                            // add the mapped value
                            principal.addAttributeValue(nameSpace, attributeName, subid);
                            return;
                        }
                    }
                }
            }
        }

        // This general responsibility check comes after the single-attribute shortcut, which can
        // return before it.
        if (!feelsResponsible(principal)) {
            StringBuffer message = new StringBuffer();
            message.append("Data source ");
            message.append(getId());
            message.append(" is not responsible for this principal data bag ");
            message.append(uniqueID);
            if (trace.beInfo()) {
                trace.infoT(mn, message.toString());
            }
            return;
        }

        if (trace.beInfo()) {
            StringBuffer sb = new StringBuffer();
            sb.append("Populate principal databag ").append(uniqueID);
            sb.append(" of type ").append(IDParts[0]);
            sb.append(" with internal unique id ").append(IDParts[2]);
            trace.infoT(mn, sb.toString());
        }

        //first collect associated namespaces and list of attributes, which have to be retrieved from directory
        //(using the fact that multiple attributes can be requested at a time)
        Hashtable _logAttr = new Hashtable(); //Hashtable<Namespace,Set<LogAttributeName>>
        // _logAttr maps each namespace to the set of logical names to fill. _physAttr lists each
        // physical name once, so all attributes are fetched with a single getAttributes call.
        Vector _physAttr = new Vector(); //Vector<PhysAttributeName>
        boolean populateParents = false; //POPULATE DIRECT PARENTS IF SPECIFIED
        boolean populateChilds = false; //POPULATE DIRECT CHILDS IF SPECIFIED

        int size = 0;
        if (populateAttributes != null) {
            size = populateAttributes.getSize();
        }

        for (int i = 0; i < size; i++) {
            String namespace = populateAttributes.getNameSpaceOfAttributeAt(i);
            String attributeName1 = populateAttributes.getAttributeNameOfAttributeAt(i);
            if (feelsResponsible(IDParts[0], namespace, attributeName1)) {
                // j_password is skipped in both collection loops, so it is never requested from
                // the directory.
                if (attributeName1.equals("j_password")) {
                    //the password is never read from the directory
                } else {
                    if (attributeName1.equals("dn") && namespace.equals("com.sap.security.core.bridge")) {
                        popBridgeDN = true;
                    }
                    if (attributeName1.equals("ldap_dn") && namespace.equals("com.sap.security.core.usermanagement")) {
                        popDN = true;
                    }

                    physAttribute = getPhysicalAttribute(IDParts[0], namespace, new StringBuffer().append(objectclass).append(attributeName1).toString());

                    if (objectclass.length() > 0) {
                        physAttribute = getRealPhysicalAttribute(physAttribute);
                    }

                    // "*null*" marks a logical attribute with no physical mapping. Such attributes
                    // are never sent to LDAP. They are either relation pseudo attributes, handled
                    // after the read, or the UACC userid, built locally.
                    if (!physAttribute.equals("*null*")) {
                        if (_logAttr.get(namespace) == null) {
                            HashSet attrSet = new HashSet();
                            attrSet.add(attributeName1);
                            _logAttr.put(namespace, attrSet);
                        } else {
                            HashSet attrSet = (HashSet) _logAttr.get(namespace);
                            if (!attrSet.contains(attributeName1)) {
                                attrSet.add(attributeName1);
                                _logAttr.put(namespace, attrSet);
                            }
                        }
                        if (!_physAttr.contains(physAttribute)) {
                            _physAttr.add(physAttribute);
                        }
                    } else {
                        if (namespace.equals("com.sap.security.core.usermanagement.relation") && attributeName1.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE")) {
                            populateChilds = true; //PSEUDO ATTRIBUTE, POPULATE DIRECT CHILDS
                        }
                        if (namespace.equals("com.sap.security.core.usermanagement.relation") && attributeName1.equals("PRINCIPAL_RELATION_PARENT_ATTRIBUTE")) {
                            populateParents = true; //PSEUDO ATTRIBUTE, POPULATE DIRECT PARENTS
                        }
                        // special handling for userid mapping. Will not make ldap access here.
                        if (IDParts[0].equals("UACC") && namespace.equals("com.sap.security.core.usermanagement") && attributeName1.equals("userid")) {
                            //populate the userid with the uniqueid for identifier mapping
                            Vector values = new Vector();
                            // The userid of a UACC principal is built locally as "USER.<data
                            // source id>.<internal id>", for example "USER.ds.cn=a" for id "ds"
                            // and internal id "Cn=A" when not case sensitive. It is merged with
                            // any values already present.
                            StringBuffer sb = new StringBuffer();
                            sb.append("USER").append(".");
                            sb.append(getId()).append(".");
                            if (caseSensitive) {
                                sb.append(IDParts[2]);
                            } else {
                                sb.append(IDParts[2].toLowerCase());
                            }
                            values.add(sb.toString());

                            // get the union of both vectors
                            principal.setAttributeValues(namespace, attributeName1, buildUnion(new Vector[]{values, principal.getAttributeValues(namespace, attributeName1)}));
                        }
                    }
                }
            }
        }

        // pre-configured populate initially data
        Hashtable popInitially = mConfigurationModel.getPopulateInitially(IDParts[0]);
        // Attributes configured to be populated initially for this type go through the same
        // collection rules as the requested ones. This loop body repeats the one above and must be
        // kept in step with it.
        if (popInitially != null) {
            Iterator initNamespaces = popInitially.keySet().iterator();
            while (initNamespaces.hasNext()) {
                String _namespace = (String) initNamespaces.next();

                Vector attributeNames = (Vector) popInitially.get(_namespace);

                // Each configured namespace is expected to map to a non-null Vector of attribute
                // names.
                for (int i = 0; i < attributeNames.size(); i++) {
                    String _attributeName = (String) attributeNames.elementAt(i);

                    if (feelsResponsible(IDParts[0], _namespace, _attributeName)) {
                        if (_attributeName.equals("j_password")) {
                            //the password is never read from the directory
                        } else {
                            if (_attributeName.equals("dn") && _namespace.equals("com.sap.security.core.bridge")) {
                                popBridgeDN = true;
                            }
                            if (_attributeName.equals("ldap_dn") && _namespace.equals("com.sap.security.core.usermanagement")) {
                                popDN = true;
                            }

                            physAttribute = getPhysicalAttribute(IDParts[0], _namespace, new StringBuffer().append(objectclass).append(_attributeName).toString());
                            if (objectclass.length() > 0) {
                                physAttribute = getRealPhysicalAttribute(physAttribute);
                            }

                            //Do the substitution only if this is a real physical attribute
                            if (!physAttribute.equals("*null*")) {
                                if (_logAttr.get(_namespace) == null) {
                                    HashSet attrSet = new HashSet();
                                    attrSet.add(_attributeName);
                                    _logAttr.put(_namespace, attrSet);
                                } else {
                                    HashSet attrSet = (HashSet) _logAttr.get(_namespace);
                                    if (!attrSet.contains(_attributeName)) {
                                        attrSet.add(_attributeName);
                                        _logAttr.put(_namespace, attrSet);
                                    }
                                }
                                if (!_physAttr.contains(physAttribute)) {
                                    _physAttr.add(physAttribute);
                                }
                            } else {
                                if (_namespace.equals("com.sap.security.core.usermanagement.relation") && _attributeName.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE")) {
                                    populateChilds = true; //PSEUDO ATTRIBUTE, POPULATE DIRECT CHILDS
                                }
                                if (_namespace.equals("com.sap.security.core.usermanagement.relation") && _attributeName.equals("PRINCIPAL_RELATION_PARENT_ATTRIBUTE")) {
                                    populateParents = true; //PSEUDO ATTRIBUTE, POPULATE DIRECT PARENTS
                                }
                                // applying the userid requirements
                                if (IDParts[0].equals("UACC") && _namespace.equals("com.sap.security.core.usermanagement") && _attributeName.equals("userid")) {
                                    //populate the userid with the uniqueid for identifier mapping
                                    Vector values = new Vector();
                                    StringBuffer sb = new StringBuffer();
                                    sb.append("USER").append(".");
                                    sb.append(getId()).append(".");
                                    if (caseSensitive) {
                                        sb.append(IDParts[2]);
                                    } else {
                                        sb.append(IDParts[2].toLowerCase());
                                    }
                                    values.add(sb.toString());

                                    // get the union of both vectors
                                    principal.setAttributeValues(_namespace, _attributeName, buildUnion(new Vector[]{values, principal.getAttributeValues(_namespace, _attributeName)}));
                                }
                            }
                        }
                    }
                }
            }
        }

        if (trace.beInfo()) {
            StringBuffer sb = new StringBuffer();
            sb.append("Trying to populate attribute for principal ").append(principal.getUniqueID()).append("->");
            for (int i = 0; i < _physAttr.size(); i++) {
                sb.append(_physAttr.get(i)).append("-");
            }
            trace.infoT(mn, sb.toString());
        }

        String[] returningAttributes = new String[_physAttr.size()];
        for (int i = 0; i < _physAttr.size(); i++) {
            returningAttributes[i] = (String) _physAttr.elementAt(i);
        }

        // LDAP is contacted only when at least one physical attribute was collected. Parents and
        // children are populated only inside this branch, so requesting only the relation pseudo
        // attributes reads nothing.
        if (returningAttributes.length > 0 && orgID != null) {
            //Avoid the access to LDAP, if no attrbutes for the DS specified at all

            String base = null;
            //Strip off the base path (relative name)
            //Parameter check: internal id is not empty

            if (orgID == null || orgID.length() == 0) {
                trace.errorT(mn, new StringBuffer().append("Invalid internal id, id should not be null for ").append(principal.getUniqueID()).toString());
                throw new PersistenceException("Internal id is null");
            }

            try {
                //Parse the path
                String _path = (String) mm_principalPaths.get(IDParts[0]);

                Name pathName = _centralNameParser.parse(_path);

                //Parse the ID and the path to get the relative path
                if (trace.beInfo()) {
                    trace.infoT(mn, new StringBuffer().append("Trying to parse id ").append(orgID).toString());
                }
                Name principalName = _centralNameParser.parse(orgID);
                // base is the principal's DN relative to the configured path of its type. It is
                // the name passed to getAttributes and is also used to rebuild the DN below.
                base = JNDIUtils.getRelativeBase(principalName, pathName);
            } catch (NamingException ne) {
                trace.warningT(mn, new StringBuffer().append("Naming exception when parsing the unique id of the principal ").append(orgID).append(" not on this datasource").toString(), ne);
                throw new PersistenceException(new StringBuffer().append("Internal ID ").append(orgID).append(" is not valid").toString());
            }
            //Loop to retry the LDAP access actionretrial times
            int count = 0;
            boolean success = false;
            // Makes at most mm_action_retrial attempts. If that value is zero or negative, no
            // attempt is made, nothing is populated and no exception is thrown. Connection-level
            // failures are retried and are wrapped in PersistenceException only on the last
            // attempt.
            while (!success && count < mm_action_retrial) {
                count++;
                boolean destroyConnection = false;

                // Properties are read again on each attempt, so a change to ume.ldap.record_access
                // takes effect on the next try.
                IUMParameters props = UMFactory.getProperties();

                //Retrieve attributes from LDAP
                try {
                    if (trace.beDebug()) {
                        trace.debugT(mn, new StringBuffer().append("LDAP access getAttributes for principal ").append(uniqueID).append(" with ").append(JNDIUtils.traceOutPut(base, returningAttributes)).toString());
                    }
                    InitialDirContext ctx = _manager.getConnection(mn, IDParts[0], count);

                    Attributes principalAttributes = null;
                    // The connection is always handed back in the finally block. For the four
                    // connection-level exceptions, destroyConnection is set before rethrowing, so
                    // the pooled context is released with destroyConnection true instead of false.
                    // The outer catch blocks then decide whether to retry.
                    try {
                        long time1 = 0;
                        if ((props).getBoolean("ume.ldap.record_access", false)) {
                            StringBuffer sb = new StringBuffer();
                            time1 = System.currentTimeMillis();
                            sb.append(mn).append(": ldap access at ").append(time1);
                            sb.append("\n\twith getAttributes(): base :").append(base);
                            sb.append("\n\treturnigAttributes: ");
                            for (int i = 0; i < returningAttributes.length; i++) {
                                sb.append(returningAttributes[i]).append('*');
                            }
                            aa.print(sb.toString());
                        }

                        principalAttributes = ctx.getAttributes(base, returningAttributes);

                        if ((props).getBoolean("ume.ldap.record_access", false)) {
                            time1 = System.currentTimeMillis() - time1;
                            aa.print(new StringBuffer().append(mn).append(":\nreturning from ldap with getAttributes after ").append(time1).append(" ms").toString());
                        }
                    } catch (NoInitialContextException nice) {
                        destroyConnection = true;

                        throw nice;
                    } catch (ServiceUnavailableException e) {
                        destroyConnection = true;

                        throw e;
                    } catch (InterruptedNamingException e) {
                        destroyConnection = true;

                        throw e;
                    } catch (CommunicationException ce) {
                        destroyConnection = true;

                        throw ce;
                    } finally {
                        _manager.releaseConnection(IDParts[0], ctx, destroyConnection);
                    }

                    // The DN is rebuilt as base + "," + the type's path rather than read from the
                    // server. For example, base "cn=jdoe" and path "ou=people,o=corp" give
                    // "cn=jdoe,ou=people,o=corp". It is lowercased unless the data source is case
                    // sensitive.
                    if (popBridgeDN || popDN) {
                        //dn attribute was requested, get it and put it into the databag
                        Vector dns = new Vector();

                        // it is not necessary to unescape it

                        if (caseSensitive) {
                            dns.add(new StringBuffer().append(base).append(",").append((String) mm_principalPaths.get(IDParts[0])).toString());
                        } else {
                            dns.add(new StringBuffer().append(base).append(",").append((String) mm_principalPaths.get(IDParts[0])).toString().toLowerCase());
                        }

                        // If both DN attributes were requested, only the bridge "dn" attribute is
                        // set.
                        if (popBridgeDN) {
                            principal.setAttributeValues("com.sap.security.core.bridge", "dn", dns);
                        } else {
                            //namespace=com.sap.security.core.usermanagement, attribute=ldap_dn
                            principal.setAttributeValues("com.sap.security.core.usermanagement", "ldap_dn", dns);
                        }
                    }

                    if (trace.beInfo()) {
                        trace.infoT(mn, new StringBuffer().append("ldap access succesfully, setting existence check to true for principal ").append(principal.getUniqueID()).toString());
                    }

                    //The principal is marked as existing only if it is on this DS
                    //and the access to the LDAP server did not throw an exception
                    if (IDParts[1].equals(getId())) {
                        principal.setExists(true);
                    }

                    //Fill the databag with the values read from the directory
                    Enumeration namespaces = _logAttr.keys();
                    // The physical name is derived again with the same objectclass prefix rule
                    // used when collecting it. Both derivations must stay identical, or
                    // principalAttributes.get finds nothing.
                    while (namespaces.hasMoreElements()) {
                        String namespace = (String) namespaces.nextElement();
                        Iterator logAttributes = ((HashSet) _logAttr.get(namespace)).iterator();
                        while (logAttributes.hasNext()) {
                            String logattrname = (String) logAttributes.next();
                            //populate the attributes
                            physAttribute = getPhysicalAttribute(IDParts[0], namespace, new StringBuffer().append(objectclass).append(logattrname).toString());
                            if (objectclass.length() > 0) {
                                physAttribute = getRealPhysicalAttribute(physAttribute);
                            }
                            Attribute oneAttribute = principalAttributes.get(physAttribute);
                            if (oneAttribute != null) {
                                //Remove the quotes from all values
                                NamingEnumeration allValues = oneAttribute.getAll();
                                // Values are gathered here and merged with the values already in
                                // the databag after the try. Values read before a
                                // PartialResultException are still stored.
                                Vector allVals = new Vector();

                                try {
                                    if (namespace.equals("com.sap.security.core.usermanagement")) {
                                        while (allValues.hasMore()) {
                                            Object _val = allValues.nextElement();
                                            if (_val instanceof String) {
                                                String value = (String) _val;
                                                value = JNDIUtils.removeQuotes(value);
                                                //check the userid mapping, possibly returns DN
                                                if ("userid".equalsIgnoreCase(logattrname)) {
                                                    //only user id will request this
                                                    value = JNDIUtils.specialHandlingMSADS(value);
                                                    //If it is DN, get the value from ldap
                                                    value = convertDNintoUMEID(value, null);
                                                } else {
                                                    //check time attribute
                                                    if (logattrname.equals("PRINCIPAL_CREATION_DATE") || logattrname.equals("PRINCIPAL_MODIFY_DATE")) {
                                                        // Creation and modification dates are stored as
                                                        // milliseconds, converted from the directory's UTC
                                                        // form.
                                                        value = JNDIUtils.convertUTCToMillis(value);
                                                    } else {
                                                        value = JNDIUtils.unescapeAttributeValue(value);
                                                        // unescaping for naming attribute
                                                        if (checkAttributeAsNamingAttribute(physAttribute, IDParts[0])) {
                                                            value = JNDIUtils.unescapeComma(value);
                                                        }
                                                    }
                                                }
                                                if (value != null) {
                                                    allVals.add(value);
                                                }
                                            } else {
                                                //the instance of the object is not String
                                                allVals.add(_val);
                                            }
                                        }
                                    } else if (namespace.equalsIgnoreCase("com.sap.security.core.usermanagement.relation")) {
                                        //only for member and parent attribute, if requesting other attributes from GROUP, values should be treated as normal ones.
                                        if (logattrname.equalsIgnoreCase("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE") || logattrname.equalsIgnoreCase("PRINCIPAL_RELATION_PARENT_ATTRIBUTE")) {
                                            //transfer member and parent to id format.
                                            //if MSADS returns no member values, look for a ranged member attribute
                                            if (!allValues.hasMore() && mm_serverType.equalsIgnoreCase("MSADS") && physAttribute.equalsIgnoreCase("member")) {
                                                if (trace.beInfo()) {
                                                    trace.infoT(mn, "member attribute is not available for MSADS, trying to read the ranged instance");
                                                }
                                                //try to find the attribute member;range=x-y
                                                NamingEnumeration allAttr = principalAttributes.getAll();
                                                while (allAttr.hasMore()) {
                                                    Attribute attr = (Attribute) allAttr.next();
                                                    String attrID = attr.getID();
                                                    if (!attrID.equalsIgnoreCase(physAttribute) && attrID.toLowerCase().indexOf(physAttribute.toLowerCase()) != -1) {
                                                        allValues = attr.getAll();
                                                        break;
                                                    }
                                                }
                                            }

                                            while (allValues.hasMore()) {
                                                String _member = (String) allValues.nextElement();
                                                // The dummy member is compared as the raw string
                                                // from the server, before DN parsing. It is dropped
                                                // only for server type SIEMENS or when the default
                                                // member option is enabled. Otherwise it is
                                                // converted like any other member.
                                                String dummy = props.get("ume.ldap.default_group_member", "cn=DUMMY_MEMBER_FOR_UME");
                                                //remove the dummy member if the default member option is specified
                                                if ((mm_serverType.equalsIgnoreCase("SIEMENS") || mm_defaultMemberEnabled) && _member.equals(dummy)) {
                                                    if (trace.beInfo()) {
                                                        trace.infoT(mn, "ignoring the default dummy member for UME");
                                                    }
                                                    //ignore this value
                                                } else {
                                                    try {
                                                        // Parsing and printing the DN puts it in the
                                                        // parser's form before the MSADS handling and the
                                                        // conversion to an ID. A member that fails to parse
                                                        // is skipped and the others are kept. Members that
                                                        // convert to null or appear in _blockedPrincipals
                                                        // are left out.
                                                        Name memberName = _centralNameParser.parse(_member);
                                                        _member = memberName.toString();

                                                        // first check MSADS
                                                        _member = JNDIUtils.specialHandlingMSADS(_member);
                                                        //If it is DN, get the value from ldap
                                                        _member = convertDNintoUMEID(_member, null);

                                                        // to the vector
                                                        if (_member != null && !_blockedPrincipals.contains(_member)) {
                                                            allVals.add(_member);
                                                        }
                                                    } catch (NamingException e) {
                                                        //ignore the member
                                                        trace.warningT(mn, new StringBuffer().append("invalid ldap member ").append(_member).toString(), e);
                                                    }
                                                }
                                            }
                                        } else {
                                            while (allValues.hasMore()) {
                                                Object _val = allValues.nextElement();
                                                if (_val instanceof String) {
                                                    String value = (String) _val;
                                                    value = JNDIUtils.removeQuotes(value);
                                                    value = JNDIUtils.unescapeAttributeValue(value);
                                                    // unescaping for naming attribute
                                                    if (checkAttributeAsNamingAttribute(physAttribute, IDParts[0])) {
                                                        value = JNDIUtils.unescapeComma(value);
                                                    }
                                                    allVals.add(value);
                                                } else {
                                                    //the instance of the object is not String
                                                    allVals.add(_val);
                                                }
                                            }
                                        }
                                    } else {
                                        while (allValues.hasMore()) {
                                            Object _val = allValues.nextElement();
                                            if (_val instanceof String) {
                                                String value = (String) _val;
                                                value = JNDIUtils.removeQuotes(value);
                                                value = JNDIUtils.unescapeAttributeValue(value);
                                                // unescaping for naming attribute
                                                if (checkAttributeAsNamingAttribute(physAttribute, IDParts[0])) {
                                                    value = JNDIUtils.unescapeComma(value);
                                                }
                                                allVals.add(value);
                                            } else {
                                                //the instance of the object is not String
                                                allVals.add(_val);
                                            }
                                        }
                                    }
                                } catch (PartialResultException e) {
                                    if (trace.beInfo()) {
                                        StringBuffer sb = new StringBuffer();
                                        sb.append("partial result exception when getting attributes for ");
                                        sb.append(principal.getUniqueID()).append("; [EXCEPTION: ");
                                        sb.append(e.getMessage()).append("]");

                                        trace.infoT(mn, sb.toString());
                                    }
                                }
                                // add union
                                principal.setAttributeValues(namespace, logattrname, buildUnion(new Vector[]{allVals, principal.getAttributeValues(namespace, logattrname)}));

                            } else {
                                //No such attribute received from the LDAP server, no more processing possible
                                //Still set attribute value so the attribute counts as populated
                                if (trace.beWarning()) {
                                    trace.warningT(mn, new StringBuffer().append("Mapped attribute can not be read from LDAP server: ").append(physAttribute).toString());
                                }
                                principal.setAttributeValues(namespace, logattrname, buildUnion(new Vector[]{new Vector(), principal.getAttributeValues(namespace, logattrname)}));
                            }

                            if (trace.beInfo()) {
                                trace.infoT(mn, new StringBuffer().append("populated attribute ").append(logattrname).append(" on namespace ").append(namespace).append(" for principal ").append(principal.getUniqueID()).toString());
                            }
                        }
                    }

                    if (trace.beInfo()) {
                        trace.infoT(mn, new StringBuffer().append("prinicipal successfully populated\n").append(principal.toString()).toString());
                    }
                    // success is set only after every requested attribute has been written to the
                    // databag.
                    success = true;
                } catch (PartialResultException e) {
                    // A PartialResultException leaves success false, so the loop tries again. If
                    // the last attempt also fails this way, the loop ends without an exception,
                    // and the method still goes on to populate parents and children.
                    if (trace.beInfo()) {
                        trace.infoT("populateAttributesForPrincipal", new StringBuffer().append(" partial result exception because of some unrecognized referrals; ").append(e.getMessage()).toString());
                    }
                } catch (NoInitialContextException nice) {
                    if (trace.beInfo()) {
                        trace.infoT(mn, new StringBuffer().append("no initial context when populating principal ").append(principal.getUniqueID()).toString(), nice);
                    }

                    destroyConnection = true;
                    if (count == mm_action_retrial) {
                        throw new PersistenceException(nice);
                    }
                } catch (ServiceUnavailableException e) {
                    if (trace.beInfo()) {
                        trace.infoT(mn, "Service Unavailable Exception, closing used context, check availability of LDAP server", e);
                    }

                    destroyConnection = true;
                    if (count == mm_action_retrial) {
                        throw new PersistenceException(e);
                    }
                } catch (InterruptedNamingException e) {
                    if (trace.beInfo()) {
                        trace.infoT(mn, "Interrupted Naming Exception, closing used context, check availability of LDAP server", e);
                    }

                    destroyConnection = true;
                    if (count == mm_action_retrial) {
                        throw new PersistenceException(e);
                    }
                } catch (CommunicationException ce) {
                    if (trace.beInfo()) {
                        trace.infoT(mn, new StringBuffer().append("communication exception when populating principal ").append(principal.getUniqueID()).toString(), ce);
                    }

                    destroyConnection = true;
                    if (count == mm_action_retrial) {
                        throw new PersistenceException(ce);
                    }
                } catch (NameNotFoundException e) {
                    // A missing entry is not retried. The principal is marked as not existing
                    // before the exception is thrown.
                    trace.warningT(mn, new StringBuffer().append("principal with id ").append(principal.getUniqueID()).append(" not found on datasource ").append(getId()).toString(), e);
                    principal.setExists(false);
                    throw new PersistenceException(e);
                } catch (NamingException e) {
                    // All other naming errors and unexpected exceptions end the loop at once, with
                    // no retry. A member value that is not a String fails its cast and ends up
                    // here.
                    trace.errorT("populateAttributesForPrincipal", new StringBuffer().append("error when populating a principal databag ").append(principal.getUniqueID()).toString(), e);
                    trace.logErrorT("DataSource {0}: Problems when reading principal {1} from LDAP: {2} ", new Object[]{getId(), principal, e.getMessage()});
                    throw new PersistenceException(e);
                } catch (Exception e) {
                    trace.errorT("populateAttributesForPrincipal", new StringBuffer().append("some error occured when populating a principal ").append(principal.getUniqueID()).toString(), e);
                    trace.logErrorT("DataSource {0}: Exception when populating principal {1}: {2} ", new Object[]{getId(), principal, e.getMessage()});
                    throw new PersistenceException(e);
                }
            }
            // Relation pseudo attributes are resolved after the directory read, outside the retry
            // loop.
            if (populateParents) {
                //populate the direct parents according to the relation handling
                if (trace.beInfo()) {
                    trace.infoT(mn, new StringBuffer().append("Populating the direct parents of the principal ").append(principal.getUniqueID()).toString());
                }
                populateDirectParents(principal);
            }
            if (populateChilds) {
                //populate the direct children according to the relation handling
                if (trace.beInfo()) {
                    trace.infoT(mn, new StringBuffer().append("Populating the direct childs of the principal ").append(principal.getUniqueID()).toString());
                }
                populateDirectChilds(principal);
            }

            if (trace.beInfo()) {
                trace.infoT(mn, new StringBuffer().append("Principal populated ").append(principal.toString()).toString());
            }
        } else {
            if (trace.beInfo()) {
                trace.infoT(mn, "No returning attributes specified, no ldap access");
            }
        }
    }
}
