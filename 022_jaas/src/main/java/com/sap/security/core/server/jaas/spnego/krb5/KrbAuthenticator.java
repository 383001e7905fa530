/*
 * Holds an authenticator in encrypted form and, after the inherited decrypt succeeds, the client
 * realm, name and time plus an optional checksum, subkey and sequence number read from the
 * plaintext. The base class calls parseDecryptedData after decryption, so these fields keep their
 * defaults until then.
 */
package com.sap.security.core.server.jaas.spnego.krb5;

import com.sap.security.core.server.jaas.spnego.asn1.AsnInputStream;
import com.sap.security.core.server.jaas.spnego.util.Utils;

import java.io.IOException;

/**
 * Class representing the Kerberos Authenticator as referenced in (RFC 4120)
 */
public class KrbAuthenticator extends KrbEncryptedData {
  
  private int vno;
  private String crealm;
  private KrbPrincipalName cname;
  private KrbChecksum cksum;
  private int cusec;
  private String ctime;
  private long ctimeInMillis;
  private KrbEncryptionKey subkey;
  /**
   * Long.MIN_VALUE marks a sequence number that was not present; toString omits it in that case.
   */
  private long seq_number = Long.MIN_VALUE;

  public KrbAuthenticator(AsnInputStream ais) throws IOException {
    // The constant is passed to the base class, which hands it to the AES and RC4 decrypt routines
    // as the message type.
    super(ais, 0x000b);
  }
  
  protected void parseDecryptedData() throws IOException {
    AsnInputStream ais = new AsnInputStream(this.decBytes);
    ais = ais.readConstructed().readSequence();
    this.vno = ais.readContextSpecific().readInteger().intValue();
    this.crealm = ais.readContextSpecific().readString();
    this.cname = new KrbPrincipalName(ais.readContextSpecific());
    // The checksum is optional and recognised by context tag 3; when absent, cksum stays null.
    if (ais.isContextSpecific() && (ais.getTag() == 0x03)) {
      this.cksum = new KrbChecksum(ais.readContextSpecific());
    }
    this.cusec = ais.readContextSpecific().readInteger().intValue();
    this.ctime = ais.readContextSpecific().readGeneralizedTime();
    // ctime is kept both as its generalized-time string and as epoch milliseconds, the form
    // KrbApReq.validate compares with the clock.
    this.ctimeInMillis = Utils.generalizedTimeStringToData(ctime).getTime();
    // Trailing optional fields are read only while bytes remain, so an authenticator that ends
    // after ctime is accepted.
    if ((ais.available() > 0) && (ais.getTag() == 0x06)) {
      this.subkey = new KrbEncryptionKey(ais.readContextSpecific());
    }
    
    if ((ais.available() > 0) && (ais.getTag() == 0x07)) {
      this.seq_number = ais.readContextSpecific().readInteger().longValue();
    }
  }
  
  public int getVno() {
    return vno;
  }
  
  public String getClientRealm() {
    return crealm;
  }
  
  public KrbPrincipalName getClientName() {
    return cname;
  }
  
  public String getClientTime() {
    return ctime;
  }
  
  public long getClientTimeInMillis() {
    return ctimeInMillis;
  }
  
  public int getClientTimeMicroseconds() {
    return cusec;
  }
  
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append(super.toString());
    if (parsed) {
      // Drops the closing bracket written by the base toString so the parsed part nests inside the
      // same block, then writes the bracket again at the end.
      buf.setLength(buf.length() - 1);
      
      buf.append("    Authenticator [\n");
      buf.append("        authenticator-vno: ").append(vno).append('\n');
      buf.append("        crealm: ").append(crealm).append('\n');
      buf.append("        cname: ").append(cname).append('\n');
      if (cksum != null) {
        buf.append("        cksum: ").append(cksum).append('\n');
      }
      buf.append("        cusec: ").append(cusec).append('\n');
      buf.append("        ctime: ").append(ctime).append('\n');
      if (subkey != null) {
        buf.append("        subkey: ").append(subkey).append('\n');
      }
      if (seq_number != Long.MIN_VALUE) {
        buf.append("        seq-number: ").append(seq_number).append('\n');
      }
      buf.append("    ]\n");
      buf.append("]");
    }
    
    return buf.toString();
  }
  
}
