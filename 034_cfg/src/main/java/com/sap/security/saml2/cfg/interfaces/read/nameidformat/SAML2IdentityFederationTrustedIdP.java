/*
 * Declares read-only accessors for one trusted identity provider, extending
 * SAML2IdentityFederation with its name ID format URI and supported flag. The getters fall into
 * groups: how a user ID is derived (source, mapping mode, filter, prefix, suffix), attributes and
 * authorizations taken from assertions, defaults for created users (groups, roles, template user,
 * default attributes), and flags for account creation, linking, locking and updates at logon.
 */
package com.sap.security.saml2.cfg.interfaces.read.nameidformat;

import com.sap.security.saml2.cfg.enums.SAML2FederationModeTrustedIdP;
import com.sap.security.saml2.cfg.enums.SAML2UserIDMappingMode;
import com.sap.security.saml2.cfg.enums.SAML2UserIDSource;
import com.sap.security.saml2.cfg.enums.SPProvidedIDTrustedIdPOption;

import java.util.Collection;
import java.util.List;

/**
 * Identity federation settings of a trusted identity provider: how users are found or created from the name identifier and attributes of its assertions.
 */
public interface SAML2IdentityFederationTrustedIdP extends SAML2IdentityFederation {

    String getAssertionAttributeName();

    Collection<SAML2ProfileAttributeTrustedIdP> getAssertionBasedAttributes();

    Collection<SAML2AuthorizationAttributeTrustedIdP> getAssertionBasedAuthorizations();

    Collection<SAML2DefaultAttributeTrustedIdP> getDefaultAttributes();

    Collection<String> getDefaultGroupsForUserCreation();

    Collection<String> getDefaultRolesForUserCreation();

    String getDefaultTemplateUser();

    /**
     * One of the persistent simple, persistent advanced or virtual user values.
     */
    SAML2FederationModeTrustedIdP getFederationMode();

    SPProvidedIDTrustedIdPOption getSPProvidedIdSource();

    String getSPProvidedIdUMEAttributeName();

    String getSPProvidedIdUMEAttributeNamespace();

    /**
     * Returns a List, unlike the Collection getters, so the template users keep their order.
     */
    List<SAML2TemplateUser> getTemplateUsers();

    String getUMEAttributeName();

    String getUMEAttributeNamespace();

    String getUserIDFilter();

    SAML2UserIDMappingMode getUserIDMappingMode();

    String getUserIDPrefix();

    SAML2UserIDSource getUserIDSource();

    String getUserIDSuffix();

    boolean isAllowCreate();

    boolean isAutomaticAccountCreationAllowed();

    boolean isInteractiveAccountLinkingAllowed();

    boolean isToLockUpdatedUsers();

    boolean isToUpdateUserDataAtLogin();
}
