package com.sap.security.core.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.engine.boot.Server;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMFactory;
import com.sap.security.core.server.jaas.SAPLogonTicketHelper;
import com.sap.security.core.ticket.imp.Ticket;
import com.sap.security.core.logon.LogonTest;

/**
 * J21: the user management test web app (009 web.xml, /logon) in the server start, which starts
 * the user management on a new configuration folder: PingUM reports the user management as running; TestUM with cmd=1 forces a logon (user and password of the request)
 * and shows the user, and refuses a wrong password with a Basic challenge, which the
 * Authorization header then answers.
 */
public class UmTestServletsTest {

    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        File folder = Files.createTempDirectory("umtest").toFile();
        int port;
        // Binding port 0 lets the system pick a free port. The socket is closed before the server
        // starts so that the server can bind the same port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File settings = new File(folder, "server.properties");
        // The two relative paths (jaas.config and webapp./logon) resolve against the working
        // directory, so the tests must run from the directory that holds stubs and 009_core.
        // ume.login.context=ticket selects the stack the ticket tests depend on.
        Files.write(settings.toPath(), ("configuration.folder=" + new File(folder, "configuration") + "\n"
            + "ume.folder=" + new File(folder, "ume") + "\nume.testum=true\nume.login.context=ticket\n"
            + "jaas.config=stubs/src/main/server/jaas.config\nhttp.port=" + port + "\n"
            + "service.keystore=com.sap.engine.services.keystore.KeystoreServiceFrame\n"
            + "property.keystore/folder=" + new File(folder, "keystore") + "\n"
            + "webapp./logon=009_core/src/main/webapp\n").getBytes(StandardCharsets.ISO_8859_1));
        server = new Server(settings);
        server.start();
        // The trailing slash lets get() append servlet paths such as "TestUM?cmd=1". The /logon
        // segment must match the webapp./logon key above.
        base = "http://127.0.0.1:" + port + "/logon/";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static HttpURLConnection get(String path) throws Exception {
        return (HttpURLConnection) new URL(base + path).openConnection();
    }

