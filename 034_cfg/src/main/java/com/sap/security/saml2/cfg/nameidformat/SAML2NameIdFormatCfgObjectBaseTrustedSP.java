/*
 * Extends the shared NameId format settings with three child lists for a trusted service provider:
 * profile, authorization and constant attributes. readConfiguration loads the shared values, then
 * for each area lists the property sheets under this entry's path and builds one child object per
 * sheet in the requested mode; if a listing fails, it is logged and that area adds nothing.
 * writeConfiguration stores the shared values, then deletes and recreates each area from the
 * current list, so storage follows the lists exactly. toString adds the three lists to the base
 * text.
 */
package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.SAML2CfgObject;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2AuthorizationAttributeTrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2ConstantAttributeTrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2ProfileAttributeTrustedSP;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2AuthorizationAttributeTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2ConstantAttributeTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2ProfileAttributeTrustedSPSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class covering all common read/write functionality of the NameId formats of trusted SPs.
 * 
 * 
 */
public abstract class SAML2NameIdFormatCfgObjectBaseTrustedSP
                                                              extends
                                                                  SAML2NameIdFormatCfgObjectBase {

    /**
     * Each list goes on its own indented line after the base text and prints through its elements'
     * toString.
     */
    private static final String TOSTRING_PATTERN = "{0}\n  Profile attributes: {1}\n  Authorization attributes: {2}" +
                                                   "\n  Constant attributes: {3}";

    /**
     * Raw type, so one list can be handed out as read interfaces and taken in as setter
     * interfaces; writing casts the elements to the Impl classes.
     */
    private List profileAttributes;

    private List authorizationAttributes;

    private List constantAttributes;

    private final static Logger logger = LoggerFactory.getLogger(SAML2NameIdFormatCfgObjectBaseTrustedSP.class);

    /**
     * Starts in write mode with empty lists, ready to be filled through the setters and written.
     */
    public SAML2NameIdFormatCfgObjectBaseTrustedSP() {
        super();
        profileAttributes = new ArrayList();
        authorizationAttributes = new   ArrayList();
        constantAttributes = new ArrayList();
    }

    /**
     * Read mode; the lists stay empty until readConfiguration is called.
     */
    public SAML2NameIdFormatCfgObjectBaseTrustedSP(final SAML2CfgObject parent, final String subPath) {
        super(parent, subPath);
        profileAttributes = new ArrayList();
        authorizationAttributes = new ArrayList();
        constantAttributes = new ArrayList();
    }

    public SAML2NameIdFormatCfgObjectBaseTrustedSP(final SAML2CfgObject parent, final String subPath, final boolean isWtiteMode) {
        super(parent, subPath, isWtiteMode);
        profileAttributes = new ArrayList();
        authorizationAttributes = new ArrayList();
        constantAttributes = new ArrayList();
    }

    /**
     * Shared values load first. The areas are independent of each other, so one failed listing
     * does not stop the others. All three areas here are listed by property sheet name, whereas
     * the identity provider variant lists authorization attributes as sub paths.
     */
    @Override
    protected void readConfiguration(final boolean isWriteMode) {
        super.readConfiguration(isWriteMode);

        String[] profileAttributeSheets = null;
        try {
            profileAttributeSheets = getSubCfgPropertySheetNames(CFG_SUB_PATH_PROFILE_ATTRIBUTES);
        } catch (final CfgStorageException e) {
            logger.error("Could not load profile attributes for trusted SP" + getNameIdFormat().getName(), e);
        }
        if (profileAttributeSheets != null) {
            for (final String profileAttributeSheet : profileAttributeSheets) {
                // Each child gets this object as parent, its area name, its sheet name and the
                // mode flag passed in here.
                final SAML2ProfileAttributeTrustedSPImpl profileAttribute = new SAML2ProfileAttributeTrustedSPImpl(this, CFG_SUB_PATH_PROFILE_ATTRIBUTES, profileAttributeSheet, isWriteMode);
                this.profileAttributes.add(profileAttribute);
            }
        }

        String[] authzAttributeSheets = null;
        try {
            authzAttributeSheets = getSubCfgPropertySheetNames(CFG_SUB_PATH_AUTHORIZATION_ATTRIBUTES);
        } catch (final CfgStorageException e) {
            logger.error("Could not load authorization attributes for trusted SP persistent nameId-format", e);
        }
        if (authzAttributeSheets != null) {
            for (final String authzAttributeSheet : authzAttributeSheets) {
                // Authorization entries are built the same way, one per property sheet under
                // "authz_attributes".
                final SAML2AuthorizationAttributeTrustedSPImpl authzAttribute = new SAML2AuthorizationAttributeTrustedSPImpl(this, CFG_SUB_PATH_AUTHORIZATION_ATTRIBUTES, authzAttributeSheet, isWriteMode);
                this.authorizationAttributes.add(authzAttribute);
            }
        }

        String[] constantAttributeSheets = null;
        try {
            constantAttributeSheets = getSubCfgPropertySheetNames(CFG_SUB_PATH_CONSTANT_ATTRIBUTES);
        } catch (final CfgStorageException e) {
            logger.error("Could not load constant attributes for trusted SP" + getNameIdFormat().getName(), e);
        }
        if (constantAttributeSheets != null) {
            for (final String constantAttributeSheet : constantAttributeSheets) {
                // Constant attributes are read from the sheets under "constant_attributes".
                final SAML2ConstantAttributeTrustedSPImpl constantAttribute = new SAML2ConstantAttributeTrustedSPImpl(this, CFG_SUB_PATH_CONSTANT_ATTRIBUTES, constantAttributeSheet, isWriteMode);
                this.constantAttributes.add(constantAttribute);
            }
        }

    }

    /**
     * super.writeConfiguration runs first, so a refused base write throws before any child area is
     * touched. Areas are handled one after another: each is deleted, then rebuilt, so a list of
     * two constant attributes replacing three stored ones leaves exactly two. A
     * CfgStorageException stops at the current area, with earlier areas already rewritten. Null
     * lists empty their area, null elements are skipped, and non-Impl elements raise
     * ClassCastException.
     */
    @Override
    protected void writeConfiguration()
                                       throws CfgStorageException {
        super.writeConfiguration();

        // profile attributes
        deleteSubConfiguration(CFG_SUB_PATH_PROFILE_ATTRIBUTES);
        if (profileAttributes != null) {
            for (final Object obj : profileAttributes) {
                if (obj != null) {
                    final SAML2ProfileAttributeTrustedSPImpl profileAttribute = (SAML2ProfileAttributeTrustedSPImpl)obj;
                    profileAttribute.createAndWriteConfiguration(this, CFG_SUB_PATH_PROFILE_ATTRIBUTES);
                }
            }
        }

        // authorization attributes
        deleteSubConfiguration(CFG_SUB_PATH_AUTHORIZATION_ATTRIBUTES);
        if (authorizationAttributes != null) {
            for (final Object obj : authorizationAttributes) {
                if (obj != null) {
                    final SAML2AuthorizationAttributeTrustedSPImpl profileAttribute = (SAML2AuthorizationAttributeTrustedSPImpl)obj;
                    profileAttribute.createAndWriteConfiguration(this, CFG_SUB_PATH_AUTHORIZATION_ATTRIBUTES);
                }
            }
        }

        // constant attributes
        deleteSubConfiguration(CFG_SUB_PATH_CONSTANT_ATTRIBUTES);
        if (constantAttributes != null) {
            for (final Object obj : constantAttributes) {
                if (obj != null) {
                    final SAML2ConstantAttributeTrustedSPImpl constantAttribute = (SAML2ConstantAttributeTrustedSPImpl)obj;
                    constantAttribute.createAndWriteConfiguration(this, CFG_SUB_PATH_CONSTANT_ATTRIBUTES);
                }
            }
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<SAML2ProfileAttributeTrustedSP> getProfileAttributes() {
        return profileAttributes;
    }

    public List<SAML2AuthorizationAttributeTrustedSP> getAuthorizationAttributes() {
        return authorizationAttributes;
    }

    /**
     * Stores the reference, so later changes to the caller's list reach the next write.
     */
    public void setProfileAttributes(final List<SAML2ProfileAttributeTrustedSPSetter> profileAttributes) {
        this.profileAttributes = profileAttributes;
    }

    public void setAuthorizationAttributes(final List<SAML2AuthorizationAttributeTrustedSPSetter> authzAttributes) {
        this.authorizationAttributes = authzAttributes;
    }

    public List<SAML2ConstantAttributeTrustedSP> getConstantAttributes() {
        return constantAttributes;
    }

    /**
     * Same rule as the other setters; passing null makes the next write delete all stored constant
     * attributes.
     */
    public void setConstantAttributes(final List<SAML2ConstantAttributeTrustedSPSetter> constantAttributes) {
        this.constantAttributes = constantAttributes;
    }

    @Override
    public String toString() {
        // The getters return the fields directly, so a list set to null prints as "null".
        return MessageFormat.format(TOSTRING_PATTERN, super.toString(), getProfileAttributes(), getAuthorizationAttributes(), getConstantAttributes());
    }
}
