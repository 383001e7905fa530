package com.sap.security.core.server.ssf;

import com.sap.engine.lib.xml.signature.Data;
import com.sap.engine.lib.xml.signature.SantuarioInit;
import com.sap.engine.lib.xml.signature.transform.Transformation;
import com.sap.engine.lib.xml.signature.transform.TransformationFactory;
import com.sap.tc.logging.Location;

import java.io.IOException;
import java.io.OutputStream;
import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.crypto.KeyGenerator;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.ReferenceList;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.exceptions.AlgorithmAlreadyRegisteredException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.Transform;
import org.apache.xml.security.transforms.TransformSpi;
import org.apache.xml.security.transforms.TransformationException;
import org.apache.xml.security.transforms.Transforms;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML signature and XML encryption of the elements of one document (over Apache Santuario):
 * references are "#id" URIs resolved through the Id attribute named in the SsfRefXMLList.
 */
public class SsfDataXML {

  private static final Location loc = Location.getLocation(SsfDataXML.class);

  /** Digest of the references: SHA-256 (the default, 0) or SHA-1. */
  public static final int DIGEST_SHA256 = 0;
  public static final int DIGEST_SHA1 = 1;

  private static final String DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";

  static {
    // Santuario must be initialized before any signature, cipher or transform is used. This runs
    // once when the class loads.
    org.apache.xml.security.Init.init();
  }

  private final Element root;
  /**
   * Exclusive canonicalization unless set otherwise. The setting applies to signatures created
   * afterwards.
   */
  private String canonicalizationAlgorithm = "http://www.w3.org/2001/10/xml-exc-c14n#";

  /**
   * @param root the element below which the referenced elements are found (usually the document
   *        element)
   */
  public SsfDataXML(Element root) {
    this.root = root;
  }

  public void setCanonicalizationAlgorithm(String canonicalizationAlgorithm) {
    this.canonicalizationAlgorithm = canonicalizationAlgorithm;
  }

  /**
   * Signs the referenced elements with the private key of the profile. The ds:Signature element
   * (with an empty ds:KeyInfo unless a certificate or key value is included) takes the place of
   * the given element.
   *
   * @param signaturePosition element replaced by the signature
   * @param references the references to sign, each with its transforms
   * @param profile private key and certificate of the signer
   * @param digestAlgorithm DIGEST_SHA256 or DIGEST_SHA1
   * @param includeCertificate add the signer certificate as ds:X509Data
   * @param includeKeyValue add the public key as ds:KeyValue
   * @return true when the signature was created
   */
  public boolean sign(Element signaturePosition, SsfRefXMLList references, SsfProfileBasicImpl profile, int digestAlgorithm,
                      boolean includeCertificate, boolean includeKeyValue) throws Exception {
    String me = "sign";
    loc.entering(me, new Object[] {references});
    Document doc = root.getOwnerDocument();
    PrivateKey key = profile.getPrivateKey();
    // Without a private key the document is left unchanged and false is returned.
    if (key == null) {
      loc.exiting(Boolean.FALSE);
      return false;
    }
    // The base URI is null, so only same-document "#id" references can resolve.
    XMLSignature signature = new XMLSignature(doc, null, signatureAlgorithm(key), canonicalizationAlgorithm);
    // signaturePosition must have a parent. The signature is in the document before the digests
    // are computed.
    signaturePosition.getParentNode().replaceChild(signature.getElement(), signaturePosition);
    // what is signed is what the receiver parses: namespaces as declared in the serialized form
    SantuarioInit.fixNamespaces(doc);
    // Ids are declared after the signature is inserted. Ids inside ds:Signature subtrees are never
    // declared.
    markIds(root, references.getIdLocalName(), references.getIdURI());
    // Any value other than DIGEST_SHA1 gives SHA-256.
    String digest = digestAlgorithm == DIGEST_SHA1 ? "http://www.w3.org/2000/09/xmldsig#sha1" : "http://www.w3.org/2001/04/xmlenc#sha256";
    TransformationFactory applicationTransforms = TransformationFactory.newInstance();
    for (int i = 0; i < references.size(); i++) {
      SsfRefXMLInfo ref = references.get(i);
      Transforms transforms = new Transforms(doc);
      Transformation[] transformations = ref.getTransformations();
      // ref.trans holds the algorithms in order. Only a transformation of a Transformation
      // subclass is an application transform; others go to Santuario as they are.
      for (int t = 0; t < ref.trans.length; t++) {
        if (t < transformations.length && transformations[t].getClass() != Transformation.class) {
          // Each application transform goes into this call's factory and is registered with
          // Santuario under its algorithm.
          applicationTransforms.registerTransformation(transformations[t]);
          ApplicationTransform.register(ref.trans[t]);
        }
        transforms.addTransform(ref.trans[t]);
      }
      signature.addDocument(ref.uri, transforms, digest);
    }
    KeyInfo keyInfo = signature.getKeyInfo();
    // The certificate and the key value both need the profile's certificate. Without it the
    // ds:KeyInfo stays empty.
    if (includeCertificate && profile.getCertificate() != null) {
      org.apache.xml.security.keys.content.X509Data x509Data = new org.apache.xml.security.keys.content.X509Data(doc);
      x509Data.addCertificate(profile.getCertificate());
      keyInfo.add(x509Data);
    }
    if (includeKeyValue && profile.getCertificate() != null) {
      keyInfo.addKeyValue(profile.getCertificate().getPublicKey());
    }
    // ApplicationTransform finds its Transformation only through this thread's factory while
    // sign() runs. finally removes it so a pooled thread does not keep it.
    ApplicationTransform.current.set(applicationTransforms);
    try {
      signature.sign(key);
    } finally {
      ApplicationTransform.current.remove();
    }
    loc.exiting(Boolean.TRUE);
    return true;
  }

