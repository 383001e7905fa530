package com.sap.security.core.persistence.datasource.imp;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.datasource.DuplicateKeyException;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.cache.ICache;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.naming.CommunicationException;
import javax.naming.InterruptedNamingException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.PartialResultException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.InitialDirContext;

/**
 * IDataSource backed by an LDAP directory. Principal types map through the mm_ tables to paths,
 * objectclasses and naming attributes.
 */
public class LDAPPersistence extends DataSourceBaseImplementation implements IDataSource {
    private static IUMTrace trace = null;
    private Hashtable mm_principalPaths = null;
    private Hashtable mm_principalObjectclasses = null;
    private Hashtable mm_principalAuxiliaryObjectclasses = null;
    private Hashtable mm_principalNamingAttributes = null;
    private Hashtable mm_principalAuxiliaryNamingAttributes = null; // the other naming attributes
    private Hashtable mm_principalUniqueAttributes = null;

    private boolean mm_userAsUseraccount = false; // false by default
    private String mm_serverType = null;
    private int mm_action_retrial; // number of retries for action

    private static NameParser _centralNameParser = null;
    private static AccessAudit aa = null;
	// principal caches, one for the search result, the other for
    // the existence information.
    private ICache search_cache = null;
    private ICache exist_cache = null;
	private LDAPConnectionManager _manager = null;
	private boolean mm_defaultMemberEnabled = false;

