/*
 * Records which keystore entries and destinations could not be deleted, each keyed by name with
 * the failure message, and derives an overall status from them. The package-private add methods
 * are filled by the delete helpers in SAML2CfgInternalUtils, and callers then read the result
 * through the public getters. Reporting the same name twice keeps only the last reason.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.enums.SAML2CfgDeletionStatus;
import com.sap.security.saml2.cfg.interfaces.SAML2CfgDeletionReport;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SAML2CfgDeletionReportImpl implements SAML2CfgDeletionReport {

  private Map<String, String> notDeletedKeypairs = new HashMap<>();
  private Map<String, String> notDeletedCertificates = new HashMap<>();
  private Map<String, String> notDeletedDestinations = new HashMap<>();

  @Override
  public SAML2CfgDeletionStatus getDeletionStatus() {
    // SUCCESS requires all three maps to be empty. For example, if one certificate deletion failed
    // and everything else succeeded, the certificate map has one entry and the partial status is
    // returned.
    if (notDeletedKeypairs.size() <= 0 && notDeletedCertificates.size() <= 0 && notDeletedDestinations.size() <= 0) {
      return SAML2CfgDeletionStatus.SUCCESS;
    }
    return SAML2CfgDeletionStatus.PARTIAL_KEYSTORE_ENTRIES_AND_OR_DESTINATIONS_DELETION;
  }

  @Override
  public Map<String, String> getNotDeletedLocalProviderKeypairs() {
    // The read-only view wraps the live map, so failures added after this call still show through
    // it.
    return Collections.unmodifiableMap(notDeletedKeypairs);
  }

  @Override
  public Map<String, String> getNotDeletedTrustedProvidersCertificates() {
    return Collections.unmodifiableMap(notDeletedCertificates);
  }

  @Override
  public Map<String, String> getNotDeletedTrustedProvidersDestinations() {
    return Collections.unmodifiableMap(notDeletedDestinations);
  }

  @Override
  public Map<String, String> getNotDeletedCertificates() {
    // Returns the same map that addNotDeletedTrustedProviderCertificate fills, without the
    // read-only wrapper that getNotDeletedTrustedProvidersCertificates applies.
    return notDeletedCertificates;
  }

  @Override
  public Map<String, String> getNotDeletedDestinations() {
    // Like getNotDeletedCertificates, this returns the destination map itself rather than a
    // read-only view.
    return notDeletedDestinations;
  }

  /**
   * The put replaces any earlier reason for the same name. A null message, as from an exception
   * without one, is stored as is.
   */
  void addNotDeletedLocalProviderKeypair(String notDeletedKeypairName, String reasonMessage) {
    this.notDeletedKeypairs.put(notDeletedKeypairName, reasonMessage);
  }

  void addNotDeletedTrustedProviderCertificate(String notDeletedCertificateName, String reasonMessage) {
    this.notDeletedCertificates.put(notDeletedCertificateName, reasonMessage);
  }

  void addNotDeletedTrustedProviderDestination(String notDeletedDestinationName, String reasonMessage) {
    this.notDeletedDestinations.put(notDeletedDestinationName, reasonMessage);
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    // The status is computed from the same maps printed below, so the text stays consistent with
    // the listed entries.
    builder.append("Deletion report status: ").append(getDeletionStatus());
    builder.append("\nNot deleted local provider' keypairs: ").append(notDeletedKeypairs);
    builder.append("\nNot deleted trusted providers' certificates: ").append(notDeletedCertificates);
    builder.append("\nNot deleted trusted providers' destinations: ").append(notDeletedDestinations);
    return builder.toString();
  }

}
