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
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeInUseException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class LDAPPersistence extends DataSourceBaseImplementation implements IDataSource {

    private static IUMTrace trace = null;
    private Hashtable mm_principalPaths = null;
    private Hashtable mm_principalObjectclasses = null;
    private Hashtable mm_principalNamingAttributes = null;
    private Hashtable mm_principalAuxiliaryNamingAttributes = null;
    private Hashtable mm_principalUniqueAttributes = null;
    private String mm_serverType = null;

    private int mm_action_retrial;
    private static NameParser _centralNameParser = null;
    private static AccessAudit aa = null;

    private ICache search_cache = null;
    private ICache exist_cache = null;
    private LDAPConnectionManager _manager = null;

    /**
     * Writes the user account attributes of the given principal to the
     * existing LDAP entry of the user, provided the principal is stored on
     * this datasource. Naming attributes, unmapped attributes and the
     * creation and modification dates are skipped.
     * <p>
     *
     * On success the principal is marked as existing, the existence cache is
     * updated and the search cache is invalidated. Connection problems are
     * retried up to the configured number of retrials.
     *
     * @param principal
     *            the principal to be stored in the back-end-datastore
     * @throws PersistenceException
     *             if the account can not be created; DuplicateKeyException
     *             if the entry or attribute already exists
     */
    private void createUserAccount(IInternalPrincipalDatabag principal) throws PersistenceException {

        final String mn = "createUserAccount";
        if (trace.bePath()) {
            trace.entering(mn, new Object[]{principal.toString()});
        }

        String[] IDParts = principal.getIDParts();
        // IDParts[0] is the principal type key, IDParts[1] the datasource id and IDParts[2] the id
        // used as DN. Principals of another datasource are ignored without error.
        if (!IDParts[1].equals(this.getId())) {
            if (trace.beInfo()) {
                trace.infoT(mn, "user account and user are not stored on this datasource " + getId());
            }
            return;
        }

        Attributes updateAttributes = new BasicAttributes();
        Attributes replaceAttributes = null;
        Attributes removeAttributes = new BasicAttributes();

        Vector userObjectclasses = (Vector) (mm_principalObjectclasses.get("USER"));
        String userobjectclass = "";
        // With more than one objectclass configured, attribute mappings are keyed as
        // "objectclass:attribute". The objectclass of the existing entry must therefore be read
        // first. With a single objectclass the prefix stays empty.
        if (userObjectclasses.size() > 1) { // multiple objectclasses configured
            String userdn = IDParts[2];
            // Without unique attributes for the type, IDParts[2] is taken as the DN itself.
            if (mm_principalUniqueAttributes.get("USER") != null) {
                userdn = getDNfromID((ArrayList) (mm_principalUniqueAttributes.get("USER")), IDParts[2],
                    "USER");
            }
            userobjectclass = getObjectclass("USER", userdn) + ":";
        }

        String userDescription = getPhysicalAttribute("USER", "com.sap.security.core.usermanagement",
                userobjectclass + "description");
        userDescription = getRealPhysicalAttribute(userDescription);

        /*
         * A user without account is marked by the value NO_USER_ACCOUNT in its
         * description attribute. For servers other than MSADS this marker is
         * removed from the description after the account attributes are written.
         */
        if (!mm_serverType.equalsIgnoreCase("MSADS")) {
            Attribute description = new BasicAttribute(userDescription);
            description.add("NO_USER_ACCOUNT");
            removeAttributes.put(description);
        }

        // get object class
        Vector accountObjectclasses = (Vector) (mm_principalObjectclasses.get("UACC"));
        String accountobjectclass = "";
        if (accountObjectclasses.size() > 1) { // multiple objectclasses
                                               // configured
            String accountdn = IDParts[2];
            if (mm_principalUniqueAttributes.get("UACC") != null)
                accountdn = getDNfromID((ArrayList) (mm_principalUniqueAttributes.get("UACC")),
                    IDParts[2], "UACC");
            accountobjectclass = getObjectclass("UACC", accountdn) + ":";
        }

        Enumeration namespaces = principal.getNameSpaces();
        while (namespaces.hasMoreElements()) {
            String namespace = (String) namespaces.nextElement();
            Enumeration attributes = principal.getAttributesOnNamespace(namespace);
            while (attributes.hasMoreElements()) {
                String attribute = (String) attributes.nextElement();
                // Only attributes this datasource is responsible for are written. All others are
                // skipped without notice.
                if (feelsResponsible(IDParts[0], namespace, attribute)) {

                    String physAttribute = getPhysicalAttribute(IDParts[0], namespace, accountobjectclass + attribute);
                    physAttribute = getRealPhysicalAttribute(physAttribute);

                    // unmapped attributes are ignored
                    if (physAttribute.equals("*null*")) {
                        continue;
                    }

                    // if a key or a path/naming attributes is to be changed,
                    // ignore this.
                    if (checkAttributeAsNamingAttribute(physAttribute, IDParts[0])
                        || checkAttributeAsAuxNamingAttribute(physAttribute, IDParts[0])) {
                        continue;
                    }

                    // consider MS password extra
                    if (attribute.equals("j_password") && mm_serverType.equalsIgnoreCase("MSADS")) {
                        // Only the first password value is sent. The value is wrapped in double
                        // quotes and encoded as UTF-16LE bytes, so "ab" is sent as the 8 bytes of
                        // "\"ab\"". With no value nothing is written, and the continue keeps the
                        // password out of the generic attribute handling in every case.
                        Vector passwords = principal.getAttributeValues(namespace, attribute);
                        if (passwords != null && passwords.size() > 0) {
                            String password = (String) passwords.firstElement();

                            StringBuffer sb = new StringBuffer();
                            sb.append("\"").append(password).append("\"");
                            password = sb.toString();
                            try {
                                byte[] _bytes = password.getBytes("UTF-16LE");
                                Attribute attr = new BasicAttribute(physAttribute);
                                attr.add(_bytes);

                                updateAttributes.put(attr);
                            } catch (Exception e) {
                                trace.errorT(mn, "can't create unicode password for MSADS", e);
                                trace.logErrorT("DataSource {0}: Can't create unicode password for MSADS",
                                    new Object[]{getId()});
                                throw new PersistenceException("can't create user account");
                            }
                        }
                        continue;
                    }

                    // These dates are maintained by the directory server and are never written
                    // from the principal.
                    if (attribute.equals("PRINCIPAL_CREATION_DATE") || attribute.equals("PRINCIPAL_MODIFY_DATE")) {
                        trace
                            .warningT(mn,
                                "Can not set creation date or modification date, it will be set by backend system.");
                        continue;
                    }

                    Vector attributeValues = principal.getAttributeValues(namespace, attribute);

                    Attribute attr = new BasicAttribute(physAttribute);
                    for (int i = 0; i < attributeValues.size(); i++)
                        attr.add(attributeValues.get(i));
                    updateAttributes.put(attr);
                }
            }
        }

        // set the account control attribute for MSADS or when configured
        if (mm_serverType.equalsIgnoreCase("MSADS")
            || getConfigurationBooleanValue(mConfigurationModel, "ume.ldap.access.update_control_flag",
                false)) {
            IUMParameters props = UMFactory.getProperties();
            String controlAttribute = props.get("ume.ldap.access.msads.control_attribute",
                "userAccountControl");

            if (controlAttribute != null && controlAttribute.length() > 0) {
                Attribute uaControl = new BasicAttribute(controlAttribute);
                String controlValue = props.get("ume.ldap.access.msads.control_value", "512");
                uaControl.add(controlValue);
                replaceAttributes = new BasicAttributes();
                replaceAttributes.put(uaControl);
            }
        }

        IUMParameters props = UMFactory.getProperties();
        boolean success = false;
        int count = 0;

        // Only connection failures (service unavailable, interrupted, communication, no initial
        // context) are retried, each time with a fresh connection. On the last attempt they are
        // rethrown as PersistenceException. All other errors end the loop at once. With
        // mm_action_retrial at zero or less the body never runs and nothing is written.
        while (!success && count < mm_action_retrial) {
            count++; // the number of retrials
            String name = null;
            String distinName = IDParts[2];
            try {
                // If unique attributes are configured for the type, IDParts[2] is not used as the
                // DN directly; it is rebuilt from the principal.
                if (mm_principalUniqueAttributes.get(IDParts[0]) != null) {
                    distinName = createDistinguishedName(principal);
                }
                Name _id = _centralNameParser.parse(distinName);
                Name _path = _centralNameParser.parse((String) mm_principalPaths.get(IDParts[0]));
                // All context operations below use this name, which is relative to the configured
                // path of the principal type, not the full DN.
                name = JNDIUtils.getRelativeBase(_id, _path);
            } catch (PersistenceException e) {
                StringBuffer sb = new StringBuffer();
                sb.append("Persistence Exception when creating distinguished name: ").append(e.getMessage());
                throw e;
            } catch (NamingException e) {
                StringBuffer sb = new StringBuffer();
                sb.append("Naming exception when parsing id ").append(distinName).append("; not on this datasource");
                trace.warningT(mn, sb.toString(), e);
                throw new PersistenceException("Could not create user account " + e.getMessage());
            }
            // The attempt number is passed on so the manager can react to repeated attempts. The
            // connection is always handed back in the finally block.
            InitialDirContext ctx = _manager.getConnection(mn, IDParts[0], count);
            boolean destroyContext = false;
            try {

                if (trace.beDebug()) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("ldap access to modify some attributes for ").append(principal);
                    sb.append(" at base ").append(name);
                    trace.debugT(mn, sb.toString());
                }
                long time1 = System.currentTimeMillis();
                if (props.getBoolean("ume.ldap.record_access", false)) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("createUserAccount(): ldap access at :").append(time1);
                    sb.append("\n\twith modifyAttributes(): base : ").append(name);
                    sb.append("\n\tadding some new attributes");
                    aa.print(sb.toString());
                }

                // ADD_ATTRIBUTE fails with AttributeInUseException when a value is already
                // present, and that surfaces as DuplicateKeyException below. MSADS uses
                // REPLACE_ATTRIBUTE instead, which overwrites existing values.
                if (mm_serverType.equalsIgnoreCase("MSADS")) {
                    ctx.modifyAttributes(name, DirContext.REPLACE_ATTRIBUTE, updateAttributes);
                } else {
                    ctx.modifyAttributes(name, DirContext.ADD_ATTRIBUTE, updateAttributes);
                }

                if (props.getBoolean("ume.ldap.record_access", false)) {
                    time1 = System.currentTimeMillis() - time1;
                    aa.print("createUserAccount(): returning from ldap with modifyAttributes() after " + time1 + " ms");
                }
                if (trace.beInfo())
                    trace
                        .infoT(mn,
                            "ldap access succesfully, setting existence check to true for principal "
                                + principal.getUniqueID());
                if (IDParts[1].equals(this.getId()))
                    principal.setExists(true);

                // complete creation, remove description attribute in case of
                // MSADS
                if (mm_serverType.equalsIgnoreCase("MSADS")) {

                    String[] attrs = {getPhysicalAttribute(IDParts[0], "com.sap.security.core.usermanagement",
                            "description")};

                    if (trace.beDebug()) {
                        trace.debugT(mn, "ldap access reading description of user when creating the account");
                    }
                    Attributes attributes;
                    long time = 0;
                    if (props.getBoolean("ume.ldap.record_access", false)) {
                        time = System.currentTimeMillis();
                        StringBuffer sb = new StringBuffer();
                        sb.append("createUserAccount(): ldap access at ").append(time);
                        sb.append("\n\twith getAttributes: base: ").append(name);
                        sb.append("\n\twith attributes description");
                        aa.print(sb.toString());
                    }

                    // On MSADS the marker is stripped by reading the description back and
                    // rewriting it without NO_USER_ACCOUNT. If no other value remains, the whole
                    // attribute is removed; otherwise it is replaced by the remaining values.
                    // Example: {"NO_USER_ACCOUNT", "Sales"} becomes a replace with {"Sales"}, and
                    // {"NO_USER_ACCOUNT"} alone becomes a removal of the attribute.
                    attributes = ctx.getAttributes(name, attrs);

                    if (props.getBoolean("ume.ldap.record_access", false)) {
                        time = System.currentTimeMillis() - time;
                        aa.print("createUserAccout(): returning from ldap with getAttributes() after " + time + " ms");
                    }
                    Attribute attribute = attributes.get(attrs[0]);
                    NamingEnumeration values = attribute.getAll();
                    Attribute _upDate = new BasicAttribute(attrs[0]);
                    boolean newValue = false;
                    while (values.hasMore()) {
                        String val = (String) values.next();
                        if (val.equals("NO_USER_ACCOUNT")) {
                        } else {
                            newValue = true;
                            _upDate.add(val);
                        }
                    }
                    if (!newValue) {
                        // This replaces removeAttributes rather than adding to it. On MSADS it was
                        // still empty, because the marker value is only queued for other servers.
                        removeAttributes = new BasicAttributes();
                        BasicAttribute descr = new BasicAttribute(attribute.getID());

                        removeAttributes.put(descr);
                    } else {
                        if (replaceAttributes == null) {
                            replaceAttributes = new BasicAttributes();
                        }
                        removeAttributes = null;
                        replaceAttributes.put(_upDate);
                    }
                } // mstype==MSADS
                else {
                    time1 = System.currentTimeMillis();
                    if (props.getBoolean("ume.ldap.record_access", false)) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("createUserAccount(): ldap access at ").append(time1);
                        sb.append("\n\tin case of an MSADS with modifyAttributes(): base :").append(name);
                        sb.append("\n\tremove some attributes");
                        aa.print(sb.toString());
                    }

                    // For non-MSADS servers this removes only the NO_USER_ACCOUNT value queued
                    // above, leaving other description values in place. It runs after the account
                    // attributes were added, so a failed add leaves the marker set.
                    ctx.modifyAttributes(name, DirContext.REMOVE_ATTRIBUTE, removeAttributes);
                    if (props.getBoolean("ume.ldap.record_access", false)) {
                        time1 = System.currentTimeMillis() - time1;
                        aa.print("createUserAccount(): returning from ldap with modifyAttributes() after " + time1
                            + " ms");
                    }
                }
                // On MSADS the removal runs before the replace. replaceAttributes may hold both
                // the account control attribute and the cleaned description, and each set needs
                // only one directory access.
                if (mm_serverType.equalsIgnoreCase("MSADS")) {
                    // apply removeAttribute and replaceAttributes with only one
                    // access each

                    time1 = 0;
                    if (props.getBoolean("ume.ldap.record_access", false)) {
                        time1 = System.currentTimeMillis();
                        StringBuffer sb = new StringBuffer();
                        sb.append("createUserAccount(): ldap access at ").append(time1);
                        sb.append("\n\tin case of an MSADS with modifyAttributes(): base: ").append(name);
                        sb.append("\n\treplacing some attributes");
                        aa.print(sb.toString());
                    }

                    if (removeAttributes != null) {
                        ctx.modifyAttributes(name, DirContext.REMOVE_ATTRIBUTE, removeAttributes);
                    }
                    if (replaceAttributes != null) {
                        ctx.modifyAttributes(name, DirContext.REPLACE_ATTRIBUTE, replaceAttributes);
                    }
                    if (props.getBoolean("ume.ldap.record_access", false)) {
                        time1 = System.currentTimeMillis() - time1;
                        aa.print("createUserAccount: returning form ldap after " + time1 + " ms");
                    }

                }

                if (trace.beInfo())
                    trace.infoT(mn, "user account " + principal.getUniqueID() + " successfully created on " + getId());
                // add the existence information to cache
                exist_cache.put(principal.getUniqueID().toLowerCase() + ".exists", "true");

                // Cached search results may no longer match the changed entry, so the whole search
                // cache is dropped.
                search_cache.invalidate();

                success = true;
            } catch (ServiceUnavailableException e) {
                if (trace.beInfo())
                    trace
                        .infoT(
                            mn,
                            "Service Unavailable Exception, closing used context, check availability of LDAP server",
                            e);
                // Marks the context as broken so it is destroyed on release instead of being
                // reused by the next attempt.
                destroyContext = true;
                if (count == mm_action_retrial) {
                    throw new PersistenceException(e);
                }
            } catch (InterruptedNamingException e) {
                if (trace.beInfo())
                    trace
                        .infoT(
                            mn,
                            "Interrupted Naming Exception, closing used context, check availability of LDAP server",
                            e);
                destroyContext = true;

                if (count == mm_action_retrial) {
                    throw new PersistenceException(e);
                }
            } catch (CommunicationException ce) {
                destroyContext = true;
                if (trace.beInfo())
                    trace.infoT(mn, "Communication exception, destroying corrupt context", ce);
                if (count == mm_action_retrial) {
                    throw new PersistenceException(ce);
                }
            } catch (NoInitialContextException ce) {
                destroyContext = true;
                if (trace.beInfo())
                    trace.infoT(mn, "No initial context exception, destroying corrupt context", ce);
                if (count == mm_action_retrial) {
                    throw new PersistenceException(ce);
                }
            } catch (AttributeInUseException e) {
                StringBuffer sb = new StringBuffer("user/account object can not be updated ");
                sb.append(principal.getUniqueID()).append(" Exception: ").append(e.getMessage());
                trace.warningT(mn, sb.toString());
                trace.logWarningT("DataSource {0}: " + sb.toString(), new Object[]{getId()});
                throw new DuplicateKeyException(e);
            } catch (NameAlreadyBoundException e) {

                trace.warningT(mn, "principal " + principal.getUniqueID() + " exists." + e.getMessage());
                trace.logWarningT("DataSource {0}: princial already {1} exists; Exception: {2}", new Object[]{getId(),
                    principal.getUniqueID(), e});
                throw new DuplicateKeyException(e);
            } catch (NamingException ne) {
                trace.warningT(mn, "Naming exception [" + ne.getMessage() + "] when creating user account");
                trace.logWarningT("DataSource {0}: Naming exception when creating user account", new Object[]{getId()});
                throw new PersistenceException(ne);
            } catch (Exception e) {
                trace.warningT(mn, "Exception [" + e.getMessage() + " ] when creating user account");
                trace.logWarningT("DataSource {0}: Exception when creating user account", new Object[]{getId()});
                throw new PersistenceException(e);
            } finally {
                _manager.releaseConnection(IDParts[0], ctx, destroyContext);
            }
        } // while
    } // createUserAccount

    /**
     * Returns false when no naming attributes are configured for the type or the list is empty.
     */
    private boolean checkAttributeAsNamingAttribute(String physAttribute, String type) {
        boolean isNaming = false;
        Vector namingAttributes = (Vector) (mm_principalNamingAttributes.get(type));
        if (namingAttributes != null && namingAttributes.size() > 0)
            isNaming = namingAttributes.contains(physAttribute);
        return isNaming;
    }

    /**
     * Same rule as the naming check, applied to the auxiliary naming attributes of the type.
     */
    private boolean checkAttributeAsAuxNamingAttribute(String physAttribute, String type) {
        boolean isNaming = false;
        Vector namingAttributes = (Vector) (mm_principalAuxiliaryNamingAttributes.get(type));
        if (namingAttributes != null && namingAttributes.size() > 0)
            isNaming = namingAttributes.contains(physAttribute);
        return isNaming;
    }
}
