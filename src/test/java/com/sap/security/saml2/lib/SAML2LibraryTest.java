/*
 * Round-trips SAML messages through the library's bindings: each test generates XML or a query
 * string, passes it back through parse or the matching binding's extract method, then checks
 * signatures and fields. One RSA key pair and a self-signed certificate, created once before any
 * test, serve all signing, encryption and verification. signedResponse builds a signed response
 * carrying a signed assertion; the POST, tamper and PAOS tests reuse it. Servlet requests and
 * responses are dynamic proxies that answer only the methods the bindings call. The SOAP test
 * starts a real Jetty server on a loopback port.
 */
package com.sap.security.saml2.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.security.saml2.lib.assertions.AnyTypeImpl;
import com.sap.security.saml2.lib.assertions.SAML2ArtifactImpl;
import com.sap.security.saml2.lib.assertions.SAML2AssertionJxbImpl;
import com.sap.security.saml2.lib.assertions.SAML2NonStandardDefinedConditionJxbImpl;
import com.sap.security.saml2.lib.bindings.HTTPPostBinding;
import com.sap.security.saml2.lib.bindings.HTTPRedirectBindingDeflate;
import com.sap.security.saml2.lib.bindings.PAOSDataFactory;
import com.sap.security.saml2.lib.bindings.PAOSHTTPBinding;
import com.sap.security.saml2.lib.bindings.SOAPHTTPBinding;
import com.sap.security.saml2.lib.callbacks.SAMLSetterCallback;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AuthnStatement;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NonStandardDefinedCondition;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmation;
import com.sap.security.saml2.lib.interfaces.bindings.ECPResponseMessage;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.bindings.SOAPHeaderECPRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ResponseBase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.callback.Callback;
import javax.security.auth.x500.X500Principal;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.MimeHeaders;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.BeforeClass;
import org.junit.Test;

/** J48: messages and assertions built, signed, encrypted, serialized, parsed and verified through the bindings. */
public class SAML2LibraryTest {

    /**
     * Static so that createKeys fills the key pair and certificate once, before any test method
     * runs.
     */
    private static KeyPair keys;
    private static X509Certificate cert;

    @BeforeClass
    public static void createKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 2048-bit RSA; the public key is used both to verify signatures and to encrypt assertions
        // and name IDs.
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        // The same name serves as subject and issuer, so the certificate is self-signed.
        X500Principal name = new X500Principal("CN=idp.test");
        long now = System.currentTimeMillis();
        // Serial 1; the certificate is valid from one minute before creation to one hour after,
        // and BouncyCastle signs it with SHA256withRSA using its own private key.
        cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
            BigInteger.ONE, new Date(now - 60000), new Date(now + 3600000), name, keys.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    private static SAML2Response signedResponse() throws SAML2Exception {
        SAML2DataFactory data = SAML2DataFactory.getInstance();
        SAML2AuthnStatement statement = data.createSAML2AuthnStatement(new Date());
        statement.setAuthnContextClassRef("urn:oasis:names:tc:SAML:2.0:ac:classes:Password");
        SAML2Assertion assertion = data.createSAML2Assertion("A-1", null, data.createSAML2NameID("idp.test"),
            Collections.singletonList(statement));
        assertion.setSubjectNameID(data.createSAML2NameID("alice"));
        SAML2SubjectConfirmation confirmation = data.createSAML2SubjectConfirmation("urn:oasis:names:tc:SAML:2.0:cm:bearer");
        confirmation.setSubjectConfDataRecipient("https://sp.test/acs");
        assertion.setSubjectConfirmations(Collections.singletonList(confirmation));
        assertion.setConditionsAudienceRestriction(Arrays.asList("sp.test"));
        assertion.sign(keys.getPrivate(), cert);

        SAML2Response response = SAML2ProtocolFactory.getInstance().createResponse("R-1",
            "urn:oasis:names:tc:SAML:2.0:status:Success", new Date(), Collections.singletonList(assertion));
        response.setIssuer(data.createSAML2NameID("idp.test"));
        response.setDestination("https://sp.test/acs");
        response.sign(keys.getPrivate(), cert);
        return response;
    }

