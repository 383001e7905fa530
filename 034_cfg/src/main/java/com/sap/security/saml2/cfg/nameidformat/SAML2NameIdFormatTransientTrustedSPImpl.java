/*
 * Holds the transient name ID format setting of a trusted service provider, which is a single type
 * option, and moves it between memory and the configuration store. Constructing with a parent
 * reads the stored type under the transient sub-path after the base class has read its own values.
 * createAndWriteConfiguration re-creates that sub-configuration under a given parent, sets the
 * type and then writes it.
 */
package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.SAML2CfgObject;
import com.sap.security.saml2.cfg.enums.NameIdFormatTransientTrustedSPOption;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatTransientTrustedSP;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatTransientTrustedSPSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAML2NameIdFormatTransientTrustedSPImpl extends SAML2NameIdFormatCfgObjectBaseTrustedSP
        implements SAML2NameIdFormatTransientTrustedSP, SAML2NameIdFormatTransientTrustedSPSetter {

	private static final String TOSTRING_PATTERN = "type: {0}, {1}";
    private static final Logger logger = LoggerFactory.getLogger(SAML2NameIdFormatTransientTrustedSPImpl.class);
	
    private final static String CFG_SUB_PATH = "transient";

    // properties
    private static final String KEY_TYPE = "type";
    
    /**
     * Used when nothing is read, for example after the no-argument constructor, or when the store
     * has no type or an empty one.
     */
    private NameIdFormatTransientTrustedSPOption type = NameIdFormatTransientTrustedSPOption.GENERATED;
    
    public SAML2NameIdFormatTransientTrustedSPImpl() {
        super();
    }
    public SAML2NameIdFormatTransientTrustedSPImpl(SAML2CfgObject parent) {
        super(parent, CFG_SUB_PATH);
        // Without the write-mode argument the read runs with isWriteMode false.
        readConfiguration();
    }
    public SAML2NameIdFormatTransientTrustedSPImpl(SAML2CfgObject parent, boolean isWriteMode) {
        super(parent, CFG_SUB_PATH, isWriteMode);
        readConfiguration(isWriteMode);
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder()
                    .append("SAML2NameIdFormatTransientTrustedIdPImpl, isWriteMode = ")
                    .append(isWriteMode)
                    .toString());
        }
    }

    @Override
    protected void readConfiguration() {
        readConfiguration(false);
    }

    @Override
    protected void readConfiguration(boolean isWriteMode) {
        super.readConfiguration(isWriteMode);
        String typeName = readProperty(KEY_TYPE);
        if (typeName != null && typeName.length() > 0) {
            // The stored text must match a constant name exactly, for example GENERATED; any other
            // text makes valueOf throw IllegalArgumentException.
            type = NameIdFormatTransientTrustedSPOption.valueOf(typeName);
        }
    }

    @Override
    public void createAndWriteConfiguration(SAML2CfgObject parent) throws CfgStorageException {
        super.createConfiguration(parent, CFG_SUB_PATH);
        
        if (type != null) {
            // A null type set through setType leaves the type property unset instead of writing a
            // null name.
            setProperty(KEY_TYPE, type.name());
        }

        // Called after the type property is set, with createConfiguration having run first.
        super.writeConfiguration();
    }
    
    @Override
    public NameIdFormatTransientTrustedSPOption getType() {
        return type;
    }

    @Override
    public void setType(NameIdFormatTransientTrustedSPOption type) {
        this.type = type;
    }

    @Override
    public SAML2NameIdFormat getNameIdFormat() {
        return SAML2NameIdFormat.TRANSIENT;
    }
    
    @Override
    public String toString() {
        // Argument {1} is the base class text.
        return MessageFormat.format(TOSTRING_PATTERN, type, super.toString());
    }

}
