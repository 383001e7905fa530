/*
 * Wraps a JAXB ArtifactResolveType as a SAML 2.0 request. The request is either received as a DOM
 * element or XML text, or built for output from ID, version, issue instant and artifact. Each
 * constructor hands the superclass a new ArtifactResolveType from ObjectFactory, and
 * getJaxbArtifactResolve casts the superclass's getJaxbRequest back to that type. The marshal
 * overrides wrap the JAXB object in an ArtifactResolve element through SAML2JAXBUtils. The
 * unmarshal overrides unwrap it and reject any other protocol type.
 */
package com.sap.security.saml2.lib.protocols;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2JAXBUtils;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2RequestBase;
import com.sap.security.saml2.lib.jaxb.protocol.ArtifactResolveType;
import com.sap.security.saml2.lib.jaxb.protocol.ObjectFactory;

import java.util.Date;

import javax.xml.bind.JAXBElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * JAXB implementation of the SAML 2.0 ArtifactResolve message.
 */
public class SAML2ArtifactResolveJxbImpl extends SAML2RequestBaseJxbImpl implements SAML2RequestBase {

  public SAML2ArtifactResolveJxbImpl(Element requestElement) throws SAML2Exception {
    super(requestElement, new ObjectFactory().createArtifactResolveType());
  }

  public SAML2ArtifactResolveJxbImpl(String xmlRequest) throws SAML2Exception {
    super(xmlRequest, new ObjectFactory().createArtifactResolveType());
  }

  /**
   * Constructs an ArtifactResolve for output, asking for the message of the given artifact.
   */
  public SAML2ArtifactResolveJxbImpl(String id, String version, Date issueInstant, String artifact)
    throws SAML2Exception {
    super(id, version, issueInstant, new ObjectFactory().createArtifactResolveType());
    // The check runs only after super has run, so a null artifact ends in SAML2Exception and the
    // half-built object is never returned.
    if (artifact == null) {
      throw new SAML2Exception("Artifact cannot be null");
    }
    // Sets Artifact on the JAXB object behind getJaxbRequest, so the value is marshalled with the
    // request.
    getJaxbArtifactResolve().setArtifact(artifact);
  }

  /**
   * Returns the artifact value (Base64) whose message is asked for.
   */
  public String getArtifact() {
    return getJaxbArtifactResolve().getArtifact();
  }

  @Override
  protected Document marshalToDOM() throws SAML2Exception {
    // A new JAXBElement wrapper is built on each call. It supplies the ArtifactResolve root
    // element name that the bare type lacks.
    JAXBElement<ArtifactResolveType> request = new ObjectFactory().createArtifactResolve(getJaxbArtifactResolve());
    return SAML2JAXBUtils.marshalProtocolTokenToDOM(request);
  }

  @Override
  protected String marshalToXMLText() throws SAML2Exception {
    JAXBElement<ArtifactResolveType> request = new ObjectFactory().createArtifactResolve(getJaxbArtifactResolve());
    return SAML2JAXBUtils.marshalProtocolTokenToText(request);
  }

  @Override
  protected ArtifactResolveType unmarshalFromDOM(Element parent) throws SAML2Exception {
    // The unmarshalled JAXBElement's value must be an ArtifactResolveType. A different message,
    // such as an AuthnRequest, therefore fails here with SAML2Exception instead of with a
    // ClassCastException later. The text variant below does the same.
    Object jaxbValue = SAML2JAXBUtils.unmarshalProtocolTokenFromDOM(parent).getValue();
    if (jaxbValue instanceof ArtifactResolveType) {
      return (ArtifactResolveType) jaxbValue;
    }
    throw new SAML2Exception("Invalid protocol type. Must be \"ArtifactResolveType\".");
  }

  @Override
  protected ArtifactResolveType unmarshalFromXMLText(String xml) throws SAML2Exception {
    Object jaxbValue = SAML2JAXBUtils.unmarshalProtocolTokenFromXMLText(xml).getValue();
    if (jaxbValue instanceof ArtifactResolveType) {
      return (ArtifactResolveType) jaxbValue;
    }
    throw new SAML2Exception("Invalid protocol type. Must be \"ArtifactResolveType\".");
  }

  /**
   * Every accessor of the artifact goes through this cast of the superclass's JAXB request.
   */
  protected ArtifactResolveType getJaxbArtifactResolve() {
    return (ArtifactResolveType) super.getJaxbRequest();
  }
}
