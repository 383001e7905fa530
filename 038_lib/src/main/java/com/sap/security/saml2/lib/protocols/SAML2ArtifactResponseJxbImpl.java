/*
 * Wraps a JAXB ArtifactResponseType as a SAML 2.0 status response whose payload is the message an
 * artifact stood for. It is either received as a DOM element or XML text, or built for output from
 * ID, top-level status code, version, issue instant and the payload element. The marshal methods
 * wrap the JAXB object in an ArtifactResponse element through SAML2JAXBUtils, and the unmarshal
 * methods accept only that type. getMessage reads the payload from the DOM kept for security
 * operations, not from the JAXB object.
 */
package com.sap.security.saml2.lib.protocols;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2JAXBUtils;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ResponseBase;
import com.sap.security.saml2.lib.jaxb.protocol.ArtifactResponseType;
import com.sap.security.saml2.lib.jaxb.protocol.ObjectFactory;
import com.sap.security.saml2.lib.jaxb.protocol.StatusResponseType;

import java.util.Date;

import javax.xml.bind.JAXBElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * JAXB implementation of the SAML 2.0 ArtifactResponse message.
 */
public class SAML2ArtifactResponseJxbImpl extends SAML2ResponseBaseJxbImpl implements SAML2ResponseBase {

  public SAML2ArtifactResponseJxbImpl(Element responseElement) throws SAML2Exception {
    super(responseElement, new ObjectFactory().createArtifactResponseType());
  }

  public SAML2ArtifactResponseJxbImpl(String xmlResponse) throws SAML2Exception {
    super(xmlResponse, new ObjectFactory().createArtifactResponseType());
  }

  /**
   * Constructs an ArtifactResponse for output, carrying the message of the artifact (null for none).
   */
  public SAML2ArtifactResponseJxbImpl(String id, String topLevelStatusCode, String samlVersion, Date issueInstant,
    Element message) throws SAML2Exception {
    // After super has set ID, status, version and instant, the given element becomes the any
    // content of the ArtifactResponseType. Passing null leaves that content empty.
    super(id, topLevelStatusCode, samlVersion, issueInstant, new ObjectFactory().createArtifactResponseType());
    ((ArtifactResponseType) getJaxbResponseBase()).setAny(message);
  }

  /**
   * Returns the message the artifact stood for as it was received (its own signature intact), or
   * null if the response carries none.
   */
  public Element getMessage() throws SAML2Exception {
    Element message = null;
    // Walks every child node and overwrites message on each Element, so text and comment nodes are
    // skipped and the last element wins. For example, Issuer, Status, LogoutRequest yields
    // LogoutRequest, while Issuer, Status yields Status, which the return below turns into null.
    for (Node node = getDomForSecOperations().getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element) {
        message = (Element) node;
      }
    }
    // the message is the last child; Status, which precedes it, is required
    return message == null || "Status".equals(message.getLocalName()) ? null : message;
  }

  @Override
  protected Document marshalToDOM() throws SAML2Exception {
    // The cast is needed because the base holds a StatusResponseType. The ArtifactResponse wrapper
    // gives the marshalled root its element name.
    JAXBElement<ArtifactResponseType> response = new ObjectFactory()
      .createArtifactResponse((ArtifactResponseType) getJaxbResponseBase());
    return SAML2JAXBUtils.marshalProtocolTokenToDOM(response);
  }

  @Override
  protected String marshalToXMLText() throws SAML2Exception {
    JAXBElement<ArtifactResponseType> response = new ObjectFactory()
      .createArtifactResponse((ArtifactResponseType) getJaxbResponseBase());
    return SAML2JAXBUtils.marshalProtocolTokenToText(response);
  }

  @Override
  protected StatusResponseType unmarshalFromDOM(Element element) throws SAML2Exception {
    // Returns StatusResponseType, as the superclass expects, but only after checking that the
    // value is an ArtifactResponseType. A plain Response or other response type therefore fails
    // with SAML2Exception.
    Object jaxbValue = SAML2JAXBUtils.unmarshalProtocolTokenFromDOM(element).getValue();
    if (jaxbValue instanceof ArtifactResponseType) {
      return (ArtifactResponseType) jaxbValue;
    }
    throw new SAML2Exception("Invalid protocol type. Must be \"ArtifactResponseType\".");
  }

  @Override
  protected StatusResponseType unmarshalFromXMLText(String xml) throws SAML2Exception {
    Object jaxbValue = SAML2JAXBUtils.unmarshalProtocolTokenFromXMLText(xml).getValue();
    if (jaxbValue instanceof ArtifactResponseType) {
      return (ArtifactResponseType) jaxbValue;
    }
    throw new SAML2Exception("Invalid protocol type. Must be \"ArtifactResponseType\".");
  }
}
