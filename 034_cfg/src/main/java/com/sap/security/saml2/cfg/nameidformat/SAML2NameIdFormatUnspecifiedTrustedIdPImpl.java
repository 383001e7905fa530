/*
 * Holds the unspecified name ID format settings for a trusted identity provider: a type option and
 * an allow-create flag, alongside the profile, authorization and default attributes reached
 * through base class getters. The parent constructor reads the base values first, then the type
 * and flag. createAndWriteConfiguration re-creates the unspecified sub-configuration under a
 * parent, sets type and flag, and writes it.
 */
package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.SAML2CfgObject;
import com.sap.security.saml2.cfg.enums.NameIdFormatUnspecifiedOption;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatUnspecifiedTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatUnspecifiedTrustedIdPSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.text.MessageFormat;

public class SAML2NameIdFormatUnspecifiedTrustedIdPImpl extends SAML2NameIdFormatCfgObjectBaseTrustedIdP
        implements SAML2NameIdFormatUnspecifiedTrustedIdP, SAML2NameIdFormatUnspecifiedTrustedIdPSetter {

    /**
     * Arguments {3} to {5} are filled in the order profile, authorization, default attributes,
     * which toString must keep.
     */
    private static final String TOSTRING_PATTERN = "type: {0}, allow create: {1}, {2}\n"
            + "  Profile attributes: {3}\n"
            + "  Authorization attributes: {4}\n"
            + "  Default attributes: {5}";
    
    public final static String CFG_SUB_PATH = "unspecified";

    // properties
    private static final String KEY_TYPE = "type";
    private static final String KEY_IS_ALLOW_CREATE = "allow_create";
    
    private NameIdFormatUnspecifiedOption type = NameIdFormatUnspecifiedOption.LOGON_ID;
    /**
     * Boxed and null until read or set; isAllowCreate maps null to false.
     */
    private Boolean allowCreate;
    
    public SAML2NameIdFormatUnspecifiedTrustedIdPImpl() {
        super();
    }
    public SAML2NameIdFormatUnspecifiedTrustedIdPImpl(SAML2CfgObject parent) {
        super(parent, CFG_SUB_PATH);
        readConfiguration();
    }

    @Override
    protected void readConfiguration() {
        super.readConfiguration();
        final String typeName = readProperty(KEY_TYPE);
        if (typeName != null && typeName.length() > 0) {
            // A missing or empty type keeps LOGON_ID; a name that matches no constant throws
            // IllegalArgumentException.
            type = NameIdFormatUnspecifiedOption.valueOf(typeName);
        }
        // Any text other than true in any letter case, including a missing value, gives false, so
        // after a read the flag is never null.
        allowCreate = Boolean.parseBoolean(readProperty(KEY_IS_ALLOW_CREATE));
    }
    
    @Override
    public void createAndWriteConfiguration(SAML2CfgObject parent) throws CfgStorageException {
        super.createConfiguration(parent, CFG_SUB_PATH);
        
        if (type != null) {
            // A null type leaves the property unset rather than writing a null name.
            setProperty(KEY_TYPE, type.name());
        }

        setProperty(KEY_IS_ALLOW_CREATE, allowCreate);
        
        super.writeConfiguration();
    }

    @Override
    public NameIdFormatUnspecifiedOption getType() {
        return type;
    }

    @Override
    public boolean isAllowCreate() {
        // Null only if nothing was read or set, for example after the no-argument constructor;
        // reported as false.
        if (allowCreate == null) {
            return false;
        }
        return allowCreate.booleanValue();
    }

    @Override
    public void setAllowCreate(Boolean allowCreate) {
        this.allowCreate = allowCreate;
    }

    @Override
    public void setType(NameIdFormatUnspecifiedOption type) {
        this.type = type;
    }
    
    @Override
    public SAML2NameIdFormat getNameIdFormat() {
        return SAML2NameIdFormat.UNSPECIFIED;
    }

    @Override
    public String toString() {
        return MessageFormat.format(TOSTRING_PATTERN, type, allowCreate, super.toString(),
                getProfileAttributes(), getAuthorizationAttributes(), getDefaultAttributes());
    }
}
