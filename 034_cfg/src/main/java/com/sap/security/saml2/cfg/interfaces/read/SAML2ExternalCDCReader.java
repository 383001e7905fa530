package com.sap.security.saml2.cfg.interfaces.read;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableExternalCDCReader;

import java.util.List;

/**
 * SAML2 external CDC reader interface.
 * <p>
 * <dl>
 * <dt><b>Thread safety:</b></dt>
 * <dd>Not applicable.</dd>
 * </dl>
 * <p>
 */
public interface SAML2ExternalCDCReader {
    /**
     * Returns the redirect url whitelist.
     *
     * @return the redirect url whitelist
     */
    List<String> getRedirectURLWhitelist();

    /**
     * Returns the modifiable external CDC reader.
     *
     * @return the modifiable external CDC reader
     * @throws SAML2ConfigurationException if error in setting up
     */
    SAML2ModifiableExternalCDCReader getModifiableExternalCDCReader() throws SAML2ConfigurationException;
}
