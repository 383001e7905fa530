package com.sap.security.saml2.cfg.interfaces;

import com.sap.security.saml2.cfg.enums.SAML2MetadataMode;
import com.sap.security.saml2.cfg.enums.SAML2OperationalMode;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.metadata.SAML2EndpointURL;

import java.security.PrivateKey;
import java.security.cert.Certificate;

public interface SAML2LocalProvidersConfig {

  /**
   * Obtains configuration data describing 'this' SAML2 provider as read-only information accessor. If this SAML2
   * provider is enabled to act as both IdP and SP, the instance returned will be a {@link SAML2LocalIdP}; in case it
   * acts independently, the returned instance will be a {@link SAML2LocalIdP} or {@link SAML2LocalSP}, respectively.
   */
  SAML2LocalProvider getLocalProvider();

  /**
   * Obtains configuration data describing 'this' SAML2 identity provider as read-only information accessor.
   *
   * @return data about this SAML2 provider as {@link SAML2LocalIdP}, or {@code null} if this feature is disabled.
   */
  SAML2LocalIdP getLocalIdP();

  /**
   * Obtains configuration data describing 'this' SAML2 service provider as read-only information accessor.
   *
   * @return data about this SAML2 provider as {@link SAML2LocalSP}, or {@code null} if this feature is disabled
   */
  SAML2LocalSP getLocalSP();

  /**
   * Checks if SAML 2.0 functionality is enabled in this configuration.
   *
   * @return true if it is enabled
   */
  boolean isSAML2FunctionalityEnabled();

  /**
   * Checks if the SAML2 SP is enabled in this SAML2 configuration. If true, then this SAML2 configuration may be used
   * in SP mode.
   *
   * @return true if the SAML2 SP is enabled in this configuration
   */
  boolean isServiceProviderEnabled();

  /**
   * Checks if the SAML2 IdP is enabled in this SAML2 configuration. If true, then this SAML2 configuration may be used
   * in IdP mode.
   *
   * @return true if the SAML2 IdP is enabled in this configuration
   */
  boolean isIdentityProviderEnabled();

  /**
   * Obtains the operational mode of this SAML2 provider.
   *
   * @return the operational mode of this SAML2 provider
   */
  SAML2OperationalMode getOperationalMode();

  /**
   * Generates SAML 2.0 metadata using the current properties of this SAML2 configuration.
   *
   * @param rootURL
   *          the root of the entity URL, i.e. {@code http[s]://server:port/subpath}; in case it is a relative URL, then
   *          it is assumed that the root URL injected from the HTTP request will be used instead
   * @param metadataMode
   *          the level of metadata details (for generation purposes, a legacy WebSSO mode will be considered static)
   * @throws SAML2ConfigurationException
   *           if metadata access/generation error occurred
   */
  String obtainMetadata(SAML2EndpointURL rootURL, SAML2MetadataMode metadataMode) throws SAML2ConfigurationException;

  /**
   * Generates SAML 2.0 metadata using the properties of this SAML2 configuration with the signing certificates taken
   * from a trusted store.
   *
   * @param rootURL
   *          the root of the entity URL, i.e. {@code http[s]://server:port/subpath}; in case it is a relative URL, then
   *          it is assumed that the root URL injected from the HTTP request will be used instead
   * @param metadataMode
   *          the level of metadata details (for generation purposes, a legacy WebSSO mode will be considered static)
   * @throws SAML2ConfigurationException
   *           if metadata access/generation error occurred
   */
  String obtainMetadata(SAML2EndpointURL rootURL, String trustStore, String alias, SAML2MetadataMode metadataMode)
      throws SAML2ConfigurationException;

  /**
   * Generates SAML 2.0 metadata using the current properties of this SAML2 configuration.
   *
   * @param rootURL
   *          the root of the entity URL, i.e. {@code http[s]://server:port/subpath}; in case it is a relative URL, then
   *          it is assumed that the root URL injected from the HTTP request will be used instead
   * @param key
   *          a private key for creating the metadata signature and as source for the subject confirmation data
   * @param certificate
   *          an X509 certificate for creating the metadata signature
   * @param metadataMode
   *          the level of metadata details (for generation purposes, a legacy WebSSO mode will be considered static)
   * @throws SAML2ConfigurationException
   *           if metadata access/generation error occurred
   */
  String obtainMetadata(SAML2EndpointURL rootURL, PrivateKey key, Certificate certificate,
      SAML2MetadataMode metadataMode) throws SAML2ConfigurationException;

  /**
   * In case a property is modified from this method, the changes will automatically be persisted to the Governance
   * Storage. Enable or disable SAML 2.0 functionality.
   *
   * @param enable
   *          true to enable SAML 2.0, false otherwise
   */
  void setSAML2FunctionalityEnabled(Boolean enable) throws SAML2ConfigurationException;

  /**
   * In case a property is modified from this method, the changes will automatically be persisted to the Governance
   * Storage. Defines operational mode. Omitting this property causes an exception. Modifications of this property are
   * propagated to all SAML2 configurations that use this property, as it is not SAML2-configuration sensitive.
   *
   * <p>Use BOTH or IdP/SP mode to derive operational mode from the role (IdP/SP):
   * <ul>
   * <li>both IdP and SP roles set to true &rarr; BOTH operational mode
   * <li>IdP role only &rarr; IdP operational mode
   * <li>SP role only &rarr; SP operational mode
   * </ul>
   *
   * <p>{@link IllegalArgumentException} gets thrown when operational mode is set to BOTH or IdP/SP mode, but the role
   * attributes of Local Provider do not match the requirements. Additionally, WebDispatcher port must be set to apply
   * any operational mode, not only to BOTH.
   *
   * @param operationalMode
   *          the desired operational mode of SAML 2.0 functionality configuration
   */
  void setOperationalMode(SAML2OperationalMode operationalMode) throws SAML2ConfigurationException;

}
