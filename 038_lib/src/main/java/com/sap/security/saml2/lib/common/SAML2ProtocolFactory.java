/*
 * Builds the SAML 2.0 protocol messages by handing each call straight to the matching JAXB-backed
 * implementation constructor. Each message type has up to three ways in: from values for an
 * outgoing message, from XML text, or from a DOM element of a received message. The value-based
 * methods add the fixed SAML_VERSION, so callers never choose the version. The factory keeps no
 * state of its own, so the shared instance adds nothing that could clash between calls. Any
 * SAML2Exception comes from the implementation constructors and passes through unchanged.
 */
package com.sap.security.saml2.lib.common;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ManageNameIDRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ManageNameIDResponse;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2RequestBase;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ResponseBase;
import com.sap.security.saml2.lib.protocols.SAML2ArtifactResolveJxbImpl;
import com.sap.security.saml2.lib.protocols.SAML2ArtifactResponseJxbImpl;
import com.sap.security.saml2.lib.protocols.SAML2AuthnRequestJxbImpl;
import com.sap.security.saml2.lib.protocols.SAML2LogoutRequestJxbImpl;
import com.sap.security.saml2.lib.protocols.SAML2LogoutResponseJxbImpl;
import com.sap.security.saml2.lib.protocols.SAML2ManageNameIDRequestJxbImpl;
import com.sap.security.saml2.lib.protocols.SAML2ManageNameIDResponseJxbImpl;
import com.sap.security.saml2.lib.protocols.SAML2ResponseJxbImpl;

