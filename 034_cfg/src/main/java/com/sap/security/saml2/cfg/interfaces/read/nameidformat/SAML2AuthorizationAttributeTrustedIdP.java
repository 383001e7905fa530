package com.sap.security.saml2.cfg.interfaces.read.nameidformat;

import com.sap.security.saml2.cfg.enums.SAML2AuthorizationAttributeOption;

import java.util.List;

/**
 * An attribute of a trusted identity provider's assertions that grants authorizations (groups, roles).
 */
public interface SAML2AuthorizationAttributeTrustedIdP {

    /**
     * Says whether the authorization names are group names or role names.
     */
    SAML2AuthorizationAttributeOption getAuthorizationType();

    List<SAML2RuleEntry> getRules();

    List<String> getAuthorizationNames();
}