  /**
   * Verifies an XML signature with the public key of the certificate and returns what it signed.
   *
   * @param signature the ds:Signature element
   * @param dataRoot element below which the references are resolved; null for the document of the
   *        signature
   * @param signers receives the certificate the signature was verified with
   * @param references receives each reference (URI and transform algorithms); its Id attribute
   *        names the attribute the "#id" URIs point to
   * @param cert the certificate of the signer
   * @return true when the signature value and all reference digests are valid
   */
  public static boolean verifyData(Element signature, Element dataRoot, SsfSigRcpList signers, SsfRefXMLList references,
                                   X509Certificate cert) throws Exception {
    String me = "verifyData";
    loc.entering(me);
    // A null dataRoot resolves Ids in the whole document of the signature.
    Element idRoot = dataRoot != null ? dataRoot : signature.getOwnerDocument().getDocumentElement();
    markIds(idRoot, references.getIdLocalName(), references.getIdURI());
    // The last argument turns on Santuario's secure validation for this signature.
    XMLSignature xmlSignature = new XMLSignature(signature, null, true);
    TransformationFactory applicationTransforms = references.getTransformationFactory();
    NodeList transformElements = signature.getElementsByTagNameNS(DSIG_NS, "Transform");
    // Registration happens only when the caller gives a factory. Algorithms the factory maps to a
    // plain Transformation are left to Santuario.
    for (int i = 0; applicationTransforms != null && i < transformElements.getLength(); i++) {
      String algorithm = ((Element) transformElements.item(i)).getAttributeNS(null, "Algorithm");
      if (applicationTransforms.getInstance(algorithm, null).getClass() != Transformation.class) {
        ApplicationTransform.register(algorithm);
      }
    }
    boolean valid;
    ApplicationTransform.current.set(applicationTransforms);
    try {
      // Checks the SignatureValue and the digest of every reference against the certificate's key.
      valid = xmlSignature.checkSignatureValue(cert);
    } finally {
      ApplicationTransform.current.remove();
    }
    // signers and references are only filled when valid; on failure both are left as they were.
    if (valid) {
      signers.add(new SsfSigRcpInfo(cert));
      SignedInfo signedInfo = xmlSignature.getSignedInfo();
      for (int i = 0; i < signedInfo.getLength(); i++) {
        Reference reference = signedInfo.item(i);
        Transforms transforms = reference.getTransforms();
        // A reference without ds:Transforms gives an empty algorithm array.
        int count = transforms == null ? 0 : transforms.getLength();
        String[] trans = new String[count];
        for (int t = 0; t < count; t++) {
          trans[t] = transforms.item(t).getURI();
        }
        references.add(new SsfRefXMLInfo(reference.getURI(), trans));
      }
    }
    loc.exiting(Boolean.valueOf(valid));
    return valid;
  }

