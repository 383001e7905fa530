/*
 * Parses an encryption key sequence into its integer key type and raw key bytes; KrbApReq compares
 * the type with the authenticator's etype before using the bytes as the decryption key.
 */
package com.sap.security.core.server.jaas.spnego.krb5;

import com.sap.security.core.server.jaas.spnego.asn1.AsnInputStream;

import java.io.IOException;

/**
 * Class representing an Encryption Key as referenced in (RFC 4120)
 */
public class KrbEncryptionKey {
  
  private int keytype;
  private byte[] keyvalue;
  
  public KrbEncryptionKey(AsnInputStream ais) throws IOException {
    ais = ais.readSequence();
    this.keytype = ais.readContextSpecific().readInteger().intValue();
    this.keyvalue = ais.readContextSpecific().readOctetStringByteArray();
  }
  
  public int getKeyType() {
    return this.keytype;
  }
  
  public byte[] getKeyValue() {
    return this.keyvalue;
  }
  
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("[type: ").append(keytype).append(" (").append(KrbEncType.getEncTypeString(keytype)).append(")").append(", ");
    // Only the type and its name are printed; the key bytes never appear.
    buf.append("value: <hidden>").append("]");
    
    return buf.toString();
  }
  
}