    @Test
    public void signedResponseThroughPostBindingIsParsedAndVerified() throws Exception {
        // The form holds the encoded response in a SAMLResponse field; the regex takes the value
        // up to the next quote, and the form itself is the failure message if the field is not
        // found.
        String form = HTTPPostBinding.generateResponseForm(signedResponse().generate(), "state-1",
            "https://sp.test/acs", null);
        Matcher field = Pattern.compile("name=\"SAMLResponse\" value=\"([^\"]+)\"").matcher(form);
        assertTrue(form, field.find());
        // Parameters are given as name/value pairs, which the proxy looks up by name.
        HttpServletRequest request = post("SAMLResponse", field.group(1), "RelayState", "state-1");

        SAML2Response received = SAML2ProtocolFactory.getInstance()
            .createResponse(HTTPPostBinding.extractSAMLResponse(request));
        // parse must run before the signature check and getters, which read the parsed content.
        received.parse();
        // The response and the assertion each carry their own signature, so each is validated on
        // its own.
        received.validateSignature(cert);
        assertEquals("state-1", HTTPPostBinding.extractSAMLRelayState(request));
        assertEquals("urn:oasis:names:tc:SAML:2.0:status:Success", received.getTopLevelStatusCode());
        SAML2Assertion assertion = received.getAssertions().get(0);
        assertion.validateSignature(cert);
        assertEquals("alice", assertion.getSubjectNameID().getName());
        assertEquals(Arrays.asList("sp.test"), assertion.getConditionsAudienceRestriction());
        assertEquals("https://sp.test/acs", assertion.getSubjectConfirmations().get(0).getSubjectConfDataRecipient());
    }

    @Test
    public void tamperedResponseFailsVerification() throws Exception {
        // Only the subject name text inside the signed content changes; parse still succeeds, but
        // validateSignature must throw.
        String xml = signedResponse().generate().replace(">alice<", ">mallory<");
        SAML2Response received = SAML2ProtocolFactory.getInstance().createResponse(xml);
        received.parse();
        try {
            received.validateSignature(cert);
            fail("signature of a changed response accepted");
        } catch (SAML2Exception expected) {
            // the digest of the response no longer matches
        }
    }

    @Test
    public void assertionEncryptedInResponseIsDecrypted() throws Exception {
        SAML2DataFactory data = SAML2DataFactory.getInstance();
        SAML2Assertion assertion = data.createSAML2Assertion("A-2", null, data.createSAML2NameID("idp.test"),
            Collections.singletonList(data.createSAML2AuthnStatement(null)));
        assertion.setSubjectNameID(data.createSAML2NameID("alice"));
        assertion.sign(keys.getPrivate(), cert);
        // The assertion is signed first and then encrypted with the public key under AES-256-CBC,
        // so the response carries only the encrypted form; the issue instant is left null.
        SAML2Response response = SAML2ProtocolFactory.getInstance().createResponse("R-2",
            "urn:oasis:names:tc:SAML:2.0:status:Success", null,
            Collections.singletonList(assertion.encrypt(keys.getPublic(), "http://www.w3.org/2001/04/xmlenc#aes256-cbc")));

        SAML2Response received = SAML2ProtocolFactory.getInstance().createResponse(response.generate());
        received.parse();
        // After parsing, the assertion appears only in the encrypted list, not among the plain
        // assertions.
        assertTrue(received.getAssertions().isEmpty());
        SAML2Assertion decrypted = received.getEncryptedAssertions().get(0).decrypt(keys.getPrivate());
        assertEquals("alice", decrypted.getSubjectNameID().getName());
        // The signature still validates after decryption with the private key, which shows
        // encryption kept the signed content intact.
        decrypted.validateSignature(cert);
    }