  /**
   * Encrypts the referenced elements with a new key of the given algorithm; each is replaced by an
   * xenc:EncryptedData. For every recipient an xenc:EncryptedKey (RSA 1.5 key transport, its
   * ds:KeyInfo naming the recipient's subject DN in ds:KeyName, its xenc:ReferenceList pointing to
   * the encrypted data) is appended to keyElement.
   *
   * @param keyElement receives the EncryptedKey elements
   * @param references the elements to encrypt
   * @param recipients the certificates of the recipients
   * @param sender not used (callers pass null)
   * @param algorithm the block encryption algorithm URI (tripledes-cbc, aes128-cbc, ...)
   * @return true when at least one element was encrypted for at least one recipient
   */
  public boolean encrypt(Element keyElement, SsfRefXMLList references, SsfSigRcpList recipients, Object sender, String algorithm)
      throws Exception {
    String me = "encrypt";
    loc.entering(me, new Object[] {references, recipients, algorithm});
    // With nothing to encrypt or nobody to encrypt for, the document is left unchanged.
    if (references.size() == 0 || recipients.size() == 0) {
      loc.exiting(Boolean.FALSE);
      return false;
    }
    Document doc = root.getOwnerDocument();
    markIds(root, references.getIdLocalName(), references.getIdURI());
    // One data key covers all elements and is wrapped once per recipient.
    Key dataKey = generateKey(algorithm);
    String[] dataIds = new String[references.size()];
    for (int i = 0; i < references.size(); i++) {
      String uri = references.get(i).uri;
      // The leading '#' is stripped. The lookup works only because markIds declared the Id
      // attributes.
      Element element = doc.getElementById(uri.startsWith("#") ? uri.substring(1) : uri);
      if (element == null) {
        // Elements of earlier references are already encrypted when this throws.
        throw new IllegalArgumentException("Referenced element not found: " + uri);
      }
      // A new cipher per element, since each EncryptedData has its own Id and KeyInfo.
      XMLCipher cipher = XMLCipher.getInstance(algorithm);
      cipher.init(XMLCipher.ENCRYPT_MODE, dataKey);
      EncryptedData encryptedData = cipher.getEncryptedData();
      // Ids look like "EncData-12345678-0"; the index keeps them distinct within one call.
      dataIds[i] = "EncData-" + System.identityHashCode(element) + "-" + i;
      encryptedData.setId(dataIds[i]);
      KeyInfo keyInfo = new KeyInfo(doc);
      keyInfo.addKeyName("EncryptedKey");
      encryptedData.setKeyInfo(keyInfo);
      // false encrypts the whole element, not only its content, so the element itself is replaced.
      cipher.doFinal(doc, element, false);
    }
    for (int r = 0; r < recipients.size(); r++) {
      X509Certificate cert = recipients.get(r).cert;
      XMLCipher keyCipher = XMLCipher.getInstance(XMLCipher.RSA_v1dot5);
      // RSA 1.5 key wrapping, so each recipient certificate must hold an RSA public key.
      keyCipher.init(XMLCipher.WRAP_MODE, cert.getPublicKey());
      EncryptedKey encryptedKey = keyCipher.encryptKey(doc, dataKey);
      KeyInfo keyInfo = new KeyInfo(doc);
      // The subject DN in ds:KeyName lets each recipient find its own EncryptedKey.
      keyInfo.addKeyName(cert.getSubjectDN().getName());
      encryptedKey.setKeyInfo(keyInfo);
      ReferenceList referenceList = keyCipher.createReferenceList(ReferenceList.DATA_REFERENCE);
      for (int i = 0; i < dataIds.length; i++) {
        // Each EncryptedKey lists every EncryptedData, because all of them share the one data key.
        referenceList.add(referenceList.newDataReference("#" + dataIds[i]));
      }
      encryptedKey.setReferenceList(referenceList);
      // martial turns the EncryptedKey into an element of doc, which is appended to keyElement.
      keyElement.appendChild(keyCipher.martial(doc, encryptedKey));
    }
    loc.exiting(Boolean.TRUE);
    return true;
  }

