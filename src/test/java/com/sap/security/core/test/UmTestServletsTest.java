package com.sap.security.core.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.engine.boot.Server;
import com.sap.security.api.IUser;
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
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File settings = new File(folder, "server.properties");
        Files.write(settings.toPath(), ("configuration.folder=" + new File(folder, "configuration") + "\n"
            + "ume.folder=" + new File(folder, "ume") + "\nume.testum=true\n"
            + "jaas.config=stubs/src/main/server/jaas.config\nhttp.port=" + port + "\n"
            + "webapp./logon=009_core/src/main/webapp\n").getBytes(StandardCharsets.ISO_8859_1));
        server = new Server(settings);
        server.start();
        base = "http://127.0.0.1:" + port + "/logon/";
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

        HttpURLConnection refused = get("TestUM?cmd=1&j_user=web1&j_password=Wrong123");
        assertEquals(401, refused.getResponseCode());
        assertTrue(refused.getHeaderField("WWW-Authenticate").startsWith("Basic "));

        // the answer to the challenge: user and password in the Authorization header
        HttpURLConnection basic = get("TestUM?cmd=1");
        basic.setRequestProperty("Authorization",
            "Basic " + Base64.getEncoder().encodeToString("web1:Secret12".getBytes(StandardCharsets.UTF_8)));
        assertTrue(body(basic).contains(user.getUniqueID()));
    }
}
