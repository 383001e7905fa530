package com.sap.security.saml2.cfg.interfaces;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.exceptions.SAML2ProviderAlreadyExistsException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableTrustedIdP;
import com.sap.security.saml2.cfg.metadata.SAML2MetadataTrustedIdP;

import java.util.Collection;

public interface SAML2TrustedIdPsConfig {

  /**
   * Obtains all SAML2 trusted identity providers.
   *
   * @return all known SAML2 trusted IdPs
   */
  Collection<SAML2TrustedIdP> getAllTrustedIdPs();

  /**
   * Obtains names of all SAML2 trusted identity providers.
   *
   * @return names of SAML2 sub-nodes describing trusted IdPs
   */
  Collection<String> getAllTrustedIdPNames();

  /**
   * Obtains the specific SAML2 trusted identity provider configuration.
   *
   * @param name
   *          symbolic name under which the trusted IdP is identified by a specific SAML 2.0 configuration
   * @return the {@link SAML2TrustedIdP} or {@code null} if the name was unknown
   */
  SAML2TrustedIdP getTrustedIdP(String name);

  /**
   * Obtains the specific SAML 2.0 identity provider configuration by its ID (SHA-256 digest of the entity ID).
   *
   * @param id
   *          the ID of the trusted IdP - the SHA-256 digest of the entity ID
   * @return the {@link SAML2TrustedIdP} or {@code null} if the ID was unknown
   */
  SAML2TrustedIdP getTrustedIdPByID(byte[] id);

  /**
   * Obtains default trusted identity provider configuration.
   *
   * @return the trusted IdP to be used by default
   */
  SAML2TrustedIdP getDefaultTrustedIdP();

  /**
   * Obtains the name (symbolic name identifying a Trusted IdP sub-node) of the Default Trusted IdP.
   *
   * @return name of the trusted identity provider to use by default
   */
  String getDefaultTrustedIdPName();

  /**
   * In case a property is modified from this method, the changes will automatically be persisted to the Governance
   * Storage. Defines a trusted identity provider (IdP) to be used by default. Modifications of this property are
   * propagated to all SAML 2.0 configurations that use this property, as it is not SAML2-configuration sensitive.
   *
   * @param defaultIdPName
   *          a valid name of an existing trusted IdP or {@code null} to disable the default IdP functionality
   */
  void setDefaultTrustedIdPName(String defaultIdPName) throws SAML2ConfigurationException;

  /**
   * Creates a new SAML 2.0 identity provider definition based on given properties of trusted identity provider node in
   * governance storage. For other properties, default values will be used.
   *
   * @param name
   *          symbolic name of this identity provider sub-node (any non-empty alphanumerical string is allowed)
   * @return modifiable trusted IdP instance to create the new SAML 2.0 trusted identity provider
   * @throws SAML2ProviderAlreadyExistsException
   *    if configuration with such a name exists already
   * @throws SAML2ConfigurationException
   *    in all other situations which cause the operation to fail
   */
  SAML2ModifiableTrustedIdP createTrustedIdP(String name) throws SAML2ProviderAlreadyExistsException,
                  SAML2ConfigurationException;

  /**
   * In case a property is modified from this method, the changes will automatically be persisted to the Governance
   * Storage. Creates a new SAML 2.0 identity provider definition based on given properties of trusted identity provider
   * node in governance storage.
   * 
   * <p>
   * {@code SAML2ProviderAlreadyExistsException} is thrown when entity ID given along the metadata matches one of the
   * existing trusted Identity Providers. In such case, the wanted identity provider is considered as duplicate. This
   * method will not allow to create a duplicate identity provider. Use
   * {@link SAML2TrustedIdPsConfig#createTrustedIdP(SAML2MetadataTrustedIdP, boolean, boolean)} with flag
   * {@code replaceExisting} set to {@code true} instead.
   *
   * @param metadataRecord
   *          object describing new SAML 2.0 trusted identity provider
   * @throws SAML2ProviderAlreadyExistsException
   *          if configuration with such a name exists already
   * @throws SAML2ConfigurationException
   *    in case there occurred an error during retrieving from governance storage
   */
  void createTrustedIdP(SAML2MetadataTrustedIdP metadataRecord) throws SAML2ProviderAlreadyExistsException,
                  SAML2ConfigurationException;

  /**
   * In case a property is modified from this method, the changes will automatically be persisted to the Governance
   * Storage. Creates a new SAML2 identity provider definition based on given properties of trusted IdP node in
   * governance storage.
   * <ul>
   * <li> <strong>replaceExisting</strong>
   * <br>entity ID given along the metadata is used also to search duplicate providers. If an existing provider has the
   * same entity ID, it is either replaced or an exception is thrown according to this flag.
   * <li> <strong>validate</strong>
   * <br>large metadata may be unparsable, if caller is sure that the metadata document is valid then it is possible to
   * disable validation while parsing during creation of trusted provider from metadata document.
   * </ul>
   *
   * @param metadataRecord
   *          object describing new SAML 2.0 trusted identity provider
   * @param replaceExisting
   *          if true and provider with entity id from metadata exists already, then it is replaced, otherwise exception
   *          is thrown
   * @param validate
   *          validate metadata before creating provider
   * @throws SAML2ProviderAlreadyExistsException
   *          if configuration with such a name exists already
   * @throws SAML2ConfigurationException
   *    in case there occurred an error during retrieving from governance storage
   */
  void createTrustedIdP(SAML2MetadataTrustedIdP metadataRecord, boolean replaceExisting, boolean validate)
      throws SAML2ProviderAlreadyExistsException,
      SAML2ConfigurationException;

  /**
   * In case a property is modified from this method, the changes will automatically be persisted to the Governance
   * Storage. Deletes a specific SAML2 identity provider node from a given SAML 2.0 configuration (given sub-node must
   * have been found before using this method).
   *
   * @param name
   *          symbolic name of the Trusted IdP under which it is known in a specific SAML 2.0 configuration
   * @throws SAML2ConfigurationException
   *      in case a general deletion error occurs
   */
  void deleteTrustedIdP(String name) throws SAML2ConfigurationException;

  /**
   * In case a property is modified from this method, the changes will automatically be persisted to the Governance
   * Storage. Deletes a specific SAML2 identity provider node from a given SAML 2.0 configuration (given sub-node must
   * have been found before using this method).
   *
   * Detailed report is returned and flags indicate cleanup behaviors.
   * 
   * @param name
   *          symbolic name of the Trusted IdP under which it is known in a specific SAML 2.0 configuration
   * @param deleteTrustedProvidersCertificatesAndDestinations
   *          true if peers (trusted providers) certificates should be deleted together with destinations, used only if
   *          this configuration contains no other peers with the same certificate
   * @param deleteUnreferencedResources
   *          used only if there are other peers that use the same certificate, if true then certificates from other
   *          peers will be deleted together with certificates in this configuration - in order to make certificate
   *          invalid in other places, all destinations referencing them will be deleted
   * @throws SAML2ConfigurationException
   *      in case a general deletion error occurs
   * @return report object that describes what has been deleted
   */
  SAML2CfgDeletionReport deleteTrustedIdP(String name,
      boolean deleteTrustedProvidersCertificatesAndDestinations, boolean deleteUnreferencedResources)
      throws SAML2ConfigurationException;
}
