/*
 * Read-only configuration of the transient name ID format for a trusted identity provider: the
 * chosen option, template users with a default, default groups and roles for virtual users, and
 * the profile, authorization and default attributes taken from the IdP.
 */
package com.sap.security.saml2.cfg.interfaces.read.nameidformat;

import com.sap.security.saml2.cfg.enums.NameIdFormatTransientTrustedIdPOption;

import java.util.List;

/**
 * Configuration of the transient name ID format of a trusted identity provider.
 */
public interface SAML2NameIdFormatTransientTrustedIdP extends SAML2NameIdFormat {

    String getDefaultTemplateUser();

    List<SAML2TemplateUser> getTemplateUsers();

    NameIdFormatTransientTrustedIdPOption getType();

    /**
     * Unlike the persistent format, these groups and roles are for virtual users, and no data
     * source is configured.
     */
    List<String> getDefaultGroupsForVirtualUserCreation();

    List<String> getDefaultRolesForVirtualUserCreation();

    List<SAML2ProfileAttributeTrustedIdP> getProfileAttributes();

    List<SAML2AuthorizationAttributeTrustedIdP> getAuthorizationAttributes();

    List<SAML2DefaultAttributeTrustedIdP> getDefaultAttributes();
}
