package com.sap.security.saml2.cfg.interfaces;

import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;

/**
 * Provides access to the subset of SAML 2.0 configuration which describes an SP.
 */
public interface SAML2SPConfiguration {
  /**
   * Obtains information about this local SP from the read-only (snapshot) perspective.
   */
  SAML2LocalSP getLocalSP();

  /**
   * Provides a trusted IdP identified by name.
   *
   * @param name
   *          the name associated with the SAML 2.0 configuration which describes a trusted IdP
   * @return the {@link SAML2TrustedIdP} or {@code null} if no SAML 2.0 configuration found for the given name
   */
  SAML2TrustedIdP getTrustedIdP(String name);

  /**
   * Provides a trusted IdP identified by ID.
   *
   * @param id
   *          the SHA-256 digest of the trusted IdPs' entity ID
   * @return the {@link SAML2TrustedIdP} or {@code null} if no SAML 2.0 configuration found for the given ID
   */
  SAML2TrustedIdP getTrustedIdP(byte[] id);
}
