/*
 * Runs a JDK HttpServer on the loopback address for each test, with a handler that acts as a SCIM
 * 1.0 Users endpoint over two fixed users and picks its answer from the bearer token, the path and
 * the query. The requestors are pointed at it to check list answers in both shapes ("Resources"
 * array and single "resource"), a read by ID, and the encoding of filter and attributes. The
 * handler keeps the raw query of the last request in a field for the test to assert on. The second
 * test checks how a 404 and a 202 answer surface as exceptions.
 */
package com.sap.security.scim.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.security.scim.lib.exceptions.SCIMErrorResponseException;
import com.sap.security.scim.lib.exceptions.SCIMException;
import com.sap.security.scim.lib.types.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** J5: users read from a local SCIM service, and its error answers. */
public class SCIMReadUserRequestorTest {

  /**
   * A full user with name and emails; the read by its ID returns it unchanged.
   */
  private static final String BJENSEN =
      "{\"schemas\":[\"urn:scim:schemas:core:1.0\"],\"id\":\"2819c223\",\"userName\":\"bjensen\","
          + "\"name\":{\"familyName\":\"Jensen\",\"givenName\":\"Barbara\"},"
          + "\"emails\":[{\"value\":\"bjensen@example.com\",\"type\":\"work\",\"primary\":true}]}";
  private static final String JSMITH = "{\"id\":\"9a1b\",\"userName\":\"jsmith\"}";

  private HttpServer server;
  private String baseUrl;
  /**
   * Written by the server's handler thread, read by the test once doRequest has returned.
   */
  private String lastQuery;

  @Before
  public void start() throws IOException {
    // Port 0 takes a free ephemeral port; a backlog of 0 uses the system default.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // A prefix context: every path under /scim/ reaches serve.
    server.createContext("/scim/", this::serve);
    server.start();
    baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/scim";
  }

  @After
  public void stop() {
    // A delay of 0 stops at once without waiting for open exchanges.
    server.stop(0);
  }

  // a small SCIM 1.0 Users endpoint over two users
  private void serve(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    lastQuery = ex.getRequestURI().getRawQuery();
    // Checked first, so any path without this exact token gets 401.
    if (!"Bearer t0k".equals(ex.getRequestHeaders().getFirst("Authorization"))) {
      send(ex, 401, "{\"description\":\"No valid token\",\"code\":\"401\"}");
    } else if (path.equals("/scim/Users") && lastQuery != null && lastQuery.contains("jsmith")) {
      send(ex, 200, "{\"totalResults\":1,\"resource\":" + JSMITH + "}");
    } else if (path.equals("/scim/Users")) {
      // Ignores the filter, so the requestor's list holds whatever the server sent, in order: two
      // users for the "sw b" filter.
      send(ex, 200, "{\"totalResults\":2,\"Resources\":[" + BJENSEN + "," + JSMITH + "]}");
    } else if (path.equals("/scim/Users/2819c223")) {
      send(ex, 200, BJENSEN);
    } else if (path.equals("/scim/Users/pending")) {
      // A success-range code carrying an error body, to check that anything but 200 is treated as
      // an error.
      send(ex, 202, "{\"description\":\"Provisioning not finished\",\"code\":\"202\"}");
    } else {
      send(ex, 404, "{\"description\":\"Resource " + path + " not found\",\"code\":\"404\"}");
    }
  }

  private static void send(HttpExchange ex, int code, String json) throws IOException {
    byte[] body = json.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    // Passing the exact length sends a fixed-length body; 0 would mean chunked.
    ex.sendResponseHeaders(code, body.length);
    // Closing the body stream ends the exchange.
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  @Test
  @SuppressWarnings("unchecked")
  public void readsUsers() throws Exception {
    SCIMReadUserRequestor all = SCIMRequestorFactory.getInstance().createRequestorToReadUsers(baseUrl);
    all.setFilter("userName sw \"b\"");
    all.addAttribute("userName");
    all.addAttribute("emails");
    List<User> users = (List<User>) all.doRequest("Bearer t0k");
    assertEquals(2, users.size());
    assertEquals("jsmith", users.get(1).getUserName());
    // Spaces become '+', quotes %22, and the attributes join with a comma sent as %2C: userName sw
    // "b" and userName, emails give this query.
    assertEquals("filter=userName+sw+%22b%22&attributes=userName%2Cemails", lastQuery);

    // a list answer holding a single "resource"
    SCIMReadUserRequestor single = new SCIMReadUserRequestor(baseUrl);
    single.setFilter("userName eq \"jsmith\"");
    users = (List<User>) single.doRequest("Bearer t0k");
    assertEquals(1, users.size());
    assertEquals("9a1b", users.get(0).getId());

    // A read by ID still returns a list, here of one user.
    List<User> one =
        (List<User>) SCIMRequestorFactory.getInstance().createRequestorToReadUser(baseUrl, "2819c223").doRequest("Bearer t0k");
    assertEquals("Jensen", one.get(0).getName().getFamilyName());
    assertEquals("bjensen@example.com", one.get(0).getEmails().get(0).getValue());
  }

  @Test
  public void reportsErrorAnswers() throws Exception {
    try {
      // A 404 is expected as a plain SCIMException whose message holds the code and the error
      // body, not as SCIMErrorResponseException.
      new SCIMReadUserRequestor(baseUrl, "nobody").doRequest("Bearer t0k");
      fail();
    } catch (SCIMErrorResponseException e) {
      fail("an error status is read from the error stream");
    } catch (SCIMException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("response code: 404; response: {\"description\":\"Resource /scim/Users/nobody not found\""));
    }
    try {
      // A 202 answer is expected as SCIMErrorResponseException with the code and the body's
      // description.
      new SCIMReadUserRequestor(baseUrl, "pending").doRequest("Bearer t0k");
      fail();
    } catch (SCIMErrorResponseException e) {
      assertEquals(202, e.getResponseCode());
      assertEquals("Unexpected result: 202 Accepted. Details: Provisioning not finished", e.getMessage());
    }
  }
}
