package com.sap.security.saml2.cfg.interfaces;

import com.sap.security.saml2.cfg.enums.SAML2CfgDeletionStatus;

import java.util.Map;

/**
 * This interface represents a report about the cleanup of a SAML2 configuration. After some methods
 * that trigger cleanup process, e.g. {@link SAML2TrustedIdPsConfig#deleteTrustedIdP(String, boolean, boolean)}, this
 * object becomes available, so you can check what has been cleaned up and what has not.
 */
public interface SAML2CfgDeletionReport {

  /**
   * Returns the status of the deletion process. The method is supposed to return {@link SAML2CfgDeletionStatus#DONE}
   * in case all request has been fulfilled successfully. {@link SAML2CfgDeletionStatus#DONE_WITH_ERRORS} means that
   * some deletions have failed - call the 'not deleted' methods to get the details. {@link SAML2CfgDeletionStatus#ERROR}
   * means something went wrong with reporting, yet may have been some changes successfully applied.
   * {@link SAML2CfgDeletionStatus#NONE} means nothing has happened, maybe no request has been received.
   * 
   * @return the deletion status
   */
  public SAML2CfgDeletionStatus getDeletionStatus();

  /**
   * Returns the not deleted KeyStore entries for the local provider. The map has an entry for each failed deletion. The
   * key is the name of the storage holding the entry and the value is the alias of the failed entry.
   * 
   * @return map of failed entries
   */
  public Map<String, String> getNotDeletedLocalProviderKeypairs();

  /**
   * Returns the not deleted KeyStore entries containing public keys (certificates) for the trusted providers. The map
   * has an entry for each failed deletion. The key is the name of the provider owning the entry and the value is the
   * alias of the failed entry.
   * 
   * @return map of failed entries
   */
  public Map<String, String> getNotDeletedTrustedProvidersCertificates();

  /**
   * Returns the not deleted KeyStore entries containing passwords of HTTP destinations for the trusted providers. The
   * map has an entry for each failed deletion. The key is the name of the provider owning the password and the value is
   * the alias of the failed entry.
   * 
   * @return map of failed entries
   */
  public Map<String, String> getNotDeletedTrustedProvidersDestinations();

  /**
   * Returns the not deleted KeyStore entries containing public keys (certificates). The map has an entry for each
   * failed deletion. The key is the name of the storage holding the entry and the value is the alias of the failed
   * entry.
   * 
   * @return map of failed entries
   */
  public Map<String, String> getNotDeletedCertificates();

  /**
   * Returns the not deleted KeyStore entries containing passwords of HTTP destinations. The map has an entry for each
   * failed deletion. The key is the name of the storage holding the password and the value is the alias of the failed
   * entry.
   * 
   * @return map of failed entries
   */
  public Map<String, String> getNotDeletedDestinations();
}
