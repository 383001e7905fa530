package com.sap.security.saml2.cfg.interfaces.read;

/**
 * SAML2 back channel security policy.
 * <p/>
 * <p/>
 * Defined in SSOAPI.
 * 
 */
public interface SAML2BackChannelSecurityPolicy {
    /**
     * Returns whether HTTPS is required.
     * 
     * @return the boolean
     */
    boolean isHTTPSRequired();

    /**
     * Returns whether authentication is enabled.
     * 
     * @return the boolean
     */
    boolean isAuthenticationEnabled();

    /**
     * Returns whether HTTP basic authentication is accepted.
     * 
     * @return the boolean
     */
    boolean isHTTPBasicAuthenticationAccepted();

    /**
     * Returns whether client certificate authentication is accepted.
     * 
     * @return the boolean
     */
    boolean isClientCertAuthenticationAccepted();
}
