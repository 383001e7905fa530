package com.sap.security.saml2.lib.protocols;

import com.sap.security.saml2.lib.assertions.AnyTypeImpl;
import com.sap.security.saml2.lib.assertions.SAML2NameIDJxbImpl;
import com.sap.security.saml2.lib.assertions.SAML2SignatureKeyInfoImpl;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.interfaces.assertions.AnyType;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SignatureKeyInfo;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2RequestBase;
import com.sap.security.saml2.lib.jaxb.assertion.NameIDType;
import com.sap.security.saml2.lib.jaxb.protocol.ExtensionsType;
import com.sap.security.saml2.lib.jaxb.protocol.ObjectFactory;
import com.sap.security.saml2.lib.jaxb.protocol.RequestAbstractType;
import com.sap.security.saml2.lib.jaxb.xmldsig.KeyInfoType;
import com.sap.security.saml2.lib.jaxb.xmldsig.SignatureType;
import com.sap.security.saml2.lib.xmlsecurity.XMLSignature;
import com.sap.security.saml2.lib.xmlsecurity.XMLSignatureManager;
import com.sap.tc.logging.Location;

import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.datatype.XMLGregorianCalendar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A request runs one lifecycle: constructed for output (mode 2), then generated (8); or
 * constructed from XML (mode 4), then parsed (16). Which operations are allowed depends on the
 * current mode.
 */
