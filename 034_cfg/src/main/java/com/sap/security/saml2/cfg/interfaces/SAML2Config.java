package com.sap.security.saml2.cfg.interfaces;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedProvider;
import com.sap.security.saml2.cfg.metadata.SAML2MetadataTrustedProvider;

import java.util.List;

/**
 * One named SAML 2.0 configuration, grouping the local provider, trusted IdPs, trusted SPs and
 * policies. Trusted IdPs and SPs share one name namespace, so a name lookup may return either
 * kind. A lookup by ID expects the SHA-256 digest of the UTF-8 entity ID, not the entity ID string
 * itself. For example, a caller holding only the entity ID must hash it first, or the lookup
 * returns null. createTrustedProviders takes a list of only IdP metadata or only SP metadata,
 * never both, and the caller needs rights for both provider kinds.
 */
public interface SAML2Config {

  /**
   * Obtains all the properties defined for SAML2 named configuration (but not for the providers).
   */
  SAML2LocalProvidersConfig getLocalProvidersConfiguration();

  /**
   * Obtains the trusted provider with a given name. Both SAML2IdP and SAML2SP share the same namespace.
   *
   * @param name
   *          trusted provider name
   * @return {@link SAML2TrustedIdP} or {@link SAML2TrustedSP} instance with a respective name, or {@code null}
   *          if there was no provider defined with such a name; the contents may be sensitive, depending on privileges
   */
  SAML2TrustedProvider getTrustedProvider(final String name);

  /**
   * Obtains the trusted provider with a given entity ID. Trusted identity providers retrieved this way, when updated,
   * will persist changes in the also trusted service providers, and vice versa.
   *
   * @param id
   *          provider ID (SHA-256 digest of the entity ID in a UTF-8 encoding)
   * @return {@link SAML2TrustedIdP} or {@link SAML2TrustedSP} instance with a respective ID, or {@code null}
   *          if there was no provider defined with such an ID; the contents may be sensitive, depending on privileges
   */
  SAML2TrustedProvider getTrustedProviderByID(final byte[] id);

  /**
   * Obtains all the properties defined for trusted identity providers.
   */
  SAML2TrustedIdPsConfig getTrustedIdPsConfiguration();

  /**
   * Obtains all the properties defined for trusted service providers.
   */
  SAML2TrustedSPsConfig getTrustedSPsConfiguration();

  /**
   * Obtains all the properties defined for authorization policies of this SAML 2.0 configuration.
   */
  SAML2PoliciesConfig getPoliciesConfiguration();

  /**
   * Create trusted providers within this SAML2 configuration from SAML2 metadata. The list may contain either
   * {@link SAML2MetadataTrustedIdP} or {@link SAML2MetadataTrustedSP} elements, not both. The user must have rights to
   * create both Trusted IdPs and trusted SPs for this list to work.
   * 
   * @param metadatas
   *          list of either {@code SAML2MetadataTrustedIdP} or {@code SAML2MetadataTrustedSP} instances
   * @throws SAML2ConfigurationException
   */
  void createTrustedProviders(List<SAML2MetadataTrustedProvider> metadatas) throws SAML2ConfigurationException;

  /**
   * Indicates whether this SAML 2.0 configuration is the default one. The default SAML2 configuration is used on the
   * basis of the request data and cannot be removed.
   *
   * @return {@code true} if default SAML2 configuration, {@code false} otherwise
   */
  boolean isDefaultSAML2Config();

  /**
   * Returns SAML2 configuration name.
   *
   * @return the name of configuration
   */
  String getName();

}
