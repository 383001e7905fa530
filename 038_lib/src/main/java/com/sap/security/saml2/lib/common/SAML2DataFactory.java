/*
 * Hands out one shared factory whose methods each build a new implementation object for an
 * assertion part, name identifier, artifact or HTTP-Redirect payload, and return it typed as its
 * interface, so callers only depend on the interfaces. The factory keeps no state of its own:
 * every method passes its arguments straight to a single constructor. Any checking, and any
 * SAML2Exception, comes from that constructor. The one value the factory supplies itself is the
 * SAML version of new assertions.
 */
package com.sap.security.saml2.lib.common;

import com.sap.security.saml2.lib.assertions.AnyTypeImpl;
import com.sap.security.saml2.lib.assertions.SAML2ArtifactImpl;
import com.sap.security.saml2.lib.assertions.SAML2AssertionJxbImpl;
import com.sap.security.saml2.lib.assertions.SAML2AttributeJxbImpl;
import com.sap.security.saml2.lib.assertions.SAML2AttributeStatementJxbImpl;
import com.sap.security.saml2.lib.assertions.SAML2AuthnStatementJxbImpl;
import com.sap.security.saml2.lib.assertions.SAML2IDPEntryJxbImpl;
import com.sap.security.saml2.lib.assertions.SAML2IDPListJxbImpl;
import com.sap.security.saml2.lib.assertions.SAML2NameIDJxbImpl;
import com.sap.security.saml2.lib.assertions.SAML2NewIDJxbImpl;
import com.sap.security.saml2.lib.assertions.SAML2ProxyRestrictionJxbImpl;
import com.sap.security.saml2.lib.assertions.SAML2ScopingJxbImpl;
import com.sap.security.saml2.lib.assertions.SAML2SubjectConfirmationDataJxbImpl;
import com.sap.security.saml2.lib.assertions.SAML2SubjectConfirmationJxbImpl;
import com.sap.security.saml2.lib.bindings.RedirectPayloadDeflateImpl;
import com.sap.security.saml2.lib.interfaces.assertions.AnyType;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Attribute;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AttributeStatement;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AuthnStatement;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2IDPEntry;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2IDPList;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NewID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2ProxyRestriction;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Scoping;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmation;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmationData;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;

import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Creates the SAML 2.0 data objects: assertions and their parts, name identifiers, artifacts,
 * and the HTTP-Redirect (DEFLATE) payloads.
 */
public final class SAML2DataFactory {

  /** The SAML version of the assertions created. */
  public static final String SAML_VERSION = "2.0";

  /**
   * Built when the class is loaded, so getInstance needs no locking and all callers share this one
   * stateless object.
   */
  private static final SAML2DataFactory INSTANCE = new SAML2DataFactory();

  /**
   * Private, so the shared INSTANCE is the only factory there is.
   */
  private SAML2DataFactory() {
  }

  public static SAML2DataFactory getInstance() {
    return INSTANCE;
  }

  /**
   * @param issueInstant
   *            the issue instant; null means now.
   */
  public SAML2Assertion createSAML2Assertion(String id, Date issueInstant, SAML2NameID issuer,
    List<SAML2AuthnStatement> authnStatements) {
    // The version is always SAML_VERSION, so an assertion of another SAML version cannot be
    // created through this factory.
    return new SAML2AssertionJxbImpl(id, SAML_VERSION, issueInstant, issuer, authnStatements);
  }

  public SAML2NameID createSAML2NameID(String name) {
    return new SAML2NameIDJxbImpl(name);
  }

  public SAML2NewID createSAML2NewID(String newID) {
    return new SAML2NewIDJxbImpl(newID);
  }

  /**
   * @param authnInstant
   *            the authentication instant; null means now.
   */
  public SAML2AuthnStatement createSAML2AuthnStatement(Date authnInstant) {
    return new SAML2AuthnStatementJxbImpl(authnInstant);
  }

  /**
   * Unlike createSAML2NameID, this method declares SAML2Exception, so callers must handle it.
   */
  public SAML2Attribute createSAML2Attribute(String name) throws SAML2Exception {
    return new SAML2AttributeJxbImpl(name);
  }

  /**
   * @param attributes
   *            SAML2Attribute and SAML2EncryptedAttribute objects, at least one.
   */
  public SAML2AttributeStatement createSAML2AttributeStatement(List attributes) throws SAML2Exception {
    // The list is raw because it mixes two element types, plain and encrypted attributes. The
    // reference is handed on to the constructor unchanged.
    return new SAML2AttributeStatementJxbImpl(attributes);
  }

  public SAML2SubjectConfirmation createSAML2SubjectConfirmation(String method) {
    return new SAML2SubjectConfirmationJxbImpl(method);
  }

  public SAML2SubjectConfirmationData createSAML2SubjectConfirmationData() {
    return new SAML2SubjectConfirmationDataJxbImpl();
  }

  public SAML2ProxyRestriction createSAML2ProxyRestriction() throws SAML2Exception {
    return new SAML2ProxyRestrictionJxbImpl();
  }

  public SAML2Scoping createSAML2Scoping() {
    return new SAML2ScopingJxbImpl();
  }

  public SAML2IDPList createSAML2IDPList() {
    return new SAML2IDPListJxbImpl();
  }

  public SAML2IDPEntry createSAML2IDPEntry(String providerID) throws SAML2Exception {
    return new SAML2IDPEntryJxbImpl(providerID);
  }

  /**
   * Wraps an arbitrary DOM element as an AnyType, for content that has no typed class of its own.
   */
  public AnyType createAnyType(Element element) throws SAML2Exception {
    return new AnyTypeImpl(element);
  }

  /**
   * @param base64EncodedArtifact
   *            the artifact as received (SAMLart).
   */
  public SAML2Artifact createSAML2Artifact(String base64EncodedArtifact) throws SAML2Exception {
    // The SAMLart text reaches the constructor still base64 encoded. SAMLGetterCallback calls this
    // with the first value of a SAMLart parameter and turns any failure into an
    // IllegalArgumentException.
    return new SAML2ArtifactImpl(base64EncodedArtifact);
  }

  /**
   * Creates the HTTP-Redirect payload carrying a protocol message.
   */
  public RedirectPayloadDeflate createRedirectPayloadDeflate(SAML2ProtocolToken samlMessage, String relayState)
    throws SAML2Exception {
    // Three overloads that Java picks by the static type of the first argument: a protocol message
    // to send, an artifact to send, or a received query string to read. A bare null first argument
    // matches both the SAML2ProtocolToken and the SAML2Artifact overloads, so it does not compile
    // without a cast.
    return new RedirectPayloadDeflateImpl(samlMessage, relayState);
  }

  /**
   * Creates the HTTP-Redirect payload carrying an artifact.
   */
  public RedirectPayloadDeflate createRedirectPayloadDeflate(SAML2Artifact artifact, String relayState)
    throws SAML2Exception {
    return new RedirectPayloadDeflateImpl(artifact, relayState);
  }

  /**
   * Creates the HTTP-Redirect payload from a received query string.
   */
  public RedirectPayloadDeflate createRedirectPayloadDeflate(String queryString) throws SAML2Exception {
    // Reads an incoming HTTP-Redirect query string, as opposed to the two overloads above, which
    // build an outgoing payload.
    return new RedirectPayloadDeflateImpl(queryString);
  }
}
