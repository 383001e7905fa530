/*
 * Static entry points to SAML2 configuration. The global configuration comes from the shared
 * instance that SAML2GlobalConfigImpl.getInstance returns. Each service provider call builds a new
 * object, either the default one or one with the given name.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;
import com.sap.security.saml2.cfg.interfaces.SAML2SPConfiguration;

public class SAML2CfgFactory {

  public static SAML2GlobalConfig getSAML2GlobalConfig() throws SAML2ConfigurationException {
    return SAML2GlobalConfigImpl.getInstance();
  }

  public static SAML2SPConfiguration getDefaultSAML2SPConfiguration() throws SAML2ConfigurationException {
    return new SAML2SPConfigurationImpl();
  }

  public static SAML2SPConfiguration getAdditionalSAML2SPConfiguration(String name) throws SAML2ConfigurationException {
    return new SAML2SPConfigurationImpl(name);
  }

}
