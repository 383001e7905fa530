/*
 * Extends SAML2ModifiableProvider with the settings of a local SP. These cover its affiliation,
 * the bindings it supports per profile, how an IdP is selected and discovered, entrance locations,
 * and which side may start SSO, SLO and MNI. writeProvider narrows the return type to
 * SAML2LocalSP.
 */
package com.sap.security.saml2.cfg.interfaces.write;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2IdPSelectionMode;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;

import java.util.Map;
import java.util.Set;

/**
 * class for writing SAML2 Local SP into the configuration<br>
 */
public interface SAML2ModifiableLocalSP extends SAML2ModifiableProvider
{
    void setAffiliation(String affiliation);

    void setAssertionConsumerSupportedBindings(Set<SAML2Binding> assertionConsumerSupportedBindings);

    void setSingleLogoutSupportedBindings(Set<SAML2Binding> singleLogoutSupportedBindings);

    void setManageNameIDSupportedBindings(Set<SAML2Binding> manageNameIDSupportedBindings);

    void setAskForPreferredIdP(Boolean askForPreferredIdP);

    void setIdPSelectionMode(SAML2IdPSelectionMode idpSelectionMode);

    void setProxyCount(Integer proxyCount);

    void setUseInternalIdPDiscoveryReadService(Boolean useInternalIdPDiscoveryReadService);

    /**
     * The internal and external discovery read switches are separate Booleans; by name, the
     * external one is paired with the URL setter below.
     */
    void setUseExternalIdPDiscoveryReadService(Boolean useExternalIdPDiscoveryReadService);

    void setExternalIdPDiscoveryReadServiceUrl(String externalIdPDiscoveryReadServiceUrl);

    void setDefaultEntranceLocation(String defaultEntranceLocation);

    /**
     * Entrance locations are a String-to-String map, kept apart from the single default location
     * set by setDefaultEntranceLocation.
     */
    void setEntranceLocations(Map<String, String> roleDefinitions);

    void setIdPInitiatedSSOEnabled(Boolean idpInitiatedSSOEnabled);

    void setSPInitiatedSSOEnabled(Boolean spInitiatedSSOEnabled);

    void setIdPInitiatedSLOEnabled(Boolean idpInitiatedSLOEnabled);

    void setSPInitiatedSLOEnabled(Boolean spInitiatedSLOEnabled);

    void setIdPInitiatedMNIEnabled(Boolean idpInitiatedMNIEnabled);

    void setSPInitiatedMNIEnabled(Boolean spInitiatedMNIEnabled);

    SAML2LocalSP writeProvider() throws SAML2ConfigurationException;

    /**
     * Takes a primitive int, like setCDCDomainRelaxationLevel in SAML2ModifiableLocalIdP, whereas
     * setProxyCount above accepts a nullable Integer.
     */
    void setDomainRelaxLevel(int domainRelaxLevel);
}
