/*
 * Drives WSSecurityImpl from both sides. policy wraps assertion XML in a wsp:Policy that carries
 * the current version and a SecurityHeader, then unmarshalls it through the policy mapping. send
 * applies a policy to a parsed SOAP document and serializes it. receive parses that text again and
 * verifies it against the receiver's own policy. A JAAS Configuration installed for the class
 * sends every login to PasswordModule and is restored afterwards. The signing tests make a
 * self-signed RSA certificate and write it to the temporary folder as a PKCS12 key store for the
 * sender and a certificate file for the receiver's trusted list.
 */
package com.sap.security.core.ws.wss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.security.core.policy.WSPolicy;
import com.sap.security.core.policy.exceptions.VerifyException;
import com.sap.security.core.securitypolicy.assertions.MessagePartsElement;
import com.sap.security.core.ws.mapping.WSMappingUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * J42: policies read through the policy mapping are applied to a SOAP document (WSSecurityImpl
 * builds the wsse:Security header) and verified on the document as received.
 */
public class PolicyEngineTest {

  /**
   * Declares the wsp, wsse and sapsp prefixes used by every policy string built in policy.
   */
  static final String NS = "xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2002/12/policy\" xmlns:wsse=\"http://schemas.xmlsoap.org/ws/2002/12/secext\" xmlns:sapsp=\"http://www.sap.com/webas/630/soap/features/wss\"";

  /**
   * The body carries wsu:Id="body" so the ID dialect can reference it as "#body"; tests edit this
   * text with replace, so those exact substrings matter.
   */
  static final String SOAP = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body"
      + " xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" wsu:Id=\"body\">"
      + "<m:ping xmlns:m=\"urn:test\">hello</m:ping></soap:Body></soap:Envelope>";

  static Configuration previous;

  /**
   * The key and certificate files live here and are created anew for each test.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** The "basic" login of the verifying side: accepts alice/secret only. */
  public static class PasswordModule implements LoginModule {
    CallbackHandler handler;
    /**
     * The handler stored here is the one login asks for the name and password.
     */
    public void initialize(Subject s, CallbackHandler h, Map<String, ?> shared, Map<String, ?> options) { handler = h; }
    public boolean login() throws LoginException {
      NameCallback name = new NameCallback("user");
      PasswordCallback password = new PasswordCallback("password", false);
      try {
        // Any failure of the handler becomes a LoginException, so the login fails instead of
        // throwing something else.
        handler.handle(new Callback[] {name, password});
      } catch (Exception e) {
        throw new LoginException(e.toString());
      }
      // Any name other than alice or any password other than secret is refused; the wrong-password
      // test expects verification to fail with a VerifyException naming alice.
      if (!"alice".equals(name.getName()) || !"secret".equals(new String(password.getPassword()))) {
        throw new FailedLoginException("wrong user or password");
      }
      return true;
    }
    /**
     * No principals are added to the Subject; accepting the credentials is all the tests need.
     */
    public boolean commit() { return true; }
    public boolean abort() { return true; }
    public boolean logout() { return true; }
  }

