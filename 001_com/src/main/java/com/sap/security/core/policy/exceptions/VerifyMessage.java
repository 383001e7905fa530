/*
 * Defines the policy-verification message catalogue as constants on an IDMessage subclass. Each
 * constant pairs a four-digit code with an English template whose {n} placeholders are filled from
 * arguments. The codes are grouped by the hundreds digit: 01xx key lookup for xenc:EncryptedKey,
 * 02xx XML signature checks, 03xx decryption, 05xx Username tokens, 06xx certificate
 * authentication, 07xx timestamps and 08xx the wsse:Security header. A VerifyMessage instance
 * binds one of these constants to its argument array and hands both to IDMessage together with
 * this class's bundle name and prefixes.
 */
package com.sap.security.core.policy.exceptions;

import com.sap.security.core.server.util0.IDMessage;

public class VerifyMessage extends IDMessage
{
  /**
   * Holds the fully qualified name of this class,
   * "com.sap.security.core.policy.exceptions.VerifyMessage", taken from the loaded Class rather
   * than typed as a plain literal. Static fields initialise in textual order, so BUNDLE is set
   * before any message constant below is built.
   */
  public static final String BUNDLE = loadClass("com.sap.security.core.policy.exceptions.VerifyMessage").getName();
  /**
   * The constructor passes the literal "_policy" rather than reading this field or
   * PREFIX_IN_OUTPUT. Changing either value alone therefore leaves constructed messages
   * unaffected.
   */
  public static final String PREFIX_IN_BUNDLE = "_policy";
  public static final String PREFIX_IN_OUTPUT = "_policy";
  /**
   * The number after Msg matches the number of placeholders the constant's text uses, so Msg0
   * texts take no arguments. Each constructor also receives this class, looked up again through
   * loadClass.
   */
  public static final Msg0 ID0710_TO_MANY_TIMESTAMP_ERROR = new Msg0("0710", "To many timestamps. Only one timestamp element expected.", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg0 ID0720_NO_TIMESTAMP_ERROR = new Msg0("0720", "No timestamp element was found.", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  /**
   * Codes 0100 to 0160 cover finding the key for an xenc:EncryptedKey, following KeyInfo to
   * SecurityTokenReference to KeyIdentifier and then to a private key.
   */
  public static final Msg0 ID0110_XENC_NO_SECURITYTOKEN_REFERENCE = new Msg0("0110", "No SecurityTokenReference was found in the <xenc:EncryptedKey>/<KeyInfo> element.", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg0 ID0500_USERNAME_NO_TOKEN_FOUND = new Msg0("0500", "No Username token for authentication was found.", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  /**
   * Argument {0} is the authenticated user and {1} is the signer certificate.
   */
  public static final Msg2 ID0610_CERTIFICATE_AUTHENTICATION_SUCCEEDED = new Msg2("0610", "Authentication for user {0} succeeded using a XML Signature (certificate: {1}).", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  /**
   * The three arguments are the KeyIdentifier's type, its encoding and its X.509
   * SubjectKeyIdentifier, in that order.
   */
  public static final Msg3 ID0150_XENC_NO_PRIVATE_KEY = new Msg3("0150", "No corresponsing private key could be found for KeyIdentifier (type {0}, encoding {1}, X.509 SubjectKeyIdentifier {2}).", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg1 ID0270_DSIG_NO_SECURITY_TOKEN_REFERENCE = new Msg1("0270", "No wsse:SecurityTokenReference could be located in ds:KeyInfo element {0}.", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  /**
   * Codes 0200 to 0270 report signature validation, trust checks on the signer certificate and
   * KeyInfo resolution. In 0240 to 0245, the trust and match results come in pairs of IssuerDN and
   * SubjectDN arguments.
   */
  public static final Msg2 ID0200_DSIG_VALIDATE_ERROR = new Msg2("0200", "Error while valdiating the digital signature. The error was {0} {1}.", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg2 ID0241_DSIG_CERT_NOT_TRUSTED_INFO = new Msg2("0241", "Certificate (IssuerDN {0}, SubjectDN {1}) is not trusted by this SecurityToken assertion.", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg3 ID0760_TIMESTAMP_CHECK_SUCCESSFULL = new Msg3("0760", "Successfully verified the timestamp (time sent:{0} processed at:{1} maximum age: {2} seconds).", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg2 ID0580_USERNAME_NO_PASSWORD = new Msg2("0580", "No password was provided for wsse:Username token of type {0}, user {1}.", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  /**
   * Argument {0} names the part the policy required to be signed and {1} its transformations.
   * Arguments {2} and {3} are counts of valid signatures and of accepted signer certificates.
   */
  public static final Msg4 ID0230_DSIG_PART_NOT_SIGNED_ERROR = new Msg4("0230", "The part {0} was required to be signed by the policy with the transformations {1}, but the signature was not accepted. (Info: number of valid signatures: {2}, number of accepted signer certificates: {3}.).", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg2 ID0730_TIMESTAMP_SENDER_EXPIRATION_REACHED = new Msg2("0730", "The message expiration date specified by the message sender has passed. The sender expiration was: {0}, the server time is {1}.", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg2 ID0160_XENC_NO_SYMMETRIC_ENCRYPTION_ALGORITHM_FOUND = new Msg2("0160", "No symmetric encryption algorithm was found. Probably an xenc:EncryptedKey references an unresolvable xenc:EncryptedData reference. xenc:EncryptedData element {0} SOAP document {1}", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  /**
   * Codes 0500 to 0580 cover wsse:Username authentication, including checks on the wsu:Created
   * time. The tolerance {2} is given in seconds.
   */
  public static final Msg3 ID0570_USERNAME_CLOCK_SKEW_ERROR = new Msg3("0570", "There is a clock skew between the sender and the receiver for the element wsse:Username/wsu:Created (time sent:{0} time received {1}, tolerance {2} seconds).", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  /**
   * The arguments are the sent time, the processing time and the maximum age in seconds, the same
   * order as 0760 and 0740.
   */
  public static final Msg3 ID0750_TIMESTAMP_EXPIRED_ERROR = new Msg3("0750", "The timestamp expired (time sent:{0} processed at:{1} maximum age: {2} seconds).", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  /**
   * Argument {0} is the number of signer certificates found in the message and {1} lists them.
   */
  public static final Msg2 ID0620_CERTIFICATE_AUTHENTICATION_TO_MANY_CERTIFICATES = new Msg2("0620", "Authentication using client certificates is only supported for 1 signer certificate. In this message {0} signer certificates were supplied ({1}).", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg2 ID0700_TIMESTAMP_PROCESSING_ERROR = new Msg2("0700", "An error occurred during processing the timestamp. The error was: {0} {1}.", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg2 ID0540_USERNAME_AUTHENTICATION_FAILED = new Msg2("0540", "Authentication using a wsse:Username token failed. The error was {0} {1}.", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg2 ID0244_DSIG_CERT_TRUSTED_INFO = new Msg2("0244", "The certificate is trusted (IssuerDN {0}, SubjectDN {1}).", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg2 ID0300_XENC_DECRYPT_ERROR = new Msg2("0300", "Error decrypting references {0} using key for certificate {1}. ", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg3 ID0740_TIMESTAMP_CLOCK_SKEW_ERROR = new Msg3("0740", "There is a clock skew between the sender and the receiver (time sent:{0} time received {1}, tolerance {2} seconds).", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg1 ID0800_SECURITY_HEADER_ERROR = new Msg1("0800", "Error parsing wsse:Security header (Error was {0}).", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg2 ID0510_USERNAME_UNSUPPORTED_TYPE = new Msg2("0510", "The password type {0} is not supported (username {1}).", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg1 ID0260_DSIG_NO_KEY_INFO = new Msg1("0260", "No ds:KeyInfo could be located in ds:Signature {0}.", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg0 ID0140_XENC_NO_SECURITYTOKEN = new Msg0("0140", "No wsse:SecurityToken was found in the policy.", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg2 ID0310_XENC_DECRYPT_ERROR = new Msg2("0310", "Error decrypting symmetric key using key for certificate {0}. Symmetric key is {1}. ", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg0 ID0210_DSIG_NO_VALID_SIGNATURE = new Msg0("0210", "The found signature was not valid. Check signature logs for details.", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg2 ID0220_DSIG_TRUSTED_CERT_ERROR = new Msg2("0220", "Error reading the trusted certificates. The error was: {0} {1}.", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg3 ID0240_DSIG_VERIFY_INFO = new Msg3("0240", "Verified the signature. Signature valid: {0}. References: {1}. Signers: {2}. ", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  /**
   * The placeholders are in reverse order to their position in the text: argument {0} is the
   * password type and {1} the user name. Code 0530 follows the same order and adds the error as
   * {2}.
   */
  public static final Msg2 ID0520_USERNAME_AUTHENTICATION_SUCCEEDED = new Msg2("0520", "Authentication for user {1} succeeded using a wsse:Username token (password type: {0}).", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg3 ID0530_USERNAME_AUTHENTICATION_FAILED = new Msg3("0530", "Authentication for user {1} failed using a wsse:Username token (password type: {0}) ({2}).", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg2 ID0100_XENC_INCORRECT_ENCRYPTEDKEY_TYPE = new Msg2("0100", "The <xenc:EncryptedKeyElement> must be of type {0}, found {1}", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg1 ID0130_XENC_NO_X509CERTIFICATE = new Msg1("0130", "No X.509 certificate was found in the <xenc:EncryptedKey>/<KeyInfo>/<SecurityTokenReference>/<KeyIdentifier> element. Found {0}.", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg0 ID0120_XENC_NO_KEYIDENTIFIER = new Msg0("0120", "No SecurityTokenReference was found in the <xenc:EncryptedKey>/<KeyInfo>/<SecurityTokenReference>/<KeyIdentifier> element.", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg3 ID0560_USERNAME_CREATED_EXPIRED = new Msg3("0560", "The timestamp in the wsse:Username/wsu:Created has expired. It was issued at {0}, processed at {1} and accepted for {2} seconds.", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg2 ID0245_DSIG_ACCEPTED = new Msg2("0245", "The found signature was valid and accepted (URI {0}, security token {1}).", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg1 ID0250_DSIG_REFERENCE_FORMAT_ERROR = new Msg1("0250", "The reference {0} could not be checked. Only relative references are supported.", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg3 ID0600_CERTIFICATE_AUTHENTICATION_FAILED = new Msg3("0600", "Authentication using a XML signature failed (certificate {0}). The error was {1} {2}.", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg1 ID0550_USERNAME_CREATED_REQUIRED = new Msg1("0550", "The wsse:Username security token does not contain a wsu:Created timestamp (username {1}).", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg4 ID0243_DSIG_SUBJECT_AND_ISSUER_DO_NOT_MATCH_INFO = new Msg4("0243", "The subject for the signers certificate (IssuerDN {0}, SubjectDN {1}) does not match the SecurityToken assertiion (IssuerDN {2}, SubjectDN {3}).", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));
  public static final Msg3 ID0242_DSIG_ISSUER_DOES_NOT_MATCH_INFO = new Msg3("0242", "The issuer for the signers certificate (IssuerDN {0}, SubjectDN {1}) does not match the SecurityToken assertion (IssuerDN: {2}).", loadClass("com.sap.security.core.policy.exceptions.VerifyMessage"));

  /**
   * Pairs a message constant with the values for its placeholders. The data array is passed on to
   * IDMessage unchanged, so its length should match the placeholder count shown by the constant's
   * Msg type.
   */
  public VerifyMessage(IDMessage.BaseMsg base, Object[] data)
  {
    // Supplies the bundle name and the two prefix strings required by the IDMessage constructor.
    super(base, data, BUNDLE, "_policy", "_policy");
  }

  /**
   * Resolves a class by name for the static initialisers above. Field initialisers cannot throw
   * checked exceptions, so the checked ClassNotFoundException is turned into an unchecked Error
   * here.
   */
  static Class loadClass(String className)
  {
    try
    {
      // Every call in this file names VerifyMessage itself, which is already loading when the
      // static fields run, so the lookup resolves to this class.
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      // NoClassDefFoundError is an Error, so if this is thrown while the static fields initialise,
      // it propagates directly rather than being wrapped in ExceptionInInitializerError.
      // VerifyMessage is then left unusable. Only the message of the original exception is kept.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
