/*
 * Tests logon tickets from the user management, which is started once before all tests. A ticket
 * built in create mode with a user and an extra info unit is read back in verify mode, and a copy
 * with one flipped bit must be refused. A second test drives an SSO session through proxy-backed
 * servlet request and response objects. It captures the cookie the session sends and feeds its
 * value into a new session's request, checking that the user, the session id and attribute removal
 * follow from the ticket, and that an altered value yields no user.
 */
package com.sap.security.core.ticket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.security.api.UMFactory;
import com.sap.security.api.ticket.InfoUnit;
import com.sap.security.core.UmeStartTest;
import com.sap.security.core.session.imp.SSOSession;
import com.sap.security.core.ticket.imp.Ticket;

/**
 * J13: a logon ticket for a user, signed with the key pair of the ticket keystore of the started
 * user management, verifies; a tampered ticket is refused. An SSO session puts its user into a
 * ticket cookie (MYSAPSSO2), from which the next request's session reads the user back.
 */
public class TicketTest {

    @BeforeClass
    public static void start() throws Exception {
        // Every test takes its ticket verifier from the started user management, so this must run
        // before any test in the class.
        UmeStartTest.startShipped();
    }

    @Test
    public void createsAndVerifiesTicket() throws Exception {
        // The verifier is cast to the implementation class because the mode and creation calls
        // below are made on it.
        Ticket created = (Ticket) UMFactory.getInstance().getTicketVerifier();
        created.setMode(Ticket.MODE_CREATE);
        created.setUser("JDOE");
        created.addInfoUnit(new InfoUnit(32, InfoUnit.jcharToUTF8("portal:jdoe")));
        created.create();
        String ticket = created.getTicket();

        Ticket verified = (Ticket) UMFactory.getInstance().getTicketVerifier();
        verified.setMode(Ticket.MODE_VERIFY);
        verified.setTicket(ticket);
        verified.verify();
        assertEquals("JDOE", verified.getUser());
        // The lookup by system name answers with the part after the colon in the info unit, here
        // jdoe for portal.
        assertEquals("jdoe", verified.getUser("portal"));
        assertEquals("J2E", verified.getSystemID());

        // change one byte of the signed content (the user name)
        byte[] raw = java.util.Base64.getDecoder().decode(ticket);
        // Reading the decoded bytes as ISO-8859-1 maps each character to one byte, so the index
        // found for JDOE is also a byte offset.
        String text = new String(raw, "ISO-8859-1");
        int at = text.indexOf("JDOE");
        // If the name is not found, offset 10 is changed instead, so some byte is always altered.
        if (at < 0) {
            at = 10;
        }
        // Flipping the lowest bit changes exactly one byte, for example J (0x4A) becomes K (0x4B).
        raw[at] ^= 1;
        Ticket tampered = (Ticket) UMFactory.getInstance().getTicketVerifier();
        tampered.setMode(Ticket.MODE_VERIFY);
        // setTicket sits inside the try as well, so a refusal while parsing passes the test just
        // like one from verify.
        try {
            tampered.setTicket(java.util.Base64.getEncoder().encodeToString(raw));
            tampered.verify();
            fail("a tampered ticket was accepted");
        } catch (Exception expected) {
        }
    }

    /**
     * The request answers only getCookies with the given array (null meaning no cookies) and
     * getServerName with localhost. Every other method returns false when its result is a
     * primitive boolean, since null there would fail unboxing, and null otherwise.
     */
    private static HttpServletRequest request(final Cookie[] cookies) {
        return (HttpServletRequest) Proxy.newProxyInstance(TicketTest.class.getClassLoader(),
            new Class[] {HttpServletRequest.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getCookies": return cookies;
                    case "getServerName": return "localhost";
                    default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }
            });
    }

    @Test
    public void ssoSessionCarriesUserInTicketCookie() throws Exception {
        final List<Cookie> sent = new ArrayList<Cookie>();
        // The response records each cookie the session adds, so the test can check what the
        // session sent.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(TicketTest.class.getClassLoader(),
            new Class[] {HttpServletResponse.class}, (proxy, method, args) -> {
                if (method.getName().equals("addCookie")) {
                    sent.add((Cookie) args[0]);
                }
                return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            });
        SSOSession logon = new SSOSession(request(null), response);
        logon.setAttribute("com.sap.security.user_id", "jdoe");
        // Setting the user id makes the session send exactly one cookie, the ticket cookie.
        assertEquals(1, sent.size());
        assertEquals("MYSAPSSO2", sent.get(0).getName());

        // the browser sends the cookie value back without its attributes
        String value = sent.get(0).getValue().replace("; HttpOnly", "");
        SSOSession next = new SSOSession(request(new Cookie[] {new Cookie("MYSAPSSO2", value)}), response);
        assertEquals("jdoe", next.getAttribute("com.sap.security.user_id"));
        // the session's id keeps every byte of the ticket's MD5 digest
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(URLDecoder.decode(value, "UTF-8").getBytes("UTF-8")), next.getId().getBytes("ISO-8859-1"));
        // After removal the same session reports no user.
        next.removeAttribute("com.sap.security.user_id");
        assertEquals(null, next.getAttribute("com.sap.security.user_id"));

        // Replacing every A with B alters the ticket text, and the session then gives no user
        // instead of throwing.
        SSOSession forged = new SSOSession(request(new Cookie[] {new Cookie("MYSAPSSO2", value.replace('A', 'B'))}), response);
        assertEquals(null, forged.getAttribute("com.sap.security.user_id"));
    }
}
