/*
 * Checks that the bundle activator registers a SAML 2.0 authentication SPI. It also checks that an
 * HTTP destination stored with authentication SAML2 reads back with the type the SPI was
 * registered under, and that the SPI posts a signed response for the logged-on user to a local
 * endpoint. A proxy BundleContext captures the registered object and its Authentication property,
 * a loopback HttpServer records the posted body, and the destination server runs in a temporary
 * folder. After everything is stopped, the body is decoded and the assertion's signature, subject,
 * issuer and audience are checked.
 */
package com.sap.security.saml2.destination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sap.engine.boot.Server;
import com.sap.security.auth.service.UserSession;
import com.sap.security.core.server.destinations.api.DestinationService;
import com.sap.security.core.server.destinations.api.DestinationServiceLocator;
import com.sap.security.core.server.destinations.api.HTTPDestination;
import com.sap.security.core.server.destinations.service.DestinationTestServer;
import com.sap.security.destinations.http.AuthenticationSpi;
import com.sap.security.saml2.cfg.SAML2CfgFactory;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableTrustedSP;
import com.sap.security.saml2.lib.common.SAML2Base64;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;
import com.sap.security.um.user.User;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.Dictionary;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * J51: the bundle registers the SAML 2.0 destination SPI; the host picks it by the authentication
 * type of an HTTP destination of the destination service, and it posts a signed response for the
 * session user to the destination's URL.
 */
public class SAML2DestinationTest {

    /**
     * A fresh folder for each test, in which the destination server keeps its data.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void registeredSpiPostsSignedResponse() throws Exception {
        // This sets up the local provider "idp.dest.test" signing with the test key pair and
        // returns that pair's certificate, which later verifies the assertion.
        Certificate cert = com.sap.security.saml2.cfg.SAML2DestinationTestSetup.prepare();
        SAML2Config config = SAML2CfgFactory.getSAML2GlobalConfig().getDefaultSAML2Configuration();
        // The audience "sp.dest.test" must be a trusted SP, created here with an unspecified name
        // ID format.
        SAML2ModifiableTrustedSP sp = config.getTrustedSPsConfiguration().createTrustedSP("sp.dest.test");
        sp.setDefaultNameIdFormat(SAML2NameIdFormat.UNSPECIFIED);
        sp.writeProvider();

        final AtomicReference<Object> registered = new AtomicReference<Object>();
        final AtomicReference<Object> registeredType = new AtomicReference<Object>();
        // The proxy answers only registerService. It checks the interface name, keeps the service
        // object and its "Authentication" property, and returns a ServiceRegistration proxy whose
        // methods all return null; any other call fails with UnsupportedOperationException.
        BundleContext context = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {BundleContext.class}, (proxy, method, args) -> {
                if ("registerService".equals(method.getName())) {
                    assertEquals(AuthenticationSpi.class.getName(), args[0]);
                    registeredType.set(((Dictionary<?, ?>) args[2]).get("Authentication"));
                    registered.set(args[1]);
                    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ServiceRegistration.class},
                        (p, m, a) -> null);
                }
                throw new UnsupportedOperationException(method.getName());
            });
        // start is the only step that registers the SPI, so registered is empty until it returns.
        new Activator().start(context);
        AuthenticationSpi spi = (AuthenticationSpi) registered.get();
        assertNotNull(spi);

        final AtomicReference<String> body = new AtomicReference<String>();
        // Port 0 lets the system pick a free port, read back for the ACS URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/acs", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                body.set(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // A length of -1 sends 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The SPI takes the subject from this session user, so "alice" must come back as the
        // NameID.
        UserSession.getInstance().login(new User() {
            public String getName() {
                return "alice";
            }

            public String getAttribute(String name) {
                return null;
            }
        });
        Server engine = DestinationTestServer.start(folder.getRoot(), "");
        try {
            String acs = "http://127.0.0.1:" + server.getAddress().getPort() + "/acs";
            // the destination the host reads: stored with authentication SAML2, it reads back so
            DestinationService destinations = DestinationServiceLocator.getPrivilegedInstance();
            Properties stored = new Properties();
            stored.setProperty("Authentication", "SAML2");
            stored.setProperty("URL", acs);
            HTTPDestination dst = (HTTPDestination) destinations.createDestination("HTTP", stored);
            dst.setName("SAML2_ACS");
            destinations.storeDestination("HTTP", dst);
            dst = (HTTPDestination) destinations.getDestination("HTTP", "SAML2_ACS");
            // The type read back from the stored destination must equal the property the SPI was
            // registered under; that is how the host selects it.
            assertEquals(registeredType.get(), dst.getAuthenticationType());

            HttpURLConnection connection = (HttpURLConnection) new URL(dst.getUrl()).openConnection();
            connection.setRequestMethod("POST");
            Properties destination = new Properties();
            destination.setProperty("issuer", "idp.dest.test");
            destination.setProperty("recipient", "sp.dest.test");
            destination.setProperty("acs_endpoint", acs);
            // The properties name issuer, audience and ACS endpoint; authenticate writes the
            // response into the POST on the connection.
            spi.authenticate(connection, destination);
            // Reading the response code completes the request, so the handler has stored the body
            // by now.
            assertEquals(200, connection.getResponseCode());
        } finally {
            // Engine, session and HTTP server are stopped even when an assertion fails.
            engine.stop();
            UserSession.getInstance().logout();
            server.stop(0);
        }

        assertTrue(body.get(), body.get().startsWith("SAMLResponse="));
        // substring(13) drops "SAMLResponse="; the rest is URL-decoded, then Base64-decoded into
        // the response XML.
        String xml = new String(SAML2Base64.decode(URLDecoder.decode(body.get().substring(13), "UTF-8")), "UTF-8");
        SAML2Response response = SAML2ProtocolFactory.getInstance().createResponse(xml);
        response.parse();
        SAML2Assertion assertion = response.getAssertions().get(0);
        // validateSignature with the prepared certificate checks that the signing key pair was
        // used.
        assertion.validateSignature(cert);
        assertEquals("alice", assertion.getSubjectNameID().getName());
        assertEquals("idp.dest.test", assertion.getIssuer().getName());
        // The first audience restriction must name the trusted SP.
        assertEquals("sp.dest.test", assertion.getConditionsAudienceRestriction().get(0));
    }
}
