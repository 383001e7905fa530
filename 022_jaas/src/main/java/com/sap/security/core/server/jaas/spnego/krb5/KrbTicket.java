/*
 * Parses a ticket into its version, clear-text realm, service name and still-encrypted part. That
 * part is decrypted through getTicketEncryptedData, after which its client data and times become
 * readable.
 */
package com.sap.security.core.server.jaas.spnego.krb5;

import com.sap.security.core.server.jaas.spnego.asn1.AsnInputStream;
import com.sap.security.core.server.jaas.spnego.util.Utils;

import java.io.IOException;

/**
 * Class representing a Kerberos Ticket as referenced in (RFC 4120)
 */
public class KrbTicket {
  
  private int tktVno;
  private String realm;
  private KrbPrincipalName sname;
  private KrbTicketEncryptedData encData;
  private KrbAuthenticator authenticator;

  /**
   * Reads the constructed wrapper and sequence, then four context-specific fields in fixed order,
   * with none treated as optional.
   */
  public KrbTicket(AsnInputStream ais) throws IOException {
    ais = ais.readConstructed().readSequence();
    this.tktVno = ais.readContextSpecific().readInteger().intValue();
    this.realm = ais.readContextSpecific().readString();
    this.sname = new KrbPrincipalName(ais.readContextSpecific());
    this.encData = new KrbTicketEncryptedData(ais.readContextSpecific());
  }
  
  public int getTktVno() {
    return tktVno;
  }
  
  /**
   * This is the realm from the ticket's clear-text part, not the client realm held inside the
   * encrypted part.
   */
  public String getRealm() {
    return realm;
  }
  
  public KrbPrincipalName getServiceName() {
    return sname;
  }
  
  public KrbTicketEncryptedData getTicketEncryptedData() {
    return encData;
  }
  
  public KrbAuthenticator getAuthenticator() {
    return authenticator;
  }
  
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("Ticket [").append('\n');
    buf.append("    tkt-vno: ").append(tktVno).append('\n');
    buf.append("    realm: ").append(realm).append('\n');
    buf.append("    sname: ").append(sname).append('\n');
    buf.append("    enc-part: ").append(Utils.stringReplaceAll(encData.toString(), "\n", "\n    ")).append("\n");
    buf.append("]");
    
    return buf.toString();
  }

}
