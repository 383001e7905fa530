package com.sap.security.saml2.cfg.interfaces.read.nameidformat;

import com.sap.security.saml2.cfg.enums.SAML2AuthorizationAttributeOption;

import java.util.List;

/**
 * An authorization (group, role) sent as an attribute to a trusted service provider.
 */
public interface SAML2AuthorizationAttributeTrustedSP {

    SAML2AuthorizationAttributeOption getAuthorizationType();

    List<String> getFilter();

    /**
     * Name of the SAML attribute that carries the authorizations to the service provider.
     */
    String getSAML2AttributeName();
}
