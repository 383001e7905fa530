/*
 * Stand-in (replacement) for the XML security toolkit of the application server
 * (com.sap.engine.lib.xml): called members only, handing on to the JDK and Apache Santuario xmlsec.
 */
package com.sap.engine.lib.xml.signature.verifier;

import com.sap.engine.lib.xml.signature.SantuarioInit;
import com.sap.engine.lib.xml.signature.elements.Reference;

import java.security.PublicKey;
import java.security.cert.Certificate;

import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.w3c.dom.Element;

/**
 * Verifies a ds:Signature element with Santuario (secure validation on).
 */
public class SignatureVerifier implements XMLVerifier {

  private final Element signatureElement;
  private Certificate certificate;
  private PublicKey publicKey;
  private String idAttributeName;
  private String idAttributeNS;
  private Reference[] references;

  public SignatureVerifier(Element signatureElement) {
    SantuarioInit.init();
    this.signatureElement = signatureElement;
  }

  public void setCertificate(Certificate certificate) {
    this.certificate = certificate;
  }

  public void setPublicKey(PublicKey publicKey) {
    this.publicKey = publicKey;
  }

  public void setIDAttribute(String localName, String namespace) {
    this.idAttributeName = localName;
    this.idAttributeNS = namespace;
  }

  public boolean verify() throws Exception {
    if (idAttributeName != null) {
      SantuarioInit.markIdAttributes(signatureElement, idAttributeName, idAttributeNS);
    }
    XMLSignature signature = new XMLSignature(signatureElement, "", true);
    PublicKey key = publicKey != null ? publicKey : (certificate != null ? certificate.getPublicKey() : null);
    if (signature.getKeyInfo() != null) {
      if (certificate == null) {
        certificate = signature.getKeyInfo().getX509Certificate();
      }
      if (key == null) {
        key = certificate != null ? certificate.getPublicKey() : signature.getKeyInfo().getPublicKey();
      }
    }
    publicKey = key;
    if (key == null) {
      throw new IllegalStateException("No key to verify the signature with");
    }
    boolean valid = signature.checkSignatureValue(key);
    SignedInfo signedInfo = signature.getSignedInfo();
    references = new Reference[signedInfo.getLength()];
    for (int i = 0; i < references.length; i++) {
      references[i] = new Reference(signedInfo.item(i).getURI());
    }
    return valid;
  }

  public PublicKey getPublicKey() {
    return publicKey;
  }

  public Certificate getCertificate() {
    return certificate;
  }

  public Reference[] getReferenceValidationResults() {
    return references;
  }
}
