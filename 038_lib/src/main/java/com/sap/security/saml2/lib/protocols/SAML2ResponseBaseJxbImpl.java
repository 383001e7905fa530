package com.sap.security.saml2.lib.protocols;

import com.sap.security.saml2.lib.assertions.AnyTypeImpl;
import com.sap.security.saml2.lib.assertions.SAML2NameIDJxbImpl;
import com.sap.security.saml2.lib.assertions.SAML2SignatureKeyInfoImpl;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.interfaces.assertions.AnyType;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SignatureKeyInfo;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ResponseBase;
import com.sap.security.saml2.lib.jaxb.assertion.NameIDType;
import com.sap.security.saml2.lib.jaxb.protocol.ExtensionsType;
import com.sap.security.saml2.lib.jaxb.protocol.ObjectFactory;
import com.sap.security.saml2.lib.jaxb.protocol.StatusCodeType;
import com.sap.security.saml2.lib.jaxb.protocol.StatusDetailType;
import com.sap.security.saml2.lib.jaxb.protocol.StatusResponseType;
import com.sap.security.saml2.lib.jaxb.protocol.StatusType;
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
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.datatype.XMLGregorianCalendar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class SAML2ResponseBaseJxbImpl extends SAML2ProtocolTokenBase
    implements SAML2ResponseBase {

  private Element domElement;
  protected String xmlResponse;

  private PrivateKey signPrivateKey;
  private Certificate signCert;

  private boolean isSigned;

  private Element domForSecOperations;
  private String xmlRepresentationForTrace;

  private String signature;

  private SAML2SignatureKeyInfo signatureKeyInfo;

  private StatusResponseType jaxbResponse;

  private String digestAlgorithm;

  public void setDigestAlgorithm(String uri) {
    digestAlgorithm = uri;
  }

  private static final Location LOCATION = Location
        .getLocation(SAML2ResponseBaseJxbImpl.class);

  /**
   * Constructor for inner use only (parsing JAXB Response).
   * 
   * @param jaxbResponse the JAXB parsed token
   * @param domForSecOperations DOM element preserved for signature verification
   * @throws SAML2Exception if jaxbResponse is null
   */
  protected SAML2ResponseBaseJxbImpl(StatusResponseType jaxbResponse, Element domForSecOperations)
      throws SAML2Exception {
    // Mode 4 marks a token that must be parsed before its fields are read; the DOM is kept
    // separately so the signature can later be checked against it.
    if (jaxbResponse == null) {
      throw new SAML2Exception("Invalid Response type jaxbResponse: " + jaxbResponse);
    }
    this.jaxbResponse = jaxbResponse;
    this.domForSecOperations = domForSecOperations;
    // mode 4: waiting to be parsed
    setMode(4);
  }

  protected SAML2ResponseBaseJxbImpl(Element responseElement, StatusResponseType jaxbResponse)
      throws SAML2Exception {
    if (responseElement == null) {
      throw new SAML2Exception("Invalid SAML response: " + responseElement);
    }

    if (jaxbResponse == null) {
      throw new SAML2Exception("Invalid Response type jaxbResponse: " + jaxbResponse);
    }

    this.jaxbResponse = jaxbResponse;
    this.domElement = responseElement;
    setMode(4);
  }

  protected SAML2ResponseBaseJxbImpl(String xmlResponse, StatusResponseType jaxbResponse)
      throws SAML2Exception {
    // An empty string is rejected as well as null, since there would be nothing to parse.
    if (xmlResponse == null || xmlResponse.length() < 1) {
      throw new SAML2Exception("Invalid SAML response: " + xmlResponse);
    }
    if (jaxbResponse == null) {
      throw new SAML2Exception("Invalid Response type jaxbResponse: " + jaxbResponse);
    }
    this.jaxbResponse = jaxbResponse;
    this.xmlResponse = xmlResponse;
    setMode(4);
  }

  /**
   * Constructor for use from inheritors.
   * 
   * @param id ID for this Response.
   * @param topLevelStatusCode value of the top level StatusCode
   * @param samlVersion SAML Version or null for the default value
   * @param issueInstant IssueInstant Date or null to set the current time on generation
   * @param jaxbResponse the JAXB response object to be filled
   * @throws SAML2Exception if jaxbResponse is null
   */
  protected SAML2ResponseBaseJxbImpl(String id, String topLevelStatusCode, String samlVersion,
      Date issueInstant, StatusResponseType jaxbResponse)
      throws SAML2Exception {
    if (jaxbResponse == null) {
      throw new SAML2Exception("Invalid Response type jaxbResponse: " + jaxbResponse);
    }
    this.jaxbResponse = jaxbResponse;

    this.jaxbResponse.setID(id);

    ObjectFactory factory = new ObjectFactory();
    StatusCodeType statusCode = factory.createStatusCodeType();
    statusCode.setValue(topLevelStatusCode);

    StatusType status = factory.createStatusType();

    status.setStatusCode(statusCode);
    this.jaxbResponse.setStatus(status);

    // A null version defaults to "2.0".
    if (samlVersion != null) {
      jaxbResponse.setVersion(samlVersion);
    } else {
      jaxbResponse.setVersion("2.0");
    }
    if (issueInstant != null) {
      XMLGregorianCalendar xmlCal = SAML2Utils.convertDateToXMLGregorianCalendar(issueInstant);
      jaxbResponse.setIssueInstant(xmlCal);
    }
    // mode 2: created by the user, ready to be generated
    setMode(2);
  }

  /**
   * Returns the URI reference indicating the presence and location of a SAML protocol consent.
   * 
   * @return String URI Reference or null if no value present.
   */
  public String getConsent() {
    return jaxbResponse.getConsent();
  }

  /**
   * Returns the Destination URI reference of this Response indicating the address to which it
   * has been sent.
   * 
   * @return String URI Reference
   */
  public String getDestination() {
    return jaxbResponse.getDestination();
  }

  /**
   * Returns the Extensions of this Response.
   * 
   * @return <code>List</code> of the Extensions
   */
  public List<AnyType> getExtensions() {
    // Entries of any other type or that fail conversion are logged at debug level and skipped, so
    // the result can be shorter than the underlying list but is never null.
    List<AnyType> result = new ArrayList<AnyType>();
    ExtensionsType extensions = jaxbResponse.getExtensions();
    List<Object> any = extensions != null ? extensions.getAny() : null;
    if (any != null) {
      Iterator<Object> i = any.iterator();
      while (i.hasNext()) {
        Object object = i.next();
        AnyType anyType = null;
        try {
          if (object instanceof Element) {
            anyType = new AnyTypeImpl((Element) object);
          } else if (object instanceof JAXBElement) {
            anyType = new AnyTypeImpl((JAXBElement) object);
          } else {
            LOCATION.debugT("Unexpected AnyType object has been found: " + object);
          }
        } catch (Exception e) {
          LOCATION.debugT("Failed to create AnyType from the object: " + object + ". Reason: "
              + e);
        }
        if (anyType != null) {
          result.add(anyType);
        }
      }
    }
    return result;
  }

  /**
   * Returns the ID attr value of this response.
   * 
   * @return String ID attr value of the Response
   */
  public String getID() {
    return jaxbResponse.getID();
  }

  /**
   * Returns the ID attr value of a Request this Response is responding to.
   * 
   * @return String ID attr value of the Request, may be null
   */
  public String getInResponseTo() {
    return jaxbResponse.getInResponseTo();
  }

  /**
   * Returns the value in this Responses attr IssueInstant - XML schema dateTime TypeDeclaration.
   * 
   * @return Date IssueInstant
   */
  public Date getIssueInstant() {
    Date date = SAML2Utils
        .convertXMLGregorianCalendarToDate(jaxbResponse.getIssueInstant());
    return date;
  }

  /**
   * Returns the Issuer of a Response
   * 
   * @return Issuer element of a Response or null if no value present
   */
  public SAML2NameID getIssuer() {
    NameIDType issuer = jaxbResponse.getIssuer();
    if (issuer != null) {
      return new SAML2NameIDJxbImpl(issuer);
    }
    return null;
  }

  /**
   * Returns the Value attr of the second level StatusCode for this Response.
   * 
   * @return String StatusCode attr value or null if no value present
   */
  public String getSecondLevelStatusCode() {
    StatusType status = jaxbResponse.getStatus();
    if (status != null) {
      StatusCodeType topLevelStatusCode = status.getStatusCode();
      if (topLevelStatusCode != null) {
        StatusCodeType secondLevelStatusCodeType = topLevelStatusCode.getStatusCode();
        if (secondLevelStatusCodeType != null) {
          return secondLevelStatusCodeType.getValue();
        }
      }
    }
    return null;
  }

  public String getSignature() {
    return signature;
  }

  /**
   * Returns the contents of the <code>StatusDetail</code> element of this <code>Response</code>.
   * 
   * @return <code>List</code> of the status details, empty if none present
   */
  public List<AnyType> getStatusDetail() {
    // Same skipping rules as getExtensions; an absent Status or StatusDetail yields an empty list.
    List<AnyType> result = new ArrayList<AnyType>();
    StatusType status = jaxbResponse.getStatus();
    if (status != null) {
      StatusDetailType details = status.getStatusDetail();
      if (details != null) {
        List<Object> anyTypes = details.getAny();
        if (anyTypes != null) {
          Iterator<Object> i = anyTypes.iterator();
          while (i.hasNext()) {
            Object object = i.next();
            AnyType anyType = null;
            try {
              if (object instanceof Element) {
                anyType = new AnyTypeImpl((Element) object);
              } else if (object instanceof JAXBElement) {
                anyType = new AnyTypeImpl((JAXBElement) object);
              } else {
                LOCATION.debugT("Unexpected AnyType object has been found: " + object);
              }
            } catch (Exception e) {
              LOCATION.debugT("Failed to create AnyType from the object: " + object + ". Reason: "
                  + e);
            }

            if (anyType != null) {
              result.add(anyType);
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * Retrieves the StatusMessage display-only element in case it is present.
   * 
   * @return String message or null if no value present.
   */
  public String getStatusMessage() {
    StatusType status = jaxbResponse.getStatus();
    if (status != null) {
      return status.getStatusMessage();
    }
    return null;
  }

  /**
   * Returns the Value attr of the top level <code>StatusCode</code> for this <code>Response</code>
   * .
   * 
   * @return String <code>StatusCode</code> attr value
   */
  public String getTopLevelStatusCode() {
    StatusType status = jaxbResponse.getStatus();
    if (status != null) {
      StatusCodeType topLevelStatusCode = status.getStatusCode();
      if (topLevelStatusCode != null) {
        return topLevelStatusCode.getValue();
      }
    }
    return null;
  }

  /**
   * Reads an attribute from the Version
   * 
   * @return String SAML protocol version
   */
  public String getVersion() {
    return jaxbResponse.getVersion();
  }

  /**
   * Allows the user to set an arbitrary URI reference for this Response to indicate the presence
   * and location of a SAML protocol consent.
   * 
   * @param uri String URI Reference
   */
  public void setConsent(String uri) {
    jaxbResponse.setConsent(uri);
  }

  /**
   * Allows the user to set the Destination URI reference for this Reponse to indicate the address
   * to which it has been sent.
   * 
   * @param uri String URI Reference
   */
  public void setDestination(String uri) {
    jaxbResponse.setDestination(uri);
  }

  /**
   * Sets the Extensions of this Response.
   * 
   * @param extensions <code>List</code> of the Extensions
   */
  public void setExtensions(List<AnyType> extensions) {
    // A null list leaves existing extensions untouched; an empty list replaces them with an empty
    // Extensions element.
    if (extensions == null) {
      return;
    }
    ObjectFactory factory = new ObjectFactory();
    ExtensionsType jaxbExtensions = factory.createExtensionsType();
    Iterator<AnyType> i = extensions.iterator();
    while (i.hasNext()) {
      AnyType anyType = i.next();
      // Each entry contributes its raw content, an Element or JAXBElement, matching the types
      // getExtensions accepts when reading back.
      jaxbExtensions.getAny().add(anyType.getContent());
    }
    jaxbResponse.setExtensions(jaxbExtensions);
  }

  public void setInResponseTo(String inResponseTo) {
    jaxbResponse.setInResponseTo(inResponseTo);
  }

  /**
   * Sets the Issuer of a Response; null is ignored.
   * 
   * @param issuer Issuer Element of a Response
   */
  public void setIssuer(SAML2NameID issuer) {
    if (issuer != null) {
      NameIDType iss = issuer.convertToSAMLGenerator();
      jaxbResponse.setIssuer(iss);
    }
  }

  /**
   * Allows the user to set the Value attr of the second level StatusCode for this Response.
   * 
   * @param code String StatusCode value
   */
  public void setSecondLevelStatusCode(String code) {
    if (code == null) {
      return;
    }
    StatusCodeType secondLevel = new ObjectFactory().createStatusCodeType();
    secondLevel.setValue(code);

    // Requires a Status with a top-level StatusCode, which only the creating constructor
    // guarantees; a parsed response without Status would fail here with a null dereference.
    StatusCodeType topLevel = jaxbResponse.getStatus().getStatusCode();
    topLevel.setStatusCode(secondLevel);
  }

  public void setStatusDetail(List<AnyType> statusDetail) {
    if (statusDetail == null) {
      return;
    }
    ObjectFactory factory = new ObjectFactory();
    StatusDetailType statusDetailType = factory.createStatusDetailType();
    Iterator<AnyType> i = statusDetail.iterator();
    while (i.hasNext()) {
      AnyType anyType = i.next();
      statusDetailType.getAny().add(anyType.getContent());
    }
    // Like setSecondLevelStatusCode, this assumes a Status element already exists.
    jaxbResponse.getStatus().setStatusDetail(statusDetailType);
  }

  /**
   * Sets the StatusMessage display-only element.
   */
  public void setStatusMessage(String statusMessage) {
    jaxbResponse.getStatus().setStatusMessage(statusMessage);
  }

  /**
   * Creates SAML2 <code>Response</code> object that is really represented as a String either XML or
   * digitally signed XML.
   * <p>
   * Can be run only on a Response created with the
   * {@link #SAML2ResponseBaseJxbImpl(String, String, String, Date, StatusResponseType)}
   * constructor.<br>
   * The resulting structure cannot be changed.
   * </p>
   * 
   * @throws SAML2Exception if error during processing occurs
   */
  public String generate() throws SAML2Exception {
    // mode 8: already generated
    if (getMode() == 8) {
      return xmlResponse;
    }
    // Only mode 2 can be generated; parsed responses are in mode 4 or 16 and are rejected.
    if (getMode() != 2) {
      throw new SAML2Exception(
          "Wrong mode. Generate can be executed only if you initialized this with constructor (String, String, String, Date)");
    }
    // IssueInstant is filled only if still unset, so an explicit value from the constructor is
    // kept and a null one becomes the time of generation, not of construction.
    if (jaxbResponse.getIssueInstant() == null) {
      setIssueInstantToCurrentTime();
    }
    String result;
    try {
      if (isSigningScheduled()) {
        // sign the xml
        SignatureType dummySignature = createDummySignature();
        jaxbResponse.setSignature(dummySignature);
        Element parent;
        parent = marshalToDOM().getDocumentElement();
        // The signer is given the response ID as the reference, so the ID must already be set; a
        // null ID from the creating constructor reaches the signer unchanged.
        result = sign(parent);
      } else {
        result = marshalToXMLText();
      }
    } catch (Exception e) {
      // Any failure during marshalling or signing is wrapped, so callers see only SAML2Exception.
      throw new SAML2Exception("SAML creation failed.", e);
    }
    // The cached text and mode 8 are set only after success; if marshalling or signing fails the
    // object stays in mode 2 and generate may be retried.
    xmlResponse = result;
    setMode(8);
    return result;
  }

  protected void setIssueInstantToCurrentTime() throws SAML2Exception {
    XMLGregorianCalendar xmlCal = SAML2Utils.currentXMLGregorianCalendar();
    jaxbResponse.setIssueInstant(xmlCal);
  }

  /**
   * Signs SAML Response according to the rules.
   * 
   * @param parent DOM Element which will be signed.
   * @return signed SAML <code>Response</code> as a String
   * @throws SAML2Exception if error during signing occurs
   */
  protected String sign(Element parent) throws SAML2Exception {
    XMLSignature signer = XMLSignatureManager.getXMLSignatureInstance();
    StringWriter signedXML = new StringWriter(2000);
    signature = signer.sign(parent, getID(), signPrivateKey, signCert, signedXML, digestAlgorithm);
    String result = signedXML.toString();
    isSigned = true;

    return result;
  }

  /**
   * Checks whether SAML Response is digitally signed.
   * 
   * @return <code>true</code> if SAML Response is digitally signed, <code>false</code>
   *         otherwise
   */
  public boolean isSigned() {
    return isSigned;
  }

  public SAML2SignatureKeyInfo getSignatureKeyInfo() {
    return signatureKeyInfo;
  }

  /**
   * Transforms XML String or DOM Element of SAML2 Response into SAML2 object. <br>
   * Can be run only on a Response created with the String or Element constructor.
   * 
   * @throws SAML2Exception if error during parsing occurs
   */
  public void parse() throws SAML2Exception {
    // mode 16: already parsed
    if (getMode() == 16) {
      return;
    }
    if (getMode() != 4) {
      throw new SAML2Exception(
          "Wrong mode. Parse can be executed only "
              + "if you initialized this either with constructor(String) or constructor(Element)");
    }

    try {
      // A DOM element takes precedence over XML text; after parsing, jaxbResponse is replaced by
      // the unmarshalled object and the instance passed to the constructor is discarded.
      if (domElement != null) {
        jaxbResponse = unmarshalFromDOM(domElement);
      } else if (xmlResponse != null) {
        jaxbResponse = unmarshalFromXMLText(xmlResponse);
      }

      // If neither a DOM element nor text was given (the JAXB-with-DOM constructor), the JAXB
      // object passed in is kept as is and only its signature is inspected.
      SignatureType jaxbSignature = jaxbResponse.getSignature();
      if (jaxbSignature != null) {
        // isSigned reflects only that a Signature element is present, not that it verifies;
        // validateSignature must be called to check it.
        isSigned = true;
        KeyInfoType jaxbKeyInfo = jaxbSignature.getKeyInfo();
        if (jaxbKeyInfo != null) {
          signatureKeyInfo = new SAML2SignatureKeyInfoImpl(jaxbKeyInfo);
        }
      }
    } catch (Exception e) {
      throw new SAML2Exception("SAML parsing failed.", e);
    }
    // Mode 16 is set only when parsing succeeded, so a failed parse leaves mode 4 and can be
    // repeated.
    setMode(16);
  }

  protected abstract String marshalToXMLText() throws SAML2Exception;

  protected abstract Document marshalToDOM() throws SAML2Exception;

  protected abstract StatusResponseType unmarshalFromDOM(Element element)
      throws SAML2Exception;

  protected abstract StatusResponseType unmarshalFromXMLText(String xml)
      throws SAML2Exception;

  /**
   * Schedules signing of this SAML Response; the signature is applied on generation. <br>
   * Can be run only on a Response created with the
   * {@link #SAML2ResponseBaseJxbImpl(String, String, String, Date, StatusResponseType)}
   * constructor and not yet generated.
   * 
   * @param key <code>PrivateKey</code> for signature.
   * @throws SAML2Exception if the key is null or the mode is wrong
   */
  public void sign(PrivateKey key) throws SAML2Exception {
    sign(key, null);
  }

  /**
   * Schedules signing of this SAML Response; the signature is applied on generation. <br>
   * Can be run only on a Response created with the
   * {@link #SAML2ResponseBaseJxbImpl(String, String, String, Date, StatusResponseType)}
   * constructor and not yet generated.
   * 
   * @param key <code>PrivateKey</code> for signature.
   * @param cert <code>Certificate</code> for signature or null
   * @throws SAML2Exception if the key is null or the mode is wrong
   */
  public void sign(PrivateKey key, Certificate cert) throws SAML2Exception {
    if (key == null) {
      LOCATION.debugT("Attempt to sign the response with null PrivateKey");
      throw new SAML2Exception("Signing cannot be proceeded without PrivateKey. key: " + key);
    }
    // Modes 4 and 16 belong to parsed responses; mode 8 falls through to the next check, so
    // signing after generation is refused with its own message.
    if (getMode() == 4
        || getMode() == 16) {
      throw new SAML2Exception("Wrong mode. Signing does not make sense for parsed response.");
    }

    if (getMode() != 2) {
      throw new SAML2Exception("Wrong mode. Signing is not possible after response generation.");
    }

    // Nothing is signed here; key and certificate are stored and used by generate, which checks
    // the scheduling flag.
    signPrivateKey = key;
    signCert = cert;
    setSigningScheduled(true);
  }

  public void validateData() throws SAML2Exception {

  }

  /**
   * Checks the signature of this SAML Response.
   * 
   * @param senderCert Certificate of the sender used for signature validation
   * @throws SAML2Exception if error during signature validation occurs
   */
  public void validateSignature(Certificate senderCert) throws SAML2Exception {
    // Verification needs mode 16 because isSigned is only known after parse.
    if (getMode() != 16) {
      throw new SAML2Exception("Wrong mode. To validate the signature the token should be parsed first.");
    }
    if (!isSigned()) {
      throw new SAML2Exception("The response is not signed.");
    }
    Element parent;
    try {
      parent = getDomForSecOperations();
    } catch (Exception e) {
      throw new SAML2Exception("Failed to check signature.", e);
    }
    XMLSignature verifier = XMLSignatureManager.getXMLSignatureInstance();

    // A false result is logged and turned into an exception, so a normal return from this method
    // means the signature was valid for senderCert.
    if (verifier.verify(parent, senderCert)) {
      if (LOCATION.beDebug()) {
        LOCATION.debugT("Signature for Response with id: " + getID() + " verified successfuly.");
      }
    } else {
      if (LOCATION.beWarning()) {
        LOCATION.warningT("Signature verification for Response with id: " + getID() + " failed.");
      }
      throw new SAML2Exception("Signature not valid!");
    }
  }

  /**
   * The element used for verification is resolved once and cached; priority is the element given
   * at construction, then the original DOM, then the original text reparsed, and finally a freshly
   * marshalled tree.
   */
  protected Element getDomForSecOperations() throws SAML2Exception {
    // Verifying against the received DOM or text keeps the exact signed bytes; remarshalling the
    // JAXB tree may change formatting and break the digest, so that path is only the last resort.
    if (domForSecOperations != null) {
      return domForSecOperations;
    }
    Element result;
    if (domElement != null) {
      result = domForSecOperations = domElement;
    } else if (xmlResponse != null) {
      Document doc = SAML2Utils.transformXMLtoDOM(xmlResponse);
      result = domForSecOperations = doc.getDocumentElement();
    } else {
      Document doc = marshalToDOM();
      result = domForSecOperations = doc.getDocumentElement();
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder(500);

    builder.append("SAML token mode: ").append(getMode()).append("\n");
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

  public String getXMLRepresentation() {
    if (xmlRepresentationForTrace == null) {
      obtainXMLRepresenationForTrace();
    }
    return xmlRepresentationForTrace;
  }

  /**
   * Cached the first time it is computed; if nothing is available yet the field stays null and is
   * retried on the next call.
   */
  private void obtainXMLRepresenationForTrace() {
    if (xmlResponse != null) {
      // A line break is inserted between adjacent tags for readability only, e.g. "<a><b/></a>"
      // becomes three lines; this text must not be used for signature checks.
      xmlRepresentationForTrace = xmlResponse.replaceAll("\\>\\<", ">\n<");
    } else if (domElement != null) {
      xmlRepresentationForTrace = SAML2Utils.transformDOMForTrace(domElement);
    } else if (domForSecOperations != null) {
      xmlRepresentationForTrace = SAML2Utils.transformDOMForTrace(domForSecOperations);
    }
  }

  protected StatusResponseType getJaxbResponseBase() {
    return jaxbResponse;
  }

  protected SignatureType createDummySignature() {
    com.sap.security.saml2.lib.jaxb.xmldsig.ObjectFactory dsigObjFactory = 
      new com.sap.security.saml2.lib.jaxb.xmldsig.ObjectFactory();
    SignatureType dummySignature = dsigObjFactory.createSignatureType();
    return dummySignature;
  }


}
