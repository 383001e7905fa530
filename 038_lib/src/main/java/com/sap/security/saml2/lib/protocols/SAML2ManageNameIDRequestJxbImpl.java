package com.sap.security.saml2.lib.protocols;

import com.sap.security.saml2.lib.assertions.SAML2EncryptedNameIDJxbImpl;
import com.sap.security.saml2.lib.assertions.SAML2EncryptedNewIDJxbImpl;
import com.sap.security.saml2.lib.assertions.SAML2NameIDJxbImpl;
import com.sap.security.saml2.lib.assertions.SAML2NewIDJxbImpl;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2JAXBUtils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNewID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NewID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ManageNameIDRequest;
import com.sap.security.saml2.lib.jaxb.assertion.EncryptedElementType;
import com.sap.security.saml2.lib.jaxb.assertion.NameIDType;
import com.sap.security.saml2.lib.jaxb.protocol.ManageNameIDRequestType;
import com.sap.security.saml2.lib.jaxb.protocol.ObjectFactory;
import com.sap.security.saml2.lib.jaxb.protocol.TerminateType;

import java.util.Date;

import javax.xml.bind.JAXBElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A ManageNameIDRequest backed by a JAXB ManageNameIDRequestType; at most one of NewID,
 * NewEncryptedID and Terminate is set, because each setter clears the other two when it sets its
 * own.
 */
