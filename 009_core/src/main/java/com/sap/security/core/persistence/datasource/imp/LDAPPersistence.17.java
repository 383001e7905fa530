package com.sap.security.core.persistence.datasource.imp;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.cache.ICache;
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
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

/**
 * Data source that reads principals from an LDAP directory through JNDI contexts handed out by the
 * connection manager. Every per-type map is keyed by IDParts[0] of the principal id (UACC, GRUP or
 * USER).
 */
public class LDAPPersistence extends DataSourceBaseImplementation implements IDataSource {
    private static IUMTrace trace = null;

    /**
     *  This map stores the paths of the LDAP directory, where the different entry types
     *  are located. The key in this map is the physical principal type (UACC, GRUP, USER)
     *  and the values are LDAP paths.<br>
     *  It is used to match the given id of a principal databag with it's real distinguished name.
     */
    private Hashtable mm_principalPaths = null;

    /**
     *  For each generic principal type, it's corresponding physical values (object classes) are stored here.
     */
    private Hashtable mm_principalObjectclasses = null;

    /**
     *  For each generic principal type, we have a vector of naming attributes.
     */
    private Hashtable mm_principalNamingAttributes = null;

    /**
     *  For each generic principal type, the unique attributes used to look up the
     *  distinguished name of an id.
     */
    private Hashtable mm_principalUniqueAttributes = null;

    /**
     *  This property indicates whether the principal type user is mapped to the same real
     *  physical object as the principal type user-account, eg. both may be mapped to inetorgperson.
     */
    private boolean mm_userAsUseraccount = false;

    /**
     * holds the maximum number of trys to get an context and to perform an transaction after an context
     * was closed by the ldap server because of a
     * SERVICE_UNAVAILABLE or INTERRUPTED exception
     */
    private int mm_action_retrial;

    /**
     * used to parse attribute names into name objects
     */
    private static NameParser _centralNameParser = null;

    /**
     * used for recording accesses to the ldap if switched on
     */
    private static AccessAudit aa = null;

    /**
     * this is used to store object exist objects
     */
    private ICache exist_cache = null;

    /**
     * Hands out and takes back contexts per principal type, and discards them on request.
     */
    private LDAPConnectionManager _manager = null;

    /**
     * Only controls whether convertDNintoUMEID lowercases the DN.
     */
    private boolean caseSensitive = false;

    /**
     * Maps each principal type to the vector of namespaces defined for it. getAttributeNames
     * returns null for a namespace not listed.
     */
    private Hashtable mm_principalNamespaces = null;

    /**
     * When false, convertDNintoUMEID takes a different path for a DN requested as GRUP only.
     */
    private boolean mm_groupCheck = true;

