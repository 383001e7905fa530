package com.sap.security.saml2.cfg.interfaces.read;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2BindingDirection;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalIdP;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * SAML2 Local IdP.
 * <p/>
 * <p/>
 * Defined in SSOAPI.
 * 
 */
public interface SAML2LocalIdP extends SAML2LocalProvider {
    /**
     * Returns the number of minutes the value of NotBefore should be in the
     * past. Returns the assertion_validity_nbf configuration value.
     * 
     * @return The number of minutes the value of NotBefore should be in the
     *         past.
     */
    int getAssertionValidityNotBeforeInMinutes();

    /**
     * Returns the number of minutes the value of NotOnOrAfter should be in the
     * future. Returns the assertion_validity_naf configuration value.
     * 
     * @return The number of minutes the value of NotOnOrAfter should be in the
     *         future.
     */
    int getAssertionValidityNotAfterInMinutes();

    /**
     * Returns the proxy restriction.
     * 
     * @return the proxy restriction
     */
    Integer getProxyRestriction();

    /**
     * Returns whether proxying is enforced.
     * 
     * @return whether proxying is enforced
     */
    boolean isProxyingEnforced();

    /**
     * Returns the authentication contexts.
     * 
     * @return the authentication contexts
     */
    Collection<SAML2IdPAuthenticationContext> getIdPAuthnContexts();

    /**
     * Returns the supported IdP authentication context names.
     * 
     * @return the supported IdP authentication context names
     */
    Set<String> getSupportedIdPAuthnContextNames();

    /**
     * Returns the default authentication contexts HTTP.
     * 
     * @return the default authentication contexts HTTP
     */
    List<SAML2IdPAuthenticationContext> getDefaultIdPAuthnContextsHTTP();

    /**
     * Returns the default authentication contexts HTTPS.
     * 
     * @return the default authentication contexts HTTPS
     */
    List<SAML2IdPAuthenticationContext> getDefaultIdPAuthnContextsHTTPS();

    /**
     * Returns the authentication context by name.
     * 
     * @param name the name
     * 
     * @return the authentication context by name
     */
    SAML2IdPAuthenticationContext getIdPAuthnContextByName(String name);

    /**
     * Returns the authentication context by alias.
     * 
     * @param alias the alias
     * 
     * @return the authentication context by alias
     */
    SAML2IdPAuthenticationContext getIdPAuthnContextByAlias(String alias);

    /**
     * Returns the CDC domain.
     * 
     * @return the CDC domain
     */
    String getCDCDomain();

    /**
     * Returns the CDC domain relaxation level.
     * 
     * @return the CDC domain relaxation level
     */
    int getCDCDomainRelaxationLevel();

    /**
     * Returns the CDC max age.
     * 
     * @return the CDC max age
     */
    int getCDCMaxAge();

    /**
     * Returns whether internal IdP discovery write service is in use.
     * 
     * @return whether internal IdP discovery write service is in use
     */
    boolean isToUseInternalIdPDiscoveryWriteService();

    /**
     * Returns whether external IdP discovery write service is in use.
     * 
     * @return whether external IdP discovery write service is in use
     */
    boolean isToUseExternalIdPDiscoveryWriteService();

    /**
     * Returns the external IdP discovery write service URL.
     * 
     * @return the external IdP discovery write service URL
     */
    String getExternalIdPDiscoveryWriteServiceUrl();

    /**
     * Returns whether multiple global sessions are allowed.
     * 
     * @return whether multiple global sessions are allowed
     */
    boolean isMultipleGlobalSessionsAllowed();

    /**
     * Returns the global session lifetime in seconds.
     * 
     * @return the global session lifetime in seconds
     */
    int getGlobalSessionLifetimeInSeconds();

    /**
     * Returns the affiliation.
     * 
     * @param aName the name
     * 
     * @return the affiliation
     */
    SAML2Affiliation getAffiliation(String aName);

    /**
     * Returns the affiliations collection.
     * 
     * @return the affiliations
     */
    Collection<SAML2Affiliation> getAffiliations();

    /**
     * Returns the single sign on location.
     * 
     * @return the single sign on location
     */
    String getSingleSignOnLocationHardCoded();

    /**
     * Returns the supported SSO bindings.
     * 
     * @return the supported SSO bindings
     */
    Set<SAML2Binding> getSingleSignOnSupportedBindings();

    /**
     * Returns the single logout location.
     * 
     * @return the single logout location
     */
    String getSingleLogoutLocationHardCoded();

    /**
     * Returns the manage name ID location.
     * 
     * @return the manage name ID location
     */
    String getManageNameIDLocationHardCoded();

    /**
     * Returns the supported single logout bindings.
     * 
     * @return the supported single logout bindings
     */
    Set<SAML2Binding> getSingleLogoutSupportedBindings();

    /**
     * Returns the supported manage name ID bindings.
     * 
     * @return the supported manage name ID bindings
     */
    Set<SAML2Binding> getManageNameIDSupportedBindings();

    /**
     * Returns the IdP initiated single logout direction.
     * 
     * @return the IdP initiated single logout direction
     */
    SAML2BindingDirection getIdPInitiatedSingleLogoutDirection();

    /**
     * Returns whether IdP initiated SSO is enabled.
     * 
     * @return whether IdP initiated SSO is enabled
     */
    boolean isIdPInitiatedSSOEnabled();

    /**
     * Returns whether SP initiated SSO is enabled.
     * 
     * @return whether SP initiated SSO is enabled
     */
    boolean isSPInitiatedSSOEnabled();

    /**
     * Returns whether IdP initiated SLO is enabled.
     * 
     * @return whether IdP initiated SLO is enabled
     */
    boolean isIdPInitiatedSLOEnabled();

    /**
     * Returns whether SP initiated SLO is enabled.
     * 
     * @return whether SP initiated SLO is enabled
     */
    boolean isSPInitiatedSLOEnabled();

    /**
     * Returns whether IdP initaited MNI is enabled.
     * 
     * @return whether IdP initaited MNI is enabled
     */
    boolean isIdPInitiatedMNIEnabled();

    /**
     * Returns whether SP initaited MNI is enabled.
     * 
     * @return whether SP initaited MNI is enabled
     */
    boolean isSPInitiatedMNIEnabled();

    /**
     * Returns whether error page explaining technical reasons is displayed.
     * 
     * @return whether error page explaining technical reasons is displayed
     */
    boolean isDisplaySAML2ErrorPageEnabled();

    /**
     * Returns whether to add the SessionNotOnOrAfter attribure to the
     * AuthnStatement.
     * 
     * @return whether to add SessionNotOnOrAfter
     */
    boolean isToAddSessionNotOnOrAfter();

    /**
     * Returns the modifiable local IdP
     *
     * @return the modifiable Local IdP
     * @throws SAML2ConfigurationException if error in setting up
     */
    SAML2ModifiableLocalIdP getModifiableLocalIdP() throws SAML2ConfigurationException;
}
