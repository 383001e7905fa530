/*
 * Stages global settings, including cleanup and lock timeouts and a version. write turns them into
 * a SAML2GlobalSettings reader or throws SAML2ConfigurationException.
 */
package com.sap.security.saml2.cfg.interfaces.write;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2GlobalSettings;

/**
 * class for writing SAML2 global settings into the configuration<br>
 */
public interface SAML2ModifiableGlobalSettings
{
    void setControlFlag(Integer controlFlag);

    void setExpiredArtifactsCleanTimeoutInMinutes(Integer expiredArtifactsCleanTimeoutInMinutes);

    void setExpiredAssertionsCleanTimeoutInMinutes(Integer expiredAssertionsCleanTimeoutInMinutes);

    void setExpiredIdPSessionsCleanTimeoutInMinutes(Integer expiredIdPSessionsCleanTimeoutInMinutes);

    /**
     * The parameter name puts this timeout in seconds, whereas the three cleanup timeouts above
     * are named in minutes.
     */
    void setLockObtainingTimeoutInSeconds(Integer lockObtainingTimeoutInSeconds);

    void setVersion(Integer version);

    SAML2GlobalSettings write() throws SAML2ConfigurationException;
}
