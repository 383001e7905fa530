package com.sap.security.saml2.cfg.interfaces;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.exceptions.SAML2ProviderAlreadyExistsException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableTrustedSP;
import com.sap.security.saml2.cfg.metadata.SAML2MetadataTrustedSP;

import java.util.Collection;

public interface SAML2TrustedSPsConfig {

  /**
   * Obtains all SAML2 trusted service providers.
   *
   * @return all known SAML2 trusted SPs
   */
  Collection<SAML2TrustedSP> getAllTrustedSPs();

  /**
   * Obtains names of all SAML2 trusted service providers.
   *
   * @return names of SAML2 sub-nodes describing trusted SPs
   */
  Collection<String> getAllTrustedSPNames();

  /**
   * Obtains the specific SAML2 trusted service provider configuration.
   *
   * @param name
   *          symbolic name under which the trusted SP is identified by a specific SAML 2.0 configuration
   * @return the {@link SAML2TrustedSP} or {@code null} if the name was unknown
   */
  SAML2TrustedSP getTrustedSP(String name);

  /**
   * Obtains the specific SAML 2.0 service provider configuration by its ID (SHA-256 digest of the entity ID).
   *
   * @param id
   *          the ID of the trusted SP - the SHA-256 digest of the entity ID
   * @return the {@link SAML2TrustedSP} or {@code null} if the ID was unknown
   */
  SAML2TrustedSP getTrustedSPByID(byte[] id);

  /**
   * In case a property is modified from this method, the changes will automatically be persisted to the Governance
   * Storage. Creates a new SAML 2.0 service provider definition based on given properties of trusted service provider
   * node in governance storage.
   *
   * @param name
   *          symbolic name of this service provider sub-node (any non-empty alphanumerical string is allowed)
   * @return modifiable trusted SP instance to create the new SAML 2.0 trusted service provider
   * @throws SAML2ProviderAlreadyExistsException
   *    if configuration with such a name exists already
   * @throws SAML2ConfigurationException
   *    in all other situations which cause the operation to fail
   */
  SAML2ModifiableTrustedSP createTrustedSP(String name) throws SAML2ProviderAlreadyExistsException,
          SAML2ConfigurationException;

  /**
   * In case a property is modified from this method, the changes will automatically be persisted to the Governance
   * Storage. Creates a new SAML 2.0 service provider definition based on given properties of trusted service provider
   * node in governance storage.
   * 
   * <p>
   * {@code SAML2ProviderAlreadyExistsException} is thrown when entity ID given along the metadata matches one of the
   * existing trusted Service Providers. In such case, the wanted service provider is considered as duplicate. This
   * method will not allow to create a duplicate service provider. Use
   * {@link SAML2TrustedSPsConfig#createTrustedSP(SAML2MetadataTrustedSP, boolean, boolean)} with flag
   * {@code replaceExisting} set to {@code true} instead.
   *
   * @param metadataRecord
   *          object describing new SAML 2.0 trusted service provider
   * @throws SAML2ProviderAlreadyExistsException
   *          if configuration with such a name exists already
   * @throws SAML2ConfigurationException
   *    in case there occurred an error during retrieving from governance storage
   */
  void createTrustedSP(SAML2MetadataTrustedSP metadataRecord) throws SAML2ProviderAlreadyExistsException,
          SAML2ConfigurationException;

  /**
   * In case a property is modified from this method, the changes will automatically be persisted to the Governance
   * Storage. Creates a new SAML2 service provider definition based on given properties of trusted SP node in governance
   * storage.
   * <ul>
   * <li>
   * <strong>replaceExisting</strong>
   * <br>
   * entity ID given along the metadata is used also to search duplicate providers. If an existing provider has the same
   * entity ID, it is either replaced or an exception is thrown according to this flag.
   * <li>
   * <strong>validate</strong>
   * <br>
   * large metadata may be unparsable, if caller is sure that the metadata document is valid then it is possible to
   * disable validation while parsing during creation of trusted provider from metadata document.
   * </ul>
   *
   * @param metadataRecord
   *          object describing new SAML 2.0 trusted service provider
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
  void createTrustedSP(SAML2MetadataTrustedSP metadataRecord, boolean replaceExisting, boolean validate) throws SAML2ProviderAlreadyExistsException,
      SAML2ConfigurationException;

  /**
   * In case a property is modified from this method, the changes will automatically be persisted to the Governance
   * Storage. Deletes a specific SAML2 service provider node from a given SAML 2.0 configuration (given sub-node must
   * have been found before using this method).
   *
   * @param name
   *          symbolic name of the Trusted SP under which it is known in a specific SAML 2.0 configuration
   * @throws SAML2ConfigurationException
   *      in case a general deletion error occurs
   */
  void deleteTrustedSP(String name) throws SAML2ConfigurationException;

  /**
   * In case a property is modified from this method, the changes will automatically be persisted to the Governance
   * Storage. Deletes a specific SAML2 service provider node from a given SAML 2.0 configuration (given sub-node must
   * have been found before using this method).
   *
   * Detailed report is returned and flags indicate cleanup behaviors.
   * 
   * @param name
   *          symbolic name of the Trusted SP under which it is known in a specific SAML 2.0 configuration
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
  SAML2CfgDeletionReport deleteTrustedSP(String name,
      boolean deleteTrustedProvidersCertificatesAndDestinations, boolean deleteUnreferencedResources)
      throws SAML2ConfigurationException;

}
