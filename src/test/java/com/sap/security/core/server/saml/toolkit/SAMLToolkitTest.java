/*
 * Exercises the SAML 1.0 toolkit through SAMLFactory: building requests, responses and assertions,
 * marshalling them into DOM, sending them through text and parsing them back, signing and
 * verifying, validation rules and artifact encoding. overTheWire serializes and reparses, so each
 * check sees only what a partner would receive. newSSOAssertion supplies a fixed-time assertion
 * whose timestamps are checked after the round trip. Failures are identified by the
 * SAMLToolkitMessage constant carried in the exception's IDMessage, compared with assertSame.
 */
package com.sap.security.core.server.saml.toolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.security.api.saml.toolkit.SAMLFactory;
import com.sap.security.api.saml.toolkit.assertion.Assertion;
import com.sap.security.api.saml.toolkit.assertion.Attribute;
import com.sap.security.api.saml.toolkit.assertion.AttributeStatement;
import com.sap.security.api.saml.toolkit.assertion.AudienceRestrictionCondition;
import com.sap.security.api.saml.toolkit.assertion.AuthenticationStatement;
import com.sap.security.api.saml.toolkit.assertion.AuthorizationDecisionStatement;
import com.sap.security.api.saml.toolkit.assertion.Conditions;
import com.sap.security.api.saml.toolkit.assertion.Subject;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitException;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage;
import com.sap.security.api.saml.toolkit.protocol.Request;
import com.sap.security.api.saml.toolkit.protocol.Response;
import com.sap.security.api.saml.toolkit.type.AnyURI;
import com.sap.security.api.saml.toolkit.type.AssertionArtifact;
import com.sap.security.api.saml.toolkit.type.AssertionArtifactType1;
import com.sap.security.api.saml.toolkit.type.AssertionArtifactType2;
import com.sap.security.api.saml.toolkit.type.IDGenerator;
import com.sap.security.api.saml.toolkit.type.QName;
import com.sap.security.api.saml.toolkit.type.SAMLSignature;
import com.sap.security.core.server.util0.Base64;
import com.sap.security.core.server.util0.IDMessage;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Job J38: SAMLFactory builds, marshals, parses, signs and verifies SAML 1.0 requests, responses
 * and assertions; assertion artifacts of type 1 and 2.
 */
public class SAMLToolkitTest {

  /**
   * Namespace of the SAML 1.0 protocol elements such as Request, Response and StatusCode.
   */
  private static final String PROTOCOL = "urn:oasis:names:tc:SAML:1.0:protocol";

  private final SAMLFactory factory;

  public SAMLToolkitTest() throws Exception {
    // JUnit creates a new test instance for each test method, so each test gets the factory afresh
    // from getInstance.
    factory = SAMLFactory.getInstance();
  }

