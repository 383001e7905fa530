package com.sap.security.saml2.cfg.interfaces.write.nameidformat;

import com.sap.security.saml2.cfg.enums.NameIdFormatTransientTrustedIdPOption;

import java.util.List;

/**
 * Transient name ID format for a trusted IdP. Groups, roles and attributes here apply to virtual
 * users, not persisted ones. There is no UME attribute mapping of the user name.
 */
public interface SAML2NameIdFormatTransientTrustedIdPSetter extends SAML2NameIdFormatSetter {

    /**
     * Sets the type of the transient NameID format.
     *
     * @param type the type of the transient NameID format
     */
    void setType(NameIdFormatTransientTrustedIdPOption type);

    /**
     * Sets a new list of default user groups to assign to a virtual user.
     *
     * @param defaultGroups Sets a new list of default user groups to assign to a virtual user
     */
    void setDefaultGroupsForVirtualUserCreation(List<String> defaultGroups);

    /**
     * Sets a new list of default user roles to assign to a virtual user.
     *
     * @param defaultRoles Sets a new list of default user roles to assign to a virtual user
     */
    void setDefaultRolesForVirtualUserCreation(List<String> defaultRoles);

    /**
     * Sets the UME attribute name to map the NameID to.
     *
     * @param profileAttributes list containing the UME attribute name to map the NameID to
     */
    void setProfileAttributes(List<SAML2ProfileAttributeTrustedIdPSetter> profileAttributes);

    /**
     * Sets a new list of default attributes which are assigned during the user creation.
     *
     * @param defaultAttributes Sets a new list of default attributes which are assigned during the user creation
     */
    void setDefaultAttributes(List<SAML2DefaultAttributeTrustedIdPSetter> defaultAttributes);

    /**
     * Sets a new list of assertion-based authorizations which are assigned during the user creation.
     *
     * @param authorizationAttributes Sets a new list of assertion-based authorizations which are assigned during the user creation
     */
    void setAuthorizationAttributes(List<SAML2AuthorizationAttributeTrustedIdPSetter> authorizationAttributes);

    /**
     * Replaces the list of template users for this transient format.
     */
    void setTemplateUsers(List<SAML2TemplateUserSetter> templateUsers);

    /**
     * Names the default template user as a plain string.
     */
    void setDefaultTemplateUser(String defaultTemplateUser);
}
