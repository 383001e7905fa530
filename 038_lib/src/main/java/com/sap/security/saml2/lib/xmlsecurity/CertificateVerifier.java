/*
 * Checks a certificate before it is used to verify a signature. For an X.509 certificate it
 * applies the validity-period check and the revocation check, each only when the shared SAML2
 * configuration enables it, and turns each failure into a SAML2Exception. A null certificate
 * passes silently, and other certificate types are only traced. One shared instance is exposed
 * through getInstance.
 */
package com.sap.security.saml2.lib.xmlsecurity;

import com.sap.security.saml2.lib.common.SAML2Configuration;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ServicesManager;
import com.sap.tc.logging.Location;

import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

public final class CertificateVerifier {
	
	private static final Location LOCATION = Location.getLocation(CertificateVerifier.class); 

	
	//singleton
	private static final CertificateVerifier INSTANCE = new CertificateVerifier();

	public static final CertificateVerifier getInstance() {
        return CertificateVerifier.INSTANCE;
    }

    
    //the private constructor
	private CertificateVerifier() {
		//there shouldn't be any init stuff
	}

	
	/**
	 * Returns normally when the certificate passes every enabled check or no check applies. The
	 * configuration is read on each call, so changing the flags takes effect for the next
	 * certificate.
	 */
	public void verifyCertificate(Certificate cert) throws SAML2Exception {
		
		if (cert == null) {
			return;
		}
		
		if (cert instanceof X509Certificate) {
			X509Certificate x509Cert = (X509Certificate) cert;
			
			if (SAML2Configuration.getInstance().isCheckCertTimeValidity()) {
				//check time validity
				try {
					// Checks against the current time. The two catch clauses map the not-before
					// and not-after cases to messages that include the boundary date that was
					// crossed.
					x509Cert.checkValidity();
				} catch (CertificateNotYetValidException e) {
					throw new SAML2Exception("Certificate is not yet valid (Certificate NotBefore: "+x509Cert.getNotBefore()+")",e);
				} catch (CertificateExpiredException e) {
					throw new SAML2Exception("Certificate is expired (Certificate NotAfter: "+x509Cert.getNotAfter()+")",e);
				}
			}
			
			if (SAML2Configuration.getInstance().isCheckCertRevocStatus()) {
				//check revocation status
				String profile = SAML2Configuration.getInstance().getCertRevocationProfile();
				// The checker comes from the services manager and is given the configured profile.
				// Any false result is reported as revoked.
				CertificateRevocationChecker revocationChecker =  SAML2ServicesManager.getInstance().getCertificateRevocationCheckerInstance();
				if ( !revocationChecker.isValid(profile, x509Cert) ) {
					throw new SAML2Exception("Certificate is revoked");
				}
			}
		} else {
			// Non-X.509 certificates are not rejected: they skip both checks and are only logged
			// at debug level.
			if (LOCATION.beDebug()) {
				LOCATION.debugT("Unknown certificate type: {0}. To check time validity and revocation status the certificate should be: {1}",new Object[]{cert.getClass(), X509Certificate.class});
			}
		}		
	}

}
