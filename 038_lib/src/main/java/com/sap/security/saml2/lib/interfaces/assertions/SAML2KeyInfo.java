package com.sap.security.saml2.lib.interfaces.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.jaxb.xmldsig.KeyInfoType;
import java.security.cert.X509Certificate;

/**
 * Defines the XML Signature KeyInfo element as used in SAML 2.0 subject confirmation data.
 */
public interface SAML2KeyInfo {

    /**
     * Two views of the same KeyInfo: its key name and its certificate.
     */
    public String getKeyName();

    public X509Certificate getX509Certificate();

    /**
     * The base64 text of the encoded certificate, as carried in the X509Certificate element.
     */
    public String getX509CertificateBase64();

    public void setKeyName(String name);

    public void setX509Certificate(X509Certificate cert);

    /**
     * Unlike several sibling converters, this one throws, so callers must handle SAML2Exception.
     */
    public KeyInfoType convertToSAMLGenerator() throws SAML2Exception;

}
