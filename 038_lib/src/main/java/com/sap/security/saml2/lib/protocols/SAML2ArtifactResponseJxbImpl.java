package com.sap.security.saml2.lib.protocols;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2JAXBUtils;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ResponseBase;
import com.sap.security.saml2.lib.jaxb.protocol.ArtifactResponseType;
import com.sap.security.saml2.lib.jaxb.protocol.ObjectFactory;
import com.sap.security.saml2.lib.jaxb.protocol.StatusResponseType;

import javax.xml.bind.JAXBElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * JAXB implementation of the SAML 2.0 ArtifactResponse message (received only).
 */
public class SAML2ArtifactResponseJxbImpl extends SAML2ResponseBaseJxbImpl implements SAML2ResponseBase {

  public SAML2ArtifactResponseJxbImpl(Element responseElement) throws SAML2Exception {
    super(responseElement, new ObjectFactory().createArtifactResponseType());
  }

  public SAML2ArtifactResponseJxbImpl(String xmlResponse) throws SAML2Exception {
    super(xmlResponse, new ObjectFactory().createArtifactResponseType());
  }

  @Override
  protected Document marshalToDOM() throws SAML2Exception {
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
