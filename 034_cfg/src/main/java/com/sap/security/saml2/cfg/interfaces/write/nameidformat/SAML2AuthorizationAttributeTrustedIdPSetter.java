package com.sap.security.saml2.cfg.interfaces.write.nameidformat;

import com.sap.security.saml2.cfg.enums.SAML2AuthorizationAttributeOption;

import java.util.List;

/**
 * Setter for one authorization attribute entry of a trusted IdP. It combines UME search rules with
 * a sign type and a list of authorization names, and it is passed in lists to the federation and
 * name ID format setters of a trusted IdP.
 */
public interface SAML2AuthorizationAttributeTrustedIdPSetter {

    /**
     * Sets a new collection of search rules for authorization attributes to be queried internally at an UME
     *
     * @param rules new collection of search rules for the user authorization attributes
     */
    void setRules(List<SAML2RuleEntrySetter> rules);

    /**
     * Sets a new sign type for specific authorizations to check for the user.
     *
     * @param authorizationType the new sign type for the specific authorizations to verify for the current user
     */
    void setAuthorizationType(SAML2AuthorizationAttributeOption authorizationType);

    /**
     * Sets a list of new specific authorizations to verify for the current user.
     *
     * @param authorizationNames the new list of specific authorizations to verify for the current user
     */
    void setAuthorizationNames(List<String> authorizationNames);
}
