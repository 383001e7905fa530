package com.sap.security.core.server.jaas.spnego.krb5.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decryption for the encryption type arcfour-hmac-md5 (23) of RFC 4757: RC4 keyed per message by
 * HMAC-MD5 over the key usage and the checksum, which is an HMAC-MD5 over confounder and data.
 */
public class Rc4Crypto {

  private static final int CHECKSUM_SIZE = 16;
  private static final int CONFOUNDER_SIZE = 8;

  /**
   * Decrypts and checks Kerberos encrypted data.
   *
   * @param key the 16 byte key (the NT hash of the password)
   * @param cipher checksum followed by the encrypted confounder and data
   * @param usage the key usage number
   * @return the plaintext without confounder
   * @throws GeneralSecurityException if the checksum does not match
   */
  public static byte[] decrypt(byte[] key, byte[] cipher, int usage) throws GeneralSecurityException {
    // The minimum is 24 bytes: checksum plus confounder. The data itself may be empty.
    if (cipher.length < CHECKSUM_SIZE + CONFOUNDER_SIZE) {
      throw new GeneralSecurityException("Cipher text too short: " + cipher.length);
    }
    // RFC 4757: usage 3 (AS-REP encrypted part) is keyed as usage 8
    int t = (usage == 3) ? 8 : usage;
    // The usage number enters the HMAC as 4 bytes, least significant first. For example, usage 8
    // gives 08 00 00 00.
    byte[] salt = new byte[] { (byte) t, (byte) (t >>> 8), (byte) (t >>> 16), (byte) (t >>> 24) };
    byte[] k1 = hmacMd5(key, salt);

    byte[] checksum = new byte[CHECKSUM_SIZE];
    System.arraycopy(cipher, 0, checksum, 0, CHECKSUM_SIZE);
    // The RC4 key of this message is derived from the received checksum, so the checksum must be
    // read before anything is decrypted.
    byte[] k3 = hmacMd5(k1, checksum);

    Cipher rc4 = Cipher.getInstance("ARCFOUR");
    rc4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k3, "ARCFOUR"));
    byte[] plain = rc4.doFinal(cipher, CHECKSUM_SIZE, cipher.length - CHECKSUM_SIZE);

    // The checksum covers the decrypted confounder and data. A mismatch follows from a wrong key,
    // a wrong usage or altered cipher text.
    if (!MessageDigest.isEqual(checksum, hmacMd5(k1, plain))) {
      throw new GeneralSecurityException("Checksum of the decrypted data does not match (wrong key?)");
    }
    byte[] result = new byte[plain.length - CONFOUNDER_SIZE];
    System.arraycopy(plain, CONFOUNDER_SIZE, result, 0, result.length);
    return result;
  }

  private static byte[] hmacMd5(byte[] key, byte[] data) throws GeneralSecurityException {
    Mac mac = Mac.getInstance("HmacMD5");
    mac.init(new SecretKeySpec(key, "HmacMD5"));
    return mac.doFinal(data);
  }
}
