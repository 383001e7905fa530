package com.sap.security.core.server.jaas.spnego.krb5.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decryption for the encryption types aes128-cts-hmac-sha1-96 (17) and aes256-cts-hmac-sha1-96
 * (18) of RFC 3962: keys derived per key usage (RFC 3961), AES in CBC mode with ciphertext
 * stealing and a zero IV, HMAC-SHA1 truncated to 96 bits over confounder and plaintext.
 */
public class AesCrypto {

  private static final int BLOCK_SIZE = 16;
  private static final int CONFOUNDER_SIZE = 16;
  private static final int HMAC_SIZE = 12;

  /**
   * Decrypts and checks Kerberos encrypted data.
   *
   * @param key the 16 or 32 byte base key
   * @param cipher the cipher text (confounder, data and checksum)
   * @param usage the key usage number (e.g. 2 for a ticket, 11 for an authenticator)
   * @return the plaintext without confounder
   * @throws GeneralSecurityException if the key does not fit or the checksum does not match
   */
  public static byte[] decrypt(byte[] key, byte[] cipher, int usage) throws GeneralSecurityException {
    if (key.length != 16 && key.length != 32) {
      throw new GeneralSecurityException("Invalid AES key length: " + key.length);
    }
    // At least confounder plus checksum, 16 + 12 = 28 bytes; a message with no data is exactly 28
    // bytes.
    if (cipher.length < CONFOUNDER_SIZE + HMAC_SIZE) {
      throw new GeneralSecurityException("Cipher text too short: " + cipher.length);
    }
    // Ke, used to decrypt, and Ki, used for the checksum, both come from the base key and the
    // usage. The purpose bytes 0xAA and 0x55 tell them apart.
    byte[] ke = deriveKey(key, usageConstant(usage, (byte) 0xAA));
    byte[] ki = deriveKey(key, usageConstant(usage, (byte) 0x55));

    // The last 12 bytes are the checksum. Everything before it is CTS cipher text, confounder
    // included.
    int dataLength = cipher.length - HMAC_SIZE;
    byte[] data = new byte[dataLength];
    System.arraycopy(cipher, 0, data, 0, dataLength);
    byte[] plain = ctsDecrypt(ke, data);

    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(ki, "HmacSHA1"));
    // The HMAC covers the decrypted confounder and data. Only its first 12 bytes are compared.
    byte[] hmac = mac.doFinal(plain);
    byte[] expected = new byte[HMAC_SIZE];
    byte[] received = new byte[HMAC_SIZE];
    System.arraycopy(hmac, 0, expected, 0, HMAC_SIZE);
    System.arraycopy(cipher, dataLength, received, 0, HMAC_SIZE);
    // MessageDigest.isEqual compares without stopping at the first differing byte.
    if (!MessageDigest.isEqual(expected, received)) {
      throw new GeneralSecurityException("Checksum of the decrypted data does not match (wrong key?)");
    }

    // The 16 byte confounder is dropped. For example, 28 cipher bytes give an empty result and 60
    // give 32.
    byte[] result = new byte[plain.length - CONFOUNDER_SIZE];
    System.arraycopy(plain, CONFOUNDER_SIZE, result, 0, result.length);
    return result;
  }

  /** The 5 byte constant of the key derivation: usage (big endian) followed by the purpose. */
  private static byte[] usageConstant(int usage, byte purpose) {
    // Example: usage 2 with purpose 0xAA gives 00 00 00 02 AA.
    return new byte[] { (byte) (usage >>> 24), (byte) (usage >>> 16), (byte) (usage >>> 8), (byte) usage, purpose };
  }

  /**
   * DK(key, constant) of RFC 3961: the constant n-folded to the block size is encrypted again and
   * again; the blocks concatenated give the derived key (random-to-key is the identity for AES).
   */
  static byte[] deriveKey(byte[] key, byte[] constant) throws GeneralSecurityException {
    Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
    aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
    // The 5 byte usage constant is n-folded to 16 bytes. A constant that is already 16 bytes long
    // is used as it is.
    byte[] block = constant.length == BLOCK_SIZE ? constant : NFold.nfold(constant, BLOCK_SIZE);
    byte[] derived = new byte[key.length];
    int filled = 0;
    // AES-128 needs one encryption and AES-256 two; the second block is the encryption of the
    // first.
    while (filled < derived.length) {
      block = aes.doFinal(block);
      int n = Math.min(BLOCK_SIZE, derived.length - filled);
      System.arraycopy(block, 0, derived, filled, n);
      filled += n;
    }
    return derived;
  }

  /**
   * AES-CBC decryption with ciphertext stealing as used by Kerberos (zero IV, the last two blocks
   * swapped, the last one possibly partial).
   */
  static byte[] ctsDecrypt(byte[] key, byte[] in) throws GeneralSecurityException {
    Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
    aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
    int n = in.length;
    // Kerberos CTS needs at least one whole block.
    if (n < BLOCK_SIZE) {
      throw new GeneralSecurityException("Cipher text shorter than one block");
    }
    if (n == BLOCK_SIZE) {
      // With a zero IV, a single block is a plain ECB decryption.
      return aes.doFinal(in);
    }
    // Example: 40 bytes give 3 blocks with a last one of 8 bytes; 32 bytes give 2 blocks with a
    // full last one.
    int blocks = (n + BLOCK_SIZE - 1) / BLOCK_SIZE;
    int lastLength = n - (blocks - 1) * BLOCK_SIZE;
    byte[] out = new byte[n];
    // Zero IV: the first block is XORed with zeros.
    byte[] previous = new byte[BLOCK_SIZE];

    // the blocks before the last two: plain CBC
    for (int b = 0; b < blocks - 2; b++) {
      byte[] c = new byte[BLOCK_SIZE];
      System.arraycopy(in, b * BLOCK_SIZE, c, 0, BLOCK_SIZE);
      byte[] d = aes.doFinal(c);
      for (int i = 0; i < BLOCK_SIZE; i++) {
        out[b * BLOCK_SIZE + i] = (byte) (d[i] ^ previous[i]);
      }
      // CBC chaining: the next plaintext block is XORed with this cipher block.
      previous = c;
    }

    // The second to last cipher block sits at offset. Decrypting it gives the previous cipher
    // block XORed with the zero-padded last plaintext block.
    int offset = (blocks - 2) * BLOCK_SIZE;
    byte[] cn = new byte[BLOCK_SIZE];
    System.arraycopy(in, offset, cn, 0, BLOCK_SIZE);
    byte[] dn = aes.doFinal(cn);

    // the last (partial) plaintext block
    for (int i = 0; i < lastLength; i++) {
      // The partial cipher block holds the first lastLength bytes of the previous cipher block.
      // XORing them out of dn leaves the last plaintext.
      out[offset + BLOCK_SIZE + i] = (byte) (dn[i] ^ in[offset + BLOCK_SIZE + i]);
    }

    // the stolen cipher block: the partial block filled up with the tail of dn
    byte[] cn1 = new byte[BLOCK_SIZE];
    System.arraycopy(in, offset + BLOCK_SIZE, cn1, 0, lastLength);
    // Because of the zero padding, the tail of dn is the tail of the previous cipher block.
    // Together with the partial block it restores that block whole.
    System.arraycopy(dn, lastLength, cn1, lastLength, BLOCK_SIZE - lastLength);
    byte[] dn1 = aes.doFinal(cn1);
    for (int i = 0; i < BLOCK_SIZE; i++) {
      // The restored block then decrypts in plain CBC fashion into the second to last plaintext
      // block.
      out[offset + i] = (byte) (dn1[i] ^ previous[i]);
    }
    return out;
  }
}