  private static Key generateKey(String algorithm) throws Exception {
    KeyGenerator generator;
    // tripledes-cbc gives a 168-bit DESede key. Any other URI gives AES sized by "256" or "192" in
    // it, else 128, e.g. aes256-cbc gives 256.
    if (algorithm.endsWith("tripledes-cbc")) {
      generator = KeyGenerator.getInstance("DESede");
      generator.init(168);
    } else {
      generator = KeyGenerator.getInstance("AES");
      generator.init(algorithm.indexOf("256") >= 0 ? 256 : algorithm.indexOf("192") >= 0 ? 192 : 128);
    }
    return generator.generateKey();
  }

  /**
   * EC gives ECDSA-SHA256 and DSA gives DSA-SHA1. Every other key algorithm, RSA included, gives
   * RSA-SHA256.
   */
  private static String signatureAlgorithm(PrivateKey key) {
    String alg = key.getAlgorithm();
    if ("EC".equals(alg)) {
      return "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256";
    }
    if ("DSA".equals(alg)) {
      return "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
    }
    return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
  }

  /**
   * A transform of the application (a Transformation subclass, such as the digest of SOAP
   * attachments) in the signature processing: the data of the reference go to the Transformation
   * registered for its algorithm in the signing or verifying thread, and on with what it leaves.
   */
  public static class ApplicationTransform extends TransformSpi {

    /**
     * Per thread, so concurrent sign and verify calls do not see each other's factories.
     */
    static final ThreadLocal<TransformationFactory> current = new ThreadLocal<TransformationFactory>();

    /**
     * Santuario's transform registry is global, hence synchronized. A repeated registration is
     * ignored.
     */
    static synchronized void register(String algorithm) throws Exception {
      try {
        Transform.register(algorithm, ApplicationTransform.class);
      } catch (AlgorithmAlreadyRegisteredException e) {
        // registered before
      }
    }

    protected String engineGetURI() {
      return null;
    }

    protected XMLSignatureInput enginePerformTransform(XMLSignatureInput input, OutputStream os, Element transformElement,
                                                       String baseURI, boolean secureValidation) throws IOException, TransformationException {
      String algorithm = transformElement.getAttributeNS(null, "Algorithm");
      Transformation transformation = current.get() == null ? null : current.get().getInstance(algorithm, null);
      // A missing factory or a plain Transformation fails the signing or verification with
      // TransformationException.
      if (transformation == null || transformation.getClass() == Transformation.class) {
        throw new TransformationException("empty", new Object[] {"No application transform " + algorithm + " registered"});
      }
      try {
        Data data;
        if (input.isNodeSet() || input.isElement()) {
          // the referenced element is given as a document of its own: the transform works on a copy
          Node node = input.getSubNode();
          if (node instanceof Element) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace-aware, so importNode keeps the element's namespaces in the copy.
            factory.setNamespaceAware(true);
            Document copy = factory.newDocumentBuilder().newDocument();
            copy.appendChild(copy.importNode(node, true));
            node = copy;
          }
          data = new Data(node);
        } else {
          data = new Data(input.getBytes());
        }
        transformation.transform(data);
        // Bytes are returned if the transform produced them, otherwise its node.
        return data.getOctets() != null ? new XMLSignatureInput(data.getOctets()) : new XMLSignatureInput(data.getNode());
      } catch (IOException e) {
        // IOException passes through unchanged; all other failures become TransformationException.
        throw e;
      } catch (Exception e) {
        throw new TransformationException(e);
      }
    }
  }

  // declares the Id attributes below root as DOM IDs, so that "#id" references resolve
  private static void markIds(Element element, String localName, String namespaceURI) {
    NamedNodeMap attributes = element.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      Attr attr = (Attr) attributes.item(i);
      // An attribute created without namespaces has a null local name, so its plain name is
      // compared.
      String attrLocalName = attr.getLocalName() != null ? attr.getLocalName() : attr.getName();
      String attrNamespace = attr.getNamespaceURI();
      if (localName.equals(attrLocalName)
          && (namespaceURI == null ? attrNamespace == null : namespaceURI.equals(attrNamespace))) {
        // Declared as ID, the element can be found by getElementById and by Santuario's "#id"
        // resolution.
        element.setIdAttributeNode(attr, true);
      }
    }
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      // ds:Signature subtrees are skipped, so Ids inside signatures are not declared.
      if (child instanceof Element && !(DSIG_NS.equals(child.getNamespaceURI()) && "Signature".equals(child.getLocalName()))) {
        markIds((Element) child, localName, namespaceURI);
      }
    }
  }
}