    /**
     * Returns the namespaces in which the given principal has attributes.
     */
    public Vector getAttributeNamespaces(IPrincipalDatabag principal)
            throws PersistenceException {
        String mn = "getAttributeNamespaces";
        InitialDirContext ctx;
        boolean destroyContext;
        int count;
        if (trace.bePath())
            trace.entering(mn, new Object[] {principal});

        // we gather all namespaces we have attributes in defined for the given principal
        Vector namespaces = null;
        // we have to check whether the responsible datasource can read this entry or not
        String uniqueID = principal.getUniqueID();

        // Checked before responsibility, so an unbound databag fails with an exception instead of
        // returning null.
        if (uniqueID == null) {
            trace.errorT(mn, "principal databag is not yet bound to a data source");
            trace.logErrorT("DataSource {0}: unique id is null for {1}",
                                new Object [] {getId(), principal});
            throw new PersistenceException("principal databag is not yet bound");
        }

        // null means "not handled by this data source", which differs from a result that contains
        // only the user management namespace.
        if (!(feelsResponsible(principal))) {
            if (trace.beInfo())
                trace.infoT(mn, "this datasource is not responsible for this principal");
            return null;
        }

        if (!(principalDatabagExists(principal))) {
            if (trace.beWarning())
                trace.warningT(mn,
                                            "principal " + principal.getUniqueID() + "does not exist on this datasource");
            return null;
        }

        // reload all internal data to get the current configuration
        this.reinitialize();

        // if all seems ok: proceed
        Name _name;
        Name _path;
        // get the correct distinguished name of this principal
        if (this.feelsResponsible((IInternalPrincipalDatabag) principal) == true) {

            // the user management namespace is always part of the result
            namespaces = new Vector();
            // Always the first element of a non-null result.
            namespaces.add("com.sap.security.core.usermanagement");

            String[] IDParts = principal.getIDParts();
            String orgid = IDParts[2];
            ArrayList uniAttr = null;

            //check if uniqueattribute, otherwise use the complete dn
            if ((uniAttr = (ArrayList) mm_principalUniqueAttributes.get(IDParts[0])) != null) {
                orgid = getDNfromID(uniAttr, IDParts[2], IDParts[0]);
            }

            // A DN that cannot be resolved ends the call with null rather than an exception.
            if (orgid == null) {
                trace.infoT(mn,
                                        "can not read attribute namespaces if distinguished name = null of principal " +
                                        principal);

                return null;
            }

            // generate the corresponding name object, which stores the name of the reference entry
            String name = null;

            try {
                // The entry is read by its name relative to the type's configured path. A parse
                // failure returns null.
                _name = _centralNameParser.parse(orgid);
                _path = _centralNameParser.parse((String) mm_principalPaths.get(IDParts[0]));
                name = JNDIUtils.getRelativeBase(_name, _path);
            } catch (NamingException e) {
                if (trace.beWarning())
                    trace.warningT(mn, "naming exception when trying to parse id " + orgid, e);

                return null;
            }

            // now get the attributes of this dn
            IUMParameters props = UMFactory.getProperties();
            boolean actionDone = false;
            count = 0;

            // Retry loop: each pass takes a fresh connection and passes the attempt number, which
            // is 1-based because count is incremented first. The loop stops once actionDone is set
            // after all attributes were processed, or after mm_action_retrial passes. With
            // mm_action_retrial of zero or less it never runs, and only the user management
            // namespace is returned.
            while ((actionDone == false) && (count < mm_action_retrial)) {
                count++;
                ctx = _manager.getConnection(mn, IDParts[0], count);
                destroyContext = false;

                try {
                    if (trace.beDebug())
                        trace.debugT(mn, "ldap access for " + principal.getUniqueID());

                    long timeDiff = 0;

                    // timeDiff first holds the start time and is then replaced by the elapsed
                    // time. For example, start 1000 and end 1042 print "after 42 ms". The property
                    // is read again after the call.
                    if (props.getBoolean("ume.ldap.record_access", false)) {
                        timeDiff = System.currentTimeMillis();

                        StringBuffer sb = new StringBuffer();

                        sb.append("getAttributeNames: ldap access at ")
                            .append(timeDiff);
                        sb.append("\n\twith" + "getAttributes").append(" : " + "base ").append(name);
                        sb.append(
                            "\n\t" + "returning all attributes");
                        aa.print(sb.toString());
                    }

                    Attributes _attrs = ctx.getAttributes(name);

                    if (props.getBoolean("ume.ldap.record_access", false)) {
                        timeDiff = System.currentTimeMillis() -
                            timeDiff;
                        aa.print(
                            "getAttributeNames: returning from ldap with getAttributes() after " +
                            timeDiff + " ms");
                    }

                    // prepare the objectclass for later use
                    // get the objectclass attribute of this entry
                    Attribute objc;
                    String objectclass = "";

                    // The object class prefix is needed only when the type maps to more than one
                    // object class. For example, if the entry carries "inetorgperson" among its
                    // configured classes, attribute "mail" is looked up as "inetorgperson:mail".
                    // With a single configured class the prefix stays empty. The entry's values
                    // are lowercased before contains, so configured class names only match if they
                    // are lower case.
                    if (((Vector) mm_principalObjectclasses.get(IDParts[0])).size() > 1) {
                        objc = _attrs.get("objectclass");

                        if (objc != null) {
                            find_objectclass: {
                                Vector _objclasses = (Vector) mm_principalObjectclasses.get(IDParts[0]);
                                NamingEnumeration values = objc.getAll();
                                String value;

                                while (values.hasMore()) {
                                    value = ((String) values.next()).toLowerCase();

                                    if (_objclasses.contains(value)) {
                                        if (trace.beInfo())
                                            trace.infoT(mn, "objectclass " + value + " found for principal " +
                                                                    principal.getUniqueID());

                                        objectclass = value.toLowerCase() + ":";

                                        // Leaves the search at the first configured object class
                                        // found; later values are ignored.
                                        break find_objectclass;
                                    }
                                }
                            }
                        }
                    }

                    Attribute attr;

                    Vector definedNamespaces = (Vector) mm_principalNamespaces.get(IDParts[0]);
                    NamingEnumeration _allAttrs = _attrs.getAll();

                    while (_allAttrs.hasMore()) {
                        attr = (Attribute) _allAttrs.next();
                        String physName = attr.getID().toLowerCase();

                        for (int i = 0; i < definedNamespaces.size(); i++) {
                            String _namespace = (String) definedNamespaces.elementAt(i);
                            // The prefixed physical name is mapped to a logical name and then
                            // passed through getRealPhysicalAttribute. A null result means the
                            // attribute is not mapped in this namespace, and it is skipped.
                            String logname = this.getLogicalAttribute(IDParts[0], _namespace,
                                                                              objectclass + physName);
                            logname = this.getRealPhysicalAttribute(logname);

                            // namespaces is not reset between attempts, so the contains check
                            // keeps a repeated attempt from adding a namespace twice.
                            if ((logname != null) && (namespaces.contains(_namespace) == false)) {
                                if (this.feelsResponsible(IDParts[0], _namespace, logname)) {
                                    // add this namespace
                                    namespaces.add(_namespace);
                                }
                            }
                        }
                    }

                    actionDone = true;
                } catch (PartialResultException e) {
                    // A partial result neither discards the context nor sets actionDone, so the
                    // whole read is repeated until the retries run out. After that, whatever was
                    // gathered is returned without an exception.
                    if (trace.beInfo()) {
                        trace.infoT(mn,
                                            "Partial result exception because of some unrecognized referrals, Exception: " +
                                            e.getMessage());
                    }
                } catch (ServiceUnavailableException e) {
                    if (trace.beInfo())
                        trace.infoT(mn,
                                                "Service Unavailable Exception, closing used context, check availability of LDAP server",
                                                e);

                    destroyContext = true;

                    // Connection-level failures are rethrown only on the last attempt. Earlier
                    // ones discard the context and try again with a new one.
                    if (count == mm_action_retrial) {
                        throw new PersistenceException(e);
                    }
                } catch (InterruptedNamingException e) {
                    if (trace.beInfo())
                        trace.infoT(mn,
                                                "Interrupted Naming Exception, closing used context, check availability of LDAP server",
                                                e);

                    destroyContext = true;

                    if (count == mm_action_retrial) {
                        throw new PersistenceException(e);
                    }
                }

                // close context if an error occured from reading
                catch (CommunicationException ce) {
                    destroyContext = true;

                    if (trace.beInfo())
                        trace.infoT(mn, "communication exception, destroying corrupt context",
                                                ce);

                    if (count == mm_action_retrial) {
                        throw new PersistenceException(ce);
                    }
                } catch (NoInitialContextException ce) {
                    destroyContext = true;

                    if (trace.beInfo())
                        trace.infoT(mn,
                                                "no initial context exception, destroying corrupt context",
                                                ce);

                    if (count == mm_action_retrial) {
                        throw new PersistenceException(ce);
                    }
                } catch (NamingException e) {
                    // Other naming errors and exceptions are only logged. The read is retried on
                    // the same terms, and after the last attempt the namespaces collected so far
                    // are returned.
                    trace.errorT(mn, "Naming exception when searching for namespaces", e);
                    trace.logErrorT(
                                        "DataSource {0}: Naming exception when searching for namespaces for principal {1}",
                                        new Object[] {getId(), principal.getUniqueID()});
                } catch (Exception e) {
                    trace.errorT(mn, "An error has occured when reading namespaces", e);
                    trace.logErrorT(
                                        "DataSource {0}: Exception when searching for namespaces for principal {1}",
                                        new Object[] {getId(), principal.getUniqueID()});
                }

                finally {
                    // Runs on every exit, including the rethrows, so the connection always goes
                    // back to the manager. destroyContext tells the manager to discard it instead
                    // of reusing it.
                    _manager.releaseConnection(IDParts[0], ctx, destroyContext);
                }
            }
        }

        return namespaces;
    }

