/*
 * Tests the consumer-side security protocol of a generated stub in two ways. The first test starts
 * a local HTTP server that records two request headers and echoes the request body. It gets the
 * protocol through an invoker that wraps the stub, sets credentials and a header, and invokes the
 * stub. It then checks that a stub which already carries a client security protocol among its
 * global protocols is refused. The second test passes one HTTP destination to a deployable
 * authentication context several times and watches a session cookie property in the shared
 * configuration tree.
 */
package com.sap.security.core.client.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.engine.services.webservices.espbase.client.dynamic.impl.DInterfaceInvokerImpl;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.BaseGeneratedStub;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.PropertyContext;
import com.sap.engine.services.wssec.srt.protocols.ConsumerSecurityProtocolFactory;
import com.sap.engine.services.wssec.srt.protocols.ConsumerSecurityProtocolInterface;
import com.sap.engine.services.wssec.srt.protocols.OperationNotSupportedException;
import com.sap.security.core.server.destinations.service.HTTPDestinationImpl;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * J44: a consumer application gets the security protocol of its proxy and sets user, password
 * and extra HTTP headers, which go out with the call; deployed proxies are refused.
 */
public class ConsumerSecurityProtocolTest {

  /**
   * A minimal SOAP envelope whose body element holds the text "hello"; the server echoes it, so
   * the response's document element text is "hello" too.
   */
  static final String SOAP = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
      + "<m:ping xmlns:m=\"urn:test\">hello</m:ping></soap:Body></soap:Envelope>";

  @Test
  public void authenticationAndHeadersGoOutWithTheCall() throws Exception {
    // The handler puts both values before it writes the response, so they are in the map by the
    // time _invoke returns.
    final Map<String, String> received = new HashMap<String, String>();
    // Port 0 lets the system pick a free port, which is read back through getAddress().getPort()
    // to build the stub URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/echo", exchange -> {
      received.put("Authorization", exchange.getRequestHeaders().getFirst("Authorization"));
      received.put("X-Trace", exchange.getRequestHeaders().getFirst("X-Trace"));
      // The whole body is read first so that its length can be passed to sendResponseHeaders,
      // giving a fixed-length echo.
      byte[] body = exchange.getRequestBody().readAllBytes();
      exchange.getResponseHeaders().set("Content-Type", "text/xml");
      exchange.sendResponseHeaders(200, body.length);
      OutputStream out = exchange.getResponseBody();
      out.write(body);
      // Closing the response body stream completes the exchange, and only then does the client
      // receive its answer.
      out.close();
    });
    server.start();
    try {
      BaseGeneratedStub stub = new BaseGeneratedStub("http://127.0.0.1:" + server.getAddress().getPort() + "/echo", null);
      // an IDE proxy is unwrapped to its stub
      ConsumerSecurityProtocolInterface protocol = ConsumerSecurityProtocolFactory.getSecurityProtocol(new DInterfaceInvokerImpl(stub));
      protocol.getClientAuthenticationContext().setUsername("alice");
      protocol.getClientAuthenticationContext().setPassword("secret");
      protocol.addHeader("X-Trace", "42");
      // The credentials and header were set on the protocol before this call, and the server sees
      // them on this request.
      Document response = stub._invoke(parse(SOAP));

      // The expected Basic credentials for the user name and password set on the authentication
      // context above.
      assertEquals("Basic YWxpY2U6c2VjcmV0", received.get("Authorization"));
      assertEquals("42", received.get("X-Trace"));
      assertEquals("hello", response.getDocumentElement().getTextContent());
      // the same protocol instance stays registered with the stub
      assertTrue(protocol == ConsumerSecurityProtocolFactory.getSecurityProtocol(stub));
    } finally {
      // stop(0) shuts the server down without waiting for open exchanges, and it runs in finally
      // even when an assertion fails.
      server.stop(0);
    }

    // This stub is never invoked, so its address is never contacted; it only serves the protocol
    // lookup.
    BaseGeneratedStub deployed = new BaseGeneratedStub("http://127.0.0.1:1/none", null);
    // A client security protocol in the stub's global protocols is what makes the factory treat
    // this stub as deployed and throw OperationNotSupportedException.
    deployed._getGlobalProtocols().add((SecurityProtocol) new ClientSecurityProtocolFactory(null, null).newInstance());
    try {
      ConsumerSecurityProtocolFactory.getSecurityProtocol(deployed);
      fail("deployable proxy accepted");
    } catch (OperationNotSupportedException expected) {
      // deployed proxies take their security from the policy configuration
    }
  }

  /** A deployed proxy's destination whose password changed starts a new session, also where it checks server certificates. */
  @Test
  public void changedDestinationPasswordStartsANewSession() throws Exception {
    HTTPDestinationImpl destination = new HTTPDestinationImpl();
    destination.setUrl("http://127.0.0.1:1/echo");
    destination.setUsernamePassword("alice", "secret");
    // Certificate checking stays on, covering the case named in the method comment.
    destination.setIgnoreServerCertificates(false);
    PropertyContext configuration = new PropertyContext();
    // The session sub-context lives under featureConfig in the same tree that setDestination
    // receives, so the cookie can be read and written directly.
    PropertyContext features = configuration.getSubContext("featureConfig");
    PropertyContext session = features.getSubContext("http://www.sap.com/webas/630/soap/features/session/");
    DeployableAuthenticationContext context = new DeployableAuthenticationContext(null, null,
        features.getSubContext("http://www.sap.com/webas/630/soap/features/authentication"), false);
    // The first call takes in the destination's current credentials; the cookie is set only
    // afterwards.
    context.setDestination(destination, configuration);
    session.setProperty("SessionCoockie", "JSESSIONID=1");
    // Passing the unchanged destination again must leave the cookie in place.
    context.setDestination(destination, configuration);
    assertEquals("JSESSIONID=1", session.getProperty("SessionCoockie"));

    // Only the password changes, and that alone must clear the cookie on the next setDestination.
    destination.setUsernamePassword("alice", "changed");
    context.setDestination(destination, configuration);
    assertNull(session.getProperty("SessionCoockie"));
  }

  static Document parse(String xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    // Namespace awareness keeps the soap and m prefixes bound to their URIs in the parsed
    // document.
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
  }
}
