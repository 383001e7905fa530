/*
 * Base for Kerberos encrypted parts. The constructor reads the etype, an optional key version and
 * the ciphertext. decrypt picks a cipher routine by etype, stores the plaintext and then calls the
 * subclass's parseDecryptedData to fill its fields. The decrypted and parsed flags record how far
 * that sequence got, and each object can be decrypted at most once.
 */
package com.sap.security.core.server.jaas.spnego.krb5;

import com.sap.security.core.server.jaas.spnego.asn1.AsnInputStream;
import com.sap.security.core.server.jaas.spnego.krb5.crypto.AesCrypto;
import com.sap.security.core.server.jaas.spnego.krb5.crypto.DesCrypto;
import com.sap.security.core.server.jaas.spnego.krb5.crypto.Rc4Crypto;
import com.sap.tc.logging.Location;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Base class representing an EncryptedData structure as referenced in (RFC 4120)
 */
public abstract class KrbEncryptedData {
  
  private static final Location LOCATION = Location.getLocation(KrbEncryptedData.class);
  
  private static final String ENC_DATA_ALREADY_DECRYPTED = "EncryptedData is already decrypted";

  protected int encType;
  /**
   * Stays 0 when the encoding has no key version element.
   */
  protected long kvno;
  protected byte[] encBytes;
  protected byte[] decKey;
  protected byte[] decBytes;
  protected int messageType;
  protected boolean decrypted = false;
  protected boolean parsed = false;
  
  /**
   * Only the key version is optional, detected by context tag 1; etype and ciphertext must appear
   * in that order.
   */
  protected KrbEncryptedData(AsnInputStream ais, int messageType) throws IOException {
    this.messageType = messageType;
    ais = ais.readSequence();
    this.encType = ais.readContextSpecific().readInteger().intValue();
    if (ais.getTag() == 0x01) {
      this.kvno = ais.readContextSpecific().readInteger().longValue();
    }
    this.encBytes = ais.readContextSpecific().readOctetStringByteArray();
  }
  
  public int getEncType() {
    return encType;
  }
  
  public long getKVNo() {
    return kvno;
  }
  
  public byte[] getEncryptedByteArray() {
    return encBytes;
  }
  
  public byte[] getDecryptedByteArray() {
    return decBytes;
  }
  
  public boolean isDecrypted() {
    return decrypted;
  }
  
  public boolean isParsed() {
    return parsed;
  }
  
  /**
   * Any earlier call that got past the cipher step left decrypted true, so a repeat call throws
   * here.
   */
  public void decrypt(byte[] key) throws Exception {
    if (decrypted) {
      LOCATION.errorT(ENC_DATA_ALREADY_DECRYPTED);
      throw new Exception(ENC_DATA_ALREADY_DECRYPTED);
    }
    
    this.decKey = new byte[key.length];
    System.arraycopy(key, 0, decKey, 0, key.length);
    // DES takes no message type, unlike the other routines. An etype outside these four throws
    // before any flag changes, so the object can still be decrypted later.
    switch (encType) {
      case KrbEncType.AES128_CTS_HMAC_SHA1_96 : decBytes = AesCrypto.decrypt(key, encBytes, messageType); // aes128-cts-hmac-sha1-96
      break;
      case KrbEncType.AES256_CTS_HMAC_SHA1_96 : decBytes = AesCrypto.decrypt(key, encBytes, messageType); // aes256-cts-hmac-sha1-96
      break;
      case KrbEncType.RC4_HMAC : decBytes = Rc4Crypto.decrypt(key, encBytes, messageType); // arcfour-hmac-md5
      break;
      case KrbEncType.DES_CBC_MD5 : decBytes = DesCrypto.decrypt(key, encBytes);              // des-cbc-md5
      break;
      default: throw new Exception("Unsupported encryption type: " + encType);
    }
    // decrypted is set before parsing; if parseDecryptedData throws, the object is left decrypted
    // but not parsed and cannot be decrypted again.
    decrypted = true;
    parseDecryptedData();
    parsed = true;
  }

  protected abstract void parseDecryptedData() throws IOException;
  
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("EncryptedData [").append('\n');
    buf.append("    etype: ").append(encType).append(" (").append(KrbEncType.getEncTypeString(encType)).append(")\n");
    buf.append("    kvno: ").append(kvno).append('\n');
    // Leading zero bytes of the ciphertext are dropped by the unsigned hex conversion.
    buf.append("    cipher: 0x").append(new BigInteger(1, encBytes).toString(16)).append('\n');
    if (decrypted) {
      buf.append("    decrypted: [data length: ").append(decBytes.length).append("]\n");
    }
   
    buf.append("]");
    
    return buf.toString();
  }
}