import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Creates the SAML 2.0 protocol messages: for output from their values (version 2.0), or
 * received from their XML text or DOM element (to be parsed with
 * {@link com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken#parse()}).
 */
public final class SAML2ProtocolFactory {

  /** The SAML version of the messages created for output. */
  public static final String SAML_VERSION = "2.0";

  /**
   * Created eagerly when the class loads, so getInstance needs no locking or null check.
   */
  private static final SAML2ProtocolFactory INSTANCE = new SAML2ProtocolFactory();

  /**
   * Private, so the shared instance is the only way to reach the factory methods.
   */
  private SAML2ProtocolFactory() {
  }

  /**
   * Returns the same object on every call.
   */
  public static SAML2ProtocolFactory getInstance() {
    return INSTANCE;
  }

  // AuthnRequest

  public SAML2AuthRequest createAuthnRequest(String id, Date issueInstant) throws SAML2Exception {
    // Only the id and issue instant come from the caller; the version is always the constant
    // "2.0".
    return new SAML2AuthnRequestJxbImpl(id, SAML_VERSION, issueInstant);
  }

  public SAML2AuthRequest createAuthnRequest(String xml) throws SAML2Exception {
    // The text is passed unchanged to the implementation; this method does no checking of its own.
    return new SAML2AuthnRequestJxbImpl(xml);
  }

  public SAML2AuthRequest createAuthnRequest(Element element) throws SAML2Exception {
    // Same as the text overload, but starts from an element already parsed into DOM.
    return new SAML2AuthnRequestJxbImpl(element);
  }

  // Response

  /**
   * @param assertions
   *            SAML2Assertion and SAML2EncryptedAssertion objects, or null.
   */
  public SAML2Response createResponse(String id, String topLevelStatusCode, Date issueInstant, List assertions)
    throws SAML2Exception {
    // The raw List reaches the implementation without any check of its element types, so mixing
    // plain and encrypted assertions, or passing null, is left for the constructor to handle.
    return new SAML2ResponseJxbImpl(id, topLevelStatusCode, SAML_VERSION, issueInstant, assertions);
  }

  public SAML2Response createResponse(String xml) throws SAML2Exception {
    return new SAML2ResponseJxbImpl(xml);
  }

  public SAML2Response createResponse(Element element) throws SAML2Exception {
    return new SAML2ResponseJxbImpl(element);
  }

  // LogoutRequest

  public SAML2LogoutRequest createLogoutRequest(String id, Date issueInstant, SAML2NameID nameID)
    throws SAML2Exception {
    // Java picks between this overload and the encrypted one by the static type of the third
    // argument, so passing a bare null does not compile without a cast to one of the two types.
    return new SAML2LogoutRequestJxbImpl(id, SAML_VERSION, issueInstant, nameID);
  }

  public SAML2LogoutRequest createLogoutRequest(String id, Date issueInstant, SAML2EncryptedNameID encryptedNameID)
    throws SAML2Exception {
    // Builds the same request type, carrying the subject as an EncryptedID instead of a plain
    // NameID.
    return new SAML2LogoutRequestJxbImpl(id, SAML_VERSION, issueInstant, encryptedNameID);
  }

  public SAML2LogoutRequest createLogoutRequest(String xml) throws SAML2Exception {
    return new SAML2LogoutRequestJxbImpl(xml);
  }

  public SAML2LogoutRequest createLogoutRequest(Element element) throws SAML2Exception {
    return new SAML2LogoutRequestJxbImpl(element);
  }

  // LogoutResponse

  public SAML2LogoutResponse createLogoutResponse(String id, String topLevelStatusCode, Date issueInstant)
    throws SAML2Exception {
    // Unlike createResponse, this takes no assertions; only the id, status code and time come from
    // the caller.
    return new SAML2LogoutResponseJxbImpl(id, topLevelStatusCode, SAML_VERSION, issueInstant);
  }

  public SAML2LogoutResponse createLogoutResponse(String xml) throws SAML2Exception {
    return new SAML2LogoutResponseJxbImpl(xml);
  }

  public SAML2LogoutResponse createLogoutResponse(Element element) throws SAML2Exception {
    return new SAML2LogoutResponseJxbImpl(element);
  }

  // ManageNameIDRequest

  public SAML2ManageNameIDRequest createManageNameIDRequest(String id, Date issueInstant, SAML2NameID nameID)
    throws SAML2Exception {
    // As with the logout request, the NameID type of the argument decides the overload, and a bare
    // null needs a cast.
    return new SAML2ManageNameIDRequestJxbImpl(id, SAML_VERSION, issueInstant, nameID);
  }

  public SAML2ManageNameIDRequest createManageNameIDRequest(String id, Date issueInstant,
    SAML2EncryptedNameID encryptedNameID) throws SAML2Exception {
    // The encrypted-subject variant of the request above.
    return new SAML2ManageNameIDRequestJxbImpl(id, SAML_VERSION, issueInstant, encryptedNameID);
  }

  public SAML2ManageNameIDRequest createManageNameIDRequest(String xml) throws SAML2Exception {
    return new SAML2ManageNameIDRequestJxbImpl(xml);
  }

  public SAML2ManageNameIDRequest createManageNameIDRequest(Element element) throws SAML2Exception {
    return new SAML2ManageNameIDRequestJxbImpl(element);
  }

  // ManageNameIDResponse

  public SAML2ManageNameIDResponse createManageNameIDResponse(String id, String topLevelStatusCode,
    Date issueInstant) throws SAML2Exception {
    // Has the same shape as the logout response: id, top-level status code and issue instant.
    return new SAML2ManageNameIDResponseJxbImpl(id, topLevelStatusCode, SAML_VERSION, issueInstant);
  }

  public SAML2ManageNameIDResponse createManageNameIDResponse(String xml) throws SAML2Exception {
    return new SAML2ManageNameIDResponseJxbImpl(xml);
  }

  public SAML2ManageNameIDResponse createManageNameIDResponse(Element element) throws SAML2Exception {
    return new SAML2ManageNameIDResponseJxbImpl(element);
  }

  // ArtifactResolve / ArtifactResponse

  public SAML2ArtifactResolveJxbImpl createArtifactResolve(String id, Date issueInstant, String artifact)
    throws SAML2Exception {
    // Returns the concrete implementation class, while the parsing overloads below return only
    // SAML2RequestBase.
    return new SAML2ArtifactResolveJxbImpl(id, SAML_VERSION, issueInstant, artifact);
  }

  public SAML2ArtifactResponseJxbImpl createArtifactResponse(String id, String topLevelStatusCode, Date issueInstant,
    Element message) throws SAML2Exception {
    // The message element is the protocol message that the artifact resolves to, embedded in the
    // response.
    return new SAML2ArtifactResponseJxbImpl(id, topLevelStatusCode, SAML_VERSION, issueInstant, message);
  }

  /**
   * The return type is the request base interface, so artifact-specific accessors need a cast to
   * the implementation type.
   */
  public SAML2RequestBase createArtifactResolve(String xml) throws SAML2Exception {
    return new SAML2ArtifactResolveJxbImpl(xml);
  }

  public SAML2RequestBase createArtifactResolve(Element element) throws SAML2Exception {
    return new SAML2ArtifactResolveJxbImpl(element);
  }

  /**
   * Returns only SAML2ResponseBase; the embedded message has to be reached through the
   * implementation type.
   */
  public SAML2ResponseBase createArtifactResponse(String xml) throws SAML2Exception {
    return new SAML2ArtifactResponseJxbImpl(xml);
  }

  public SAML2ResponseBase createArtifactResponse(Element element) throws SAML2Exception {
    return new SAML2ArtifactResponseJxbImpl(element);
  }
}
