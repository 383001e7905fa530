package com.sap.security.saml2.cfg.interfaces.read;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableExternalCDCWriter;

import java.util.List;

/**
 * SAML2 external CDC writer interface.
 * <p>
 * <dl>
 * <dt><b>Thread safety:</b></dt>
 * <dd>Not applicable.</dd>
 * </dl>
 * <p>
 */
public interface SAML2ExternalCDCWriter {
    /**
     * Returns the domain relaxation level.
     *
     * @return the domain relaxation level
     */
    int getDomainRelaxationLevel();

    /**
     * Returns the CDC max age.
     *
     * @return the CDC max age
     */
    int getCDCMaxAge();

    /**
     * Returns the list of all allowed IdPs.
     * <p>
     * Returns null in case CDC IdP names property is empty.
     *
     * @return the list of all allowed IdPs or null
     */
    List<String> getAllAllowedIdPs();

    /**
     * Returns the list of the local IdP names to be used in CDC.
     * <p>
     * Returns null if the property is empty.
     *
     * @return the list of the local IdP names to be used in CDC or null
     */
    List<String> getLocalIdPs();

    /**
     * Returns the list of the additional IdP names to be used in CDC.
     * <p>
     * Returns null if the property is empty.
     *
     * @return the list of the additional IdP names to be used in CDC or null
     */
    List<String> getAdditionalIdPs();

    /**
     * Returns the redirect url whitelist.
     *
     * @return the redirect url whitelist
     */
    List<String> getRedirectURLWhitelist();

    /**
     * Returns the modifiable external CDC writer.
     *
     * @return the modifiable external CDC writer
     * @throws SAML2ConfigurationException if error in setting up
     */
    SAML2ModifiableExternalCDCWriter getModifiableExternalCDCWriter() throws SAML2ConfigurationException;
}