    /**
     * HttpURLConnection.getInputStream throws for 4xx and 5xx responses, so use this only where
     * success is expected. Refusals are checked with getResponseCode instead.
     */
    private static String body(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The logon of TestUM (stack "ticket", as the shipped settings name it) is the client's login
     * session: the next request with the session cookie shows the user without credentials. The
     * logon ticket it issued (cookie MYSAPSSO2) verifies with the user management's ticket key,
     * which signs the server's assertion tickets too (keystore view TicketKeystore).
     */
    @Test
    public void logonIsKeptAsLoginSessionWithTicket() throws Exception {
        IUser user = LogonTest.createUser("web2", "Secret12");
        // The query carries no j_user or j_password here; the Authorization header below supplies
        // the credentials.
        HttpURLConnection logon = get("TestUM?cmd=1");
        logon.setRequestProperty("Authorization",
            "Basic " + Base64.getEncoder().encodeToString("web2:Secret12".getBytes(StandardCharsets.UTF_8)));
        assertTrue(body(logon).contains(user.getUniqueID()));
        String session = null;
        String ticket = null;
        // The response must set at least one cookie, otherwise get returns null. The session keeps
        // "JSESSIONID=value" so it can be sent back as a Cookie header. The ticket keeps only its
        // still URL-encoded value, which is decoded before verifying.
        for (String cookie : logon.getHeaderFields().get("Set-Cookie")) {
            if (cookie.startsWith("JSESSIONID=")) {
                // This assumes the session cookie has attributes: without a ';' indexOf gives -1
                // and substring throws.
                session = cookie.substring(0, cookie.indexOf(';'));
            } else if (cookie.startsWith("MYSAPSSO2=")) {
                ticket = cookie.substring("MYSAPSSO2=".length()).split(";")[0];
            }
        }
        // Only the session cookie is sent, with no ticket and no Authorization, so a logged-in
        // page here proves the logon was kept in the session.
        HttpURLConnection next = get("TestUM");
        next.setRequestProperty("Cookie", session);
        String page = body(next);
        assertTrue(page, page.contains("Logged in User: ") && page.contains(user.getUniqueID()));
        // A request without any cookie must not see the user, so the logon is bound to the session
        // and not shared across clients.
        assertTrue(body(get("TestUM")).contains("No user logged in"));

        // Verifying in process with the user management's verifier shows the web ticket was signed
        // with the user management's ticket key.
        Ticket verified = (Ticket) UMFactory.getInstance().getTicketVerifier();
        verified.setMode(Ticket.MODE_VERIFY);
        // The cookie value is URL-encoded, so it is decoded as ISO-8859-1 before being handed to
        // setTicket.
        verified.setTicket(URLDecoder.decode(ticket, "ISO-8859-1"));
        verified.verify();
        assertEquals("web2", verified.getUser());
        Ticket assertion = (Ticket) UMFactory.getInstance().getTicketVerifier();
        assertion.setMode(Ticket.MODE_VERIFY);
        // An assertion ticket from the server side must verify with the same kind of verifier,
        // which ties both tickets to one key.
        assertion.setTicket(SAPLogonTicketHelper.createAssertionTicket("web2", null, "ABC", "100").getTicket());
        assertion.verify();
        assertEquals("web2", assertion.getUser());
    }

    /**
     * The session's stack "ticket" is an authentication scheme: TestUM's logoff (cmd=2) ends the
     * login session and clears the ticket cookie.
     */
    @Test
    public void logoffEndsLoginSessionAndClearsTicket() throws Exception {
        LogonTest.createUser("web3", "Secret12");
        // Here the credentials come as the j_user and j_password request parameters instead of a
        // Basic header.
        HttpURLConnection logon = get("TestUM?cmd=1&j_user=web3&j_password=Secret12");
        assertEquals(200, logon.getResponseCode());
        HttpURLConnection logoff = get("TestUM?cmd=2");
        // Both cookies travel in one Cookie header, separated by "; ", as a browser would send
        // them.
        logoff.setRequestProperty("Cookie", cookie(logon, "JSESSIONID") + "; " + cookie(logon, "MYSAPSSO2"));
        assertEquals(200, logoff.getResponseCode());
        // The cleared cookie has an empty value. cookie() drops the attributes, so exactly
        // "MYSAPSSO2=" is left.
        assertEquals("MYSAPSSO2=", cookie(logoff, "MYSAPSSO2"));
        HttpURLConnection next = get("TestUM");
        // The same session id as before the logoff must now show no user.
        next.setRequestProperty("Cookie", cookie(logon, "JSESSIONID"));
        assertTrue(body(next).contains("No user logged in"));
    }

    /**
     * The logon ticket alone logs its user on (EvaluateTicketLoginModule of the stack "ticket"); a
     * changed one is refused, and without a password the logon fails.
     */
    @Test
    public void ticketAloneLogsOn() throws Exception {
        IUser user = LogonTest.createUser("web4", "Secret12");
        // cookie() returns "MYSAPSSO2=value", which can be used as the Cookie header unchanged.
        String ticket = cookie(get("TestUM?cmd=1&j_user=web4&j_password=Secret12"), "MYSAPSSO2");
        // No session cookie and no credentials are sent: only the ticket can log the user on.
        HttpURLConnection sso = get("TestUM?cmd=1");
        sso.setRequestProperty("Cookie", ticket);
        assertTrue(body(sso).contains(user.getUniqueID()));

        // Strip the cookie name, URL-decode, then Base64-decode to get the raw ticket bytes.
        byte[] changed = Base64.getDecoder().decode(URLDecoder.decode(ticket.substring("MYSAPSSO2=".length()), "ISO-8859-1"));
        // Flipping one bit changes the signed content, so the signature check must fail. The
        // ticket must be longer than 10 bytes.
        changed[10] ^= 1;
        HttpURLConnection refused = get("TestUM?cmd=1");
        // The bytes are re-encoded the same way the server encodes the cookie, so only the flipped
        // bit differs.
        refused.setRequestProperty("Cookie", "MYSAPSSO2=" + URLEncoder.encode(Base64.getEncoder().encodeToString(changed), "ISO-8859-1"));
        // With the ticket refused and no password supplied, the logon ends in 401.
        assertEquals(401, refused.getResponseCode());
    }

    /**
     * "NAME=VALUE" of the cookie the response sets, or null.
     */
    private static String cookie(HttpURLConnection c, String name) {
        // The response must set at least one cookie. With no Set-Cookie header, get returns null
        // and the loop throws instead of returning null.
        for (String cookie : c.getHeaderFields().get("Set-Cookie")) {
            if (cookie.startsWith(name + "=")) {
                // Splitting at ';' keeps "NAME=VALUE" and drops attributes such as Path. An empty
                // value gives "NAME=".
                return cookie.split(";")[0];
            }
        }
        return null;
    }

    /**
     * Two writers change one user at the same time, each its own attribute: with the engine's locks
     * (the server start's engine resources) no change is lost.
     */
    @Test
    public void concurrentWritersLoseNoChange() throws Exception {
        final String id = LogonTest.createUser("both", "Secret12").getUniqueID();
        Thread[] writers = new Thread[2];
        // Exceptions thrown in a writer thread never reach JUnit, so they are stored here. If both
        // writers fail, the later one overwrites the first.
        final Exception[] failed = new Exception[1];
        for (int w = 0; w < writers.length; w++) {
            final int writer = w;
            writers[w] = new Thread(() -> {
                try {
                    for (int i = 0; i < 10; i++) {
                        // Each round reads a fresh mutable user. Without the engine's locks, one
                        // writer's save could write back a stale copy and lose the other writer's
                        // attribute.
                        IUserMaint user = UMFactory.getUserFactory().getMutableUser(id);
                        if (writer == 0) {
                            user.setFirstName("First" + i);
                        } else {
                            user.setEmail("mail" + i + "@example.org");
                        }
                        user.save();
                        user.commit();
                    }
                } catch (Exception e) {
                    failed[0] = e;
                }
            });
            writers[w].start();
        }
        // join waits for both writers and makes their writes to failed visible to this thread.
        for (Thread writer : writers) {
            writer.join();
        }
        assertEquals(null, failed[0]);
        IUser user = UMFactory.getUserFactory().getUser(id);
        assertEquals("First9", user.getFirstName());
        assertEquals("mail9@example.org", user.getEmail());
    }

    @Test
    public void pingAndForcedLogon() throws Exception {
        String ping = body(get("PingUM"));
        assertTrue(ping, ping.contains("<compname>User_Management</compname>"));

        IUser user = LogonTest.createUser("web1", "Secret12");
        String page = body(get("TestUM?cmd=1&j_user=web1&j_password=Secret12"));
        assertTrue(page, page.contains("Logged in User: ") && page.contains(user.getUniqueID()));

        // A 401 response makes getInputStream throw, so only the status and headers are read here.
        HttpURLConnection refused = get("TestUM?cmd=1&j_user=web1&j_password=Wrong123");
        assertEquals(401, refused.getResponseCode());
        // getHeaderField returns null when there is no challenge, and the startsWith call then
        // throws.
        assertTrue(refused.getHeaderField("WWW-Authenticate").startsWith("Basic "));

        // the answer to the challenge: user and password in the Authorization header
        HttpURLConnection basic = get("TestUM?cmd=1");
        basic.setRequestProperty("Authorization",
            "Basic " + Base64.getEncoder().encodeToString("web1:Secret12".getBytes(StandardCharsets.UTF_8)));
        assertTrue(body(basic).contains(user.getUniqueID()));
    }
}
