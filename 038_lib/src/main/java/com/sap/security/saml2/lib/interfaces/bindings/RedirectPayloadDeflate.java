package com.sap.security.saml2.lib.interfaces.bindings;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SignatureKeyInfo;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * The payload of the HTTP-Redirect binding with DEFLATE encoding: a protocol message or an artifact, with relay state and the optional query string signature.
 */
public interface RedirectPayloadDeflate {

    /**
     * The signed part of the redirect URL: the message parameter, RelayState and SigAlg, in that
     * order.
     */
    public String getQueryString();

    public String getRelayState();

    public Object getSAMLPayload();

    public boolean isSigned();

    public void sign(PrivateKey key) throws SAML2Exception;

    /**
     * Also records the certificate, which getSignatureKeyInfo then returns.
     */
    public void sign(PrivateKey key, Certificate cert) throws SAML2Exception;

    public SAML2SignatureKeyInfo getSignatureKeyInfo();

    /**
     * The query string signature is checked against the sender's certificate.
     */
    public void validateSignature(Certificate senderCert) throws SAML2Exception;

    public void setDigestAlgorithm(String digestAlgorithm);

}
