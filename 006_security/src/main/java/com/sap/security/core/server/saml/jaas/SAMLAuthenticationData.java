/*
 * Holds the results of a SAML login by passing the authentication instant and six string values
 * unchanged to the API superclass, adding nothing of its own.
 */
package com.sap.security.core.server.saml.jaas;

import java.util.Date;

/**
 * A container class for data returned by a SAML related login module
 * preserving authentication data. 
 * <p> 
 *
 */
public class SAMLAuthenticationData 
          extends com.sap.security.api.saml.jaas.SAMLAuthenticationData {

  /**
   * Fixed so serialized instances stay readable; changing it makes deserialization of already
   * written objects fail.
   */
  private static final long serialVersionUID = -6655261384220814909L;

  public SAMLAuthenticationData (Date authenticationInstant,
	                              String authenticationMethod, 
	                              String issuer,
	                              String nameIdentifier,
	                              String nameFormat,
	                              String nameQualifier,
                                String partnerKey) {

    // Six arguments are Strings, so a swapped order still compiles; keep it matching the
    // superclass parameters.
    super(authenticationInstant,
          authenticationMethod,
          issuer,
          nameIdentifier,
          nameFormat,
          nameQualifier,
          partnerKey);
  
  }
}
