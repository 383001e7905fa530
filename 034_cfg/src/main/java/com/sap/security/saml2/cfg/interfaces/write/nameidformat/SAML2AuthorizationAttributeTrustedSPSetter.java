package com.sap.security.saml2.cfg.interfaces.write.nameidformat;

import com.sap.security.saml2.cfg.enums.SAML2AuthorizationAttributeOption;

import java.util.List;

/**
 * Setter for one authorization attribute of a trusted SP. Unlike the trusted IdP variant, it names
 * the SAML 2.0 attribute to emit and takes a filter list in place of search rules.
 */
public interface SAML2AuthorizationAttributeTrustedSPSetter {

    /**
     * Sets a new name of the SAML 2.0 attribute which is set to the configured value signed or not.
     *
     * @param attributeName the new name of the SAML 2.0 attribute which is sent signed or not
     */

    void setSAML2AttributeName(String attributeName);

    /**
     * Sets a new sign type for specific authorizations to check for the current user.
     *
     * @param authorizationType the new sign type for the specific authorizations to verify for the current user
     */
    void setAuthorizationType(SAML2AuthorizationAttributeOption authorizationType);

    /**
     * Sets a list of new specific authorizations to verify for the current user.
     *
     * @param filter the new list of specific authorizations to verify for the current user
     */
    void setFilter(List<String> filter);
}
