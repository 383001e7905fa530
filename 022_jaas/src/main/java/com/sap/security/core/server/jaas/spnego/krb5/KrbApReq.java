/*
 * Parses a DER-encoded Kerberos AP-REQ into a ticket and an authenticator, then lets the caller
 * decrypt and check them. The caller must call decrypt with the service key before validate.
 * decrypt opens the ticket, takes the session key from it and uses that key to open the
 * authenticator. validate then compares the client identity held in both parts and checks the
 * ticket's time window and the authenticator's clock against the local clock.
 */
package com.sap.security.core.server.jaas.spnego.krb5;

import com.sap.security.core.server.jaas.spnego.asn1.AsnInputStream;
import com.sap.security.core.server.jaas.spnego.util.Utils;
import com.sap.tc.logging.Location;

import java.io.IOException;

/**
 * Class representing a Kerberos Application Request (AP-REQ) as referenced in (RFC 4120)
 */
public class KrbApReq {
  
  private static final Location LOCATION = Location.getLocation(KrbApReq.class);
  
  private static final String AUTHENTICATOR_DECRYPTION_FAILED = 
      "Decryption failed! Authenticator etype does not match session key etype.";
  
  private static final String CLIENT_REALMS_DO_NOT_MATCH = 
      "Client realms in ticket and authenticator do not match";
  
  private static final String CLIENT_NAMES_DO_NOT_MATCH = 
      "Client names in ticket and authenticator do not match";

  private static final String INVALID_TICKET_STARTTIME = 
      "Invalid ticket starttime: ";
  
  private static final String INVALID_TICKET_AUTHTIME = 
      "Invalid ticket authtime: ";
  
  private static final String INVALID_TICKET_ENDTIME = 
      "Invalid ticket endtime: ";
  
  private static final String CLOCK_SKEW_TOO_GREAT = 
      "Clock skew too great. Client time: ";
  
  /**
   * Tolerance used by every time check in validate: 5 * 60 * 1000 = 300000 ms.
   */
  private static final long DEFAULT_TIME_TOLERANCE = 5 * 60 * 1000; // 5 minutes
  
  private int pvno;
  private int msgType;
  private String apOptions;
  private KrbTicket ticket;
  private KrbAuthenticator authenticator;
  /**
   * Set only when both the ticket and the authenticator have been decrypted and parsed; validate
   * checks nothing while it is false.
   */
  private boolean decryptedAndParsed = false;

  /**
   * Reads the outer constructed wrapper and sequence, then five fields in fixed order, each inside
   * its own context-specific element; none is treated as optional, so a missing or reordered field
   * makes a later read fail.
   */
  public KrbApReq(AsnInputStream ais) throws IOException {
    ais = ais.readConstructed();
    ais = ais.readSequence();
    this.pvno = ais.readContextSpecific().readInteger().intValue();
    this.msgType = ais.readContextSpecific().readInteger().intValue();
    this.apOptions = ais.readContextSpecific().readBitString();
    this.ticket = new KrbTicket(ais.readContextSpecific());
    this.authenticator = new KrbAuthenticator(ais.readContextSpecific());
  }
  
  public KrbTicket getTicket() {
    return ticket;
  }
  
  public KrbAuthenticator getAuthenticator() {
    return authenticator;
  }
  
  public String getRealm() {
    return ticket.getRealm();
  }
  
  public int getTicketEncType() {
    return ticket.getTicketEncryptedData().getEncType();
  }
  
  /**
   * The ticket must be opened first because the session key is only known once the ticket part has
   * been parsed. On an etype mismatch the authenticator stays encrypted and an exception is
   * thrown, but the ticket stays decrypted, so a second call fails in the ticket's
   * already-decrypted check.
   */
  public void decrypt(byte[] key) throws Exception {
    ticket.getTicketEncryptedData().decrypt(key);
    KrbEncryptionKey sessionKey = ticket.getTicketEncryptedData().getKey();
    
    if (sessionKey.getKeyType() == authenticator.getEncType()) {
      authenticator.decrypt(sessionKey.getKeyValue());
      decryptedAndParsed = true;
    } else {
      LOCATION.errorT(AUTHENTICATOR_DECRYPTION_FAILED);
      throw new Exception(AUTHENTICATOR_DECRYPTION_FAILED);
    }
  }
  
  /**
   * Returns without checking anything unless decrypt has completed; each failing check logs and
   * throws, so only the first problem is reported.
   */
  public void validate() throws Exception {
    if (decryptedAndParsed) {
      KrbTicketEncryptedData ticketEncData = ticket.getTicketEncryptedData();
      
      if (!ticketEncData.getClientRealm().equals(authenticator.getClientRealm())) {
        throwValidationException(CLIENT_REALMS_DO_NOT_MATCH);
      }

      if (!ticketEncData.getClientName().equals(authenticator.getClientName())) {
        throwValidationException(CLIENT_NAMES_DO_NOT_MATCH);
      }
      
      long now = System.currentTimeMillis();
      
      // An absent start time leaves its millisecond value at 0, so the string is tested for null
      // and the auth time is checked instead.
      if (ticketEncData.getStartTime() != null) {
        if ((ticketEncData.getStartTimeInMillis() - DEFAULT_TIME_TOLERANCE) > now) {
          throwValidationException(INVALID_TICKET_STARTTIME + ticketEncData.getStartTime());
        }
      } else {
        if ((ticketEncData.getAuthTimeInMillis() - DEFAULT_TIME_TOLERANCE) > now) {
          throwValidationException(INVALID_TICKET_AUTHTIME + ticketEncData.getAuthTime());
        }
      }
      
      if ((ticketEncData.getEndTimeInMillis() + DEFAULT_TIME_TOLERANCE) < now) {
        throwValidationException(INVALID_TICKET_ENDTIME + ticketEncData.getEndTime());
      }
      
      // Client time must lie within 300000 ms of now: with now = 1000000, a ctime of 1200000
      // passes (900000 <= now <= 1500000), while 1400000 fails because 1100000 > now.
      if (((authenticator.getClientTimeInMillis() - DEFAULT_TIME_TOLERANCE) > now) 
          || ((authenticator.getClientTimeInMillis() + DEFAULT_TIME_TOLERANCE) < now)) {
        throwValidationException(CLOCK_SKEW_TOO_GREAT + authenticator.getClientTimeInMillis());
      }
    }
  }
  
  private void throwValidationException(String errorMesage) throws Exception {
    LOCATION.errorT(errorMesage);
    throw new Exception(errorMesage);
  }
  
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("AP-REQ (Kerberos) [").append('\n');
    buf.append("    pvno: ").append(pvno).append('\n');
    buf.append("    msg-type: ").append(msgType).append('\n');
    buf.append("    ap-options: ").append(apOptions).append('\n');
    // Replacing each newline with a newline plus four spaces indents the nested text under this
    // block.
    buf.append("    ticket: ").append(Utils.stringReplaceAll(ticket.toString(), "\n", "\n    ")).append("\n");
    buf.append("    authenticator: ").append(Utils.stringReplaceAll(authenticator.toString(), "\n", "\n    ")).append("\n");
    buf.append("]");
    
    return buf.toString();
  }
  
}
