package com.sap.security.api.ticket;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Base of the logon ticket implementations. A ticket passes through the states 0 (no ticket
 * set), 1 (set), 2 (verified) and 3 (created).
 */
public abstract class TicketVerifier {

  /** 0: no ticket, 1: ticket set, 2: ticket verified, 3: ticket created. */
  protected int state = 0;

  /**
   * Starts as true, so the rule of setEnforceVerify holds unless a caller turns it off.
   */
  private boolean mEnforceVerify = true;

  /**
   * With true, the contents of a ticket can only be read after it was verified.
   */
  public void setEnforceVerify(boolean enforceVerify) {
    mEnforceVerify = enforceVerify;
  }

  public boolean isEnforceVerify() {
    return mEnforceVerify;
  }

  /**
   * The X.509 certificates held in the key store (entries of any kind).
   */
  protected static X509Certificate[] getCertsFromKeyStore(KeyStore ks) throws KeyStoreException {
    ArrayList certs = new ArrayList();
    // Key entries and trusted certificate entries both count; for a key entry getCertificate gives
    // the first certificate of its chain.
    for (Enumeration aliases = ks.aliases(); aliases.hasMoreElements();) {
      Certificate c = ks.getCertificate((String) aliases.nextElement());
      // A null certificate or one of another type fails the instanceof test and is skipped; an
      // empty key store gives an empty array.
      if (c instanceof X509Certificate) {
        certs.add(c);
      }
    }
    return (X509Certificate[]) certs.toArray(new X509Certificate[certs.size()]);
  }
}
