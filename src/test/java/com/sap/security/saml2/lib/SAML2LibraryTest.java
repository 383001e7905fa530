package com.sap.security.saml2.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.security.saml2.lib.bindings.HTTPPostBinding;
import com.sap.security.saml2.lib.bindings.HTTPRedirectBindingDeflate;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AuthnStatement;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmation;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;
import javax.servlet.http.HttpServletRequest;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/** J48: messages and assertions built, signed, encrypted, serialized, parsed and verified through the bindings. */
public class SAML2LibraryTest {

    private static KeyPair keys;
    private static X509Certificate cert;

    @BeforeClass
    public static void createKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        X500Principal name = new X500Principal("CN=idp.test");
        long now = System.currentTimeMillis();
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
        String form = HTTPPostBinding.generateResponseForm(signedResponse().generate(), "state-1",
            "https://sp.test/acs", null);
        Matcher field = Pattern.compile("name=\"SAMLResponse\" value=\"([^\"]+)\"").matcher(form);
        assertTrue(form, field.find());
        HttpServletRequest request = post("SAMLResponse", field.group(1), "RelayState", "state-1");

        SAML2Response received = SAML2ProtocolFactory.getInstance()
            .createResponse(HTTPPostBinding.extractSAMLResponse(request));
        received.parse();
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
    public void nameIdEncryptedForRecipientIsDecrypted() throws Exception {
        SAML2NameID nameId = SAML2DataFactory.getInstance().createSAML2NameID("alice");
        SAML2EncryptedNameID encrypted = nameId.encrypt(keys.getPublic(), "http://www.w3.org/2001/04/xmlenc#aes128-cbc");
        assertEquals("alice", encrypted.decrypt(keys.getPrivate()).getName());
    }

    @Test
    public void signedRedirectPayloadIsParsedAndVerified() throws Exception {
        SAML2LogoutRequest logout = SAML2ProtocolFactory.getInstance().createLogoutRequest("L-1", new Date(),
            SAML2DataFactory.getInstance().createSAML2NameID("alice"));
        logout.setIssuer(SAML2DataFactory.getInstance().createSAML2NameID("sp.test"));
        logout.setSessionIndex(Arrays.asList("S-1"));
        RedirectPayloadDeflate payload = SAML2DataFactory.getInstance().createRedirectPayloadDeflate(logout, "rs");
        payload.sign(keys.getPrivate());

        RedirectPayloadDeflate received = HTTPRedirectBindingDeflate.extractRedirectPayload(payload.getQueryString());
        received.validateSignature(cert);
        SAML2LogoutRequest parsed = (SAML2LogoutRequest) received.getSAMLPayload();
        assertEquals("L-1", parsed.getID());
        assertEquals(Arrays.asList("S-1"), parsed.getSessionIndex());
        assertEquals("rs", received.getRelayState());

        String tampered = payload.getQueryString().replace("RelayState=rs", "RelayState=xx");
        try {
            HTTPRedirectBindingDeflate.extractRedirectPayload(tampered).validateSignature(cert);
            fail("signature of a changed query string accepted");
        } catch (SAML2Exception expected) {
            // the relay state is signed too
        }
    }

    /** A POST request holding the given parameter names and values. */
    private static HttpServletRequest post(final String... parameters) {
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
