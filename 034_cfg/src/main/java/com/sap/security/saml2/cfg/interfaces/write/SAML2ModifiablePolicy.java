/*
 * Stages a policy of a given SAML2PolicyType. It holds default authentication context lists for
 * HTTP and HTTPS plus per-IdP entries keyed by SAML entity ID. writePolicy returns the SAML2Policy
 * reader or throws SAML2ConfigurationException.
 */
package com.sap.security.saml2.cfg.interfaces.write;

import com.sap.security.saml2.cfg.enums.ComparisonMethod;
import com.sap.security.saml2.cfg.enums.SAML2PolicyType;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Policy;

import java.util.List;

/**
 * class for writing SAML2 Policy into the configuration<br>
 */
public interface SAML2ModifiablePolicy
{
    void setType(SAML2PolicyType policyType);

    void setAuthnContextsHTTP(List<String> authnContexts);

    void setAuthnContextsHTTPS(List<String> authnContexts);

    void setAuthnContextsForIdP(String samlEntityID, List<String> authnContexts);

    /**
     * Ties a list of user IDs and a ComparisonMethod to one IdP entity ID.
     */
    void setIdPCustomizedData(String samlEntityID, List<String> userIds, ComparisonMethod comparisonMethod);

    SAML2Policy writePolicy() throws SAML2ConfigurationException;
}
