/*
 * The eight sign overloads cover every combination of three choices: an explicit idAttributeName
 * or not, a Writer or an OutputStream for the result, and an explicit signatureAlgorithm or not.
 * Each sign overload returns a String and may throw SAML2Exception. The two verify overloads
 * differ only in whether the ID attribute is named by local name and namespace. Verification
 * reports its outcome as a boolean and may also throw SAML2Exception, so callers must handle both.
 */
package com.sap.security.saml2.lib.xmlsecurity;

import com.sap.security.saml2.lib.common.SAML2Exception;
import java.io.OutputStream;
import java.io.Writer;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import org.w3c.dom.Element;

/**
 * Creates and verifies enveloped XML signatures (XML Signature Syntax and Processing) on SAML 2.0 tokens.
 */
public interface XMLSignature {

    public String sign(Element parent, String refId, PrivateKey prKey, Certificate cert, Writer result ) throws SAML2Exception;

    /**
     * Same as the overload above, with the name of the ID attribute that refId is matched against
     * given explicitly.
     */
    public String sign(Element parent, String idAttributeName, String refId, PrivateKey prKey, Certificate cert, Writer result) throws SAML2Exception;

    public String sign(Element parent, String refId, PrivateKey prKey, Certificate cert, OutputStream result) throws SAML2Exception;

    public String sign(Element parent, String idAttributeName, String refId, PrivateKey prKey, Certificate cert, OutputStream result) throws SAML2Exception;

    /**
     * The overloads that take signatureAlgorithm let the caller choose the algorithm; the others
     * take none.
     */
    public String sign(Element parent, String refId, PrivateKey prKey, Certificate cert, Writer result, String signatureAlgorithm) throws SAML2Exception;

    public String sign(Element parent, String idAttributeName, String refId, PrivateKey prKey, Certificate cert, Writer result, String signatureAlgorithm) throws SAML2Exception;

    public String sign(Element parent, String refId, PrivateKey prKey, Certificate cert, OutputStream result, String signatureAlgorithm) throws SAML2Exception;

    public String sign(Element parent, String idAttributeName, String refId, PrivateKey prKey, Certificate cert, OutputStream result, String signatureAlgorithm) throws SAML2Exception;

    public boolean verify(Element parent, Certificate cert) throws SAML2Exception;

    /**
     * The ID attribute is given as local name plus namespace, whereas the sign overloads take a
     * single idAttributeName.
     */
    public boolean verify(Element parent, Certificate cert, String idAttributeLocalName, String idAttributeNS) throws SAML2Exception;

}