public class SAML2ManageNameIDRequestJxbImpl extends SAML2RequestBaseJxbImpl implements
    SAML2ManageNameIDRequest {
  /**
   * Creates this with given ManageNameIDRequestType
   * 
   * @param jaxbMNIRequest ManageNameIDRequestType instance. MUST NOT be null.
   * @param domForSecOperations A representation of the XML for security-related processing. if
   *        null, the XML will be generated from the provided jaxbMNIRequest.
   * @throws SAML2Exception
   */
  public SAML2ManageNameIDRequestJxbImpl(ManageNameIDRequestType jaxbMNIRequest,
    Element domForSecOperations) throws SAML2Exception {
    super(jaxbMNIRequest, domForSecOperations);
  }

  /**
   * Creates this instance from given Element. This allows to parse element once it is passed. When
   * parse is called after provision of Element, this will create ManageNameIDRequestType from the
   * given Element.
   * 
   * @param requestElement ManageNameIDRequest XML Element
   * @throws SAML2Exception
   */

  public SAML2ManageNameIDRequestJxbImpl(Element requestElement) throws SAML2Exception {
    // Passes an empty type that only keeps the base constructor's null check happy; parse()
    // replaces it with the unmarshalled request.
    super(requestElement, new ObjectFactory().createManageNameIDRequestType());
  }

  /**
   * Creates this instance from given String. on parse, this will create ManageNameIDRequestType
   * from the given String.
   */
  public SAML2ManageNameIDRequestJxbImpl(String xmlRequest) throws SAML2Exception {
    super(xmlRequest, new ObjectFactory().createManageNameIDRequestType());
  }

  /**
   * Creates a new ManageNameIDRequest from the given parameters.
   * 
   * @param id id of this Request. SHOULD be unique.
   * @param version version of this Request.
   * @param issueInstant issue instant for this Request.
   * @param nameID this request uses NameID to indentify that contact is requested. MUST NOT be null.
   * @throws SAML2Exception
   */
  public SAML2ManageNameIDRequestJxbImpl(String id, String version, Date issueInstant,
    SAML2NameID nameID) throws SAML2Exception {
    // The base constructor runs first, so a null nameID is rejected only after the version has
    // been defaulted to "2.0"; the half-built object is discarded along with the exception.
    super(id, version, issueInstant, new ObjectFactory().createManageNameIDRequestType());
    if (nameID == null) {
      throw new SAML2Exception("NameID cannot be null");
    }
    // The cast requires the generator form of a SAML2NameID to be a NameIDType; any other
    // implementation fails here with ClassCastException.
    getJaxbMNIRequest().setNameID(nameID.convertToSAMLGenerator());
  }

  /**
   * Creates a new ManageNameIDRequest from the given parameters.
   * 
   * @param id id of this Request. SHOULD be unique.
   * @param version version of this Request.
   * @param issueInstant issue instant for this Request.
   * @param encryptedNameID Encrypted Name Identifier. MUST NOT be null.
   * @throws SAML2Exception
   */
  public SAML2ManageNameIDRequestJxbImpl(String id, String version, Date issueInstant,
    SAML2EncryptedNameID encryptedNameID) throws SAML2Exception {
    super(id, version, issueInstant, new ObjectFactory().createManageNameIDRequestType());
    if (encryptedNameID == null) {
      throw new SAML2Exception("encryptedNameID cannot be null");
    }
    // Sets the EncryptedID element in place of NameID; this constructor never fills NameID.
    getJaxbMNIRequest().setEncryptedID(
      encryptedNameID.convertToSAMLGenerator());
  }

  /**
   * Creates a new ManageNameIDRequest
   * 
   * @param id id of this Request. SHOULD be unique.
   * @param version version of this Request.
   * @param issueInstant issue instant for this Request.
   * @throws SAML2Exception
   */
  public SAML2ManageNameIDRequestJxbImpl(String id, String version, Date issueInstant)
    throws SAML2Exception {
    // Leaves both NameID and EncryptedID unset, so the caller must supply an identifier before
    // generate() for the request to carry one.
    super(id, version, issueInstant, new ObjectFactory().createManageNameIDRequestType());
  }

  @Override
  protected Document marshalToDOM() throws SAML2Exception {
    // Wraps the type in its ManageNameIDRequest root element, since a bare type object has no
    // element name to marshal under.
    JAXBElement<ManageNameIDRequestType> request =
      new com.sap.security.saml2.lib.jaxb.protocol.ObjectFactory()
        .createManageNameIDRequest(getJaxbMNIRequest());
    Document doc = SAML2JAXBUtils.marshalProtocolTokenToDOM(request);
    return doc;
  }

  @Override
  protected String marshalToXMLText() throws SAML2Exception {
    JAXBElement<ManageNameIDRequestType> request =
      new com.sap.security.saml2.lib.jaxb.protocol.ObjectFactory()
        .createManageNameIDRequest(getJaxbMNIRequest());
    String result = SAML2JAXBUtils.marshalProtocolTokenToText(request);
    return result;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected ManageNameIDRequestType unmarshalFromDOM(Element parent) throws SAML2Exception {
    // Any well-formed protocol token unmarshals here, so the type check below is what rejects, for
    // example, a LogoutRequest handed to this class.
    JAXBElement jaxbElement = SAML2JAXBUtils.unmarshalProtocolTokenFromDOM(parent);
    Object jaxbValue = jaxbElement.getValue();
    if (jaxbValue instanceof ManageNameIDRequestType) {
      return (ManageNameIDRequestType)jaxbValue;
    }
    throw new SAML2Exception("Invalid protocol type. Must be \"ManageNameIDRequestType\".");

  }

  @SuppressWarnings("unchecked")
  @Override
  protected ManageNameIDRequestType unmarshalFromXMLText(String xml) throws SAML2Exception {
    JAXBElement jaxbElement = SAML2JAXBUtils.unmarshalProtocolTokenFromXMLText(xml);
    Object jaxbValue = jaxbElement.getValue();
    if (jaxbValue instanceof ManageNameIDRequestType) {
      return (ManageNameIDRequestType)jaxbValue;
    }
    throw new SAML2Exception("Invalid protocol type. Must be \"ManageNameIDRequestType\".");
  }

  public SAML2EncryptedNameID getEncryptedNameID() {
    EncryptedElementType encrypted = getJaxbMNIRequest().getEncryptedID();
    if (encrypted != null) {
      return new SAML2EncryptedNameIDJxbImpl(encrypted);
    }
    return null;
  }

  public SAML2EncryptedNewID getEncryptedNewID() {
    EncryptedElementType encrypted = getJaxbMNIRequest().getNewEncryptedID();
    if (encrypted != null) {
      return new SAML2EncryptedNewIDJxbImpl(encrypted);
    }
    return null;
  }

  public SAML2NameID getNameID() {
    NameIDType nameID = getJaxbMNIRequest().getNameID();
    if (nameID != null) {
      return new SAML2NameIDJxbImpl(nameID);
    }
    return null;
  }

  public SAML2NewID getNewID() {
    String newID = getJaxbMNIRequest().getNewID();
    if (newID != null) {
      return new SAML2NewIDJxbImpl(newID);
    }
    return null;
  }

  public boolean isTerminate() {
    TerminateType terminate = getJaxbMNIRequest().getTerminate();
    if (terminate != null) {
      return true;
    }
    return false;
  }

  /**
   * A null argument only clears NewEncryptedID and leaves NewID and Terminate untouched.
   */
  public void setEncryptedNewID(SAML2EncryptedNewID newID) {
    if (newID != null) {
      getJaxbMNIRequest().setNewEncryptedID(
        newID.convertToSAMLGenerator());
      getJaxbMNIRequest().setNewID(null);
      getJaxbMNIRequest().setTerminate(null);
    } else {
      getJaxbMNIRequest().setNewEncryptedID(null);
    }

  }

  /**
   * The cast requires the generator form of a SAML2NewID to be a plain String.
   */
  public void setNewID(SAML2NewID newID) {
    if (newID != null) {
      getJaxbMNIRequest().setNewID(newID.convertToSAMLGenerator());
      getJaxbMNIRequest().setNewEncryptedID(null);
      getJaxbMNIRequest().setTerminate(null);
    } else {
      getJaxbMNIRequest().setNewID(null);
    }
  }

  /**
   * setTerminate(false) removes only the Terminate element and leaves any NewID or NewEncryptedID
   * in place.
   */
  public void setTerminate(boolean isTerminate) {
    if (isTerminate) {
      getJaxbMNIRequest().setTerminate(
        new com.sap.security.saml2.lib.jaxb.protocol.ObjectFactory().createTerminateType());
      getJaxbMNIRequest().setNewID(null);
      getJaxbMNIRequest().setNewEncryptedID(null);
    } else {
      getJaxbMNIRequest().setTerminate(null);
    }
  }

  /**
   * The cast holds because every constructor stores a ManageNameIDRequestType, and parse() keeps
   * only values that pass that type check.
   */
  protected ManageNameIDRequestType getJaxbMNIRequest() {
    return (ManageNameIDRequestType)super.getJaxbRequest();
  }
}
