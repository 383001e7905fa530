/*
 * Holds a ticket's encrypted part. Once the inherited decrypt has produced the plaintext, it
 * parses the flags, session key, client realm and name, and the ticket times. Each time is kept
 * both as a generalized-time string and as epoch milliseconds. KrbApReq reads the session key to
 * open the authenticator and reads the times to check validity.
 */
package com.sap.security.core.server.jaas.spnego.krb5;

import com.sap.security.core.server.jaas.spnego.asn1.AsnInputStream;
import com.sap.security.core.server.jaas.spnego.util.Utils;

import java.io.IOException;

/**
 * Class representing the EncryptedData field in Kerberos Ticket as referenced in (RFC 4120)
 */
public class KrbTicketEncryptedData extends KrbEncryptedData {
  
  private String flags;
  private KrbEncryptionKey key;
  private String crealm;
  private KrbPrincipalName cname;
  private String authtime;
  private long authtimeInMillis;
  private String starttime;
  /**
   * Stays 0 when the start time is absent, so callers test the string for null before using it;
   * the same holds for the renew-till values.
   */
  private long starttimeInMillis;
  private String endtime;
  private long endtimeInMillis;
  private String renew_till;
  private long renew_tillInMillis;
  
  public KrbTicketEncryptedData(AsnInputStream ais) throws IOException {
    // The constant is handed to the base class as the message type for the AES and RC4 routines.
    super(ais, 0x0002);
  }

  protected void parseDecryptedData() throws IOException {
    AsnInputStream ais = new AsnInputStream(this.decBytes);
    ais = ais.readConstructed().readSequence();
    this.flags = ais.readContextSpecific().readBitString();
    this.key = new KrbEncryptionKey(ais.readContextSpecific());
    this.crealm = ais.readContextSpecific().readString();
    this.cname = new KrbPrincipalName(ais.readContextSpecific());
    // Skips exactly one element; the parse relies on the auth time coming directly after it.
    ais.skipObjects(1); // skip the transited field
    this.authtime = ais.readContextSpecific().readGeneralizedTime();
    this.authtimeInMillis = Utils.generalizedTimeStringToData(authtime).getTime();
    
    // Start time is optional, recognised by context tag 6; without it the next element must be the
    // end time.
    if (ais.getTag() == 0x06) {
      this.starttime = ais.readContextSpecific().readGeneralizedTime();
      this.starttimeInMillis = Utils.generalizedTimeStringToData(starttime).getTime();
    }
    
    // End time is required and read unconditionally.
    this.endtime = ais.readContextSpecific().readGeneralizedTime();
    this.endtimeInMillis = Utils.generalizedTimeStringToData(endtime).getTime();
    
    // Renew-till is read only while bytes remain and the next tag is 8; anything after it is left
    // unread.
    if (ais.available() > 0 && (ais.getTag() == 0x08)) {
      this.renew_till = ais.readContextSpecific().readGeneralizedTime();
      this.renew_tillInMillis = Utils.generalizedTimeStringToData(renew_till).getTime();
    }
  }
  
  public String getFlags() {
    return flags;
  }
  
  public KrbEncryptionKey getKey() {
    return key;
  }
  
  public String getClientRealm() {
    return crealm;
  }
  
  public KrbPrincipalName getClientName() {
    return cname;
  }
  
  public String getAuthTime() {
    return authtime;
  }
  
  public long getAuthTimeInMillis() {
    return authtimeInMillis;
  }
  
  public String getStartTime() {
    return starttime;
  }
  
  public long getStartTimeInMillis() {
    return starttimeInMillis;
  }
  
  public String getEndTime() {
    return endtime;
  }
  
  public long getEndTimeInMillis() {
    return endtimeInMillis;
  }
  
  public String getRenewTill() {
    return renew_till;
  }
  
  public long getRenewTillInMillis() {
    return renew_tillInMillis;
  }
  
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append(super.toString());
    if (parsed) {
      // Removes the base toString's final bracket so the EncTicketPart block appears inside it,
      // then closes it again.
      buf.setLength(buf.length() - 1);
      
      buf.append("    EncTicketPart [\n");
      buf.append("        flags: ").append(flags).append('\n');
      buf.append("        key: ").append(key).append('\n');
      buf.append("        crealm: ").append(crealm).append('\n');
      buf.append("        cname: ").append(cname).append('\n');
      buf.append("        authtime: ").append(authtime).append('\n');

      if (starttime != null) {
        buf.append("        starttime: ").append(starttime).append('\n');
      }
      buf.append("        endtime: ").append(endtime).append('\n');

      if (renew_till != null) {
        buf.append("        renew-till: ").append(renew_till).append('\n');
      }
      buf.append("    ]\n");
      buf.append("]");
    }
    
    return buf.toString();
  }

}
