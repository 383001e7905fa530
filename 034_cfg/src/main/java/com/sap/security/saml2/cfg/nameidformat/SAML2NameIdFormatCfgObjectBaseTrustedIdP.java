/*
 * Extends the shared NameId format settings with three child lists for a trusted identity
 * provider: profile, authorization and default attributes. Reading loads the shared values first,
 * then lists each child area under this entry's path and builds one child object per entry; if
 * listing an area fails, it logs the error and skips that area. Writing stores the shared values
 * first, then for each area deletes the stored sub configuration and recreates it from the current
 * list, so storage mirrors the lists. The raw list fields let getters and setters expose different
 * element interfaces over the same list object.
 */
package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.SAML2CfgObject;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2AuthorizationAttributeTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2DefaultAttributeTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2ProfileAttributeTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2AuthorizationAttributeTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2DefaultAttributeTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2ProfileAttributeTrustedIdPSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class covering all common read/write functionality of the NameId formats of trusted IdPs.
 * 
 * 
 */
public abstract class SAML2NameIdFormatCfgObjectBaseTrustedIdP 
extends SAML2NameIdFormatCfgObjectBase {

    /**
     * Raw lists holding the Impl child objects; writeConfiguration casts each element to the
     * matching Impl class, so any other implementation of the setter interfaces fails with
     * ClassCastException at write time.
     */
    private List profileAttributes;

    private List authorizationAttributes;

    private List defaultAttributes;

    private final static Logger logger = LoggerFactory.getLogger(SAML2NameIdFormatCfgObjectBaseTrustedIdP.class);

    /**
     * Each constructor starts with three empty lists, which readConfiguration then appends to.
     */
    public SAML2NameIdFormatCfgObjectBaseTrustedIdP() {
        super();
        profileAttributes = new ArrayList();
        authorizationAttributes = new   ArrayList();
        defaultAttributes = new ArrayList();
    }

    public SAML2NameIdFormatCfgObjectBaseTrustedIdP(final SAML2CfgObject parent, final String subPath) {
        super(parent, subPath);
        profileAttributes = new ArrayList();
        authorizationAttributes = new ArrayList();
        defaultAttributes = new ArrayList();
    }

    public SAML2NameIdFormatCfgObjectBaseTrustedIdP(final SAML2CfgObject parent, final String subPath, final boolean isWtiteMode) {
        super(parent, subPath, isWtiteMode);
        profileAttributes = new ArrayList();
        authorizationAttributes = new ArrayList();
        defaultAttributes = new ArrayList();
    }

    /**
     * Shared values are read before any child area. A storage failure in one area is logged and
     * adds nothing to that list, while the other areas still load.
     */
    @Override
    protected void readConfiguration(final boolean isWriteMode) {
        super.readConfiguration(isWriteMode);

        String[] profileAttributeSheets = null;
        try {
            // Profile attributes are stored as one property sheet per entry under
            // "profile_attributes"; each sheet name becomes a child object with this object as
            // parent.
            profileAttributeSheets = getSubCfgPropertySheetNames(CFG_SUB_PATH_PROFILE_ATTRIBUTES);
        } catch (final CfgStorageException e) {
            logger.error("Could not load profile attributes for trusted IdP" + getNameIdFormat().getName(), e);
        }
        if (profileAttributeSheets != null) {
            for (final String profileAttributeSheet : profileAttributeSheets) {
                final SAML2ProfileAttributeTrustedIdPImpl profileAttribute = new SAML2ProfileAttributeTrustedIdPImpl(this, CFG_SUB_PATH_PROFILE_ATTRIBUTES, profileAttributeSheet, isWriteMode);
                this.profileAttributes.add(profileAttribute);
            }
        }

        String[] authzAttributeSubNodes = null;
        try {
            // Authorization attributes are listed as sub paths, not property sheet names. Each
            // child is built from its path and the mode alone, without this object as parent.
            authzAttributeSubNodes = getSubCfgPaths(CFG_SUB_PATH_AUTHORIZATION_ATTRIBUTES);
        } catch (final CfgStorageException e) {
            logger.error("Could not load authorization attributes for trusted idp persistent nameId-format", e);
        }
        if (authzAttributeSubNodes != null) {
            for (final String authzAttributeSubNode : authzAttributeSubNodes) {
                final SAML2AuthorizationAttributeTrustedIdPImpl authzAttribute = new SAML2AuthorizationAttributeTrustedIdPImpl(authzAttributeSubNode, isWriteMode);
                this.authorizationAttributes.add(authzAttribute);
            }
        }

        String[] defaultAttributeSheets = null;
        try {
            // Default attributes use the same one-sheet-per-entry layout under
            // "default_attributes".
            defaultAttributeSheets = getSubCfgPropertySheetNames(CFG_SUB_PATH_DEFAULT_ATTRIBUTES);
        } catch (final CfgStorageException e) {
            logger.error("Could not load default attributes for trusted IdP" + getNameIdFormat().getName(), e);
        }
        if (defaultAttributeSheets != null) {
            for (final String defaultAttributeSheet : defaultAttributeSheets) {
                final SAML2DefaultAttributeTrustedIdPImpl defaultAttribute = new SAML2DefaultAttributeTrustedIdPImpl(this, CFG_SUB_PATH_DEFAULT_ATTRIBUTES, defaultAttributeSheet, isWriteMode);
                this.defaultAttributes.add(defaultAttribute);
            }
        }
    }

    /**
     * The base write runs first, so a read-mode or already written object throws before any child
     * area is deleted; like the base write, this relies on an earlier createConfiguration. Each
     * area is cleared before its list is written back, so an entry removed from the list
     * disappears from storage and a null list leaves the area empty. Null elements are skipped.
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
                    final SAML2ProfileAttributeTrustedIdPImpl profileAttribute = (SAML2ProfileAttributeTrustedIdPImpl)obj;
                    // Each child writes itself below this object's path, inside the given area.
                    profileAttribute.createAndWriteConfiguration(this, CFG_SUB_PATH_PROFILE_ATTRIBUTES);
                }
            }
        }

        // authorization attributes
        deleteSubConfiguration(CFG_SUB_PATH_AUTHORIZATION_ATTRIBUTES);
        if (authorizationAttributes != null) {
            for (final Object obj : authorizationAttributes) {
                if (obj != null) {
                    final SAML2AuthorizationAttributeTrustedIdPImpl profileAttribute = (SAML2AuthorizationAttributeTrustedIdPImpl)obj;
                    profileAttribute.createAndWriteConfiguration(this, CFG_SUB_PATH_AUTHORIZATION_ATTRIBUTES);
                }
            }
        }

        // default attributes
        deleteSubConfiguration(CFG_SUB_PATH_DEFAULT_ATTRIBUTES);
        if (defaultAttributes != null) {
            for (final Object obj : defaultAttributes) {
                if (obj != null) {
                    final SAML2DefaultAttributeTrustedIdPImpl defaultAttribute = (SAML2DefaultAttributeTrustedIdPImpl)obj;
                    defaultAttribute.createAndWriteConfiguration(this, CFG_SUB_PATH_DEFAULT_ATTRIBUTES);
                }
            }
        }
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it are what the next
     * write stores.
     */
    public List<SAML2ProfileAttributeTrustedIdP> getProfileAttributes() {
        return profileAttributes;
    }

    public List<SAML2AuthorizationAttributeTrustedIdP> getAuthorizationAttributes() {
        return authorizationAttributes;
    }

    /**
     * Keeps the caller's list without copying; its elements must be the Impl classes for the cast
     * at write time.
     */
    public void setProfileAttributes(final List<SAML2ProfileAttributeTrustedIdPSetter> profileAttributes) {
        this.profileAttributes = profileAttributes;
    }

    public void setAuthorizationAttributes(final List<SAML2AuthorizationAttributeTrustedIdPSetter> authzAttributes) {
        this.authorizationAttributes = authzAttributes;
    }

    public void setDefaultAttributes(final List<SAML2DefaultAttributeTrustedIdPSetter> defaultAttributes) {
        this.defaultAttributes = defaultAttributes;
    }

    /**
     * Returns the same live list, which only readConfiguration or setDefaultAttributes fill.
     */
    public List<SAML2DefaultAttributeTrustedIdP> getDefaultAttributes() {
        return defaultAttributes;
    }
}
