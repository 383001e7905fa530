package com.sap.security.saml2.cfg.interfaces.write;

import com.sap.security.saml2.cfg.enums.ComparisonMethod;

import java.util.List;

/**
 * Represents the setter for configuration values of the modifiable wrapper
 * {@link SAML2ModifiablePolicyIdP} of the custom IdP authentication policy.
 *
 */
public interface SAML2PolicyIdPCustomizedDataSetter {
    /**
     * Set the name of the IdP to authenticate against
     * for single signon. If this value is not explicitly set,
     * the general IdP setup value is used.
     *
     * @param idPName  the new name of the IdP to authenticate against.
     */
    void setIdPName(String idPName);

    /**
     * Set the authentication context values sent to the IdP
     *
     * @param authnContexts  the new authentication context values that are sent to the IdP
     */
    void setAuthnContexts(List<String> authnContexts);

    /**
     * Set the comparison method for the requested authentication context
     *
     * @param requestedAuthnContextComparisonMethod  the new comparison method for the requested authentication context
     */
    void setRequestedAuthnContextComparisonMethod(ComparisonMethod requestedAuthnContextComparisonMethod);
}
