package com.sap.security.saml2.cfg.interfaces.write;

/**
 * Represents the setter for configuration values of the modifiable
 * {@link com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableApplicationConfiguration} instance.
 *
 */
public interface SAML2RedirectApplicationConfigurationSetter {
    /**
     * Changes the default redirect URL.
     *
     * @param defaultRedirectURL the new default redirect URL.
     */
    void setDefaultRedirectURL(String defaultRedirectURL);

    /**
     * Adds or modifies an URL to redirect to based on a specific RelayState
     *
     * @param redirectURL     the new redirect URL
     * @param redirectTarget the RelayState to use
     */
    void setRedirectURL(String redirectURL, String redirectTarget);
}
