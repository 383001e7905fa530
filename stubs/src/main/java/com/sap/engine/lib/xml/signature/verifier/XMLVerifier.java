/*
 * Stand-in (replacement) for the XML security toolkit of the application server
 * (com.sap.engine.lib.xml): called members only, handing on to the JDK and Apache Santuario xmlsec.
 */
package com.sap.engine.lib.xml.signature.verifier;

import com.sap.engine.lib.xml.signature.elements.Reference;

import java.security.PublicKey;
import java.security.cert.Certificate;

/**
 * Verifies an XML signature.
 */
public interface XMLVerifier {

  void setCertificate(Certificate certificate);

  void setPublicKey(PublicKey publicKey);

  /**
   * Names the ID attributes the references (#id) point to.
   */
  void setIDAttribute(String localName, String namespace);

  /**
   * @return true if the signature value and all reference digests are valid.
   */
  boolean verify() throws Exception;

  /**
   * @return the references of the verified signature, or null before verification.
   */
  Reference[] getReferenceValidationResults();

  /** @return the key the signature was checked with, or null before verification. */
  PublicKey getPublicKey();

  /** @return the certificate set, else the X509 certificate of the KeyInfo, or null. */
  Certificate getCertificate();
}
