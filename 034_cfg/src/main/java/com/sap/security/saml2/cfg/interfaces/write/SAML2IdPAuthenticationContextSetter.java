package com.sap.security.saml2.cfg.interfaces.write;

/**
 * class for writing SAML2 IdP Authentication Context into the configuration<br>
 */
public interface SAML2IdPAuthenticationContextSetter
{
    void setSAML2AuthenticationContext(String saml2AuthenticationContext);

    void setLoginModuleName(String loginModuleName);
}