    @Test
    public void nonStandardConditionStaysInGeneratedAssertion() throws Exception {
        SAML2DataFactory data = SAML2DataFactory.getInstance();
        SAML2Assertion assertion = data.createSAML2Assertion("A-3", null, data.createSAML2NameID("idp.test"),
            Collections.singletonList(data.createSAML2AuthnStatement(null)));
        // The explicit type witness makes the list a List of the interface type rather than of the
        // implementation; AnyTypeImpl wraps a raw XML fragment in its own namespace.
        assertion.setConditionsNonStandardDefined(Collections.<SAML2NonStandardDefinedCondition>singletonList(
            new SAML2NonStandardDefinedConditionJxbImpl(new AnyTypeImpl("<ex:Region xmlns:ex=\"urn:example\">EU</ex:Region>"))));
        String xml = assertion.generate();
        assertTrue(xml, xml.contains(">EU</"));
        // parsed again (unsigned) and generated anew, the condition is still there
        SAML2Assertion parsed = new SAML2AssertionJxbImpl(xml);
        assertEquals(1, parsed.getConditionsNonStandardDefined().size());
        xml = parsed.generate();
        assertTrue(xml, xml.contains(">EU</"));
    }

    @Test
    public void nameIdEncryptedForRecipientIsDecrypted() throws Exception {
        SAML2NameID nameId = SAML2DataFactory.getInstance().createSAML2NameID("alice");
        // Both a 128-bit AES and a Triple-DES block cipher are tried, each encrypting with the
        // public key and decrypting with the private key.
        for (String algorithm : new String[] {"http://www.w3.org/2001/04/xmlenc#aes128-cbc",
            "http://www.w3.org/2001/04/xmlenc#tripledes-cbc"}) {
            SAML2EncryptedNameID encrypted = nameId.encrypt(keys.getPublic(), algorithm);
            assertEquals("alice", encrypted.decrypt(keys.getPrivate()).getName());
        }
    }

    @Test
    public void signedRedirectPayloadIsParsedAndVerified() throws Exception {
        SAML2LogoutRequest logout = SAML2ProtocolFactory.getInstance().createLogoutRequest("L-1", new Date(),
            SAML2DataFactory.getInstance().createSAML2NameID("alice"));
        logout.setIssuer(SAML2DataFactory.getInstance().createSAML2NameID("sp.test"));
        logout.setSessionIndex(Arrays.asList("S-1"));
        // The relay state rs goes into the same query string as the deflated logout request.
        RedirectPayloadDeflate payload = SAML2DataFactory.getInstance().createRedirectPayloadDeflate(logout, "rs");
        // Only the private key is passed, since the redirect signature is carried in the query
        // string rather than in the XML.
        payload.sign(keys.getPrivate());

        // The query string alone is enough to rebuild the payload and validate it against the
        // certificate.
        RedirectPayloadDeflate received = HTTPRedirectBindingDeflate.extractRedirectPayload(payload.getQueryString());
        received.validateSignature(cert);
        SAML2LogoutRequest parsed = (SAML2LogoutRequest) received.getSAMLPayload();
        assertEquals("L-1", parsed.getID());
        assertEquals(Arrays.asList("S-1"), parsed.getSessionIndex());
        assertEquals("rs", received.getRelayState());

        // Only the relay state value is changed, so a failed check shows that the relay state is
        // covered by the signature.
        String tampered = payload.getQueryString().replace("RelayState=rs", "RelayState=xx");
        try {
            HTTPRedirectBindingDeflate.extractRedirectPayload(tampered).validateSignature(cert);
            fail("signature of a changed query string accepted");
        } catch (SAML2Exception expected) {
            // the relay state is signed too
        }
    }