    /**
     * Returns all the attribute names given principal has a value on or in some direct relation to.
     * See method {@link #getAttributeNamespaces(IPrincipalDatabag)} for further information about
     * namespaces in general.
     *
     * @exception PersistenceException in case there is a problem finding the principal or something
     *  similar.
     *
     * @param principal the databag to find the attributes for. It must be filled with a unique id.
     * @param nameSpace a namespace identifier to explain from which part the attributes should be
     *  listed.
     * @return a vector of attribute names, of type String. Namely the ume logical name as used by
     *  the principaldatabag; <code>null</code> if the namespace is not defined for the principal type.
     */
    public Vector getAttributeNames(
            IPrincipalDatabag principal,
            String nameSpace)
            throws PersistenceException {

        String mn = "getAttributeNames";
        InitialDirContext ctx;
        boolean destroyContext;
        int count;

        if (trace.bePath())
            trace.entering(mn, new Object[] {principal, nameSpace});

        //we have to check whether the responsible datasource can read this entry or not
        if (!(feelsResponsible(principal))) {
            if (trace.beInfo())
                trace.infoT(mn, "this datasource is not responsible for this principal");

            return null;
        }

        if (!(principalDatabagExists(principal))) {
            trace.warningT(mn,
                                        "principal " + principal.getUniqueID() + "does not exist on this datasource");

            return null;
        }

        // if all seems ok: proceed
        Name _name;
        Name _path;
        Vector attributeNames = new Vector();

        //reinitialize all data to get the current configuration
        this.reinitialize();

        String uniqueID = principal.getUniqueID();
        String[] IDParts = principal.getIDParts();
        String orgid = IDParts[2];
        String objectclass;

        //get the dn of the uniqueattribute
        ArrayList uniAttr = null;

        if ((uniAttr = (ArrayList) mm_principalUniqueAttributes.get(IDParts[0])) != null) {
            orgid = getDNfromID(uniAttr, IDParts[2], IDParts[0]);
        }

        if (orgid == null) {
            if (trace.beInfo()) {
                trace.infoT(mn, "can not read attribute names if distinguished name = null of " + principal);
            }

            return null;
        }

        // Unlike getAttributeNamespaces, the null id is checked only after the DN lookup.
        if (uniqueID == null) {
            trace.errorT(mn, "principal databag is not bound to a data source, unique id is null");
            trace.logErrorT(
                                "DataSource {0}: unique id is null for principal {1}",
                                new Object[] {getId(), principal.getUniqueID()});

            throw new PersistenceException("unique id is null");
        }

        // check whether this namespace is defined for this principal type or not
        Vector definedNamespaces = (Vector) mm_principalNamespaces.get(IDParts[0]);

        // Returns null when the namespace is not defined for the type. Returns an empty vector
        // when it is defined but this data source is not responsible for the databag.
        if ((definedNamespaces != null) && (definedNamespaces.contains(nameSpace) == true)) {
            // check whether this data source is responsible for reading these attributes of this
            // principal
            if (feelsResponsible((IInternalPrincipalDatabag) principal) == true) {
                // generate the corresponding name object, which stores the name of the reference entry
                String name = null;

                try {
                    _name = _centralNameParser.parse(orgid);
                    _path = _centralNameParser.parse((String) mm_principalPaths.get(IDParts[0]));
                    name = JNDIUtils.getRelativeBase(_name, _path);
                } catch (NamingException e) {
                    if (trace.beWarning()) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("Naming exception when trying to parse id ").append(orgid).append(
                                                "; Exception: ");
                        sb.append(e.getMessage());
                        trace.warningT(mn, sb.toString());
                    }

                    return null;
                }

                // now get the attributes of this dn
                IUMParameters props = UMFactory.getProperties();

                boolean actionDone = false;
                count = 0;

                // Same retry scheme as getAttributeNamespaces, with different handling for
                // unexpected errors.
                while ((actionDone == false) && (count < mm_action_retrial)) {
                    count++;
                    ctx = _manager.getConnection(mn, IDParts[0], count);
                    destroyContext = false;

                    try {
                        if (trace.beDebug())
                            trace.debugT(mn,
                                                     "reading all attributes of " + principal.getUniqueID());

                        long timeDiff = 0;

                        if (props.getBoolean("ume.ldap.record_access",
                                                             false)) {
                            timeDiff = System.currentTimeMillis();

                            StringBuffer sb = new StringBuffer();

                            sb.append("getAttributeNames: ldap access at ")
                                .append(timeDiff);
                            sb.append("\n\twith" + " getAttributes: " + "base ").append(name);
                            sb.append(
                                "\n\t" + "returning all attributes");
                            aa.print(sb.toString());
                        }

                        Attributes _allAttrs = ctx.getAttributes(name);

                        if (props.getBoolean("ume.ldap.record_access",
                                                             false)) {
                            timeDiff = System.currentTimeMillis() -
                                timeDiff;
                            aa.print(
                                "getAttributeNames: returning from ldap with getAttributes() after " +
                                timeDiff + " ms");
                        }

                        NamingEnumeration _attrs = _allAttrs.getAll();

                        while (_attrs.hasMore()) {

                            String logname = null;

                            String physName = ((Attribute) _attrs.next()).getID().toLowerCase();

                            // get the objectclass of this entry
                            Attribute objc;

                            objectclass = "";

                            // The object class is resolved again for each attribute. The result is
                            // the same every time, since it depends only on the entry's
                            // objectclass values.
                            if (((Vector) mm_principalObjectclasses.get(IDParts[0])).size() > 1) {
                                objc = _allAttrs.get("objectclass");

                                if (objc != null) {
                                    find_objectclass: {
                                        Vector _objclasses = (Vector) mm_principalObjectclasses.get(IDParts[
                                                    0]);
                                        NamingEnumeration values = objc.getAll();
                                        String value;

                                        while (values.hasMore()) {
                                            value = ((String) values.next()).toLowerCase();

                                            if (_objclasses.contains(value)) {
                                                if (trace.beInfo())
                                                    trace.infoT(
                                                                     mn,
                                                                         "objectclass " +
                                                                         value +
                                                                         " found for principal " +
                                                                         principal.getUniqueID());

                                                objectclass = value.toLowerCase() + ":";

                                                break find_objectclass;
                                            }
                                        }
                                    }
                                }
                            }

                            // check whether the attribute is defined for this namespace
                            // and if yes store it
                            logname = this.getLogicalAttribute(IDParts[0], nameSpace,
                                                                       objectclass + physName);
                            logname = this.getRealPhysicalAttribute(logname);

                            // Only attributes that this data source answers for in the requested
                            // namespace are returned, as logical names.
                            if (feelsResponsible(principal, nameSpace, logname) == true) {
                                // store this attribute
                                attributeNames.add(logname);
                            }
                        }

                        actionDone = true;
                    } catch (PartialResultException e) {
                        if (trace.beInfo()) {
                            trace.infoT(mn,
                                                    "partial result exception when reading attribute names," +
                                                    "Exception: " + e.getMessage());
                        }
                    } catch (ServiceUnavailableException e) {
                        if (trace.beInfo())
                            trace.infoT(mn,
                                                    "Service Unavailable Exception, closing used context, check availability of LDAP server",
                                                    e);

                        destroyContext = true;

                        if (count == mm_action_retrial) {
                            throw new PersistenceException(e);
                        }
                    } catch (InterruptedNamingException e) {
                        if (trace.beInfo())
                            trace.infoT(mn,
                                                    "Interrupted Naming Exception, closing used context, check availability of LDAP server",
                                                    e);

                        destroyContext = true;

                        if (count == mm_action_retrial) {
                            throw new PersistenceException(e);
                        }
                    }

                    // close context if an error occured.
                    catch (CommunicationException ce) {
                        destroyContext = true;

                        if (trace.beInfo())
                            trace.infoT(mn, "communication exception, destroying corrupt context",
                                                    ce);

                        if (count == mm_action_retrial) {
                            throw new PersistenceException(ce);
                        }
                    } catch (NoInitialContextException ce) {
                        destroyContext = true;

                        if (trace.beInfo())
                            trace.infoT(mn,
                                                    "no initial context exception, destroying corrupt context",
                                                    ce);

                        if (count == mm_action_retrial) {
                            throw new PersistenceException(ce);
                        }
                    } catch (NamingException e) {
                        trace.errorT(
                                                 mn,
                                                 "Naming excepiton when searching for attribute names for a specific namespace",
                                                 e);
                        trace.logErrorT(
                                                "DataSource {0}: Naming excepiton when searching for attribute names for a specific namespace",
                                                new Object[] {getId()});

                        throw new PersistenceException(
                                                 "naming exception when search for some attribute names for a namespace");
                    } catch (Exception e) {
                        trace.errorT(
                                                 mn,
                                                 "Error occured when searching for attribute names for a specific namespace",
                                                 e);
                        trace.logErrorT(
                                                "DataSource {0}: Error occured when searching for attribute names for a specific namespace",
                                                new Object[] {getId()});

                        throw new PersistenceException(
                                                 "naming exception when search for some attribute names dor a namespace");
                    }

                    finally {
                        _manager.releaseConnection(IDParts[0], ctx, destroyContext);
                    }
                }
            }
        }

