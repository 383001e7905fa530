/*
 * Parses a checksum sequence of an integer type and an octet-string value and returns both
 * unchanged.
 */
package com.sap.security.core.server.jaas.spnego.krb5;

import com.sap.security.core.server.jaas.spnego.asn1.AsnInputStream;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Class representing a Checksum parameters as referenced in (RFC 4120)
 */
public class KrbChecksum {
  
  private int cksumtype;
  private byte[] checksum;
  
  public KrbChecksum(AsnInputStream ais) throws IOException {
    ais = ais.readSequence();
    this.cksumtype = ais.readContextSpecific().readInteger().intValue();
    this.checksum = ais.readContextSpecific().readOctetStringByteArray();
  }
  
  public int getChecksumType() {
    return this.cksumtype;
  }
  
  /**
   * Returns the internal array itself, so changes made by the caller show up here.
   */
  public byte[] getChecksumValue() {
    return this.checksum;
  }
  
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("[type: ").append(cksumtype).append(", ");
    // The value prints as an unsigned hex number, so leading zero bytes vanish: bytes 00 1F print
    // as 0x1f.
    buf.append("value: 0x").append(new BigInteger(1, checksum).toString(16)).append("]");
    
    return buf.toString();
  }

}
