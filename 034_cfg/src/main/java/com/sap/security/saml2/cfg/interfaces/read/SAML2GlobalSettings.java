package com.sap.security.saml2.cfg.interfaces.read;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableGlobalSettings;

/**
 * SAML2 global settings interface.
 * <p>
 * <dl>
 * <dt><b>Thread safety:</b></dt>
 * <dd>Not applicable.</dd>
 * </dl>
 * <p>
 */
public interface SAML2GlobalSettings {
    /**
     * Gets the value of the control flag from external configuration.
     *
     * @return the control flag from external configuration
     */
    int getControlFlag();

    /**
     * Gets the timeout for cleaning of expired artifact data from external
     * configuration. The timeout is specified in minutes.
     *
     * @return the timeout from external configuration
     */
    int getExpiredArtifactsCleanTimeoutInMinutes();

    /**
     * Gets the timeout for cleaning of expired assertion data from external
     * configuration. The timeout is specified in minutes.
     *
     * @return the timeout from external configuration
     */
    int getExpiredAssertionsCleanTimeoutInMinutes();

    /**
     * Gets the timeout for cleaning of expired IdP sessions from external
     * configuration. The timeout is specified in minutes.
     *
     * @return the timeout from external configuration
     */
    int getExpiredIdPSessionsCleanTimeoutInMinutes();

    /**
     * Gets the lock obtaining timeout from external configuration.
     *
     * @return the lock obtaining timeout from external configuration in seconds.
     */
    int getLockObtainingTimeoutInSeconds();

    /**
     * Gets the data version from external configuration.
     *
     * @return the data version number
     */
    int getVersion();

    /**
     * Returns the modifiable global settings
     *
     * @return the modifiable global settings
     * @throws SAML2ConfigurationException if error in setting up
     */
    SAML2ModifiableGlobalSettings getModifiableGlobalSettings() throws SAML2ConfigurationException;
}
