/*
 * Stages the settings of an external CDC writer and stores them with write, which returns a
 * read-side SAML2ExternalCDCWriter or throws SAML2ConfigurationException. The Integer parameters
 * accept null, unlike the int versions of setCDCMaxAge and setCDCDomainRelaxationLevel in
 * SAML2ModifiableLocalIdP.
 */
package com.sap.security.saml2.cfg.interfaces.write;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2ExternalCDCWriter;

import java.util.List;

/**
 * class for writing SAML2 External CDC Writer into the configuration<br>
 */
public interface SAML2ModifiableExternalCDCWriter
{
    void setDomainRelaxationLevel(Integer domainRelaxationLevel);

    void setCDCMaxAge(Integer cdcMaxAge);

    void setAdditionalIdPs(List<String> additionalIdPs);

    void setRedirectURLWhitelist(List<String> redirectURLWhitelistPatterns);

    SAML2ExternalCDCWriter write() throws SAML2ConfigurationException;
}
