package com.sap.security.core.server.ssf;

import com.sap.security.api.ssf.ISsfProfile;
import com.sap.tc.logging.Location;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The <code>SsfProfileBasicImpl</code> class implements the interface
 * <code>ISsfProfile</code>.
 *
 */
public class SsfProfileBasicImpl implements ISsfProfile {

  // the logging Location
  private static final Location loc = Location.getLocation(SsfProfileBasicImpl.class);

  private PrivateKey privKey = null;
  private X509Certificate[] certChain = null;

  /**
   * Constructor. Takes a <code>PrivateKey</code> and a
   * <code>X509Certificate[]</code>.
   * @param  privKey   - the private key
   * @param  certChain - the certificate chain
   */
  public SsfProfileBasicImpl(PrivateKey privKey, X509Certificate[] certChain) {
    String me = "SsfProfileBasicImpl(PrivateKey privKey, X509Certificate[] certChain)";
	  // The private key is never written to the trace. Only a placeholder is logged, or "null"
	  // when none was given.
	  loc.entering(me, new Object[] {privKey==null?"null":"(privKey)", certChain} );
    this.privKey = privKey;
    // A null chain is stored as an empty array. This lets getCertificate and toString read its
    // length without a null check.
    if (certChain == null) {
	    this.certChain = new X509Certificate[0];
    }
    else {
      this.certChain = certChain;
    }
    loc.exiting();
  }
	
  /**
   * @return this profile's private key.
   */
	public PrivateKey getPrivateKey() {
    String me = "getPrivateKey()";
    loc.entering(me);
    loc.exiting(privKey==null?"null":"(privKey)");
		return privKey;
	}
	
  /**
   * @return this profile's certificate.
   */
	public X509Certificate getCertificate() {
    String me = "getCertificate()";
    loc.entering(me);
    X509Certificate cert = null;
    // The first chain element is returned as the profile's certificate. An empty chain yields null
    // rather than an exception.
    if (certChain.length > 0)	{
	    cert = certChain[0];
    } 
    loc.exiting(cert);
		return cert;
	}
	
  /**
   * @return this profile's certificate chain.
   */
	public X509Certificate[] getCertificateChain() {
    String me = "getCertificateChain()";
    loc.entering(me);
    loc.exiting(certChain);
		// This returns the stored array itself, so callers share it with this profile.
		return certChain;
	}
	
  /**
   * @return a string representation of this profile.
   */
	public String toString() {
	  // dump certs
	  String info = "Certificate chain = { \n";
		for (int i = 0; i < certChain.length; i++) {
			info += certChain[i].getSubjectDN().getName() + " \n";
	  }
	  info += "}";
	  return info;
	}
}
