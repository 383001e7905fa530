package com.sap.security.saml2.cfg.interfaces;

import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;

/**
 * Provides access to the subset of SAML 2.0 configuration which describes an IdP.
 */
public interface SAML2IdPConfiguration {
  /**
   * Obtains information about this local IdP from the read-only (snapshot) perspective.
   */
  SAML2LocalIdP getLocalIdP();

  /**
   * Provides a trusted SP identified by name.
   *
   * @param name
   *          the name associated with the SAML 2.0 configuration which describes a trusted SP
   * @return the {@link SAML2TrustedSP} or {@code null} if no SAML 2.0 configuration found for the given name
   */
  SAML2TrustedSP getTrustedSP(String name);

  /**
   * Provides a trusted SP identified by ID.
   *
   * @param id
   *          the SHA-256 digest of the trusted SPs entity ID
   * @return the {@link SAML2TrustedSP} or {@code null} if no SAML 2.0 configuration found for the given ID
   */
  SAML2TrustedSP getTrustedSP(byte[] id);
}
