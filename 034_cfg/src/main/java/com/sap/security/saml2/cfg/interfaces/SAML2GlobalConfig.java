package com.sap.security.saml2.cfg.interfaces;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2ExternalCDCReader;
import com.sap.security.saml2.cfg.interfaces.read.SAML2ExternalCDCWriter;
import com.sap.security.saml2.cfg.interfaces.read.SAML2GlobalSettings;

import java.util.Collection;

/**
 * Provides access to the SAML 2.0 configuration (both of the service and identity provider). This is a starting point
 * for accessing SAML2 configuration. The configuration manager lets you view the current configuration and obtain
 * necessary attributes required to perform some operations on providers (e.g. login delegation).
 */
public interface SAML2GlobalConfig {

  /**
   * Obtains the default SAML2 configuration. In this configuration, the global data configuration properties do not
   * depend on the request's environment setup, i.e. they are not hostname sensitive (and thus they can be shared with
   * other SAML2 configurations that change hostname sensitive properties).
   *
   * @return the default {@link SAML2Config}
   */
  SAML2Config getDefaultSAML2Configuration();

  /**
   * Obtains SAML2 configuration according to the given name.
   *
   * @param configName
   *          the name of the SAML2 configuration
   * @return {@link SAML2Config} configuration
   */
  SAML2Config getSAML2Configuration(String configName);

  /**
   * Obtains all defined SAML2 configurations. The client can use this to present the list of available configuration.
   *
   * @return all {@link SAML2Config} elements
   */
  Collection<SAML2Config> getSAML2Configurations();

  /**
   * Obtains names of all defined SAML2 configurations. The client can use this to choose the configuration to be
   * modified before calling {@link #getSAML2Configuration(String)}.
   *
   * @return all {@link SAML2Config} names
   */
  Collection<String> getSAML2ConfigurationNames();

  /**
   * Obtains general SAML 2.0 settings which are configuration independent.
   *
   * @return general SAML 2.0 settings
   */
  SAML2GlobalSettings getGlobalSettings();

  /**
   * Obtains external CDC writer settings, if any.
   * 
   * @return external CDC settings
   */
  SAML2ExternalCDCWriter getExternalCDCWriterSettings();

  /**
   * Obtains external CDC reader settings, if any.
   * 
   * @return external CDC settings
   */
  SAML2ExternalCDCReader getExternalCDCReaderSettings();

  /**
   * Deletes the default SAML2 configuration from the configuration and does not perform any cleanup process.
   *
   * @throws SAML2ConfigurationException
   *           when one happens
   */
  void deleteDefaultSAML2Configuration() throws SAML2ConfigurationException;

  /**
   * Deletes SAML2 configuration from the configuration and does not perform any cleanup process. As each deletion
   * operation, it may fail due to persistency reasons. Default SAML2 configuration cannot be deleted; trying to
   * carelessly delete it will result in exception.
   *
   * @param name
   *          the name of the SAML2 configuration to delete
   * @throws SAML2ConfigurationException
   *           when one happens
   */
  void deleteSAML2Configuration(String name) throws SAML2ConfigurationException;

  /**
   * Deletes the default SAML2 configuration from the configuration and may clean up all related objects. As this
   * operation may fail due to persistency reasons, the caller will be reported detailed description of the deletion
   * problems in the return value.
   *
   * @param deleteOwnKeypairs
   *          true if own (local) provider keypairs (certificates with matching private keys) should be removed from
   *          keystores
   * @param deletePeersCertificatesAndDestinations
   *          true if peers (trusted providers) certificates should be deleted together with destinations, used only if
   *          this configuration contains no other peers with the same certificate
   * @param deleteUnreferencedResources
   *          used only if there are other peers that use the same certificate, if true then certificates from other
   *          peers will be deleted together with certificates in this configuration - in order to make certificate
   *          invalid in other places, all destinations referencing them will be deleted
   * @throws SAML2ConfigurationException
   *           when a technical problem appears
   * @return report object that describes what has been deleted
   */
  SAML2CfgDeletionReport deleteDefaultSAML2Configuration(boolean deleteOwnKeypairs,
      boolean deletePeersCertificatesAndDestinations, boolean deleteUnreferencedResources)
      throws SAML2ConfigurationException;

  /**
   * Deletes SAML2 configuration from the configuration and may clean up all related objects. As this operation may fail
   * due to persistency reasons, the caller will be reported detailed description of the deletion problems in the return
   * value. Default SAML2 configuration cannot be deleted; trying to carelessly delete it will result in exception.
   *
   * @param name
   *          the name of the SAML2 configuration to delete
   * @param deleteOwnKeypairs
   *          true if own (local) provider keypairs (certificates with matching private keys) should be removed from
   *          keystores
   * @param deletePeersCertificatesAndDestinations
   *          true if peers (trusted providers) certificates should be deleted together with destinations, used only if
   *          this configuration contains no other peers with the same certificate
   * @param deleteUnreferencedResources
   *          used only if there are other peers that use the same certificate, if true then certificates from other
   *          peers will be deleted together with certificates in this configuration - in order to make certificate
   *          invalid in other places, all destinations referencing them will be deleted
   * @throws SAML2ConfigurationException
   *           if no configuration found, if default configuration is deleted, or when other technical problem appears
   * @return report object that describes what has been deleted
   */
  SAML2CfgDeletionReport deleteSAML2Configuration(String name, boolean deleteOwnKeypairs,
      boolean deletePeersCertificatesAndDestinations, boolean deleteUnreferencedResources)
      throws SAML2ConfigurationException;

  /**
   * Deletes all SAML2 configurations from the configuration but does not perform any cleanup process. As each deletion
   * operation, it may fail due to persistency reasons. Default SAML2 configuration is not deleted, but it gets its
   * content deleted. All storage properties get default values and all providers get deleted.
   *
   * @throws SAML2ConfigurationException
   */
  void deleteAllSAML2Configurations() throws SAML2ConfigurationException;

  /**
   * Creates new SAML2 configuration.
   *
   * @param name
   *          the name of the SAML2 configuration under which it will be stored; the parameter must not be
   *          {@code null}
   * @return the newly created SAML2 configuration coming with default settings
   * @throws SAML2ConfigurationException
   *           when one happens, e.g. the name parameter is {@code null} or when there's already a SAML 2.0
   *           configuration with such a name
   */
  SAML2Config createNewSAML2Configuration(String name) throws SAML2ConfigurationException;

  /**
   * Requests refresh of the current configuration from the Governance Storage.
   * If updating configuration on a single node, calling this method is unnecessary,
   * because all modification operations using {@link SAML2GlobalConfig} interface
   * already refresh the configuration. When modifying the configuration using
   * other tools, e.g. using SAP NetWeaver Administrator, call this method
   * before calling any other methods from {@link SAML2GlobalConfig} interface.
   *
   * <p>In a cluster with multiple nodes running an application that
   * uses the SAML 2.0 service, call this refresh method on each node after
   * any configuration change so that the configuration information is up-to-date.
   *
   * @throws SAML2ConfigurationException if reading configuration from the
   *                Governance Storage fails
   */
  void refresh() throws SAML2ConfigurationException;

}
