/*
 * Supplies the certificate left in the security context by an earlier authentication, wrapped in a
 * one-element array. If the context holds none, it throws CertException with message 0120 rather
 * than returning null or an empty array.
 */
package com.sap.security.core.securitypolicy.assertions.cert;

import com.sap.security.core.server.util0.IDMessage;
import com.sap.security.core.ws.wss.WSSecurityContext;

import java.security.cert.X509Certificate;

public class AuthenticationCertificateElement implements CertificateElement {

    public X509Certificate[] getCertificates(WSSecurityContext sctx) throws CertException {
      if (sctx.getAuthenticationCertificate() == null) {
        IDMessage message = CertMessage.ID0120_NO_AUTHENTICATION_CERT.create();
        throw new CertException(message, null);
      }

      X509Certificate[] authenticationCertificate = new X509Certificate[1];
      authenticationCertificate[0] = sctx.getAuthenticationCertificate();
      return authenticationCertificate;
    }
    
}
