/*
 * Holds the Windows domain qualified name ID format settings: a type option, whether every domain
 * is accepted, and a set of accepted domains. The parent constructor reads them under the windows
 * sub-path after the base class read. createAndWriteConfiguration re-creates that
 * sub-configuration under a parent, sets the three properties and writes it. getAcceptedDomains
 * hands out a read-only view, while setAcceptedDomains holds the caller's set as given.
 */
package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.SAML2CfgObject;
import com.sap.security.saml2.cfg.enums.NameIdFormatWindowsOption;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatWindows;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatWindowsSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.util.CfgUtils;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class SAML2NameIdFormatWindowsImpl extends SAML2NameIdFormatCfgObjectBase
        implements SAML2NameIdFormatWindows, SAML2NameIdFormatWindowsSetter {

    private static final String TOSTRING_PATTERN = "type: {0}, {1}, accept all domains: {2}, accepted domains: {3}";
    
    private static final String CFG_SUB_PATH = "windows";

    // properties
    private static final String KEY_TYPE = "type";
    private static final String KEY_ARE_ALL_DOMAINS_ACCEPTED = "are_all_domains_accepted";
    private static final String KEY_ACCEPTED_DOMAINS = "accepted_domains";
    
    private NameIdFormatWindowsOption type = NameIdFormatWindowsOption.ADS_DATA_SOURCE;
    /**
     * Starts true, and the read passes "true" as the second argument of readProperty, matching
     * this default.
     */
    private boolean acceptAllDomains = true;
    /**
     * Null until read or set; getAcceptedDomains replaces null with an empty TreeSet.
     */
    private Set<String> acceptedDomains;

    public SAML2NameIdFormatWindowsImpl() {
    }
    public SAML2NameIdFormatWindowsImpl(SAML2CfgObject parent) {
        super(parent, CFG_SUB_PATH);
        readConfiguration();
    }

    @Override
    protected void readConfiguration() {
        super.readConfiguration();
        final String typeName = readProperty(KEY_TYPE);
        if (typeName != null && typeName.length() > 0) {
            // A missing or empty type keeps ADS_DATA_SOURCE; an unknown name throws
            // IllegalArgumentException.
            type = NameIdFormatWindowsOption.valueOf(typeName);
        }
        // parseBoolean yields true only for the text true, ignoring case, so any other stored text
        // turns acceptance of all domains off.
        acceptAllDomains = Boolean.parseBoolean(readProperty(KEY_ARE_ALL_DOMAINS_ACCEPTED, "true"));
        final String[] acceptedDomainsArray = readArrayProperty(KEY_ACCEPTED_DOMAINS);
        // CfgUtils.convertToTreeSet builds the domain set from the stored array.
        acceptedDomains = CfgUtils.convertToTreeSet(acceptedDomainsArray);
    }
    
    @Override
    public void createAndWriteConfiguration(SAML2CfgObject parent) throws CfgStorageException {
        super.createConfiguration(parent, CFG_SUB_PATH);
        
        if (type != null) {
            setProperty(KEY_TYPE, type.name());
        }

        setProperty(KEY_ARE_ALL_DOMAINS_ACCEPTED, acceptAllDomains);
        
        // An empty set and a null set are written the same way, as a null array. Otherwise the set
        // is copied into an array in its iteration order.
        if (acceptedDomains != null && acceptedDomains.size() > 0) {
            final String[] acceptedDomainsArray = acceptedDomains.toArray(new String[acceptedDomains.size()]);
            setProperty(KEY_ACCEPTED_DOMAINS, acceptedDomainsArray);
        } else {
            setProperty(KEY_ACCEPTED_DOMAINS, (String[]) null);
        }
        
        super.writeConfiguration();
    }

    @Override
    public NameIdFormatWindowsOption getType() {
        return type;
    }

    @Override
    public void setType(NameIdFormatWindowsOption type) {
        this.type = type;
    }
    
    @Override
    public SAML2NameIdFormat getNameIdFormat() {
        return SAML2NameIdFormat.WINDOWS_DOMAIN_QUALIFIED_NAME;
    }

    @Override
    public boolean areAllDomainsAccepted() {
        return acceptAllDomains;
    }

    @Override
    public void setAllDomainsAccepted(Boolean acceptAllDomains) {
        // Auto-unboxing makes a null argument throw NullPointerException.
        this.acceptAllDomains = acceptAllDomains;
    }

    @Override
    public Set<String> getAcceptedDomains() {
        if (acceptedDomains == null) {
            // Creating the empty set here changes the field from null, so a later toString shows
            // an empty set instead of null.
            acceptedDomains = new TreeSet<>();
        }
        // The view is read-only but still reflects later changes to the held set, including
        // changes made to a set passed into setAcceptedDomains.
        return Collections.unmodifiableSet(acceptedDomains);
    }

    @Override
    public void setAcceptedDomains(Set<String> acceptedDomains) {
        // The given set is held directly, not copied, so the caller's later changes show through;
        // a null set is written as a null array.
        this.acceptedDomains = acceptedDomains;
    }

    @Override
    public String toString() {
        // Argument {1} is the base class text and sits between the type and the domain values.
        return MessageFormat.format(TOSTRING_PATTERN, type, super.toString(), acceptAllDomains, acceptedDomains);
    }

}