  @BeforeClass
  public static void installLogin() {
    previous = Configuration.getConfiguration();
    // Every application name gets the same single REQUIRED entry, so whichever login name is
    // requested reaches PasswordModule.
    Configuration.setConfiguration(new Configuration() {
      public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        return new AppConfigurationEntry[] {new AppConfigurationEntry(PasswordModule.class.getName(),
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new java.util.HashMap<String, Object>())};
      }
    });
  }

  @AfterClass
  public static void restoreLogin() {
    // Putting back the previous configuration keeps this login out of other test classes.
    Configuration.setConfiguration(previous);
  }

  /**
   * Mutable and read by policy at each call, so changing it changes the header the next send
   * builds.
   */
  static String version = "WS Security SAP NW 04 Stack 04";

  static WSPolicy policy(String assertions) throws Exception {
    String xml = "<wsp:Policy " + NS + "><wsp:All>"
        + "<sapsp:WSSecurityVersion Version=\"" + version + "\"/><wsse:SecurityHeader/>"
        + assertions + "</wsp:All></wsp:Policy>";
    // The policy mapping's result is cast to WSPolicy, which applyPolicy and verifyPolicy take.
    return (WSPolicy) WSMappingUtil.get(WSMappingUtil.POLICY_MAPPING).unmarshall(new ByteArrayInputStream(xml.getBytes("UTF-8")));
  }

  static Document parse(String xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed for lookups by namespace URI, such as getElementsByTagNameNS
    // below.
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
  }

  /** Applies the policy and returns the message as sent. */
  static String send(String assertions) throws Exception {
    return send(parse(SOAP), assertions);
  }

  static String send(Document doc, String assertions) throws Exception {
    // applyPolicy changes the document in place, and the changed document is what gets serialized.
    new WSSecurityImpl().applyPolicy(doc, policy(assertions), new WSSecurityContext());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    WSMappingUtil.write(doc, out);
    return out.toString("UTF-8");
  }

  static void receive(String message, String assertions) throws Exception {
    // Only the message text crosses from sender to receiver; each side has its own parsed document
    // and its own WSSecurityContext.
    new WSSecurityImpl().verifyPolicy(parse(message), policy(assertions), new WSSecurityContext());
  }

  @Test
  public void usernameTokenIsAddedAndAuthenticated() throws Exception {
    // The sender's policy holds the credentials, while the receiver's UsernameToken has none, so
    // the JAAS login decides.
    String message = send("<sapsp:UsernameToken Name=\"alice\" Password=\"secret\" Type=\"wsse:PasswordText\"/>");
    // With the Stack 04 version the header uses the OASIS secext namespace.
    assertTrue(message, message.contains("oasis-200401-wss-wssecurity-secext-1.0.xsd"));
    assertTrue(message, message.contains(">alice<"));
    receive(message, "<sapsp:UsernameToken/>");

    String wrong = send("<sapsp:UsernameToken Name=\"alice\" Password=\"guess\" Type=\"wsse:PasswordText\"/>");
    try {
      receive(wrong, "<sapsp:UsernameToken/>");
      fail("wrong password accepted");
    } catch (VerifyException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("alice"));
    }
  }

  @Test
  public void draftNamespaceHeaderIsReadWithItsOwnMapping() throws Exception {
    // Stack 02 switches the header to the 2002/07 secext namespace; the finally block restores
    // Stack 04 for later tests.
    version = "WS Security SAP NW 04 Stack 02";
    try {
      String message = send("<sapsp:UsernameToken Name=\"alice\" Password=\"secret\" Type=\"wsse:PasswordText\"/>");
      assertTrue(message, message.contains("http://schemas.xmlsoap.org/ws/2002/07/secext") && message.contains("wsse:PasswordText"));
      receive(message, "<sapsp:UsernameToken/>");
    } finally {
      version = "WS Security SAP NW 04 Stack 04";
    }
  }

  @Test
  public void timestampIsAddedAndItsAgeChecked() throws Exception {
    // The sending policy's MessageAge of 300 makes the sender add a wsu:Timestamp, and the same
    // assertion on the receiver checks it.
    String message = send("<wsse:MessageAge Age=\"300\"/>");
    assertTrue(message, message.contains("wsu:Timestamp"));
    receive(message, "<wsse:MessageAge Age=\"300\"/>");
    try {
      // A message that only passed through the writer has no Security header and must be rejected.
      receive(parseAndSerialize(SOAP), "<wsse:MessageAge Age=\"300\"/>");
      fail("message without timestamp accepted");
    } catch (VerifyException expected) {
      // no Security header at all
    }
  }

  @Test
  public void bodySignedWithTheKeyIsVerifiedWithTheTrustedCertificate() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keys = generator.generateKeyPair();
    X500Name name = new X500Name("CN=signer");
    // Self-signed: issuer and subject are both CN=signer, serial 1, valid from one minute before
    // now to one hour after.
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
        new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), name, keys.getPublic());
    builder.addExtension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(new byte[] {1, 2, 3, 4}));
    X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
        builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    File p12 = folder.newFile("signer.p12");
    KeyStore store = KeyStore.getInstance("PKCS12");
    // Loading with null input creates an empty key store to fill.
    store.load(null, null);
    // The private key is stored under alias signer with password pw, the same password the P12Key
    // assertion gives.
    store.setKeyEntry("signer", keys.getPrivate(), "pw".toCharArray(), new Certificate[] {cert});
    FileOutputStream out = new FileOutputStream(p12);
    store.store(out, "pw".toCharArray());
    out.close();
    File cer = folder.newFile("signer.cer");
    out = new FileOutputStream(cer);
    // The certificate's encoded bytes are the file the receiver's Base64Certificate names.
    out.write(cert.getEncoded());
    out.close();

    // The sender picks the body by the ID dialect through its wsu:Id and canonicalizes it with
    // exclusive C14N.
    String sign = "<wsse:MessageAge Age=\"300\"/><wsse:Integrity><wsse:SecurityToken><wsse:TokenType>wsse:X509v3</wsse:TokenType>"
        + "<sapsp:P12Key File=\"" + p12.getAbsolutePath() + "\" Password=\"pw\"/></wsse:SecurityToken>"
        + "<wsse:MessageParts Dialect=\"http://security.sap.com/ID\" URI=\"#body\"><wsse:Algorithm Type=\"wsse:AlgCanonicalization\""
        + " URI=\"http://www.w3.org/2001/10/xml-exc-c14n#\"/></wsse:MessageParts></wsse:Integrity>";
    String message = send(sign);
    assertTrue(message, message.contains("SignatureValue"));
    // The receiver names the same part by the Path dialect, with the soap prefix bound explicitly,
    // so a part signed by ID must match a part named by path.
    String verify = "<wsse:Integrity><wsse:SecurityToken><wsse:TokenType>wsse:X509v3</wsse:TokenType>"
        + "<sapsp:TrustedCAList><sapsp:Base64Certificate File=\"" + cer.getAbsolutePath() + "\"/></sapsp:TrustedCAList></wsse:SecurityToken>"
        + "<wsse:MessageParts Dialect=\"http://security.sap.com/Path\" URI=\"/soap:Envelope/soap:Body\">"
        + "<wsse:Namespace>soap=http://schemas.xmlsoap.org/soap/envelope/</wsse:Namespace>"
        + "<wsse:Algorithm Type=\"wsse:AlgCanonicalization\" URI=\"http://www.w3.org/2001/10/xml-exc-c14n#\"/></wsse:MessageParts></wsse:Integrity>";
    receive(message, verify);

    // the Id attribute made without a declaration of its namespace, as a response handler adds it
    String wsu = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    // Both the wsu declaration and the Id are removed, and the Id is set again through DOM;
    // getFirstChild is the Body because the SOAP text has no whitespace between elements.
    Document undeclared = parse(SOAP.replace(" xmlns:wsu=\"" + wsu + "\" wsu:Id=\"body\"", ""));
    ((org.w3c.dom.Element) undeclared.getDocumentElement().getFirstChild()).setAttributeNS(wsu, "wsu:Id", "body");
    receive(send(undeclared, sign), verify);

    try {
      // Changing the body text after signing must fail verification.
      receive(message.replace(">hello<", ">tampered<"), verify);
      fail("changed body accepted");
    } catch (VerifyException expected) {
      // the digest of the body no longer matches
    }
  }

  /** The payloads of SOAP attachments are signed through the attachment digest transform of their manifest. */
  @Test
  public void attachmentsAreSignedThroughTheirManifest() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keys = generator.generateKeyPair();
    X500Name name = new X500Name("CN=signer");
    X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
        new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), name, keys.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    File p12 = folder.newFile("signer.p12");
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
    store.setKeyEntry("signer", keys.getPrivate(), "pw".toCharArray(), new Certificate[] {cert});
    // try-with-resources closes the streams before the files are read back.
    try (FileOutputStream out = new FileOutputStream(p12)) {
      store.store(out, "pw".toCharArray());
    }
    File cer = folder.newFile("signer.cer");
    try (FileOutputStream out = new FileOutputStream(cer)) {
      out.write(cert.getEncoded());
    }
    String xlink = "http://sap.com/exchange/2003/07/XLinkDigestTransform";
    // The body now holds a manifest, whose wsu:Id uses the wsu prefix declared on Body, and a
    // payload pointing at cid:att1.
    Document doc = parse(SOAP.replace("<m:ping xmlns:m=\"urn:test\">hello</m:ping>", "<SAP:Manifest xmlns:SAP=\"http://sap.com/xi/XI/Message/30\""
        + " xmlns:xlink=\"http://www.w3.org/1999/xlink\" wsu:Id=\"manifest\"><SAP:Payload xlink:href=\"cid:att1\"/></SAP:Manifest>"));
    AttachmentList attachments = new AttachmentList();
    // The attachment is keyed by the same cid the manifest's href uses.
    attachments.setAttachmentData("cid:att1", new AttachmentData("text/plain", "the payload".getBytes("UTF-8")));
    // The overload with attachments signs the manifest through the XLink digest transform named as
    // its canonicalization.
    new WSSecurityImpl().applyPolicy(doc, attachments, policy("<wsse:Integrity><wsse:SecurityToken><wsse:TokenType>wsse:X509v3</wsse:TokenType>"
        + "<sapsp:P12Key File=\"" + p12.getAbsolutePath() + "\" Password=\"pw\"/></wsse:SecurityToken>"
        + "<wsse:MessageParts Dialect=\"http://security.sap.com/ID\" URI=\"#manifest\"><wsse:Algorithm Type=\"wsse:AlgCanonicalization\" URI=\"" + xlink + "\"/>"
        + "</wsse:MessageParts></wsse:Integrity>"), new WSSecurityContext());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    WSMappingUtil.write(doc, out);
    String message = out.toString("UTF-8");
    // The serialized message must name the transform and contain no text "Digest>".
    assertTrue(message, message.contains(xlink) && !message.contains("Digest>"));

    // The path to the manifest needs both the soap and the SAP prefixes bound.
    WSPolicy verify = policy("<wsse:Integrity><wsse:SecurityToken><wsse:TokenType>wsse:X509v3</wsse:TokenType>"
        + "<sapsp:TrustedCAList><sapsp:Base64Certificate File=\"" + cer.getAbsolutePath() + "\"/></sapsp:TrustedCAList></wsse:SecurityToken>"
        + "<wsse:MessageParts Dialect=\"http://security.sap.com/Path\" URI=\"/soap:Envelope/soap:Body/SAP:Manifest\">"
        + "<wsse:Namespace>soap=http://schemas.xmlsoap.org/soap/envelope/</wsse:Namespace>"
        + "<wsse:Namespace>SAP=http://sap.com/xi/XI/Message/30</wsse:Namespace><wsse:Algorithm Type=\"wsse:AlgCanonicalization\" URI=\"" + xlink + "\"/>"
        + "</wsse:MessageParts></wsse:Integrity>");
    new WSSecurityImpl().verifyPolicy(parse(message), attachments, verify, new WSSecurityContext());

    AttachmentList changed = new AttachmentList();
    changed.setAttachmentData("cid:att1", new AttachmentData("text/plain", "another payload".getBytes("UTF-8")));
    try {
      // The same cid with other bytes must fail verification.
      new WSSecurityImpl().verifyPolicy(parse(message), changed, verify, new WSSecurityContext());
      fail("changed attachment accepted");
    } catch (VerifyException expected) {
      // the digest of the attachment no longer matches
    }
  }

  /** A signed part's path whose prefix recurs in its own namespace URI, as in xmlns:urn="urn:test", is compared. */
  @Test(timeout = 10000)
  public void pathWithAPrefixInsideItsNamespaceIsCompared() throws Exception {
    // Renaming prefix m to urn makes the prefix text appear inside its own namespace URI
    // "urn:test"; the timeout fails the test if the comparison takes longer than 10 seconds.
    Document doc = parse(SOAP.replace("m:ping xmlns:m=", "urn:ping xmlns:urn=").replace("</m:ping>", "</urn:ping>"));
    MessagePartsElement part = new MessagePartsElement();
    part.setURI("/soap:Envelope/soap:Body/urn:ping");
    part.addNamespace("soap=http://schemas.xmlsoap.org/soap/envelope/");
    part.addNamespace("urn=urn:test");
    // equalsURI compares the element with the path by resolving the prefixes through the
    // namespaces added to the part.
    assertTrue(part.equalsURI((org.w3c.dom.Element) doc.getElementsByTagNameNS("urn:test", "ping").item(0)));
  }

  static String parseAndSerialize(String xml) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The document goes through the writer without any policy applied, so the text keeps the
    // original SOAP with no Security header.
    WSMappingUtil.write(parse(xml), out);
    return out.toString("UTF-8");
  }
}
