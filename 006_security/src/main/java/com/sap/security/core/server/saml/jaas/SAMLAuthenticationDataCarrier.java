package com.sap.security.core.server.saml.jaas;

import com.sap.security.api.saml.jaas.ISAMLAuthenticationDataCarrier;

/**
 * An authentication data carrier which carries a SAML authentication data
 * object for preserving data generated during login for later processing by
 * different modules. 
 */

public interface SAMLAuthenticationDataCarrier
       extends ISAMLAuthenticationDataCarrier {

  /**
   * Returns the SAML authentication data for this principal.
   * 
   * @return the SAML authentication data for this principal.
   */
  public SAMLAuthenticationData getSAMLAuthenticationData();
}
