/*
 * Reacts to notifications around a mass configuration. Before one starts it tears down the shared
 * global SAML2 configuration, and after it finishes it initializes that configuration again.
 * Configuration exceptions are logged and not rethrown, so the caller never sees them.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAML2CfgManagement implements SAML2CfgManagementMBean {

  private static final Logger logger = LoggerFactory.getLogger(SAML2CfgManagement.class);

  @Override
  public void finishedMassConfiguration() {
    try {
      if (logger.isDebugEnabled()) {
        logger.debug("Received notification that mass configuration is finished. Initialize SAML2 global configuration");
      }
      // Rebuilding here lets the global configuration pick up whatever the mass configuration
      // changed.
      SAML2GlobalConfigImpl.getInstance().initGlobalConfiguration();
    } catch (SAML2ConfigurationException e) {
      if (logger.isErrorEnabled()) {
        logger.error("Could not initialize SAML2GlobalConfig after finished mass configuration", e);
      }
    }
  }

  @Override
  public void prepareForMassConfiguration() {
    try {
      if (logger.isDebugEnabled()) {
        logger.debug("Received notification that mass configuration is going to be applied. Destroy current SAML2 global configuration");
      }
      // If destroying fails, only an error is logged and the mass configuration still proceeds.
      SAML2GlobalConfigImpl.getInstance().destroyGlobalConfiguration();
    } catch (SAML2ConfigurationException e) {
      if (logger.isErrorEnabled()) {
        logger.error("Could not destroy SAML2GlobalConfig to be prepeared for mass configuration", e);
      }
    }
  }

}
