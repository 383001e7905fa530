package com.sap.security.core.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.security.api.IUser;
import com.sap.security.core.UmeStartTest;
import com.sap.security.core.logon.LogonTest;

/**
 * J21: the user management test web app (009 web.xml, /logon) in Jetty: PingUM reports the user
 * management as running; TestUM with cmd=1 forces a logon (user and password of the request)
 * and shows the user, and refuses a wrong password.
 */
public class UmTestServletsTest {

    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        UmeStartTest.startShipped("ume.testum=true");
        LogonTest.installBasicStack();
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        WebAppContext app = new WebAppContext("009_core/src/main/webapp", "/logon");
        app.setParentLoaderPriority(true);
        server.setHandler(app);
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/logon/";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static HttpURLConnection get(String path) throws Exception {
        return (HttpURLConnection) new URL(base + path).openConnection();
    }

    private static String body(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void pingAndForcedLogon() throws Exception {
        String ping = body(get("PingUM"));
        assertTrue(ping, ping.contains("<compname>User_Management</compname>"));

        IUser user = LogonTest.createUser("web1", "Secret12");
        String page = body(get("TestUM?cmd=1&j_user=web1&j_password=Secret12"));
        assertTrue(page, page.contains("Logged in User: ") && page.contains(user.getUniqueID()));

        assertEquals(401, get("TestUM?cmd=1&j_user=web1&j_password=Wrong123").getResponseCode());
    }
}
