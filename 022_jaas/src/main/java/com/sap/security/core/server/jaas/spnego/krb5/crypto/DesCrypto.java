package com.sap.security.core.server.jaas.spnego.krb5.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decryption for the encryption type des-cbc-md5 (3) of RFC 3961: DES-CBC with a zero IV over
 * confounder, MD5 checksum and padded data.
 */
public class DesCrypto {

  private static final int CONFOUNDER_SIZE = 8;
  private static final int CHECKSUM_SIZE = 16;

  /**
   * Decrypts and checks Kerberos encrypted data.
   *
   * @param key the 8 byte DES key
   * @param cipher the cipher text, a multiple of 8 bytes
   * @return the plaintext without confounder and checksum (still padded to 8 bytes)
   * @throws GeneralSecurityException if the checksum does not match
   */
  public static byte[] decrypt(byte[] key, byte[] cipher) throws GeneralSecurityException {
    // The shortest valid text is confounder plus checksum alone (24 bytes), and DES-CBC without
    // padding only takes whole 8 byte blocks. Any other length is rejected before the cipher sees
    // it.
    if (cipher.length < CONFOUNDER_SIZE + CHECKSUM_SIZE || cipher.length % 8 != 0) {
      throw new GeneralSecurityException("Invalid DES cipher text length: " + cipher.length);
    }
    Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
    des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(new byte[8]));
    byte[] plain = des.doFinal(cipher);

    byte[] checksum = new byte[CHECKSUM_SIZE];
    System.arraycopy(plain, CONFOUNDER_SIZE, checksum, 0, CHECKSUM_SIZE);
    // The MD5 is computed over the plaintext with the checksum field zeroed. The received checksum
    // is copied out first and the copy is zeroed, so plain keeps the data to return.
    byte[] zeroed = plain.clone();
    for (int i = 0; i < CHECKSUM_SIZE; i++) {
      zeroed[CONFOUNDER_SIZE + i] = 0;
    }
    byte[] computed = MessageDigest.getInstance("MD5").digest(zeroed);
    if (!MessageDigest.isEqual(checksum, computed)) {
      throw new GeneralSecurityException("Checksum of the decrypted data does not match (wrong key?)");
    }
    // The result keeps the padding and may be empty when the text held only confounder and
    // checksum.
    byte[] result = new byte[plain.length - CONFOUNDER_SIZE - CHECKSUM_SIZE];
    System.arraycopy(plain, CONFOUNDER_SIZE + CHECKSUM_SIZE, result, 0, result.length);
    return result;
  }
}
