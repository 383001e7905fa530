package com.sap.security.saml2.cfg.ljsadapters;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.services.SAML2CfgSecurityChecker;

/**
 * The Class {@code SAML2CfgSecurityCheckerLJSAdapter} provides the configuration interface security checks for LJS
 * implementation
 */
public class SAML2CfgSecurityCheckerLJSAdapter implements SAML2CfgSecurityChecker {

  /*
   * (non-Javadoc)
   * 
   * @see com.sap.security.saml2.cfg.interfaces.services.SAML2CfgSecurityChecker#checkReadPermission()
   */
  public void checkReadPermission() throws SAML2ConfigurationException {
    // $JL-EXC$
    // nothing to do
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.sap.security.saml2.cfg.interfaces.services.SAML2CfgSecurityChecker#checkWritePermission()
   */

  public void checkWritePermission() throws SAML2ConfigurationException {
    // $JL-EXC$
    // nothing to do
  }
}