  /** Marshals into a new document, serializes it and parses the text back, as a partner would. */
  private Element overTheWire(Object samlObject) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Needed so parsed elements report namespace URIs and getElementsByTagNameNS finds them.
    dbf.setNamespaceAware(true);
    Document doc = dbf.newDocumentBuilder().newDocument();
    factory.marshal(samlObject, doc);
    StringWriter text = new StringWriter();
    // An identity transform writes the DOM as text, so namespace declarations the marshaller left
    // out would break the reparse.
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(text));
    return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(text.toString().getBytes("UTF-8"))).getDocumentElement();
  }

  private Assertion newSSOAssertion(SAMLSignature signature) throws Exception {
    // A fixed instant keeps the window bounds known: NotOnOrAfter is 1700000000000 + 60000 =
    // 1700000060000, checked after the round trip.
    Date now = new Date(1700000000000L);
    Conditions conditions = factory.newConditions(new Date(now.getTime() - 60000), new Date(now.getTime() + 60000));
    AudienceRestrictionCondition audience = factory.newAudienceRestrictionCondition();
    audience.addAudience(new AnyURI("https://dest.example.org"));
    conditions.addCondition(audience);
    // Major and minor version 1 and 0; a null signature leaves the assertion unsigned.
    Assertion assertion = factory.newAssertion(1, 0, IDGenerator.generateID("source"), "source-site", now, conditions, null, signature);
    Subject subject = factory.newSubject(factory.newNameIdentifier("alice", "source-site", null), null);
    assertion.addStatement(factory.newAuthenticationStatement(subject, new AnyURI("urn:oasis:names:tc:SAML:1.0:am:password"), now, null));
    return assertion;
  }

  private static IDMessage.BaseMsg messageOf(SAMLToolkitException e) {
    // Tests compare this with assertSame, since each message is a single constant.
    return e.getIDMessage().getBaseMsg();
  }

  @Test
  public void responseWithAssertionMarshalsAndParsesBack() throws Exception {
    Assertion assertion = newSSOAssertion(null);
    // A Success status code with no second-level code, status message or detail.
    Response response = factory.newResponse(IDGenerator.generateID("source"), "IDrequest", 1, 0, new Date(),
        factory.newStatus(factory.newStatusCode(new QName("Success", PROTOCOL, "samlp"), null), null, null), null, null);
    response.addAssertion(assertion);
    // validate also runs before marshalling, so a structural error shows up here and not only on
    // the parsed copy.
    response.validate();

    Element element = overTheWire(response);
    assertEquals(PROTOCOL, element.getNamespaceURI());
    Response back = factory.newResponse(element);
    back.validate();
    assertEquals("IDrequest", back.getInResponseTo());
    // Prefix other on purpose: the check expects the parsed QName to match on local name and
    // namespace although the sent prefix was samlp.
    assertEquals(new QName("Success", PROTOCOL, "other"), back.getStatus().getStatusCode().getValue());

    Assertion a = (Assertion) back.getAssertionIterator().next();
    assertEquals(assertion.getAssertionID(), a.getAssertionID());
    assertEquals("source-site", a.getIssuer());
    // The round trip must keep the millisecond value of the condition bound set in
    // newSSOAssertion.
    assertEquals(1700000060000L, a.getConditions().getNotOnOrAfter().getTime());
    AudienceRestrictionCondition audience = (AudienceRestrictionCondition) a.getConditions().getAudienceRestrictionConditionIterator().next();
    assertEquals("https://dest.example.org", audience.getAudienceIterator().next().toString());
    AuthenticationStatement statement = (AuthenticationStatement) a.getAuthenticationStatementIterator().next();
    assertEquals("alice", statement.getSubject().getNameIdentifier().getValue());
    assertEquals("urn:oasis:names:tc:SAML:1.0:am:password", statement.getAuthenticationMethod().toString());

    // an element of another SAML type is refused, not returned
    try {
      // Takes the Assertion element inside the response, in any namespace, and offers it as a
      // Response.
      factory.newResponse((Element) element.getElementsByTagNameNS("*", "Assertion").item(0));
      fail();
    } catch (SAMLToolkitException e) {
      assertSame(SAMLToolkitMessage.ID0015_UNMARSHAL_WRONG_TARGET, messageOf(e));
    }
  }

  @Test
  public void artifactRequestCarriesType1ArtifactsWithSourceIDAndPayload() throws Exception {
    AssertionArtifactType1 artifact = new AssertionArtifactType1();
    // The source ID is proposed from a host:port string; the later check shows the same input
    // gives the same hex value.
    artifact.setSourceIDHex(AssertionArtifactType1.proposeSourceIDHex("source.example.org:443"));
    // A three-byte payload, read back unchanged after parsing.
    artifact.storePayload(new byte[] {7, 8, 9});
    // Starts with no query; the artifact added next is the one query this request carries.
    Request request = factory.newRequest(IDGenerator.generateID("dest"), 1, 0, new Date(), null, null);
    request.addAssertionArtifact(artifact.toString());
    request.validate();

    Request back = factory.newRequest(overTheWire(request));
    back.validate();
    String artifactString = (String) back.getAssertionArtifactIterator().next();
    assertEquals(artifact.toString(), artifactString);
    AssertionArtifactType1 parsed = (AssertionArtifactType1) AssertionArtifact.getInstance(artifactString);
    assertEquals(AssertionArtifactType1.proposeSourceIDHex("source.example.org:443"), parsed.getSourceIDHex());
    assertArrayEquals(new byte[] {7, 8, 9}, parsed.retrievePayload());
    // A type-1 artifact decodes to 42 bytes: a 2-byte type code, a 20-byte source ID and a 20-byte
    // assertion handle.
    assertEquals(42, Base64.decode(artifactString).length);

    // Type 2 carries the responder URI itself instead of a source ID and holds no payload, so
    // retrievePayload gives an empty array.
    AssertionArtifactType2 type2 = new AssertionArtifactType2("https://source.example.org/saml/responder");
    AssertionArtifactType2 parsed2 = (AssertionArtifactType2) AssertionArtifact.getInstance(type2.toString());
    assertEquals("https://source.example.org/saml/responder", parsed2.getResponderURI());
    assertEquals(0, parsed2.retrievePayload().length);
  }

  @Test
  public void signedAssertionVerifiesAndTamperingIsDetected() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    // The private key signs and the public key verifies; the signature exists by the time the
    // assertion is marshalled.
    generator.initialize(2048);
    KeyPair keys = generator.generateKeyPair();
    SAMLSignature signature = factory.newSAMLSignature();
    signature.setPrivateKey(keys.getPrivate());
    signature.setPublicKey(keys.getPublic());

    // an attribute value brings the xsi and xsd namespaces, declared by the marshaller
    Assertion signed = newSSOAssertion(signature);
    AttributeStatement attributes = factory.newAttributeStatement(factory.newSubject(factory.newNameIdentifier("alice", "source-site", null), null));
    Attribute mail = factory.newAttribute("mail", new AnyURI("urn:example:attributes"));
    mail.addAttributeValue("alice@example.org");
    attributes.addAttribute(mail);
    signed.addStatement(attributes);
    // The element is the reparsed copy, so the signature checked below is the one that crossed the
    // wire.
    Element element = overTheWire(signed);
    Assertion back = factory.newAssertion(element);
    SAMLSignature incoming = back.getSAMLSignature();
    // The verifier supplies the expected public key on the parsed signature.
    incoming.setPublicKey(keys.getPublic());
    assertTrue(incoming.isValid());
    try {
      incoming.getPrivateKey();
      fail();
    } catch (IllegalStateException expected) {
      // an incoming signature has no private key
    }

    // Changes the signed Issuer attribute on the received element and parses again, so
    // verification must fail on the altered content.
    element.setAttribute("Issuer", "evil-site");
    SAMLSignature tampered = factory.newAssertion(element).getSAMLSignature();
    tampered.setPublicKey(keys.getPublic());
    assertFalse(tampered.isValid());
  }

  @Test
  public void validationRules() throws Exception {
    // a request carries exactly one kind of query
    Request request = factory.newRequest("IDr", 1, 0, new Date(), null, null);
    // A request with no query at all.
    assertValidationFails(request, SAMLToolkitMessage.ID0021_REQUEST_QUERY_STRUCTURE);
    // An ID reference next to an artifact makes two kinds of query, which is just as invalid.
    request.addAssertionArtifact(new AssertionArtifactType1().toString());
    request.addAssertionIDReference("IDa");
    assertValidationFails(request, SAMLToolkitMessage.ID0021_REQUEST_QUERY_STRUCTURE);

    // the decision is one of Permit, Deny, Indeterminate, case-sensitive
    Assertion assertion = newSSOAssertion(null);
    Subject subject = factory.newSubject(factory.newNameIdentifier("alice", null, null), null);
    // Lower-case permit is refused because the values are case-sensitive.
    AuthorizationDecisionStatement decision = factory.newAuthorizationDecisionStatement(subject, new AnyURI("urn:res"), "permit", null);
    // An action is added so the decision value is the only fault.
    decision.addAction(factory.newAction("read", null));
    assertion.addStatement(decision);
    try {
      assertion.validate();
      fail();
    } catch (SAMLToolkitException e) {
      assertSame(SAMLToolkitMessage.ID0018_DECISION_VALUE, messageOf(e));
    }

    // a statement's subject has a name identifier, a subject confirmation or both
    Assertion unnamed = newSSOAssertion(null);
    // Both the name identifier and the subject confirmation are null.
    unnamed.addStatement(factory.newAuthenticationStatement(factory.newSubject(null, null), new AnyURI("urn:oasis:names:tc:SAML:1.0:am:password"), new Date(), null));
    try {
      unnamed.validate();
      fail();
    } catch (SAMLToolkitException e) {
      assertSame(SAMLToolkitMessage.ID0020_SUBJECT_STRUCTURE, messageOf(e));
    }
  }

  /**
   * Expects validate to throw with exactly the given message constant; fail ends the test if it
   * does not throw.
   */
  private void assertValidationFails(Request request, IDMessage.BaseMsg expected) {
    try {
      request.validate();
      fail();
    } catch (SAMLToolkitException e) {
      assertSame(expected, messageOf(e));
    }
  }

  @Test
  public void malformedArtifactsAreRejected() throws Exception {
    // Type code bytes 0, 3 give type 3, which neither artifact class handles.
    assertArtifactFails(Base64.encode(new byte[] {0, 3, 1, 2}, 0), SAMLToolkitMessage.ID0025_UNKONWN_TYPECODE);
    // A single byte cannot even hold the 2-byte type code.
    assertArtifactFails(Base64.encode(new byte[] {0}, 0), SAMLToolkitMessage.ID0026_BYTESEQUENCE_TOO_SHORT);
    byte[] type1TooShort = new byte[41];
    // Type code bytes 0, 1 mark type 1, whose artifacts are 42 bytes, so 41 bytes is one short.
    type1TooShort[1] = 1;
    assertArtifactFails(Base64.encode(type1TooShort, 0), SAMLToolkitMessage.ID0027_ARTIFACT_LENGTH);

    AssertionArtifactType1 artifact = new AssertionArtifactType1();
    try {
      // A ten-byte payload is more than a type-1 artifact accepts.
      artifact.storePayload(new byte[10]);
      fail();
    } catch (SAMLToolkitException e) {
      assertSame(SAMLToolkitMessage.ID0030_ASSERTION_PAYLOAD_TOO_LONG, messageOf(e));
    }
    try {
      // 38 hex digits make 19 bytes, one short of the 20-byte source ID.
      artifact.setSourceIDHex("00112233445566778899aabbccddeeff001122");
      fail();
    } catch (SAMLToolkitException e) {
      assertSame(SAMLToolkitMessage.ID0024_ARTIFACT1_SOURCEID, messageOf(e));
    }
  }

  private static void assertArtifactFails(String artifact, IDMessage.BaseMsg expected) {
    try {
      AssertionArtifact.getInstance(artifact);
      fail();
    } catch (SAMLToolkitException e) {
      assertSame(expected, messageOf(e));
    }
  }
}
