/*
 * Stand-in (replacement) for the XML security toolkit of the application server
 * (com.sap.engine.lib.xml): called members only, handing on to the JDK and Apache Santuario xmlsec.
 */
package com.sap.engine.lib.xml.signature.generator;

import com.sap.engine.lib.xml.signature.SantuarioInit;
import com.sap.engine.lib.xml.signature.transform.Transformation;

import java.security.PrivateKey;
import java.security.PublicKey;
import com.sap.engine.lib.xml.signature.SignatureException;
import org.apache.xml.security.transforms.params.XPathContainer;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Generates an enveloped XML signature with Santuario.
 */
public class SignatureGenerator implements XMLSigner {

  /** Whether the certificate is put into the KeyInfo of the signature. */
  public boolean showKeyInfo = true;

  private PrivateKey privateKey;
  private PublicKey publicKey;
  private Certificate certificate;
  private String signatureAlgorithmURI;
  private String canonicalizationAlgorithm = "http://www.w3.org/2001/10/xml-exc-c14n#";
  private String idAttributeName;
  private String idAttributeNS;
  private boolean generateNewLine = true;
  private final List<Object[]> references = new ArrayList<Object[]>();

  public SignatureGenerator() {
    SantuarioInit.init();
  }

  public void setGenerateNewLine(boolean generateNewLine) {
    this.generateNewLine = generateNewLine;
  }

  public void setPrivateKey(PrivateKey privateKey) {
    this.privateKey = privateKey;
  }

  public void setPublicKey(PublicKey publicKey) {
    this.publicKey = publicKey;
  }

  public void setCertificate(Certificate certificate) {
    this.certificate = certificate;
  }

  public void setSignatureAlgorithmURI(String uri) {
    this.signatureAlgorithmURI = uri;
  }

  public void setCanonicalizationAlgorithm(String uri) {
    this.canonicalizationAlgorithm = uri;
  }

  /**
   * Marks the attributes with this name as IDs, so that the references (#id) resolve.
   */
  public void setIDAttribute(String localName, String namespace) {
    this.idAttributeName = localName;
    this.idAttributeNS = namespace;
  }

  /**
   * Adds a reference.
   * 
   * @param canonicalization
   *            the canonicalization of the referenced data (applied through the transforms).
   * @param uri
   *            the reference URI (#id).
   * @param transforms
   *            the transforms of the reference.
   * @param digestAlgorithm
   *            the digest algorithm URI.
   */
  public void addReference(String canonicalization, String uri, Transformation[] transforms, String digestAlgorithm) {
    references.add(new Object[] {uri, transforms, digestAlgorithm});
  }

  /**
   * Adds a reference (transforms may carry parameters: the XPath expression of an XPath filter).
   */
  public void addReference(String uri, Transformation[] transforms, String digestAlgorithm) {
    references.add(new Object[] {uri, transforms, digestAlgorithm});
  }

  /**
   * Generates an enveloped signature: appends ds:Signature as the last child of parent and signs.
   *
   * @return the generated Signature element.
   */
  public Node generate(Element parent) throws SignatureException {
    if (privateKey == null) {
      throw new SignatureException("No private key set for signing");
    }
    try {
      org.w3c.dom.Document doc = parent.getOwnerDocument();
      SantuarioInit.fixNamespaces(doc);
      XMLSignature signature = new XMLSignature(doc, "", signatureAlgorithmURI, canonicalizationAlgorithm);
      Element signatureElement = signature.getElement();
      parent.appendChild(signatureElement);
      addReferences(signature, doc);
      if (showKeyInfo && certificate instanceof X509Certificate) {
        signature.addKeyInfo((X509Certificate) certificate);
      } else if (showKeyInfo && publicKey != null) {
        signature.addKeyInfo(publicKey);
      }
      signature.sign(privateKey);
      return signatureElement;
    } catch (Exception e) {
      throw new SignatureException("Cannot generate the signature", e);
    }
  }

  private void addReferences(XMLSignature signature, org.w3c.dom.Document doc) throws Exception {
    for (Object[] reference : references) {
      Transforms transforms = new Transforms(doc);
      Transformation[] list = (Transformation[]) reference[1];
      if (list != null) {
        for (Transformation transformation : list) {
          if (transformation.getXPath() != null) {
            XPathContainer xpath = new XPathContainer(doc);
            xpath.setXPath(transformation.getXPath());
            transforms.addTransform(transformation.getURI(), xpath.getElementPlusReturns());
          } else {
            transforms.addTransform(transformation.getURI());
          }
        }
      }
      signature.addDocument((String) reference[0], transforms, (String) reference[2]);
    }
  }

  /**
   * Generates the signature in place of the given (empty) Signature element.
   * 
   * @return the generated Signature element.
   */
  public Node generateHere(Element signaturePlace) throws Exception {
    if (privateKey == null) {
      throw new IllegalStateException("No private key set for signing");
    }
    if (idAttributeName != null) {
      SantuarioInit.markIdAttributes(signaturePlace, idAttributeName, idAttributeNS);
    }
    XMLSignature signature = new XMLSignature(signaturePlace.getOwnerDocument(), "", signatureAlgorithmURI,
      canonicalizationAlgorithm);
    Element signatureElement = signature.getElement();
    signaturePlace.getParentNode().replaceChild(signatureElement, signaturePlace);
    for (Object[] reference : references) {
      Transforms transforms = new Transforms(signaturePlace.getOwnerDocument());
      Transformation[] list = (Transformation[]) reference[1];
      if (list != null) {
        for (Transformation transformation : list) {
          transforms.addTransform(transformation.getURI());
        }
      }
      signature.addDocument((String) reference[0], transforms, (String) reference[2]);
    }
    if (showKeyInfo && certificate instanceof X509Certificate) {
      signature.addKeyInfo((X509Certificate) certificate);
    }
    signature.sign(privateKey);
    return signatureElement;
  }
}
