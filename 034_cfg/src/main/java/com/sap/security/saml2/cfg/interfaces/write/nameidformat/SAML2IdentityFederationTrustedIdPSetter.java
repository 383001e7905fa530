package com.sap.security.saml2.cfg.interfaces.write.nameidformat;

import com.sap.security.saml2.cfg.enums.SAML2FederationModeTrustedIdP;
import com.sap.security.saml2.cfg.enums.SAML2UserIDMappingMode;
import com.sap.security.saml2.cfg.enums.SAML2UserIDSource;
import com.sap.security.saml2.cfg.enums.SPProvidedIDTrustedIdPOption;

import java.util.Collection;
import java.util.List;

/**
 * Identity federation settings of a trusted IdP. The user ID is built from the configured source,
 * filter, prefix and suffix. Creation-related collections apply only to users created on the fly.
 * Boolean wrapper setters take an object type, while setLockUpdatedUsers takes a primitive and so
 * cannot receive null.
 */
public interface SAML2IdentityFederationTrustedIdPSetter extends SAML2IdentityFederationSetter {

    /**
     * Set the federation mode.
     *
     * @param federationMode Value of the federation mode
     */
    void setFederationMode(SAML2FederationModeTrustedIdP federationMode);

    /**
     * Set the user id source.
     *
     * @param userIDSource Value of the user id source
     */
    void setUserIDSource(SAML2UserIDSource userIDSource);

    /**
     * Set the assertion attribute name. Setup configuration value for the userIDSource.
     *
     * @param assertionAttributeName Value of the assertion attribute name
     */
    void setAssertionAttributeName(String assertionAttributeName);

    /**
     * Set the user id filter. Expression filter applied at the assertion attribute or UME attribute
     * which is used to filter relevant values.
     *
     * @param userIDFilter Value of the user id filter
     */
    void setUserIDFilter(String userIDFilter);

    /**
     * Set the user id prefix. Strings which should be appended at the beginning of the UME user id.
     *
     * @param userIDPrefix Value of the user id prefix
     */
    void setUserIDPrefix(String userIDPrefix);

    /**
     * Set the user id suffix. Strings which should be appended at the end of the UME user id.
     *
     * @param userIDSuffix Value of the user id suffix
     */
    void setUserIDSuffix(String userIDSuffix);

    /**
     * Set the user id mapping mode.
     *
     * @param userIDMappingMode Value of the user id mapping mode
     */
    void setUserIDMappingMode(SAML2UserIDMappingMode userIDMappingMode);

    /**
     * Set the user id attribute name. Setup configuration value for the userIDSource.
     *
     * @param umeAttributeName Value of the user id attribute name
     */
    void setUMEAttributeName(String umeAttributeName);

    /**
     * Set the user id attribute namespace. Setup configuration value for the userIDSource.
     *
     * @param umeAttributeNamespace Value of the user id attribute namespace
     */
    void setUMEAttributeNamespace(String umeAttributeNamespace);

    /**
     * Set the type of source of the SP ID.
     *
     * @param spProvidedIdSource set sp provided id source
     */
    void setSPProvidedIdSource(SPProvidedIDTrustedIdPOption spProvidedIdSource);

    /**
     * Set the UME attribute name where the SP ID is stored.
     *
     * @param attributeName set sp provided id ume attribute name
     */
    void setSPProvidedIdUMEAttributeName(String attributeName);

    /**
     * Set the UME attribute namespace where the SP ID is stored.
     *
     * @param attributeNamespace set sp provided id ume attribute namespace
     */
    void setSPProvidedIdUMEAttributeNamespace(String attributeNamespace);

    /**
     * Allowed to create a new user.
     *
     * @param allowCreate Allows creating a new user
     */
    void setAllowCreate(Boolean allowCreate);

    /**
     * Set of default user groups which should be assigned to JIT created users.
     *
     * @param defaultGroups set of default user groups which should be assigned to JIT created users
     */
    void setDefaultGroupsForUserCreation(Collection<String> defaultGroups);

    /**
     * Set of default user roles which should be assigned to JIT created users.
     *
     * @param defaultRoles set of default user roles which should be assigned to JIT created users
     */
    void setDefaultRolesForUserCreation(Collection<String> defaultRoles);

    /**
     * UME attributes that are assigned during the user creation. Each mapped attribute in this table can be optionally
     * mandatory. Mandatory attributes must be present in the assertion. If they are not or they are null, then an error
     * is returned.
     *
     * @param assertionBasedAttributes ume attributes that are assigned during the user creation
     */
    void setAssertionBasedAttributes(Collection<SAML2ProfileAttributeTrustedIdPSetter> assertionBasedAttributes);

    /**
     * In this table you define the default attributes which are assigned during the user creation.
     *
     * @param defaultAttributes default attributes which are assigned during the user creation
     */
    void setDefaultAttributes(Collection<SAML2DefaultAttributeTrustedIdPSetter> defaultAttributes);

    /**
     * Authorization using dynamic group format based on arbitrary assertion attributes.
     *
     * @param assertionBasedAuthorizations authorization using dynamic group format based on arbitrary assertion attributes
     */
    void setAssertionBasedAuthorizations(Collection<SAML2AuthorizationAttributeTrustedIdPSetter> assertionBasedAuthorizations);

    /**
     * Automatically update user data at login time based on the data received in the assertion.
     *
     * @param updateUserDataAtLogin Automatically update user data at login time
     */
    void setUpdateUserDataAtLogin(Boolean updateUserDataAtLogin);

    /**
     * Automatic account creation allowed.
     *
     * @param automaticAccountCreationAllowed Automatic account creation allowed
     */
    void setAutomaticAccountCreationAllowed(Boolean automaticAccountCreationAllowed);

    /**
     * Interactive account linking allowed.
     *
     * @param interactiveAccountLinkingAllowed Interactive account linking allowed
     */
    void setInteractiveAccountLinkingAllowed(Boolean interactiveAccountLinkingAllowed);

    /**
     * Set lock updated users
     *
     * @param lockUpdatedUsers Set lock updated users
     */
    void setLockUpdatedUsers(boolean lockUpdatedUsers);

    /**
     * Replaces the list of template users used by this federation configuration.
     */
    void setTemplateUsers(List<SAML2TemplateUserSetter> templateUsers);

    /**
     * Names the template user used when no other template applies; the value is given as a plain
     * string.
     */
    void setDefaultTemplateUser(String defaultTemplateUser);
}
