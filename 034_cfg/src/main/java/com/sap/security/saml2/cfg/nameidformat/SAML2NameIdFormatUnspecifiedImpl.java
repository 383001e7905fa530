/*
 * Holds the unspecified name ID format settings, a type option and an allow-create flag, and moves
 * them between memory and the configuration store under the unspecified sub-path. The parent
 * constructor reads both values after the base class read. createAndWriteConfiguration re-creates
 * the sub-configuration under a parent, sets both properties and writes it.
 */
package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.SAML2CfgObject;
import com.sap.security.saml2.cfg.enums.NameIdFormatUnspecifiedOption;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatUnspecified;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatUnspecifiedSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.text.MessageFormat;

public class SAML2NameIdFormatUnspecifiedImpl extends SAML2NameIdFormatCfgObjectBase
        implements SAML2NameIdFormatUnspecified, SAML2NameIdFormatUnspecifiedSetter {

    private static final String TOSTRING_PATTERN = "type: {0}, allow create: {1}, {2}";
    
    private static final String CFG_SUB_PATH = "unspecified";

    // properties
    private static final String KEY_TYPE = "type";
    private static final String KEY_IS_ALLOW_CREATE = "allow_create";
    
    private NameIdFormatUnspecifiedOption type = NameIdFormatUnspecifiedOption.LOGON_ID;
    /**
     * Boxed, so it stays null when nothing was read or set, for example after the no-argument
     * constructor; isAllowCreate reports null as false.
     */
    private Boolean allowCreate;
    
    public SAML2NameIdFormatUnspecifiedImpl() {
    }
    public SAML2NameIdFormatUnspecifiedImpl(SAML2CfgObject parent) {
        super(parent, CFG_SUB_PATH);
        readConfiguration();
    }

    @Override
    protected void readConfiguration() {
        super.readConfiguration();
        final String typeName = readProperty(KEY_TYPE);
        if (typeName != null && typeName.length() > 0) {
            // A missing or empty type keeps LOGON_ID; a name matching no constant throws
            // IllegalArgumentException.
            type = NameIdFormatUnspecifiedOption.valueOf(typeName);
        }
        // parseBoolean gives true only for the text true in any letter case, so a missing value or
        // any other text reads as false; after a read the field is never null.
        allowCreate = Boolean.parseBoolean(readProperty(KEY_IS_ALLOW_CREATE));
    }
    
    @Override
    public void createAndWriteConfiguration(SAML2CfgObject parent) throws CfgStorageException {
        super.createConfiguration(parent, CFG_SUB_PATH);
        
        if (type != null) {
            setProperty(KEY_TYPE, type.name());
        }

        // A null flag, possible only through the setter or without a read, is passed on as null.
        setProperty(KEY_IS_ALLOW_CREATE, allowCreate);
        
        super.writeConfiguration();
    }

    @Override
    public NameIdFormatUnspecifiedOption getType() {
        return type;
    }

    @Override
    public boolean isAllowCreate() {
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
        // Argument {1} prints the raw flag, so it can show null where isAllowCreate would report
        // false.
        return MessageFormat.format(TOSTRING_PATTERN, type, allowCreate, super.toString());
    }
}
