package com.sap.security.saml2.cfg.interfaces.read;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2IdPSelectionMode;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalSP;

import java.util.Map;
import java.util.Set;

/**
 * SAML2 SP.
 * <p/>
 * <p/>
 * Defined in SSOAPI.
 * 
 */
public interface SAML2LocalSP extends SAML2LocalProvider {
    /**
     * Returns the affiliation name.
     * 
     * @return the affiliation name
     */
    String getAffiliation();

    /**
     * Returns the assertion consumer location.
     * 
     * @return the assertion consumer location
     */
    String getAssertionConsumerLocationHardCoded();

    /**
     * Returns the supported ACS bindings.
     * 
     * @return the supported ACS bindings
     */
    Set<SAML2Binding> getAssertionConsumerSupportedBindings();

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
     * Returns whether to ask for preferred IdP.
     * 
     * @return whether to ask for preferred IdP
     */
    boolean isToAskForPreferredIdP();

    /**
     * Returns the IdP selection mode.
     * 
     * @return the IdP selection mode
     */
    SAML2IdPSelectionMode getIdPSelectionMode();

    /**
     * Returns whether internal IdP discovery read service is in use.
     * 
     * @return whether internal IdP discovery read service is in use
     */
    boolean isToUseInternalIdPDiscoveryReadService();

    /**
     * Returns whether external IdP discovery read service is in use.
     * 
     * @return whether external IdP discovery read service is in use
     */
    boolean isToUseExternalIdPDiscoveryReadService();

    /**
     * Returns the external IdP discovery read service URL.
     * 
     * @return the external IdP discovery read service URL
     */
    String getExternalIdPDiscoveryReadServiceUrl();

    /**
     * Returns the default entrance location.
     * 
     * @return the default entrance location
     */
    String getDefaultEntranceLocation();

    /**
     * Returns the entrance location for a name.
     * 
     * @param entranceName the entrance name
     * 
     * @return the entrance location for a name
     */
    String getEntranceLocation(String entranceName);

    /**
     * Returns the entrance locations.
     * 
     * @return the entrance locations
     */
    Map<String, String> getEntranceLocations();

    /**
     * Returns the proxy count.
     * 
     * @return the proxy count
     */
    Integer getProxyCount();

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
     * Returns whether IdP initiated MNI is enabled.
     * 
     * @return whether IdP initiated MNI is enabled
     */
    boolean isIdPInitiatedMNIEnabled();

    /**
     * Returns whether SP initiated MNI is enabled.
     * 
     * @return whether SP initiated MNI is enabled
     */
    boolean isSPInitiatedMNIEnabled();

    /**
     * Returns the modifiable local SP
     *
     * @return the modifiable Local SP
     * @throws SAML2ConfigurationException if error in setting up
     */
    SAML2ModifiableLocalSP getModifiableLocalSP() throws SAML2ConfigurationException;

    /**
     * Returns the domain relax level.
     * 
     * @return the domain relax level
     */
    int getDomainRelaxLevel();

    /**
     * returns the Single Logout SOAP binding location
     * 
     * @return the Single Logout SOAP binding location
     */
    String getSingleLogoutSOAPBindingLocation();
}
