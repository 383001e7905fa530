package com.sap.security.saml2.cfg.ljsadapters;

import com.sap.security.saml2.cfg.util.SAML2CfgServicesManager;

/**
 * Special activator for the adapters.
 */
public class AdapterActivator {

  /**
   * Start the adapters
   */
  public void start() throws Exception {
    /* touch the configuration manager */
    SAML2CfgServicesManager.getInstance();
  }

  /**
   * Stop the adapters
   */
  public void stop() throws Exception {
    /* un-register services */
    SAML2CfgServicesManager.getInstance().unregisterCfg();
  }
}
