package com.sap.security.saml2.cfg.interfaces.write;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Provider;

/**
 * class for writing SAML2 Provider into the configuration<br>
 */
public interface SAML2ModifiableProvider
{
    /**
     * Base write step. Subinterfaces narrow the return type to their own read view.
     */
    SAML2Provider writeProvider() throws SAML2ConfigurationException;
}
