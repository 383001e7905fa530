/*
 * Maps Kerberos encryption type numbers to their lower-case names through one switch; the eight
 * constants are the only numbers with a name.
 */
package com.sap.security.core.server.jaas.spnego.krb5;

/**
 * Names of the Kerberos encryption types (RFC 3961, RFC 3962, RFC 4757).
 */
public class KrbEncType {

  public static final int DES_CBC_CRC = 1;
  public static final int DES_CBC_MD4 = 2;
  public static final int DES_CBC_MD5 = 3;
  public static final int DES3_CBC_SHA1_KD = 16;
  public static final int AES128_CTS_HMAC_SHA1_96 = 17;
  public static final int AES256_CTS_HMAC_SHA1_96 = 18;
  public static final int RC4_HMAC = 23;
  public static final int RC4_HMAC_EXP = 24;

  /**
   * For example, 17 gives "aes128-cts-hmac-sha1-96" and 23 gives "rc4-hmac".
   */
  public static String getEncTypeString(int encType) {
    switch (encType) {
      case DES_CBC_CRC : return "des-cbc-crc";
      case DES_CBC_MD4 : return "des-cbc-md4";
      case DES_CBC_MD5 : return "des-cbc-md5";
      case DES3_CBC_SHA1_KD : return "des3-cbc-sha1-kd";
      case AES128_CTS_HMAC_SHA1_96 : return "aes128-cts-hmac-sha1-96";
      case AES256_CTS_HMAC_SHA1_96 : return "aes256-cts-hmac-sha1-96";
      case RC4_HMAC : return "rc4-hmac";
      case RC4_HMAC_EXP : return "rc4-hmac-exp";
      // Every other number, including 0 or a negative one, gives "unknown" rather than an
      // exception.
      default: return "unknown";
    }
  }
}
