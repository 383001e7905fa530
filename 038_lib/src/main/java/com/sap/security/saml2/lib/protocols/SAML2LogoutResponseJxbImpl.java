/*
 * Wraps a JAXB StatusResponseType as a SAML 2.0 LogoutResponse. The response can be read from a
 * DOM element or XML text, or built for output from an id, top-level status code, version and
 * issue instant. The content type is shared with other status responses, so only the JAXBElement
 * name marks a logout response. Marshalling therefore wraps the type with createLogoutResponse,
 * and unmarshalling checks the element name as well as the value type.
 */
package com.sap.security.saml2.lib.protocols;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2JAXBUtils;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;
import com.sap.security.saml2.lib.jaxb.protocol.ObjectFactory;
import com.sap.security.saml2.lib.jaxb.protocol.StatusResponseType;

import java.util.Date;

import javax.xml.bind.JAXBElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * JAXB implementation of the SAML 2.0 LogoutResponse message (a StatusResponseType).
 */
public class SAML2LogoutResponseJxbImpl extends SAML2ResponseBaseJxbImpl implements SAML2LogoutResponse {

  public SAML2LogoutResponseJxbImpl(Element responseElement) throws SAML2Exception {
    super(responseElement, new ObjectFactory().createStatusResponseType());
  }

  public SAML2LogoutResponseJxbImpl(String xmlResponse) throws SAML2Exception {
    super(xmlResponse, new ObjectFactory().createStatusResponseType());
  }

  /**
   * Constructs a LogoutResponse for output.
   */
  public SAML2LogoutResponseJxbImpl(String id, String topLevelStatusCode, String samlVersion, Date issueInstant)
    throws SAML2Exception {
    super(id, topLevelStatusCode, samlVersion, issueInstant, new ObjectFactory().createStatusResponseType());
  }

  @Override
  protected Document marshalToDOM() throws SAML2Exception {
    // The factory method fixes the element name; the same StatusResponseType wrapped by another
    // factory method would be written as a different element.
    JAXBElement<StatusResponseType> response = new ObjectFactory().createLogoutResponse(getJaxbResponseBase());
    return SAML2JAXBUtils.marshalProtocolTokenToDOM(response);
  }

  @Override
  protected String marshalToXMLText() throws SAML2Exception {
    JAXBElement<StatusResponseType> response = new ObjectFactory().createLogoutResponse(getJaxbResponseBase());
    return SAML2JAXBUtils.marshalProtocolTokenToText(response);
  }

  @Override
  protected StatusResponseType unmarshalFromDOM(Element element) throws SAML2Exception {
    // The DOM and text paths share one check, so both accept and reject the same inputs.
    return check(SAML2JAXBUtils.unmarshalProtocolTokenFromDOM(element));
  }

  @Override
  protected StatusResponseType unmarshalFromXMLText(String xml) throws SAML2Exception {
    return check(SAML2JAXBUtils.unmarshalProtocolTokenFromXMLText(xml));
  }

  private static StatusResponseType check(JAXBElement jaxbElement) throws SAML2Exception {
    // The type test alone would also accept a ManageNameIDResponse, whose value is a
    // StatusResponseType too; its local part is not "LogoutResponse", so it ends in the exception
    // below.
    if (jaxbElement.getValue() instanceof StatusResponseType
      && "LogoutResponse".equals(jaxbElement.getName().getLocalPart())) {
      return (StatusResponseType) jaxbElement.getValue();
    }
    throw new SAML2Exception("Invalid protocol type. Must be \"LogoutResponse\".");
  }
}
