/*
 * Adds e-mail settings to the shared NameId format entry: a type option, whether all domains are
 * accepted, and a set of accepted domains, all stored under the sub path "email". The parent
 * constructor reads the stored values at once in read mode. The no-argument constructor builds a
 * write-mode object that is filled through setters and saved by createAndWriteConfiguration.
 * Values are stored as text: the type as its enum constant name, the flag as "true" or "false",
 * and the domains as a string array; the getters replace an empty user attribute name or namespace
 * with fixed defaults.
 */
package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.SAML2CfgObject;
import com.sap.security.saml2.cfg.enums.NameIdFormatEmailOption;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatEmail;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatEmailSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.util.CfgUtils;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implementation of read and write access to the E-Mail name id format.
 * 
 */
public class SAML2NameIdFormatEmailImpl
                                        extends
                                            SAML2NameIdFormatCfgObjectBase
                                        implements
                                            SAML2NameIdFormatEmail,
                                            SAML2NameIdFormatEmailSetter {

    private static final String TOSTRING_PATTERN = "type: {0}, {1}, accept all domains: {2}, " + "accepted domains: {3}";

    private static final String CFG_SUB_PATH = "email";

    private static final String KEY_TYPE = "type";

    private static final String KEY_ARE_ALL_DOMAINS_ACCEPTED = "are_all_domains_accepted";

    private static final String KEY_ACCEPTED_DOMAINS = "accepted_domains";

    private NameIdFormatEmailOption type;

    private boolean acceptAllDomains;

    private Set<String> acceptedDomains;

    /**
     * Defaults are type USER_ATTRIBUTE with all domains accepted; the domain set stays null until
     * it is set or read.
     */
    public SAML2NameIdFormatEmailImpl() {
        super();
        type = NameIdFormatEmailOption.USER_ATTRIBUTE;
        acceptAllDomains = true;
    }

    /**
     * Read mode, so this instance cannot be written later: createConfiguration would throw
     * IllegalStateException. Defaults are set before reading, so an empty stored type keeps
     * USER_ATTRIBUTE.
     */
    public SAML2NameIdFormatEmailImpl(final SAML2CfgObject parent) {
        super(parent, CFG_SUB_PATH);
        type = NameIdFormatEmailOption.USER_ATTRIBUTE;
        acceptAllDomains = true;
        readConfiguration();
    }

    /* (non-Javadoc)
     * @see com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatCfgObjectBase#createAndWriteConfiguration(com.sap.security.saml2.cfg.SAML2CfgObject)
     */
    @Override
    public void createAndWriteConfiguration(final SAML2CfgObject parent)
                                                                           throws CfgStorageException {
        // Must run first: it sets path and sheet and obtains the setter that the setProperty calls
        // below write through.
        super.createConfiguration(parent, CFG_SUB_PATH);
        // With a null type, no type value is passed to the setter.
        if (type != null) {
            final String typeStr = type.name();
            setProperty(KEY_TYPE, typeStr);
        }
        setProperty(KEY_ARE_ALL_DOMAINS_ACCEPTED, acceptAllDomains);
        // A null or empty domain set is written as a null array, not an empty one.
        if (acceptedDomains != null && acceptedDomains.size() > 0) {
            final String[] acceptedDomainsArray = acceptedDomains.toArray(new String[acceptedDomains.size()]);
            setProperty(KEY_ACCEPTED_DOMAINS, acceptedDomainsArray);
        } else {
            setProperty(KEY_ACCEPTED_DOMAINS, (String[])null);
        }
        // Writes the shared values, commits them together with the e-mail values and marks the
        // object written, so a second call throws.
        super.writeConfiguration();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatCfgObjectBase#readConfiguration()
     */
    @Override
    protected void readConfiguration() {
        // The base read goes through the boolean form, which this class does not override. A
        // missing or empty type keeps the current value; a stored name that matches no constant
        // makes valueOf throw IllegalArgumentException.
        super.readConfiguration();
        final String typeName = readProperty(KEY_TYPE);
        if (typeName != null && typeName.length() > 0) {
            type = NameIdFormatEmailOption.valueOf(typeName);
        }
        // A missing flag reads as true, matching the constructor default.
        final String acceptAllDomainsStr = readProperty(KEY_ARE_ALL_DOMAINS_ACCEPTED, "true");
        acceptAllDomains = Boolean.parseBoolean(acceptAllDomainsStr);
        final String[] acceptedDomainsArray = readArrayProperty(KEY_ACCEPTED_DOMAINS);
        acceptedDomains = CfgUtils.convertToTreeSet(acceptedDomainsArray);
    }

    public NameIdFormatEmailOption getType() {
        return type;
    }

    /**
     * Sets the type {@link NameIdFormatEmailOption}.
     * 
     * @param type
     *            the type to set
     */
    @Override
    public void setType(final NameIdFormatEmailOption type) {
        this.type = type;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatCfgObjectBase#getUMEAttributeName()
     */
    @Override
    public String getUMEAttributeName() {
        // For example, a stored null or "" returns "email"; any other value is returned unchanged.
        final String dbAttributeName = super.getUMEAttributeName();
        if (dbAttributeName == null || dbAttributeName.length() < 1) {
            return "email";
        }
        return dbAttributeName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatCfgObjectBase#getUMEAttributeNamespace()
     */
    @Override
    public String getUMEAttributeNamespace() {
        // A null or empty stored namespace falls back to the fixed user management namespace.
        final String dbAttributeNamespace = super.getUMEAttributeNamespace();
        if (dbAttributeNamespace == null || dbAttributeNamespace.length() < 1) {
            return "com.sap.security.core.usermanagement";
        }
        return dbAttributeNamespace;
    }

    public SAML2NameIdFormat getNameIdFormat() {
        return SAML2NameIdFormat.E_MAIL;
    }

    /**
     * @return the acceptAllDomains
     */
    public boolean areAllDomainsAccepted() {
        return acceptAllDomains;
    }

    /**
     * @param acceptAllDomains
     *            the acceptAllDomains to set
     */
    @Override
    public void setAllDomainsAccepted(final Boolean acceptAllDomains) {
        // Auto-unboxing means a null argument throws NullPointerException.
        this.acceptAllDomains = acceptAllDomains;
    }

    /**
     * @return the acceptedDomains
     */
    public Set<String> getAcceptedDomains() {
        // Creates an empty set on first use, so callers never get null. The returned view cannot
        // be modified but still reflects later changes to the stored set.
        if (acceptedDomains == null) {
            acceptedDomains = new TreeSet<String>();
        }
        return Collections.unmodifiableSet(acceptedDomains);
    }

    /**
     * @param acceptedDomains
     *            the acceptedDomains to set
     */
    @Override
    public void setAcceptedDomains(final Set<String> acceptedDomains) {
        // Stores the caller's set as given; its iteration order sets the array order at write
        // time, sorted for a TreeSet.
        this.acceptedDomains = acceptedDomains;
    }

    @Override
    public String toString() {
        // Prints the raw domain field, which is null before any read or set.
        return MessageFormat.format(TOSTRING_PATTERN, type, super.toString(), Boolean.valueOf(acceptAllDomains),
            acceptedDomains);
    }
}
