package com.sap.security.core.securitypolicy.assertions.cert;

import com.sap.security.core.ws.wss.WSSecurityContext;

import iaik.security.ssl.KeyAndCert;

/**
 * This interface is implemented by all elements that allow to read a key or 
 * private key and X.509 certificate from a specific location.
 */
public interface KeyElement {

    /**
     * Returns the private key together with its X.509 chain, or throws KeyAndCertException.
     */
    public KeyAndCert getKeyAndCert(WSSecurityContext sctx) throws KeyAndCertException;

}
