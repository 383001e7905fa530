/*
 * Wraps a JAXB LogoutRequestType as a SAML 2.0 LogoutRequest. The request can be read from a DOM
 * element or XML text, or built for output from an id, version, issue instant and either a plain
 * or an encrypted name identifier. Each constructor hands the base class a LogoutRequestType,
 * either the caller's or an empty one from the ObjectFactory. The marshal and unmarshal overrides
 * wrap or unwrap that type in a LogoutRequest JAXBElement through SAML2JAXBUtils. The accessors
 * all work on the same object, reached through getJaxbLogoutRequest.
 */
package com.sap.security.saml2.lib.protocols;

import com.sap.security.saml2.lib.assertions.SAML2EncryptedNameIDJxbImpl;
import com.sap.security.saml2.lib.assertions.SAML2NameIDJxbImpl;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2JAXBUtils;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;
import com.sap.security.saml2.lib.jaxb.assertion.EncryptedElementType;
import com.sap.security.saml2.lib.jaxb.assertion.NameIDType;
import com.sap.security.saml2.lib.jaxb.protocol.LogoutRequestType;
import com.sap.security.saml2.lib.jaxb.protocol.ObjectFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * JAXB implementation of the SAML 2.0 LogoutRequest message.
 */
public class SAML2LogoutRequestJxbImpl extends SAML2RequestBaseJxbImpl implements SAML2LogoutRequest {

  public SAML2LogoutRequestJxbImpl(LogoutRequestType jaxbLogoutRequest, Element domForSecOperations)
    throws SAML2Exception {
    super(jaxbLogoutRequest, domForSecOperations);
  }

  public SAML2LogoutRequestJxbImpl(Element requestElement) throws SAML2Exception {
    super(requestElement, new ObjectFactory().createLogoutRequestType());
  }

  public SAML2LogoutRequestJxbImpl(String xmlRequest) throws SAML2Exception {
    super(xmlRequest, new ObjectFactory().createLogoutRequestType());
  }

  /**
   * Constructs a LogoutRequest for output, for the given name identifier.
   */
  public SAML2LogoutRequestJxbImpl(String id, String version, Date issueInstant, SAML2NameID nameID)
    throws SAML2Exception {
    // The base constructor must run first, so the null check follows it; a null nameID ends
    // construction with a SAML2Exception rather than a NullPointerException.
    super(id, version, issueInstant, new ObjectFactory().createLogoutRequestType());
    if (nameID == null) {
      throw new SAML2Exception("NameID cannot be null");
    }
    // Stores the JAXB form of the identifier as the request's NameID; a request built this way has
    // no EncryptedID.
    getJaxbLogoutRequest().setNameID(nameID.convertToSAMLGenerator());
  }

  /**
   * Constructs a LogoutRequest for output, for the given encrypted name identifier.
   */
  public SAML2LogoutRequestJxbImpl(String id, String version, Date issueInstant,
    SAML2EncryptedNameID encryptedNameID) throws SAML2Exception {
    super(id, version, issueInstant, new ObjectFactory().createLogoutRequestType());
    if (encryptedNameID == null) {
      throw new SAML2Exception("encryptedNameID cannot be null");
    }
    // The encrypted identifier goes into EncryptedID, so getNameID on this request returns null.
    getJaxbLogoutRequest().setEncryptedID(encryptedNameID.convertToSAMLGenerator());
  }

  @Override
  protected Document marshalToDOM() throws SAML2Exception {
    JAXBElement<LogoutRequestType> request = new ObjectFactory().createLogoutRequest(getJaxbLogoutRequest());
    return SAML2JAXBUtils.marshalProtocolTokenToDOM(request);
  }

  @Override
  protected String marshalToXMLText() throws SAML2Exception {
    JAXBElement<LogoutRequestType> request = new ObjectFactory().createLogoutRequest(getJaxbLogoutRequest());
    return SAML2JAXBUtils.marshalProtocolTokenToText(request);
  }

  @Override
  protected LogoutRequestType unmarshalFromDOM(Element parent) throws SAML2Exception {
    // Only the type of the unmarshalled value is checked, not the element name, so any element
    // whose value is a LogoutRequestType is accepted.
    Object jaxbValue = SAML2JAXBUtils.unmarshalProtocolTokenFromDOM(parent).getValue();
    if (jaxbValue instanceof LogoutRequestType) {
      return (LogoutRequestType) jaxbValue;
    }
    throw new SAML2Exception("Invalid protocol type. Must be \"LogoutRequestType\".");
  }

  @Override
  protected LogoutRequestType unmarshalFromXMLText(String xml) throws SAML2Exception {
    Object jaxbValue = SAML2JAXBUtils.unmarshalProtocolTokenFromXMLText(xml).getValue();
    if (jaxbValue instanceof LogoutRequestType) {
      return (LogoutRequestType) jaxbValue;
    }
    throw new SAML2Exception("Invalid protocol type. Must be \"LogoutRequestType\".");
  }

  public SAML2NameID getNameID() {
    NameIDType nameID = getJaxbLogoutRequest().getNameID();
    // A new wrapper is built on each call; null means the request carries no plain NameID, for
    // example when it holds an EncryptedID instead.
    return nameID == null ? null : new SAML2NameIDJxbImpl(nameID);
  }

  public SAML2EncryptedNameID getEncryptedNameID() {
    EncryptedElementType encrypted = getJaxbLogoutRequest().getEncryptedID();
    return encrypted == null ? null : new SAML2EncryptedNameIDJxbImpl(encrypted);
  }

  public List<String> getSessionIndex() {
    // Returns a copy, so edits to the returned list do not change the request; use setSessionIndex
    // for that.
    return new ArrayList<String>(getJaxbLogoutRequest().getSessionIndex());
  }

  public void setSessionIndex(List<String> sessionIndexes) {
    // Clearing first makes this a replacement, not an append: with [a, b] stored, setting [c]
    // leaves [c], and setting null leaves the list empty.
    getJaxbLogoutRequest().getSessionIndex().clear();
    if (sessionIndexes != null) {
      getJaxbLogoutRequest().getSessionIndex().addAll(sessionIndexes);
    }
  }

  public String getReason() {
    return getJaxbLogoutRequest().getReason();
  }

  public void setReason(String reason) {
    getJaxbLogoutRequest().setReason(reason);
  }

  public Date getNotOnOrAfter() {
    return SAML2Utils.convertXMLGregorianCalendarToDate(getJaxbLogoutRequest().getNotOnOrAfter());
  }

  public void setNotOnOrAfter(Date notOnOrAfter) {
    try {
      // Null removes NotOnOrAfter; a failed conversion is rethrown as IllegalArgumentException
      // because this setter declares no checked exception.
      getJaxbLogoutRequest().setNotOnOrAfter(
        notOnOrAfter == null ? null : SAML2Utils.convertDateToXMLGregorianCalendar(notOnOrAfter));
    } catch (SAML2Exception e) {
      throw new IllegalArgumentException("Invalid NotOnOrAfter: " + notOnOrAfter, e);
    }
  }

  protected LogoutRequestType getJaxbLogoutRequest() {
    // The cast holds because every constructor and both unmarshal overrides supply a
    // LogoutRequestType.
    return (LogoutRequestType) super.getJaxbRequest();
  }
}