    /**
     * Writes the principal as one new LDAP entry. It returns without error when the source is
     * readonly, not responsible, or another source owns the ID. It throws PersistenceException for
     * a null unique ID or a failed write, and DuplicateKeyException when the entry exists.
     */
    public void createPrincipalDatabag(IInternalPrincipalDatabag principal) throws PersistenceException {
    	final String mn = "createPrincipalDatabag";
    	if ( trace.bePath() ) trace.entering(mn, new Object[] { principal });
        // reinitialize if the configuration has changed
        reinitialize();
        // check if datasource is readonly, then simply return, nothing to do
        if (isReadonly()) {
            if (trace.beInfo())
                trace.infoT(mn, "datasource " + getId() + " is readonly.");
            return;
        }
        // check if it's the responsability of this data source
        // to create this principalDatabag:
        if (!feelsResponsible(principal)) {
            if (trace.beInfo()) {
                StringBuffer sb = new StringBuffer();
                sb.append("Data source ").append(getId()).append(" not responsible for ");
                sb.append(principal.getUniqueID());
                trace.infoT(mn, sb.toString());
            }
            return;
        }
        // if principal ID = null -> exception
        String uniqueID = principal.getUniqueID();
        if (uniqueID == null) {
            trace.errorT(mn, "principal is not bound to a data source.");
            trace.logErrorT("DataSource {0}: Unique id is null of principal {1}",new Object[]{getId(), principal});
            throw new PersistenceException("unique id is null");
        }
        String[] IDParts = principal.getIDParts();
        // check if principal fits datasource
        if (!IDParts[1].equals(getId())) {
            if (trace.beInfo()) {
                StringBuffer sb = new StringBuffer();
                sb.append(principal.getUniqueID()).append(" not on data source ").append(getId());
                trace.infoT(mn, sb.toString());
            }
            return;
        }
        // useraccounts are stored on the user entry, so only the user account
        // handling is done here
        if (IDParts[0].equals("UACC") && mm_userAsUseraccount) {
            if (trace.beInfo()) {
                StringBuffer sb = new StringBuffer();
                sb.append("Data source ").append(getId()).append(" doesn't support creation of useraccounts ");
                sb.append("useraccounts are automatically created when a user is created, the user is only updated");
                trace.infoT(mn, sb.toString());
            }
            createUserAccount(principal);
            return;
        }
        Vector objectclasses = (Vector)mm_principalObjectclasses.get(IDParts[0]);
        String mapobjectclass = "";
        // The first objectclass becomes a prefix only when more than one is configured. Attribute
        // mappings are then looked up as, for example, person:cn instead of cn.
        if (objectclasses != null && objectclasses.size()>1) {
        	mapobjectclass = objectclasses.firstElement() + ":";
        }
        // build attributes vector
        // first, iterate over all namespaces and attributes for this principal
        // to create a principal databag
        Enumeration namespaces = principal.getNameSpaces();
        Attributes ldapAttributes = new BasicAttributes();
        while (namespaces.hasMoreElements()) {
            String _namespace = (String) namespaces.nextElement();
            Enumeration attributes = principal.getAttributesOnNamespace(_namespace);
            while (attributes.hasMoreElements()) {
                String _attributeName = (String) attributes.nextElement();
                if (feelsResponsible(IDParts[0], _namespace, _attributeName)) {
                    String physicalAN = getPhysicalAttribute(IDParts[0],
                    	    _namespace, mapobjectclass+_attributeName);
                    physicalAN = getRealPhysicalAttribute(physicalAN);
                    // *null* marks a logical attribute with no physical counterpart, and such an
                    // attribute is not written.
                    if (!physicalAN.equals("*null*")) {
                        Attribute ldapAttribute = new BasicAttribute(physicalAN);
                        boolean valueAdded = false;
                        Vector attributeValues = principal.getAttributeValues(
                                _namespace, _attributeName);
                        // && binds tighter than ||, so each attribute name is tested only together
                        // with its own principal type. These values are unique IDs of other
                        // principals and are turned into DNs, not stored as they are.
                        if (_attributeName.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE")
                                && IDParts[0].equals("GRUP")
                                || _attributeName.equals("PRINCIPAL_RELATION_PARENT_ATTRIBUTE")
                                && IDParts[0].equals("USER")
                                || _attributeName.equals("userid")
                                && IDParts[0].equals("UACC")) {
                            for (int i = 0; i < attributeValues.size(); i++) {
                                String _uniID = (String) attributeValues
                                        .elementAt(i);
                                String[] _IDParts = splitPrincipalDatabagID(_uniID);
                                String uniIDPart = _IDParts[2];
                                uniIDPart = JNDIUtils
										.specialHandlingBackMSADS(uniIDPart);
                                ArrayList uniAttr = (ArrayList) mm_principalUniqueAttributes
                                        .get(_IDParts[0]);
                                if (uniAttr != null)
                                    uniIDPart = getDNfromID(uniAttr, uniIDPart,
                                            _IDParts[0]);
                                try {
                                    if (uniIDPart != null) {
                                        // Parsing only checks DN syntax. A value that fails to
                                        // parse is logged and dropped, and the create goes on with
                                        // the remaining values.
                                        _centralNameParser.parse(uniIDPart);
                                        ldapAttribute.add(uniIDPart);
                                        valueAdded = true;
                                        // here, automatic update of member:
                                        if (_attributeName.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE")) {
                                            // principal is a parent
                                            String parentAttribute = getPhysicalAttribute(IDParts[0],"com.sap.security.core.usermanagement.relation","PRINCIPAL_RELATION_PARENT_ATTRIBUTE");
                                            if (!parentAttribute.equals("*null*"))
                                                updateContext(IDParts[0], uniIDPart, parentAttribute, IDParts[2], 1);
                                        } else {
                                            // principal is a member
                                            String memberAttribute = getPhysicalAttribute(IDParts[0], "com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE");
                                            if (!memberAttribute.equals("*null*"))
                                                updateContext(IDParts[0], uniIDPart, memberAttribute, IDParts[2], 1);
                                        }
                                    }
                                } catch (NamingException e) {
                                    if (trace.beInfo()) {
                                        StringBuffer sb = new StringBuffer();
                                        sb.append("Can not add ").append(_uniID).append(" to ").append(principal.getUniqueID());
                                        sb.append(" [Exception: ").append(e.getMessage()).append("]");
                                        trace.infoT(mn, sb.toString());
                                    }
                                }
                            }
                        } else if (_attributeName.equals("j_password") && mm_serverType.equalsIgnoreCase("MSADS")) {
                            Vector passwords = principal
                                    .getAttributeValues(_namespace,
                                            _attributeName);
                            if (passwords != null && passwords.size() > 0) {
                                String password = (String) passwords
                                        .firstElement();
                                StringBuffer sb = new StringBuffer();
                                sb.append("\"").append(password).append("\"");
                                password = sb.toString();
                                try {
                                    byte[] _bytes = password.getBytes("UTF-16LE");
                                    Attribute attr = new BasicAttribute(physicalAN);
                                    attr.add(_bytes);
                                    ldapAttributes.put(attr);
                                    valueAdded = true;
                                } catch (Exception e) {
                                    trace.errorT(mn,"can't create unicode password for MSADS", e);
                                    trace.logErrorT("DataSource {0}: Can't create unicode password for MSADS",new Object[]{getId()});
                                    throw new PersistenceException("can't create user account");
                                }
                            }
                        } else if (_attributeName.equals("PRINCIPAL_CREATION_DATE") || physicalAN.equals("PRINCIPAL_MODIFY_DATE")) {
                            trace.warningT(mn, "Creation date or modification date can not be set, attributes are managed by directory server");
                        } else {
                            for (int i=0;i<attributeValues.size();i++) {
                                Object _val = (Object)attributeValues.elementAt(i);
                                if (_val instanceof String) {
                                    String _value = (String) _val;
                                    // empty strings are skipped
                                    if (_value.length() > 0) {
                                        _value = JNDIUtils.escapeAttributeValue(_value);
                                        // Naming attributes also end up in the DN, so commas get
                                        // an extra escape on top of the attribute-value escaping.
                                        if (checkAttributeAsNamingAttribute(physicalAN,IDParts[0]))
                                            _value = JNDIUtils.escapeComma(_value);
                                        ldapAttribute.add(_value);
                                        valueAdded = true;
                                    }
                                }
                                else{
                                    // it's a binary attribute
                                    ldapAttribute.add(_val);
                                    valueAdded = true;
                                }
                            }
                        }
                        // Only attributes that received at least one value are added, so no empty
                        // attribute is sent with the create.
                        if (valueAdded)
                            ldapAttributes.put(ldapAttribute);
                    }
                }
            }
        }
        // The name and value of the control attribute both come from properties, with defaults,
        // and are only added to MSADS user accounts.
        if (mm_serverType.equalsIgnoreCase("MSADS") && IDParts[0].equals("UACC")) {
            // MSADS user accounts get the account control attribute
            IUMParameters props = UMFactory.getProperties();
            String controlAttribute = props.get("ume.ldap.access.msads.control_attribute", "userAccountControl");
            Attribute uaControl = new BasicAttribute(controlAttribute);
            String controlValue = props.get("ume.ldap.access.msads.control_value", "512");
            uaControl.add(controlValue);
            ldapAttributes.put(uaControl);
        }
        // for mappings:
            Vector vals = principal.getAttributeValues("com.sap.security.core.usermanagement","uniquename");
        // for updating path, when there is a mapping to the naming attribute
            String _updatedpath = null;
        // handling of naming attribute
        Vector namAttr= (Vector)mm_principalNamingAttributes.get(IDParts[0]);
        String nAttr = (String)namAttr.firstElement();
        // The mapping loop did not fill the naming attribute, so it is taken from the logical
        // attribute mapped to it, falling back to the first uniquename value. In that case
        // uniquename must hold at least one value. Commas are escaped because the value also
        // becomes the RDN, for example nAttr=Smith\, John in spirit.
        if (ldapAttributes.get(nAttr) ==  null)
        {
            Attribute namingAttribute = new BasicAttribute(nAttr);
            String logAttribute = getLogicalAttribute(IDParts[0],"com.sap.security.core.usermanagement",mapobjectclass+nAttr);
            Vector namVals = principal.getAttributeValues("com.sap.security.core.usermanagement",logAttribute);
            String _val = (String)vals.firstElement();
            if ((namVals!=null)&&(namVals.size()>0))
                _val=(String)namVals.firstElement();
            _val = JNDIUtils.escapeComma(_val);
            namingAttribute.add(JNDIUtils.escapeAttributeValue(_val));
            ldapAttributes.put(namingAttribute);
            // finally update the path name to be able to create the object
            _val = JNDIUtils.escapeBackSlash(_val);
            _val = JNDIUtils.escapeDistinguishedName(_val);
            _val=JNDIUtils.specialHandlingMSADS(_val);
            _updatedpath = nAttr+"="+_val;

        }
        else
        {
            // if naming attribute mapped to logical one, then don't change the path -> case sensitive change
            // but same objects
            // the name can be case sensitive different (you can't create the same object twice)
            // but you can create then objects at the same place with different writing (CN =ABC and cn=abc)
            // so to force case sensitive creation, you would need to get the exact name for the naming attribute
            // and build the creation path with this exact name
            try {
                String _nameatt = nAttr;
                String value = (String)ldapAttributes.get(_nameatt).getAll().next();
                value = JNDIUtils.unescapeAttributeValue(value);
                if (checkAttributeAsNamingAttribute(_nameatt,IDParts[0]))
                    value = JNDIUtils.unescapeComma(value);
                value = JNDIUtils.escapeBackSlash(value);
                value = JNDIUtils.escapeDistinguishedName(value);
                value=JNDIUtils.specialHandlingMSADS(value);
                _updatedpath = nAttr+"="+value;
            } catch (Exception e) {
                if (trace.beInfo()) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Problems when trying to get case sensitive creation path for ");
                    sb.append(principal.getUniqueID()).append("; using the default one from the unique id");
                    sb.append(" Exception: ").append(e.getMessage());
                    trace.infoT(mn, sb.toString());
                }
            }
        }
        // Each auxiliary naming attribute not already set gets the same source value as the
        // primary naming attribute. That value is escaped as an attribute value but not
        // comma-escaped.
        Vector axNamAttr= (Vector)mm_principalAuxiliaryNamingAttributes.get(IDParts[0]);
        if (axNamAttr!=null)
        {
            for (int i=0;i<axNamAttr.size();i++)
            {
                String anAttr = (String)axNamAttr.get(i);
                if (ldapAttributes.get(anAttr) ==  null)
                {
                    Attribute anamingAttribute = new BasicAttribute(anAttr);
                    String logAttribute = getLogicalAttribute(IDParts[0],"com.sap.security.core.usermanagement",mapobjectclass+nAttr);
                    Vector namVals = principal.getAttributeValues("com.sap.security.core.usermanagement",logAttribute);
                    String _aval = (String)vals.firstElement();
                    if ((namVals!=null)&&(namVals.size()>0))
                        _aval=(String)namVals.firstElement();
                    _aval = JNDIUtils.escapeAttributeValue(_aval);
                    anamingAttribute.add(_aval);
                    ldapAttributes.put(anamingAttribute);
                }
            }
        }
        // now if user, add the attribute description with the result NO_USER_ACCOUNT
        if (IDParts[0].equals("USER")&& mm_userAsUseraccount){
            // check if description already given
            NamingEnumeration allAttributes = ldapAttributes.getAll();
            String physDescription = getPhysicalAttribute(IDParts[0],"com.sap.security.core.usermanagement","description");
            Attribute desc = null;
            try {
            while (allAttributes.hasMore()){
                Attribute oneAttr = (Attribute)allAttributes.next();
                if ( oneAttr.getID().equals("description"))
                    desc = oneAttr;
            }
            if (desc==null){
                desc = new BasicAttribute(physDescription);
                desc.add("NO_USER_ACCOUNT");
                ldapAttributes.put(desc);
            }
            else{
                ldapAttributes.remove(physDescription);
                desc.add("NO_USER_ACCOUNT");
                ldapAttributes.put(desc);
            }
            } catch (NamingException e) {
                if (trace.beInfo()) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Problem when updating object with flag NO_USER_ACCOUNT Exception: ").append(e.getMessage());
                    trace.infoT(mn, sb.toString());
                }
            }
        }
        // add objectclass
        String objectclass = (String)((Vector)mm_principalObjectclasses.get(IDParts[0])).firstElement();
        Attribute objectclassAttribute = new BasicAttribute("objectclass");
        objectclassAttribute.add(objectclass);
        Object _auxobjectclasses = mm_principalAuxiliaryObjectclasses.get(IDParts[0]);
        if (_auxobjectclasses!=null) {
            Vector auxobjectclasses = (Vector)_auxobjectclasses;
            for (int i=0;i<auxobjectclasses.size();i++)
                objectclassAttribute.add((String)auxobjectclasses.get(i));
        }
        ldapAttributes.put(objectclassAttribute);
        IUMParameters props = UMFactory.getProperties();
        // for SIEMENS servers or when enabled, groups without a member get a default dummy member
        if ((mm_serverType.equalsIgnoreCase("SIEMENS")|| mm_defaultMemberEnabled) && IDParts[0].equals("GRUP")){
            if (trace.beInfo())
                trace.infoT(mn,"checking for UME if one member is set, if not set the default dummy member");
            String logMemberAttr = getPhysicalAttribute("GRUP","com.sap.security.core.usermanagement.relation",mapobjectclass+"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE");
            if (logMemberAttr!=null &&!logMemberAttr.equals("*null*")){
                Attribute mem = ldapAttributes.get(logMemberAttr);
                if (mem==null){
                    String dummy = props.get("ume.ldap.default_group_member","cn=DUMMY_MEMBER_FOR_UME");
                    if (trace.beInfo())
                        trace.infoT(mn,new StringBuffer().append("no member attribute set for UME, setting the default ").append(dummy).toString());
                    Attribute memAttr = new BasicAttribute(logMemberAttr);
                    memAttr.add(dummy);
                    ldapAttributes.put(memAttr);
                }
            }
        }
        // MSADS group objects get the grouptype attribute
        if (mm_serverType.equalsIgnoreCase("MSADS") && IDParts[0].equals("GRUP")){
            String groupTypeAttribute = getConfigurationStringValue(mConfigurationModel, "ume.ldap.access.msads.grouptype.attribute", "grouptype");
            // An empty or none attribute name turns the grouptype attribute off. The value is read
            // from configuration with a default.
            if (!groupTypeAttribute.equals("")&&!groupTypeAttribute.equals("none")){
                String groupTypeValue = getConfigurationStringValue(mConfigurationModel, "ume.ldap.access.msads.grouptype.value", "4");
                Attribute groupType = new BasicAttribute(groupTypeAttribute);
                groupType.add(groupTypeValue);
                ldapAttributes.put(groupType);
                if (trace.beInfo())
                    trace.infoT(mn,"Group created with grouptype attribute "+groupTypeAttribute+" and value "+groupTypeValue);
            }
        }
        // finally do the insert
        boolean success = false;
        int count = 0;
        // Tries at most mm_action_retrial times, so a value of 0 or less writes nothing.
        // Connection-type failures mark the context for destruction and retry, and throw only on
        // the last attempt. A PartialResultException is just logged and retried, and if every
        // attempt ends that way the loop ends without an exception and without an entry.
        while (!success && count < mm_action_retrial) {
            count++;
            String distinName = IDParts[2];
            // When unique attributes are configured for the type, the DN is built from the
            // principal. Otherwise IDParts[2] is used directly.
            if (mm_principalUniqueAttributes.get(IDParts[0])!=null)
                distinName= createDistinguishedName(principal);
            // just get the relative base of principal ID and path name
            // which results in new path name
            // this is necessary because we need to create the base under
            // intended base
            String name=null;
            try {
                Name _base = _centralNameParser.parse((String)mm_principalPaths.get(IDParts[0]));
                Name _principalID = _centralNameParser.parse(distinName);
                // The entry name is made relative to the configured path of this principal type
                // before createSubcontext.
                name = JNDIUtils.getRelativeBase(_principalID,_base);
                if (_updatedpath!=null) {
                    // update the name, because of a naming attribute, mapping with different name space
                    Name newName = _centralNameParser.parse(name);
                    // replace the last name part with the updated path
                    newName = newName.getPrefix(newName.size() - 1);
                    newName.add(newName.size(), _updatedpath);
                    name = newName.toString();
                }
            } catch (NamingException e1) {
                StringBuffer sb = new StringBuffer();
                sb.append("Naming exception when parsing id ").append(distinName);
                sb.append(";object can not be created ").append(uniqueID);
                trace.warningT(mn, sb.toString(), e1);
                throw new PersistenceException("Can not create object because :" + e1.getMessage());
            }
            // The attempt number is passed along with the request for the connection.
            InitialDirContext ctx=_manager.getConnection("createPrincipalDatabag",IDParts[0],count);
            boolean destroyContext = false;
            try {
                if ( trace.beDebug() )
                	trace.debugT(mn,"ldap access when creating principal "+principal.getUniqueID() + " at base " + name);
                long time1 = 0;
                // recording access
                if (props.getBoolean("ume.ldap.record_access", false)) {
                    StringBuffer sb = new StringBuffer();
                    time1 = System.currentTimeMillis();
                    sb.append("createPrincipalDatabag(): ldap access at "+time1);
                    // add some information about what's being done
                    sb.append("\n\twith createSubcontext: base: "+name+" - ");
                    sb.append("and some attributes");
                    aa.print(sb.toString());
                }
                // actual ldap access
                ctx.createSubcontext(name,ldapAttributes);
                // recording access
                if (props.getBoolean("ume.ldap.record_access", false)) {
                    time1 = System.currentTimeMillis() - time1;
                    aa.print("createPrincipalDatabag: returning from ldap with createSubcontext() after "+time1+" ms");
                }
                if (trace.beInfo())
                    trace.infoT(mn, "principal " + uniqueID + " successfully created.");
                // mark the principal as existing
                if (trace.beInfo())
                    trace.infoT(mn,"ldap access succesfully, setting existence check to true for principal "+principal.getUniqueID());
                if (IDParts[1].equals(getId()))
                    principal.setExists(true);
                // update existence cache, reset search cache
                exist_cache.put(principal.getUniqueID().toLowerCase()+".exists", "true");
                search_cache.invalidate();
                success = true;
            } catch (NameAlreadyBoundException e) {
                trace.warningT(mn,"Principal " + uniqueID + " already exists.",e);
                throw new DuplicateKeyException(e);

            } catch (PartialResultException e) {
                if (trace.beInfo()) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Partial result exception because of some unrecognized referrals ");
                    sb.append("Exception: ").append(e.getMessage());
                    trace.infoT(mn, sb.toString());
                }
            } catch (ServiceUnavailableException e) {
                if (trace.beInfo()) {
                    trace.infoT(mn, "Service Unavailable Exception, closing used context, " +
                                        "check availability of LDAP server", e);
                }
                destroyContext = true;
                if (count == mm_action_retrial)
                    throw new PersistenceException(e);
            } catch (InterruptedNamingException e) {
                if (trace.beInfo()) {
                    trace.infoT(mn, "Interrupted Naming Exception, closing used context, " +
                                        "check availability of LDAP server", e);
                }
                destroyContext = true;
                if (count == mm_action_retrial)
                    throw new PersistenceException(e);
            } catch (CommunicationException ce) {
                if ( trace.beInfo() )
                    trace.infoT(mn,"CommunicationException: destroying context", ce);
                destroyContext = true;
                if (count == mm_action_retrial)
                    throw new PersistenceException(ce);
            } catch (NoInitialContextException ce) {
                if ( trace.beInfo() )
                    trace.infoT(mn,"NoInitialContextException: destroying context", ce);
                destroyContext = true;
                if (count == mm_action_retrial)
                    throw new PersistenceException(ce);
            } catch (NamingException e) {
                trace.errorT(mn,"Naming exception when trying to create principal " + uniqueID, e);
                trace.logErrorT("DataSource {0}: Naming exception when trying to create principal {1}",new Object[]{getId(), principal});
                throw new PersistenceException(e);
            } catch (Exception e) {
                trace.errorT(mn,"Exception when trying to create principal " + uniqueID, e);
                trace.logErrorT("DataSource {0}: Exception when trying to create principal {1}",new Object[]{getId(), principal});
                throw new PersistenceException(e);
            } finally {
                // The context is always handed back, and destroyContext is true only after
                // connection-type failures, so the manager discards that context.
                _manager.releaseConnection(IDParts[0],ctx,destroyContext);
            }    // end finally
        } // end while
    } // end meth.
}
