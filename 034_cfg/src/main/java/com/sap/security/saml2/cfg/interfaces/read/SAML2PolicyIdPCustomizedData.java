package com.sap.security.saml2.cfg.interfaces.read;

import com.sap.security.saml2.cfg.enums.ComparisonMethod;

import java.util.List;

/**
 * Provides customized data for specific IdP which is configured for
 * a policy.
 * <p/>
 *
 */
public interface SAML2PolicyIdPCustomizedData {
    /**
     * @return Return the name of the IdP for which this customized data applies.
     */
    String getIdPName();

    /**
     * Returns the authentication context names defined for the IdP in this policy.
     * If there are not any this will return null.
     *
     * @return List containing the authentication context names or null.
     */
    List<String> getAuthnContexts();

    /**
     * Returns the RequestedAuthnContext comparison type for the IdP in this policy.
     * If not set returns null.
     *
     * @return The comparison type or null.
     */
    ComparisonMethod getRequestedAuthnContextComparisonMethod();
}