public abstract class SAML2RequestBaseJxbImpl extends SAML2ProtocolTokenBase implements
    SAML2RequestBase {
  private Element domElement;

  private String xmlRequest;

  private boolean isSigned;

  private PrivateKey signPrivateKey;

  private Certificate signCert;

  /**
   * A representation of the XML for security-related operations like Sign/Encrypt/Decrypt.
   */
  private Element domForSecOperations;

  /**
   * XML representation used for logging (traces/dumps).
   */
  private String xmlRepresentationForTrace;

  /**
   * Passed to the signer as is; null hands the choice of digest to XMLSignature.
   */
  protected String digestAlgorithm;

  /**
   * XMLDSIG Signature string
   */
  protected String signature;

  private SAML2SignatureKeyInfo signatureKeyInfo;

  /**
   * Protected and mutable: parse() replaces the placeholder instance with the unmarshalled one.
   */
  protected RequestAbstractType jaxbRequest;

  private static final Location LOCATION = Location.getLocation(SAML2RequestBaseJxbImpl.class);

  /**
   * Creates this with given request type
   * 
   * @param jaxbRequest request type instance. MUST NOT be null.
   * @param domForSecOperations A representation of the XML for security-related processing. if
   *        null, the XML will be generated from the provided jaxbRequest.
   * @throws SAML2Exception
   */
  protected SAML2RequestBaseJxbImpl(RequestAbstractType jaxbRequest, Element domForSecOperations)
    throws SAML2Exception {
    if (jaxbRequest == null) {
      throw new SAML2Exception("Invalid Request type jaxbRequest: " + jaxbRequest);
    }

    this.jaxbRequest = jaxbRequest;
    // Parse still needs domElement or xmlRequest; if both are absent, parse() keeps this
    // jaxbRequest and only reads its signature.
    this.domForSecOperations = domForSecOperations;
    // incoming
    setMode(4);
  }

  /**
   * Creates this instance from given Element. This allows to parse element once it is passed. When
   * parse is called after provision of Element, this will create the request type from the
   * given Element.
   * 
   * @param requestElement request XML Element
   * @throws SAML2Exception
   */

  protected SAML2RequestBaseJxbImpl(Element requestElement, RequestAbstractType jaxbRequest)
    throws SAML2Exception {
    if (requestElement == null) {
      throw new SAML2Exception("Invalid SAML request: " + requestElement);
    }

    if (jaxbRequest == null) {
      throw new SAML2Exception("Invalid Request type jaxbRequest: " + jaxbRequest);
    }
    this.jaxbRequest = jaxbRequest;
    domElement = requestElement;
    // incoming
    setMode(4);
  }

  /**
   * Creates this instance from given String. on parse, this will create the request type
   * from the given String.
   */

  protected SAML2RequestBaseJxbImpl(String xmlRequest, RequestAbstractType jaxbRequest)
    throws SAML2Exception {
    // An empty string is rejected here, so parse() never sees "".
    if ((xmlRequest == null) || (xmlRequest.length() < 1)) {
      throw new SAML2Exception("Invalid SAML request: " + xmlRequest);
    }
    if (jaxbRequest == null) {
      throw new SAML2Exception("Invalid Request type jaxbRequest: " + jaxbRequest);
    }
    this.jaxbRequest = jaxbRequest;
    this.xmlRequest = xmlRequest;
    // incoming
    setMode(4);
  }

  /**
   * Creates a new Request from the given parameters.
   * 
   * @param id id of this Request. SHOULD be unique.
   * @param version version of this Request. If NULL - version "2.0" will be used by default
   * @param issueInstant issue instant for this Request. If NULL - the current time is set when
   *        the request is generated.
   * @param jaxbRequest concrete jaxb request type.
   * @throws SAML2Exception
   */
  protected SAML2RequestBaseJxbImpl(String id, String version, Date issueInstant,
    RequestAbstractType jaxbRequest) throws SAML2Exception {
    if (jaxbRequest == null) {
      throw new SAML2Exception("Invalid Request type jaxbRequest: " + jaxbRequest);
    }
    this.jaxbRequest = jaxbRequest;
    // The id is not checked; a null id leaves the ID attribute unset and is passed as is to
    // sign().
    jaxbRequest.setID(id);

    if (version != null) {
      jaxbRequest.setVersion(version);
    } else {
      jaxbRequest.setVersion("2.0");
    }

    // to set current time set issueInstant parameter to null.
    if (issueInstant != null) {
      XMLGregorianCalendar xmlCal = SAML2Utils.convertDateToXMLGregorianCalendar(issueInstant);
      jaxbRequest.setIssueInstant(xmlCal);
    }
    // outgoing
    setMode(2);
  }

  /**
   * Sets the <code>IssueInstant</code> attribute of the query to current time.
   * 
   * @throws SAML2Exception
   */
  protected void setIssueInstantToCurrentTime() throws SAML2Exception {
    XMLGregorianCalendar xmlCal = SAML2Utils.currentXMLGregorianCalendar();
    jaxbRequest.setIssueInstant(xmlCal);
  }

  public String getConsent() {
    return jaxbRequest.getConsent();
  }

  public String getDestination() {
    return jaxbRequest.getDestination();
  }

  public List<AnyType> getExtensions() {
    List<AnyType> result = new ArrayList<AnyType>();
    ExtensionsType extensions = jaxbRequest.getExtensions();
    List<Object> any = extensions != null ? extensions.getAny() : null;
    if (any != null) {
      for (Object object : any) {
        AnyType anyType = null;
        try {
          if (object instanceof Element) {
            anyType = new AnyTypeImpl((Element)object);
          } else if (object instanceof JAXBElement) {
            anyType = new AnyTypeImpl((JAXBElement)object);
          } else {
            LOCATION.debugT("Unexpected AnyType object has been found: " + object);
          }
        } catch (Exception e) {
          LOCATION.debugT("Failed to create AnyType from the object: " + object + ". Reason: " + e);
        }
        if (anyType != null) {
          result.add(anyType);
        }
      }
    }
    return result;
  }

  public String getID() {
    return jaxbRequest.getID();
  }

  public Date getIssueInstant() {
    Date date = SAML2Utils.convertXMLGregorianCalendarToDate(jaxbRequest.getIssueInstant());
    return date;
  }

  public SAML2NameID getIssuer() {
    NameIDType issuer = jaxbRequest.getIssuer();
    if (issuer != null) {
      return new SAML2NameIDJxbImpl(issuer);
    }
    return null;
  }

  public String getSignature() {
    return this.signature;
  }

  public String getVersion() {
    return jaxbRequest.getVersion();
  }

  public void setConsent(String uri) {
    jaxbRequest.setConsent(uri);
  }

  public void setDestination(String uri) {
    jaxbRequest.setDestination(uri);
  }

  public void setExtensions(List<AnyType> extensions) {
    if (extensions == null) {
      return;
    }

    ObjectFactory factory = new ObjectFactory();
    ExtensionsType jaxbExtensions = factory.createExtensionsType();

    for (AnyType anyType : extensions) {
      jaxbExtensions.getAny().add(anyType.getContent());
    }

    jaxbRequest.setExtensions(jaxbExtensions);

  }

  public void setIssuer(SAML2NameID issuer) {
    if (issuer != null) {
      NameIDType iss = issuer.convertToSAMLGenerator();
      jaxbRequest.setIssuer(iss);

    }
  }

  public String generate() throws SAML2Exception {
    // generated
    if (getMode() == 8) {
      return xmlRequest;
    }

    // outgoing
    if (getMode() != 2) {
      throw new SAML2Exception(
        "Wrong mode. Generate can be executed only if you initialized this with constructor (String, String, Date)");
    }
    // A null issueInstant is filled in here with the current time, not at construction.
    if (jaxbRequest.getIssueInstant() == null) {
      setIssueInstantToCurrentTime();
    }
    try {
      String result = null;
      if (isSigningScheduled()) {
        // An empty Signature element is placed in the JAXB tree so that marshalling emits it in
        // its schema position; the signer then fills it inside the DOM.
        SignatureType dummySignature = this.createDummySignature();
        jaxbRequest.setSignature(dummySignature);
        Element parent = marshalToDOM().getDocumentElement();
        result = sign(parent);
      } else {
        result = marshalToXMLText();
      }
      // If anything above throws, the mode stays at 2, so generate() can be retried.
      xmlRequest = result;
      setMode(8);
      return result;
    } catch (Exception e) {
      throw new SAML2Exception("SAML creation failed.", e);
    }
  }

  protected String sign(Element parent) throws SAML2Exception {
    XMLSignature signer = XMLSignatureManager.getXMLSignatureInstance();
    // The 2000 is only an initial buffer size; the writer grows as needed.
    StringWriter signedXML = new StringWriter(2000);
    // signCert may be null when sign(PrivateKey) was used.
    this.signature =
      signer.sign(parent, getID(), signPrivateKey, signCert, signedXML, this.digestAlgorithm);
    String result = signedXML.toString();
    isSigned = true;
    return result;
  }

  public boolean isSigned() {
    return isSigned;
  }

  /**
   * Returns the SignatureKeyInfo bean representation of KeyInfo used in signature of this Request.
   * 
   * Note, that the Signature and Signature KeyInfo are separate objects (i.e. same SignatureKeyInfo
   * can be attached to diffferent signatures, or, vice versa, same Signature object can be parsed
   * with different KeyInfo elements. Also when we parse Signature, at the momement of parsing the
   * Signature object is self-consistent, but it is not necessarily consistent from the point of
   * view of cryptography (i.e. the Signature contains public key which may not correspond to the
   * real signature). Hence it makes sense to keep SignatureKeyInfo as independent object.
   */
  public SAML2SignatureKeyInfo getSignatureKeyInfo() {
    return signatureKeyInfo;
  }

  public void parse() throws SAML2Exception {
    // parsed
    if (getMode() == 16) {
      return;
    }

    // incoming
    if (getMode() != 4) {
      throw new SAML2Exception(
        "Wrong mode. Parse can be executed only if you initialized this either with constructor(String) or constructor(Element)");
    }
    try {
      // The Element wins over the XML text; only one of them is set by the incoming constructors.
      if (domElement != null) {
        jaxbRequest = unmarshalFromDOM(domElement);
      } else if (xmlRequest != null) {
        jaxbRequest = unmarshalFromXMLText(xmlRequest);
      }

      SignatureType jaxbSignature = jaxbRequest.getSignature();
      if (jaxbSignature != null) {
        // This only records that a Signature element exists; validateSignature must be called to
        // verify it.
        isSigned = true;

        KeyInfoType jaxbKeyInfo = jaxbSignature.getKeyInfo();
        if (jaxbKeyInfo != null) {
          signatureKeyInfo = new SAML2SignatureKeyInfoImpl(jaxbKeyInfo);
        }
      }
    } catch (Exception e) {
      throw new SAML2Exception("SAML parsing failed.", e);
    }
    // Reached only on success, so a failed parse leaves the mode at 4 and can be retried.
    setMode(16);
  }

  /**
   * Marshalls jaxbRequest into XML Request String
   */
  protected abstract String marshalToXMLText() throws SAML2Exception;

  /**
   * Marshalls jaxbRequest into DOM Document.
   */
  protected abstract Document marshalToDOM() throws SAML2Exception;

  /**
   * Unmarshalls has to be implemented to fill jaxbRequest from Element.
   */
  protected abstract RequestAbstractType unmarshalFromDOM(Element parent) throws SAML2Exception;

  /**
   * Unmarshalls has to be implemented to fill jaxbRequest from String
   */
  protected abstract RequestAbstractType unmarshalFromXMLText(String xml) throws SAML2Exception;

  public void sign(PrivateKey key) throws SAML2Exception {
    sign(key, null);
  }

  public void sign(PrivateKey key, Certificate cert) throws SAML2Exception {
    if (key == null) {
      LOCATION.debugT("Attempt to sign the request with null PrivateKey");
      throw new SAML2Exception("Signing cannot be proceeded without PrivateKey. key: " + key);
    }
    // neither incoming nor parsed
    if ((getMode() != 4)
      && (getMode() != 16)) {
      // outgoing
      if (getMode() == 2) {
        // signing is scheduled and performed during generation
        signPrivateKey = key;
        signCert = cert;
        setSigningScheduled(true);
      } else {
        throw new SAML2Exception("Wrong mode. Signing is not possible after request generation.");
      }
    } else {
      throw new SAML2Exception("Wrong mode. Signing does not make sense for parsed request.");
    }
  }

  /**
   * Does nothing in the base class; subclasses may override it to validate their data.
   */
  public void validateData() throws SAML2Exception {
  }

  public void validateSignature(Certificate senderCert) throws SAML2Exception {
    // assume that all of the checks related to whether we really
    // HAVE to validate the request or not are already done.
    // do ONLY check the signature here.
    // parsed
    if (getMode() != 16) {
      throw new SAML2Exception("Wrong mode. To validate the signature the token should be parsed first.");
    }

    if (!this.isSigned()) {
      throw new SAML2Exception("The request is not signed.");
    }
    Element parent;
    try {
      // For a request built from a string, this parses the text again, so the signature is checked
      // against the received bytes, not a re-marshalled JAXB tree.
      parent = getDomForSecOperations();
    } catch (Exception e) {
      throw new SAML2Exception("Failed to check signature.", e);
    }
    XMLSignature verifier = XMLSignatureManager.getXMLSignatureInstance();
    boolean verificationResult = verifier.verify(parent, senderCert);
    if (!verificationResult) {
      if (LOCATION.beWarning()) {
        LOCATION.warningT("Signature verification for Request with id: " + getID() + " failed.");
      }
      throw new SAML2Exception("Signature not valid!");
    } else if (LOCATION.beDebug()) {
      LOCATION.debugT("Signature for Request with id: " + getID() + " verified successfuly.");
    }
  }

  /**
   * Returns the DOM Element used for security operations like Sign/Encrypt/Decrypt/ etc. It is
   * taken from the given Element or XML text, or else marshalled from jaxbRequest. It is NOT used
   * for marshalling into XML Text.
   * 
   * @throws SAML2Exception
   */
  protected Element getDomForSecOperations() throws SAML2Exception {
    if (domForSecOperations != null) {
      return domForSecOperations;
    }
    Element result = null;
    if (domElement != null) {
      // The result is cached, so later calls return the same Element even if jaxbRequest changes.
      result = domForSecOperations = domElement;
    } else if (xmlRequest != null) {
      Document doc = SAML2Utils.transformXMLtoDOM(xmlRequest);
      result = domForSecOperations = doc.getDocumentElement();
    } else {
      // This is reached only when neither a DOM nor XML text exists, such as an outgoing request
      // that has not yet been generated.
      Document doc = marshalToDOM();
      result = domForSecOperations = doc.getDocumentElement();
    }
    return result;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder(500);
    builder.append("SAML token mode: ").append(getMode()).append("\n");
    // Computed once and cached; after a later generate() this keeps showing the earlier
    // representation, or rebuilds it only if it was still null.
    if (xmlRepresentationForTrace == null) {
      obtainXMLRepresenationForTrace();
    }
    if (xmlRepresentationForTrace != null) {
      builder.append("XML representation:\n").append(xmlRepresentationForTrace);
    } else {
      builder.append("The token is still not generated and does not have XML representation");
    }

    return builder.toString();
  }

  /**
   * The method returns String representation of the SAML2: object
   * 
   * @return the XML representation as a string
   */
  public String getXMLRepresentation() {
    if (xmlRepresentationForTrace == null) {
      obtainXMLRepresenationForTrace();
    }
    return xmlRepresentationForTrace;
  }

  /*
   * sets the field <code>xmlRepresentationForTrace</code> according to what the SAML token was
   * previously generated or parsed from.
   */
  private void obtainXMLRepresenationForTrace() {
    if (xmlRequest != null) {
      // Puts a line break between adjacent tags for readability; the text inside elements is left
      // as it is.
      xmlRepresentationForTrace = xmlRequest.replaceAll("\\>\\<", ">\n<");
    } else if (this.domElement != null) {
      xmlRepresentationForTrace = SAML2Utils.transformDOMForTrace(domElement);
    } else if (this.domForSecOperations != null) {
      xmlRepresentationForTrace = SAML2Utils.transformDOMForTrace(domForSecOperations);
    }
  }

  protected RequestAbstractType getJaxbRequest() {
    return jaxbRequest;
  }

  // --------------- Dummy Signature creation methods ------------

  protected SignatureType createDummySignature() {
    SignatureType dummySignature = new com.sap.security.saml2.lib.jaxb.xmldsig.ObjectFactory().createSignatureType();
    return dummySignature;
  }

  public void setDigestAlgorithm(String digestAlgorithm) {
    this.digestAlgorithm = digestAlgorithm;
  }
}
