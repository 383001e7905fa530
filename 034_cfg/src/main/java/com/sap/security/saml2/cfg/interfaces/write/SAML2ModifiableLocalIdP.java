/*
 * Extends SAML2ModifiableProvider with the settings of a local IdP. These cover assertion
 * validity, proxying, default authentication contexts, CDC and discovery write services, global
 * sessions, affiliations and supported bindings per profile. Boolean switches decide which side
 * may start SSO, SLO and MNI.
 */
package com.sap.security.saml2.cfg.interfaces.write;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2BindingDirection;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * interface for writing SAML2 Local IdP into the configuration<br>
 */
public interface SAML2ModifiableLocalIdP extends SAML2ModifiableProvider
{
    /**
     * The assertion validity bounds take primitive ints and cannot receive null, like the other
     * int and boolean parameters here, unlike the Integer and Boolean ones.
     */
    void setAssertionValidityNotBeforeInMinutes(int assertionValidityNotBeforeInMinutes);

    void setAssertionValidityNotAfterInMinutes(int assertionValidityNotAfterInMinutes);

    void setProxyRestriction(Integer proxyRestriction);

    void setProxyingEnforced(Boolean proxyingEnforced);

    /**
     * Each SAML2IdPAuthenticationContextSetter pairs an authentication context with a login module
     * name.
     */
    void setIdPAuthnContexts(Collection<SAML2IdPAuthenticationContextSetter> idpAuthnContexts);

    /**
     * Default context names are kept separately for HTTP and HTTPS, the same split as
     * setAuthnContextsHTTP and setAuthnContextsHTTPS in SAML2ModifiablePolicy.
     */
    void setDefaultAuthnContextNamesHTTP(List<String> defaultAuthnContextNamesHTTP);

    void setDefaultAuthnContextNamesHTTPS(List<String> defaultAuthnContextNamesHTTPS);

    void setCDCDomain(String cdcDomain);

    void setCDCDomainRelaxationLevel(int cdcDomainRelaxationLevel);

    void setCDCMaxAge(int cdcMaxAge);

    void setUseInternalIdPDiscoveryWriteService(Boolean useInternalIdPDiscoveryWriteService);

    /**
     * The internal and external discovery write switches are independent Booleans; by name, the
     * external one is paired with the URL setter below.
     */
    void setUseExternalIdPDiscoveryWriteService(Boolean useExternalIdPDiscoveryWriteService);

    void setExternalIdPDiscoveryWriteServiceUrl(String externalIdPDiscoveryWriteServiceUrl);

    void setMultipleGlobalSessionsAllowed(boolean multipleGlobalSessionsAllowed);

    void setGlobalSessionLifetimeInSeconds(int globalSessionLifetimeInSeconds);

    /**
     * Each affiliation setter carries a name, an owner, a member set, and a user attribute name
     * and namespace.
     */
    void setAffiliations(Collection<SAML2AffiliationSetter> affiliations);

    /**
     * One binding Set per profile, so a given SAML2Binding appears at most once in each.
     */
    void setSingleSignOnSupportedBindings(Set<SAML2Binding> singleSignOnSupportedBindings);

    void setSingleLogoutSupportedBindings(Set<SAML2Binding> singleLogoutSupportedBindings);

    void setManageNameIDSupportedBindings(Set<SAML2Binding> manageNameIDSupportedBindings);

    void setIdPInitiatedSingleLogoutDirection(SAML2BindingDirection idpInitiatedSingleLogoutDirection);

    void setIdPInitiatedSSOEnabled(Boolean idpInitiatedSSOEnabled);

    void setSPInitiatedSSOEnabled(Boolean spInitiatedSSOEnabled);

    void setIdPInitiatedSLOEnabled(Boolean idpInitiatedSLOEnabled);

    void setSPInitiatedSLOEnabled(Boolean spInitiatedSLOEnabled);

    void setIdPInitiatedMNIEnabled(Boolean idpInitiatedMNIEnabled);

    void setSPInitiatedMNIEnabled(Boolean spInitiatedMNIEnabled);

    void setDisplaySAML2ErrorPageEnabled(Boolean displaySAML2ErrorPageEnabled);

    void setAddSessionNotOnOrAfter(Boolean addSessionNotOnOrAfter);

    /**
     * Narrows the inherited return type to SAML2LocalIdP, so callers get the IdP reader without a
     * cast.
     */
    SAML2LocalIdP writeProvider() throws SAML2ConfigurationException;
}