    @Test
    public void artifactTravelsThroughRedirectBinding() throws Exception {
        // A 20-byte message handle with its last byte set to 7, which must come back byte for
        // byte.
        byte[] handle = new byte[20];
        handle[19] = 7;
        // Endpoint index 3 and source idp.test; SAML 2.0 artifacts carry the SHA-1 of the source
        // entity ID as their source ID, which the last assertion recomputes.
        SAML2Artifact artifact = new SAML2ArtifactImpl(3, "idp.test", handle);
        RedirectPayloadDeflate payload = SAML2DataFactory.getInstance().createRedirectPayloadDeflate(artifact, "rs");
        // An artifact is sent as the SAMLart parameter rather than as a deflated message.
        assertTrue(payload.getQueryString(), payload.getQueryString().startsWith("SAMLart="));

        SAML2Artifact received = (SAML2Artifact) HTTPRedirectBindingDeflate.extractRedirectPayload(
            payload.getQueryString()).getSAMLPayload();
        assertEquals(artifact.getValue(), received.getValue());
        assertEquals(3, received.getEndpointIndex());
        assertTrue(Arrays.equals(handle, received.getMessageHandle()));
        assertTrue(Arrays.equals(MessageDigest.getInstance("SHA-1").digest("idp.test".getBytes("UTF-8")),
            received.getSourceID()));
    }

