package com.sap.security.saml2.cfg.interfaces.read;

import com.sap.security.saml2.cfg.enums.SAML2PolicyType;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiablePolicy;

import java.util.List;

/**
 * Defines all relevant information for a SAML2 policy.
 * <p/>
 * <p/>
 * The following policy information is configured here: <br>
 * - used authentication contexts<br>
 * - allowed authentication context comparison methods<br>
 * - connection security (HTTP/HTTPS)
 *
 */
public interface SAML2Policy {
    /**
     * @return Return the name of this policy.
     */
    String getName();

    /**
     * @return Returns the policy type. If GLOBAL then applies to all trusted
     *         providers.
     */
    SAML2PolicyType getType();

    /**
     * Return the default authentication contexts of the policy to be used for
     * the HTTP connections if no trusted provider based customization is
     * present.
     *
     * @return The default authentication contexts of the policy to be used for
     *         the HTTP connections.
     */
    List<String> getAuthnContextsHTTP();

    /**
     * Return the default authentication contexts of the policy to be used for
     * the HTTPS connections if no trusted provider based customization is
     * present.
     *
     * @return The default authentication contexts of the policy to be used for
     *         the HTTPS connections.
     */
    List<String> getAuthnContextsHTTPS();

    /**
     * Return the authentication contexts of the policy for the specified IdP.
     *
     * @param idpName
     *            The IdP name.
     * @return The authentication contexts of the policy for this IdP.
     */
    List<String> getAuthnContextsForIdP(String idpName);

    /**
     * Return list of all IdP customized data configured for this policy.
     *
     * @return a list of SAML2PolicyIdPCustomizedData objects if they exist
     *         or an empty list.
     */
    List<SAML2PolicyIdPCustomizedData> getAllIdPsCustomizedData();

    /**
     * Return SAML2PolicyIdPCustomizedData for specified idpName, which holds
     * customized data for this IdP within this policy.
     *
     * @param idpName
     *            The IdP name. Must be trusted by current IdP and configured
     *            for this policy.
     * @return SAML2PolicyIdPCustomizedData for this IdP within this policy
     *         or null if this IdP is not configured for the policy.
     */
    SAML2PolicyIdPCustomizedData getIdPCustomizedData(String idpName);

    /**
     * Returns the modifiable policy.
     *
     * @return the modifiable policy
     * @throws SAML2ConfigurationException in case of an error in setting up
     */
    SAML2ModifiablePolicy getModifiablePolicy() throws SAML2ConfigurationException;
}
