/*
 * Holds a catalog of keystore and certificate error messages. Each constant pairs a numeric code
 * with an English template whose {n} placeholders take arguments. The constructor passes a chosen
 * constant and its arguments to IDMessage, together with this class's bundle name and prefixes.
 */
package com.sap.security.core.securitypolicy.assertions.cert;

import com.sap.security.core.server.util0.IDMessage;

public class WSSEKeystoreExceptionMessage extends IDMessage {
  
  /**
   * The bundle name is this class's fully qualified name, so it follows the class if the class is
   * moved or renamed.
   */
  public static final String BUNDLE = WSSEKeystoreExceptionMessage.class.getName();
  public static final String PREFIX_IN_BUNDLE = "_WSSEKeystore";
  public static final String PREFIX_IN_OUTPUT = "_WSSEKeystore";
  
  /**
   * In each constant, the digit in the Msg type equals the number of placeholders in its template;
   * for example, Msg3 for ID0400 uses {0} to {2}.
   */
  public static final Msg1 ID0310_NO_SKI = new Msg1("0310", "The certificate with subject name {0} does not contain the X509v3 extension SubjectKeyIdentifier. It can not be used for XML encryption.", WSSEKeystoreExceptionMessage.class);
  public static final Msg0 ID0500_KEYSTORE_ISSUER_SERIAL_ERROR = new Msg0("0500", "Obtaining certificates by issuer and serial number is not supported.", WSSEKeystoreExceptionMessage.class);
  public static final Msg2 ID0300_KEYSTORE_SKI = new Msg2("0300", "Could not resolve certificate with X509v3 extension SubjectKeyIdentifier {0} in keystore view {1}", WSSEKeystoreExceptionMessage.class);
  public static final Msg2 ID0320_SKI_ERROR = new Msg2("0320", "An error occurred while reading the X509v3 extension SubjectKeyIdentifier from certificate with subject name {0}. The error was {1}", WSSEKeystoreExceptionMessage.class);
  public static final Msg3 ID0400_KEYSTORE_SKI_ERROR = new Msg3("0400", "Error while searching for certificate with X509v3 extension SubjectKeyIdentifier {0} in keystore view {1}: {2}", WSSEKeystoreExceptionMessage.class);
  public static final Msg1 ID0100_KEYSTORE_ACCESS_FAILED = new Msg1("0100", "Access to keystore failed: {0}.", WSSEKeystoreExceptionMessage.class);
  public static final Msg2 ID0200_KEYSTORE_NO_SUCH_SUBJECT = new Msg2("0200", "Could not find certificate with SubjectDN {0} in keystore view {1}.", WSSEKeystoreExceptionMessage.class);
  
  /**
   * The bundle and both prefixes are fixed here, so callers supply only a message constant and its
   * arguments.
   */
  public WSSEKeystoreExceptionMessage(BaseMsg msg, Object[] args) {
    super(msg, args, BUNDLE, PREFIX_IN_BUNDLE, PREFIX_IN_OUTPUT);
  }
}