    @Test
    public void signedLogoutRequestIsAnsweredThroughSoapBinding() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address; the actual port is read
        // from the first connector when building the URL.
        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        ServletContextHandler context = new ServletContextHandler();
        // The servlet plays the SOAP responder: it validates the signed logout request and answers
        // with a signed logout response whose InResponseTo is the request ID; a SAML2Exception
        // becomes an HTTP 500 carrying the message.
        context.addServlet(new ServletHolder(new HttpServlet() {
            protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
                try {
                    SAML2LogoutRequest logout = (SAML2LogoutRequest) SOAPHTTPBinding.extractSAMLRequest(request);
                    logout.validateSignature(cert);
                    SAML2LogoutResponse answer = SAML2ProtocolFactory.getInstance().createLogoutResponse("LR-1",
                        "urn:oasis:names:tc:SAML:2.0:status:Success", new Date());
                    answer.setInResponseTo(logout.getID());
                    answer.sign(keys.getPrivate());
                    SOAPHTTPBinding.writeSuccessfulSOAPResponse(response, answer.generate());
                } catch (SAML2Exception e) {
                    response.sendError(500, e.getMessage());
                }
            }
        }), "/slo");
        server.setHandler(context);
        server.start();
        try {
            SAML2LogoutRequest logout = SAML2ProtocolFactory.getInstance().createLogoutRequest("L-2", new Date(),
                SAML2DataFactory.getInstance().createSAML2NameID("alice"));
            logout.sign(keys.getPrivate(), cert);
            URL url = new URL("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/slo");
            // sendSOAPRequest posts the generated request over the connection and returns the
            // parsed answer, which the client then verifies with the same certificate.
            SAML2ResponseBase answer = SOAPHTTPBinding.sendSOAPRequest((HttpURLConnection) url.openConnection(),
                logout.generate());
            answer.validateSignature(cert);
            assertEquals("L-2", answer.getInResponseTo());
            assertEquals("urn:oasis:names:tc:SAML:2.0:status:Success", answer.getTopLevelStatusCode());
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void authnRequestAndResponseTravelThroughPaosBinding() throws Exception {
        SAML2DataFactory data = SAML2DataFactory.getInstance();
        SAML2AuthRequest authnRequest = SAML2ProtocolFactory.getInstance().createAuthnRequest("AR-1", new Date());
        authnRequest.setIssuer(data.createSAML2NameID("sp.test"));
        // The AuthnRequest names PAOS as its protocol binding; the ECP request header carries the
        // SP as issuer.
        authnRequest.setProtocolBinding("urn:oasis:names:tc:SAML:2.0:bindings:PAOS");
        SOAPHeaderECPRequest ecpRequest = PAOSDataFactory.getInstance().createECPRequest();
        ecpRequest.setIssuer(data.createSAML2NameID("sp.test"));
        final StringBuilder sent = new StringBuilder();
        // The returned handler feeds setter callbacks to the lambda, which keeps only BODY values;
        // every callback is cast to SAMLSetterCallback, so any other callback type would throw
        // ClassCastException.
        PAOSHTTPBinding.sendSAML2AuthnRequest(PAOSDataFactory.getInstance().createPAOSRequest("https://sp.test/acs"),
            ecpRequest, "rs-paos", authnRequest).handle(callbacks -> {
                for (Callback callback : callbacks) {
                    SAMLSetterCallback setter = (SAMLSetterCallback) callback;
                    if (setter.getType() == SAMLSetterCallback.BODY) {
                        sent.append(setter.getValue());
                    }
                }
            });

        // The collected body is replayed as the input of a proxied POST request.
        SAML2AuthRequest received = PAOSHTTPBinding.extractSAML2AuthnRequest(request(sent.toString()));
        assertEquals("AR-1", received.getID());
        assertEquals("sp.test", received.getIssuer().getName());

        final StringWriter answer = new StringWriter();
        // The proxy's getWriter returns a PrintWriter writing straight into the StringWriter;
        // every other method returns null, which fits void setters.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) ->
                "getWriter".equals(method.getName()) ? new PrintWriter(answer) : null);
        SAML2Response samlResponse = signedResponse();
        PAOSHTTPBinding.sendSAML2Response(response, PAOSDataFactory.getInstance().createECPResponse("https://sp.test/acs"),
            "rs-paos", samlResponse);

        // The captured SOAP text is read back from a stream with empty MIME headers.
        ECPResponseMessage ecp = PAOSHTTPBinding.extractECPResponseMessage(
            new ByteArrayInputStream(answer.toString().getBytes("UTF-8")), new MimeHeaders());
        assertEquals("rs-paos", ecp.getRelayState());
        // R-1 is the ID that signedResponse gives its response.
        ecp.getSAML2Response().validateSignature(cert);
        assertEquals("R-1", ecp.getSAML2Response().getID());
    }

    /** A POST request with the given body. */
    private static HttpServletRequest request(final String body) {
        // Each getInputStream call opens a new stream over the UTF-8 bytes of the body; getHeader
        // answers text/xml for every name; any other method throws UnsupportedOperationException
        // naming it, so an unexpected call shows up as a test failure.
        return (HttpServletRequest) Proxy.newProxyInstance(SAML2LibraryTest.class.getClassLoader(),
            new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                if ("getInputStream".equals(method.getName())) {
                    final ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes("UTF-8"));
                    return new ServletInputStream() {
                        public int read() {
                            // ByteArrayInputStream returns -1 once all bytes are read, which ends
                            // the stream.
                            return in.read();
                        }

                        public boolean isFinished() {
                            // Finished once no bytes remain to be read.
                            return in.available() == 0;
                        }

                        public boolean isReady() {
                            // Data is always in memory, so a read never has to wait.
                            return true;
                        }

                        // Left empty because reading never blocks, so no listener is ever needed.
                        public void setReadListener(ReadListener listener) {
                        }
                    };
                }
                if ("getHeaderNames".equals(method.getName())) {
                    return Collections.enumeration(Arrays.asList("Content-Type"));
                }
                if ("getHeader".equals(method.getName())) {
                    return "text/xml"; // the ECP forwards the AuthnRequest to the IdP as plain SOAP
                }
                throw new UnsupportedOperationException(method.getName());
            });
    }

    /** A POST request holding the given parameter names and values. */
    private static HttpServletRequest post(final String... parameters) {
        // getParameter scans names at even indexes and returns the value that follows; a missing
        // name yields null; any other method throws UnsupportedOperationException.
        return (HttpServletRequest) Proxy.newProxyInstance(SAML2LibraryTest.class.getClassLoader(),
            new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                if ("getParameter".equals(method.getName())) {
                    for (int i = 0; i < parameters.length; i += 2) {
                        if (parameters[i].equals(args[0])) {
                            return parameters[i + 1];
                        }
                    }
                    return null;
                }
                throw new UnsupportedOperationException(method.getName());
            });
    }
}
