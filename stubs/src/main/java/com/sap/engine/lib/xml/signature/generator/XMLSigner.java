/*
 * Stand-in (replacement) for the XML security toolkit of the application server
 * (com.sap.engine.lib.xml): called members only, handing on to the JDK and Apache Santuario xmlsec.
 */
package com.sap.engine.lib.xml.signature.generator;

import com.sap.engine.lib.xml.signature.SignatureException;
import com.sap.engine.lib.xml.signature.transform.Transformation;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public interface XMLSigner {
  void setPrivateKey(PrivateKey privateKey);
  void setPublicKey(PublicKey publicKey);
  void setCertificate(Certificate certificate);
  void setSignatureAlgorithmURI(String uri);
  void setCanonicalizationAlgorithm(String uri);
  void addReference(String uri, Transformation[] transforms, String digestAlgorithm) throws SignatureException;
  Node generate(Element parent) throws SignatureException;
}
