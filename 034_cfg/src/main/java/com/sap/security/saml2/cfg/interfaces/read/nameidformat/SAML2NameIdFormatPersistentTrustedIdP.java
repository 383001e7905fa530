/*
 * Read-only configuration of the persistent name ID format for a trusted identity provider. It
 * holds the source and UME attribute of the SP-provided ID, flags for locking, attribute updates,
 * account creation and account linking, template users with a default, and the data source, groups
 * and roles for automatic user creation. It also holds the profile, authorization and default
 * attributes taken from the IdP.
 */
package com.sap.security.saml2.cfg.interfaces.read.nameidformat;

import com.sap.security.saml2.cfg.enums.NameIdFormatPersistentTrustedIdPOption;
import com.sap.security.saml2.cfg.enums.SPProvidedIDTrustedIdPOption;

import java.util.List;

/**
 * Configuration of the persistent name ID format of a trusted identity provider.
 */
public interface SAML2NameIdFormatPersistentTrustedIdP extends SAML2NameIdFormat {

    SPProvidedIDTrustedIdPOption getSPProvidedIdSource();

    String getSPProvidedIdUMEAttributeName();

    String getSPProvidedIdUMEAttributeNamespace();

    boolean isToLockUpdatedUsers();

    NameIdFormatPersistentTrustedIdPOption getType();

    String getDefaultTemplateUser();

    /**
     * Each template user carries its own group and role rule entries, as declared by
     * SAML2TemplateUser.
     */
    List<SAML2TemplateUser> getTemplateUsers();

    boolean isAllowCreate();

    boolean isToUpdateUserAttributesAtLogin();

    boolean isAutomaticAccountCreation();

    boolean isInteractiveAccountLinking();

    String getDataSourceIdForAutomaticUserCreation();

    List<String> getDefaultGroupsForAutomaticUserCreation();

    List<String> getDefaultRolesForAutomaticUserCreation();

    List<SAML2ProfileAttributeTrustedIdP> getProfileAttributes();

    List<SAML2AuthorizationAttributeTrustedIdP> getAuthorizationAttributes();

    List<SAML2DefaultAttributeTrustedIdP> getDefaultAttributes();
}
