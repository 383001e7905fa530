/*
 * Collects the keypair, certificate and destination names that providers reference, then deletes
 * those entries one by one. Failures are caught rather than thrown and recorded in a
 * SAML2CfgDeletionReportImpl passed in by the caller. Each delete method returns that same report,
 * so one report can be threaded through several calls to gather every failure. Keystore entries
 * are removed through SAML2KeystoreWrapper within a given keystore view, while destinations go
 * through DestinationUtil.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.interfaces.SAML2CfgDeletionReport;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedProvider;
import com.sap.security.saml2.cfg.util.CfgUtils;
import com.sap.security.saml2.cfg.util.DestinationUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SAML2CfgInternalUtils {

  private static final Logger logger = LoggerFactory.getLogger(SAML2CfgInternalUtils.class);

  /**
   * Names are gathered into a set, so endpoints sharing a destination yield one entry. Names
   * rejected by CfgUtils.isEmpty are skipped.
   */
  static Set<String> getUsedDestinations(final SAML2TrustedProvider trustedProvider) {
    final Set<String> result = new HashSet<>();
    final Collection<SAML2Endpoint> endpoints = trustedProvider.getAllEndpoints();
    for (final SAML2Endpoint endpoint : endpoints) {
      final String destinationName = endpoint.getDestinationName();
      if (!CfgUtils.isEmpty(destinationName)) {
        result.add(destinationName);
      }
    }
    return result;
  }
  
  static Set<String> getUsedKeypairs(final SAML2LocalProvider localProvider) {
    // The capacity matches the two possible names. If signing and encryption use the same keypair,
    // the set holds just one name.
    final Set<String> result = new HashSet<>(2);
    String keypairName = localProvider.getSigningKeyPairName();
    if (!CfgUtils.isEmpty(keypairName)) {
      result.add(keypairName);
    }
    keypairName = localProvider.getEncryptionKeyPairName();
    if (!CfgUtils.isEmpty(keypairName)) {
      result.add(keypairName);
    }
    return result;
  }
  
  static Set<String> getUsedCertificates(final SAML2TrustedProvider trustedProvider) {
    // Holds at most three names: primary signing, secondary signing and encryption. Duplicates
    // collapse into one entry.
    final Set<String> result = new HashSet<>(3);
    String certificateName = trustedProvider.getSigningCertificateName();
    if (!CfgUtils.isEmpty(certificateName)) {
      result.add(certificateName);
    }
    certificateName = trustedProvider.getSecondarySigningCertificateName();
    if (!CfgUtils.isEmpty(certificateName)) {
      result.add(certificateName);
    }
    certificateName = trustedProvider.getEncryptionCertificateName();
    if (!CfgUtils.isEmpty(certificateName)) {
      result.add(certificateName);
    }
    return result;
  }
  
  /**
   * A null collection deletes nothing and returns the report unchanged. Otherwise each name is
   * attempted in turn within the same keystore view.
   */
  static SAML2CfgDeletionReport deleteKeypairs(final String keystoreView, final Collection<String> keypairs, final SAML2CfgDeletionReportImpl report) {
    if (keypairs != null) {
      if (logger.isDebugEnabled()) {
        logger.debug("Triggered deletion of keypairs with names: {} from keystore view: {}", keypairs, keystoreView);
      }
      for (final String keypairName : keypairs) {
        // The try sits inside the loop so that one failing entry does not stop deletion of the
        // rest. The failing name goes into the keypair section of the report.
        try {
          SAML2KeystoreWrapper.getInstance().deleteKeystoreEntry(keystoreView, keypairName);
        } catch (Exception e) {
          if (logger.isWarnEnabled()) {
            logger.warn("Could not delete keypair with name: {} from keystore view: {}", keypairName, keystoreView, e);
          }
          report.addNotDeletedLocalProviderKeypair(keypairName, e.getMessage());
        }
      }
    }
    return report;
  }
  
  /**
   * Works the same way as deleteKeypairs, but failures are recorded in the certificate section of
   * the report.
   */
  static SAML2CfgDeletionReport deleteCertificates(final String keystoreView, final Collection<String> certificates, final SAML2CfgDeletionReportImpl report) {
    if (certificates != null) {
      if (logger.isDebugEnabled()) {
        logger.debug("Triggered deletion of certificates with names: {} from keystore view: {}", certificates, keystoreView);
      }
      for (final String certificateName : certificates) {
        try {
          SAML2KeystoreWrapper.getInstance().deleteKeystoreEntry(keystoreView, certificateName);
        } catch (Exception e) {
          if (logger.isWarnEnabled()) {
            logger.warn("Could not delete certificate with name: {} from keystore view: {}", certificateName, keystoreView, e);
          }
          report.addNotDeletedTrustedProviderCertificate(certificateName, e.getMessage());
        }
      }
    }
    return report;
  }
  
  /**
   * Destinations are not tied to a keystore view, so only the names are needed. A null collection
   * leaves the report untouched.
   */
  static SAML2CfgDeletionReport deleteDestinations(final Collection<String> destinations, final SAML2CfgDeletionReportImpl report) {
    if (destinations != null) {
      if (logger.isDebugEnabled()) {
        logger.debug("Triggered deletion of destinations with names: {}", destinations);
      }
      for (final String destinationName : destinations) {
        // Each destination is deleted independently. On any exception the name and message are
        // added to the report and the loop continues.
        try {
          DestinationUtil.deleteDestination(destinationName);
        } catch (Exception e) {
          if (logger.isWarnEnabled()) {
            logger.warn("Could not delete destination with name: {}", destinationName, e);
          }
          report.addNotDeletedTrustedProviderDestination(destinationName, e.getMessage());
        }
      }
    }
    return report;
  }
  
}
