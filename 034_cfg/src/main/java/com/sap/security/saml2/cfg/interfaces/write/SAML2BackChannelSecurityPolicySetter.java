package com.sap.security.saml2.cfg.interfaces.write;

/**
 * class for writing SAML2 BackChannel Security Policy into the configuration<br>
 */
public interface SAML2BackChannelSecurityPolicySetter
{
    /**
     * These flags only have effect when written through the owning local provider's
     * setBackChannelSecurityPolicy.
     */
    void setHTTPSRequired(boolean isHTTPSRequired);

    void setAuthenticationEnabled(boolean isAuthenticationEnabled);

    void setHTTPBasicAuthenticationAccepted(boolean isHTTPBasicAuthenticationAccepted);

    void setClientCertAuthenticationAccepted(boolean isClientCertAuthenticationAccepted);
}
