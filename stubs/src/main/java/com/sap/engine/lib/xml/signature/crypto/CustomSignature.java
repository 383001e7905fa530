/*
 * Stand-in (replacement) for the XML security toolkit of the application server
 * (com.sap.engine.lib.xml): called members only, handing on to the JDK and Apache Santuario xmlsec.
 */
package com.sap.engine.lib.xml.signature.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.InvalidKeyException;

/**
 * A signature algorithm named by its XML signature URI, over java.security.Signature. DSA
 * values are the concatenated r and s, as XML signatures carry them.
 */
public class CustomSignature extends Reusable {

  private final Signature signature;

  CustomSignature(String algorithmURI) throws NoSuchAlgorithmException {
    signature = Signature.getInstance(jcaName(algorithmURI));
  }

  private static String jcaName(String uri) throws NoSuchAlgorithmException {
    if ("http://www.w3.org/2000/09/xmldsig#rsa-sha1".equals(uri)) {
      return "SHA1withRSA";
    } else if ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256".equals(uri)) {
      return "SHA256withRSA";
    } else if ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512".equals(uri)) {
      return "SHA512withRSA";
    } else if ("http://www.w3.org/2000/09/xmldsig#dsa-sha1".equals(uri)) {
      return "SHA1withDSAinP1363Format";
    } else if ("http://www.w3.org/2009/xmldsig11#dsa-sha256".equals(uri)) {
      return "SHA256withDSAinP1363Format";
    }
    throw new NoSuchAlgorithmException("Unsupported signature algorithm: " + uri);
  }

  public void initSign(PrivateKey key) throws InvalidKeyException {
    signature.initSign(key);
  }

  public void initVerify(PublicKey key) throws InvalidKeyException {
    signature.initVerify(key);
  }

  public void update(byte[] data) throws SignatureException {
    signature.update(data);
  }

  public byte[] sign() throws SignatureException {
    return signature.sign();
  }

  public boolean verify(byte[] value) throws SignatureException {
    return signature.verify(value);
  }
}
