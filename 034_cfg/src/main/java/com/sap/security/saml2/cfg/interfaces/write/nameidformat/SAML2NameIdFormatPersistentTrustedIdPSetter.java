package com.sap.security.saml2.cfg.interfaces.write.nameidformat;

import com.sap.security.saml2.cfg.enums.NameIdFormatPersistentTrustedIdPOption;
import com.sap.security.saml2.cfg.enums.SPProvidedIDTrustedIdPOption;

import java.util.List;

/**
 * Persistent name ID format for a trusted IdP. It holds the user mapping, the SP provided ID
 * source, and the user creation options. The flags take primitive booleans, so unlike the
 * federation setter they cannot be left null. Group and role lists are List, whereas the
 * federation setter takes Collection.
 */
public interface SAML2NameIdFormatPersistentTrustedIdPSetter extends SAML2NameIdFormatSetter {

    /**
     * Sets the type of the persistent NameID format.
     *
     * @param type the type of the persistent NameID format
     */
    void setType(NameIdFormatPersistentTrustedIdPOption type);

    /**
     * Sets the UME attribute to be used to get the UME user name from the NameID.
     *
     * @param UMEAttributeName the UME attribute to be used to get the UME user name from the NameID
     */
    void setUMEAttributeName(String UMEAttributeName);

    /**
     * Sets the UME attribute name space to be used to get the UME user name from the NameID.
     *
     * @param UMEAttributeNamespace the UME name space to get the UME user name from the NameID
     */
    void setUMEAttributeNamespace(String UMEAttributeNamespace);

    /**
     * Sets a new value for the type of source for the SP provided ID.
     *
     * @param spProvidedIdSource the type of source for the SP provided ID
     */
    void setSPProvidedIdSource(SPProvidedIDTrustedIdPOption spProvidedIdSource);

    /**
     * Sets the name of a UME attribute storing the service provider ID.
     *
     * @param attributeName the name of a UME attribute storing the service provider ID
     */
    void setSPProvidedIdUMEAttributeName(String attributeName);

    /**
     * Sets the namespace of the UME attribute storing the service provider ID.
     *
     * @param attributeNamespace the namespace of the UME attribute storing the service provider ID
     */
    void setSPProvidedIdUMEAttributeNamespace(String attributeNamespace);

    /**
     * Sets the ID of the data source used for automatic user creation.
     *
     * @param dataSourceId the ID of the data source used for automatic user creation
     */
    void setDataSourceIdForAutomaticUserCreation(String dataSourceId);

    /**
     * Sets a new list of default user groups to assign to JIT created users.
     *
     * @param defaultGroups Sets a new list of default user groups to assign to JIT created users
     */
    void setDefaultGroupsForAutomaticUserCreation(List<String> defaultGroups);

    /**
     * Sets a new list of default user roles to assign to JIT created users.
     *
     * @param defaultRoles Sets a new list of default user roles to assign to JIT created users
     */
    void setDefaultRolesForAutomaticUserCreation(List<String> defaultRoles);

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
     * Denotes whether users can be automatically created during a single sign-on
     * process for users that do not yet exist in the SAP NetWeaver User Management Engine.
     *
     * @param allowCreate denotes whether users can be automatically created
     */
    void setAllowCreate(boolean allowCreate);

    /**
     * Denotes whether to update all user data based on the new assertion.
     *
     * @param updateUserAttributesAtLogin Denotes whether to update all user data based on the new assertion
     */
    void setUpdateUserAttributesAtLogin(boolean updateUserAttributesAtLogin);

    /**
     * Denotes whether automatic account creation is allowed.
     *
     * @param automaticAccountCreation Denotes whether automatic account creation is allowed
     */
    void setAutomaticAccountCreation(boolean automaticAccountCreation);

    /**
     * Denotes whether interactive account linking is allowed.
     *
     * @param interactiveAccountLinking  Denotes whether interactive account linking is allowed
     */
    void setInteractiveAccountLinking(boolean interactiveAccountLinking);

    /**
     * Denotes whether to lock updated users.
     * @param lockUpdatedUsers denotes whether to lock updated users
     */
    void setLockUpdatedUsers(boolean lockUpdatedUsers);

    /**
     * Replaces the list of template users for this persistent format.
     */
    void setTemplateUsers(List<SAML2TemplateUserSetter> templateUsers);

    /**
     * Names the default template user as a plain string.
     */
    void setDefaultTemplateUser(String defaultTemplateUser);
}
