package com.sap.security.api.saml.jaas;

/**
 * Principals providing this interface allows SAML component to attach additional information after
 * the SAML authentication has been performed.
 * 
 * @see SAMLAuthenticationData
 */

public interface ISAMLAuthenticationDataCarrier
{
  /**
   * Returns the SAML authentication data object set by the SAML component.
   * 
   * @return The SAML authentication data object set by the SAML component. null if not set
   */
  SAMLAuthenticationData getSAMLAuthenticationData ();
}
