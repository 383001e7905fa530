package com.sap.security.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import com.sap.security.api.IConfigurable;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserFactory;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMFactory;
import com.sap.security.api.logon.ILogonAuthentication;
import com.sap.security.api.logon.ILogonFrontend;
import com.sap.security.core.logon.imp.SAPJ2EEAuthenticator;

/**
 * Starts user management standalone (InternalUMFactory.initializeUME on a configuration folder)
 * on the shipped configuration with the text file data source, then creates a user through
 * UMFactory and reads it back.
 */
public class UmeStartTest {

    /**
     * An authenticator that logs nobody on (named through ume.logonAuthenticationFactory by tests
     * that start their own configuration; the shipped one uses SAPJ2EEAuthenticator).
     */
    public static class NoWebLogon implements ILogonAuthentication, IConfigurable {
        public void initialize(Properties properties) {
        }

        public ILogonFrontend getLogonFrontend(String authscheme) {
            return null;
        }

        public boolean isAuthSchemeSufficient(IUser user, String authscheme) {
            return false;
        }

        public IUser getLoggedInUser(HttpServletRequest req, HttpServletResponse resp) {
            return null;
        }

        public Subject logon(HttpServletRequest req, HttpServletResponse resp, String authscheme) {
            return null;
        }

        public void logout(HttpServletRequest req, HttpServletResponse resp) {
        }

        public IUser getLoggedInUser() {
            return null;
        }

        public IUser forceLoggedInUser(HttpServletRequest req, HttpServletResponse resp) {
            return null;
        }

        public void forceLogoffUser(HttpServletRequest req, HttpServletResponse resp, String url) {
        }
    }

    private static File started;

    /**
     * Starts user management once per JVM on the shipped configuration (009 resources ume/)
     * copied into a temporary folder, with the test's ticket keystore and the text files in the
     * folder's "store", and the given extra property lines. Returns the folder, null if user
     * management was already running.
     */
    public static synchronized File startShipped(String... extraProperties) throws Exception {
        if (started != null || UMFactory.isInitialized()) {
            return started;
        }
        File config = Files.createTempDirectory("ume-config").toFile();
        for (String name : new String[] {"sapum.properties", "dataSourceConfiguration_textfile.xml", "authschemes.xml"}) {
            try (InputStream in = UmeStartTest.class.getResourceAsStream("/ume/" + name)) {
                Files.copy(in, new File(config, name).toPath());
            }
        }
        // logon tickets need the issuing key pair (RSA, alias SAPLogonTicketKeypair, password changeit)
        try (InputStream in = UmeStartTest.class.getResourceAsStream("ticketKeystore.jks")) {
            Files.copy(in, new File(config, "ticketKeystore.jks").toPath());
        }
        File store = new File(config, "store");
        store.mkdirs();
        String root = "ume.textfile.root_path=" + store.getAbsolutePath() + "\n" + String.join("\n", extraProperties) + "\n";
        Files.write(new File(config, "sapum.properties").toPath(), root.getBytes(StandardCharsets.ISO_8859_1),
            StandardOpenOption.APPEND);
        InternalUMFactory.initializeUME(config.getAbsolutePath());
        started = config;
        return config;
    }

    @Test
    public void startsAndStoresUserInTextFiles() throws Exception {
        if (startShipped() != null) {
            assertTrue(UMFactory.getLogonAuthenticator() instanceof SAPJ2EEAuthenticator);
        }
        assertTrue(UMFactory.isInitialized());

        IUserFactory users = UMFactory.getUserFactory();
        IUserMaint user = users.newUser("jdoe");
        user.setFirstName("John");
        user.setLastName("Doe");
        user.setEmail("jdoe@example.org");
        user.save();
        user.commit();

        IUser read = users.getUserByUniqueName("jdoe");
        assertEquals(user.getUniqueID(), read.getUniqueID());
        assertTrue(read.getUniqueID().startsWith("USER.PRIVATE_DATASOURCE."));
        assertEquals("John", read.getFirstName());
        assertEquals("Doe", read.getLastName());
        assertEquals("jdoe@example.org", read.getEmail());
    }
}