        // Namespace not defined for this principal type
        else {
            if (trace.beInfo())
                trace.infoT(mn,
                                        "Namespace " + nameSpace + " not defined for this principal type " +
                                        IDParts[0]);

            return null;
        }

        return attributeNames;
    }

    /**
     * If the given dn is already known to be the correct LDAP DN for this datasource
     * given dn is converted and the corresponding UME id is returned. <br>
     * Unless the datasource is case sensitive, the DN is converted to lower case first.
     * @param dn The distinguished name to convert, should not be null.
     * @param type The principal type to check for, or <code>null</code> to check all types.
     * @return <code>null</code> in the case this dn cannot be converted or a ume id if
     *  it can be converted and this datasource know to be responsible for it.
     */
    private String convertDNintoUMEID(String dn, String type) throws PersistenceException {
        // The DN is lowercased unless the data source is case sensitive. The path suffix tests
        // below lowercase both sides either way, so only the DN handed to checkObjectLocalExt
        // keeps its case.
        if (caseSensitive == false) {
            dn = dn.toLowerCase();
            if (trace.beInfo()) {
                trace.infoT("convertDNintoUMEID" , "converting " + dn +" tolowerCase and into ume id");
            }
        } else {
            if (trace.beInfo()) {
                trace.infoT("convertDNintoUMEID" , "converting " + dn + " into ume id");
            }
        }
        // A type missing either a path or naming attributes is never matched.
        String userAccountPath = (String) mm_principalPaths.get("UACC");
        Vector accountNamingAttributes = (Vector) mm_principalNamingAttributes.
            get("UACC");

        String groupPath = (String) mm_principalPaths.get("GRUP");
        Vector groupNamingAttributes = (Vector) mm_principalNamingAttributes.
            get("GRUP");

        String userPath = (String) mm_principalPaths.get("USER");
        Vector userNamingAttributes = (Vector) mm_principalNamingAttributes.
            get("USER");

        // first check the user
        if (((type == null) || type.equals("USER")) &&
            (userNamingAttributes != null) && (userPath != null) && dn.toLowerCase().endsWith(
                                                                          userPath.toLowerCase())) {
            StringBuffer sb = new StringBuffer();

            sb.append("USER").append(".");
            sb.append(getId());

            String id = null;

            if ((id = checkObjectLocalExt(dn, "USER")) != null) {
                sb.append(".").append(id);
                // Records that the entry exists, under a lowercased key, so later existence checks
                // can be answered from exist_cache.
                exist_cache.put((sb.toString() + ".exists").toLowerCase(), "true");
                return sb.toString();
            }
        }

        // possible group dn found, test whether this could be a group
        if (((type == null) || ("GRUP".equals(type))) && (groupNamingAttributes != null) &&
                (groupPath != null) && dn.toLowerCase().endsWith(groupPath.toLowerCase())) {
            StringBuffer sb = new StringBuffer();

            sb.append("GRUP").append(".");
            sb.append(getId());

            String id = null;

            // When only a group is asked for and mm_groupCheck is false, the first operand
            // short-circuits and the lookup is made inside instead. If that lookup fails, null is
            // returned at once. When the second operand ran, id is already set. With type null and
            // a failed lookup, the branch is skipped and UACC is tried.
            if ((("GRUP".equals(type)) && (mm_groupCheck == false)) ||
                    ((id = checkObjectLocalExt(dn, "GRUP")) != null)) {
                if (id == null) {
                    id = checkObjectLocalExt(dn, "GRUP");
                }

                if (id != null) {
                    sb.append(".").append(id);
                    exist_cache.put((sb.toString() + ".exists").toLowerCase(), "true");
                    return sb.toString();
                }
                return null;
            }
        }

        // last check for user accounts
        if (((type == null) || type.equals("UACC")) && (mm_userAsUseraccount == false) &&
                (userAccountPath != null) && (accountNamingAttributes != null)) {
            // Any error in this branch is traced and ignored, and null is returned.
            try {
                if (dn.toLowerCase().endsWith(userAccountPath.toLowerCase())) {
                    StringBuffer sb = new StringBuffer();

                    sb.append("UACC").append(".");
                    sb.append(getId());

                    String id = null;

                    if ((id = checkObjectLocalExt(dn, "UACC")) != null) {
                        sb.append(".").append(id);
                        exist_cache.put((sb.toString() + ".exists").toLowerCase(), "true");
                        return sb.toString();
                    }
                }
            } catch (Exception e) {
                trace.errorT("convertDNintoUMEID", "can not convert " + dn +
                                        " into a UME id (ignoring); " + e.getMessage());
            }
        }

        return null;
    }
}
