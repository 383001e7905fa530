package com.sap.security.core.securitypolicy.assertions.cert;

import com.sap.security.core.ws.wss.WSSecurityContext;

import java.security.cert.X509Certificate;

/**
 * This interface is implemented by all elements that allow to read a certificate from a specific location.
 * The returned certificate array contains the complete certificate chain
 */
public interface CertificateElement {

    /**
     * Returns the certificate chain for this element's location, or throws CertException when it
     * cannot be read.
     */
    public X509Certificate[] getCertificates(WSSecurityContext sctx)
      throws CertException;

}
