package com.sap.security.saml2.cfg.interfaces.write;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2ExternalCDCReader;

import java.util.List;

/**
 * class for writing SAML2 External CDC Reader into the configuration<br>
 */
public interface SAML2ModifiableExternalCDCReader
{
    /**
     * Values are patterns matched against redirect URLs, not literal URLs.
     */
    void setRedirectURLWhitelist(List<String> redirectURLWhitelistPatterns);

    /**
     * Values set earlier are only stored by this call, which returns the read view of the result.
     */
    SAML2ExternalCDCReader write() throws SAML2ConfigurationException;
}
