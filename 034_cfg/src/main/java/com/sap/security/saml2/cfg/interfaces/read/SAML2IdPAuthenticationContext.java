package com.sap.security.saml2.cfg.interfaces.read;

/**
 * SAML2 Local IdP authentication context configuration data.
 * <p/>
 * <p/>
 * This interface proposes the structure of the entities from the
 * <i>saml2_global_settings</i> tables.
 * 
 */
public interface SAML2IdPAuthenticationContext {
    /**
     * Returns the authentication context.
     * 
     * @return the authentication context
     */
    SAML2CfgAuthenticationContext getSAML2CfgAuthenticationContext();

    /**
     * Returns the SAML2 authentication context name.
     * 
     * @return the SAML2 authentication context name
     */
    String getSAML2AuthenticationContextName();

    /**
     * Returns the login module name.
     * 
     * @return the login module name
     */
    String getLoginModuleName();
}
