package com.sap.security.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import com.ixnolor.tpd.TradingPartnerDirectoryCommon;
import com.ixnolor.tpd.master.TradingPartnerInterface;
import com.sap.security.api.IConfigurable;
import com.sap.security.api.IGroup;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserFactory;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMFactory;
import com.sap.security.api.logon.ILogonAuthentication;
import com.sap.security.api.logon.ILogonFrontend;
import com.sap.security.api.umap.system.ISystemLandscapeObject;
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
        /**
         * Every method is a no-op that logs nobody on: null users and subjects, false for every
         * scheme.
         */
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
        // A later call returns the same folder and ignores its extra properties, so the first
        // caller in the JVM fixes the configuration; null comes back only when user management was
        // started by other code.
        if (started != null || UMFactory.isInitialized()) {
            return started;
        }
        File config = Files.createTempDirectory("ume-config").toFile();
        for (String name : new String[] {"sapum.properties", "dataSourceConfiguration_textfile.xml", "ume_actions_role.xml",
                "authschemes.xml"}) {
            try (InputStream in = UmeStartTest.class.getResourceAsStream("/ume/" + name)) {
                // A missing resource gives a null stream and the copy fails.
                Files.copy(in, new File(config, name).toPath());
            }
        }
        // logon tickets need the issuing key pair (RSA, alias SAPLogonTicketKeypair, password changeit)
        try (InputStream in = UmeStartTest.class.getResourceAsStream("ticketKeystore.jks")) {
            Files.copy(in, new File(config, "ticketKeystore.jks").toPath());
        }
        File store = new File(config, "store");
        store.mkdirs();
        // Appended after the shipped lines; when a properties file is loaded, a later line for the
        // same key replaces the earlier one, so these settings win.
        String root = "ume.textfile.root_path=" + store.getAbsolutePath() + "\nume.db.jdbc_url=jdbc:h2:" + new File(config, "umedb")
            + "\n" + String.join("\n", extraProperties) + "\n";
        // ISO-8859-1 is the encoding a properties file loaded from a stream is read in.
        Files.write(new File(config, "sapum.properties").toPath(), root.getBytes(StandardCharsets.ISO_8859_1),
            StandardOpenOption.APPEND);
        InternalUMFactory.initializeUME(config.getAbsolutePath());
        // Set only after initializeUME returns, so a start that threw is tried again on the next
        // call.
        started = config;
        return config;
    }

    /** The shipped configuration, with companies (the group ACME) from groups (GroupTPD). */
    private static File start() throws Exception {
        // These properties apply only if this is the first start in the JVM.
        return startShipped("ume.tpd.classname=com.sap.security.core.tpd.GroupTPD", "ume.tpd.companies=ACME");
    }

    /** J22: the companies of the group directory are the groups named in ume.tpd.companies. */
    @Test
    public void companiesFromGroups() throws Exception {
        start();
        // Other is created but not named in ume.tpd.companies, so only ACME may come back as a
        // partner.
        for (String name : new String[] {"ACME", "Other"}) {
            IGroup group = UMFactory.getGroupFactory().newGroup(name);
            group.save();
            group.commit();
        }
        Enumeration partners = TradingPartnerDirectoryCommon.getTPD().getPartners();
        assertTrue(partners.hasMoreElements());
        assertEquals("ACME", ((TradingPartnerInterface) partners.nextElement()).getDisplayName());
        assertFalse(partners.hasMoreElements());
    }

    /**
     * J16: user mapping of the shipped configuration (strong encryption) works under the main key
     * made on first start; the destination service's landscape knows its systems.
     */
    @Test
    public void mapsUserWithKeyMadeOnStart() throws Exception {
        // The main key is read from the copied sapum.properties, where the start has stored it.
        File config = start();
        Properties stored = new Properties();
        try (InputStream in = new java.io.FileInputStream(new File(config, "sapum.properties"))) {
            stored.load(in);
        }
        assertTrue(stored.getProperty("com.sap.security.core.umap.key").length() > 0);

        IUserMaint user = UMFactory.getUserFactory().newUser("mapped");
        user.setLastName("Mapped");
        user.save();
        user.commit();
        ISystemLandscapeObject system = UMFactory.getSystemLandscapeFactory().getLandscape("DestinationService")
            .getSystemByAlias("HTTP/backend");
        Map<String, String> logonData = new HashMap<String, String>();
        logonData.put("user", "backenduser");
        logonData.put("mappedpassword", "backendpw");
        // The stored data is read back below through a user fetched anew by unique ID, not through
        // the object that saved it.
        UMFactory.getUserMapping().getUserMappingData(system, user).saveLogonData(logonData);

        Map<String, String> read = new HashMap<String, String>();
        UMFactory.getUserMapping().getUserMappingData(system, UMFactory.getUserFactory().getUser(user.getUniqueID())).enrich(read);
        assertEquals("backenduser", read.get("user"));
        assertEquals("backendpw", read.get("mappedpassword"));
        // stored encrypted
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(new File(config, "store").toPath())) {
            assertTrue(files.filter(Files::isRegularFile).noneMatch(f -> {
                try {
                    // ISO-8859-1 maps every byte to one character, so any file content can be
                    // searched as text.
                    return new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1).contains("backendpw");
                } catch (java.io.IOException e) {
                    throw new RuntimeException(e);
                }
            }));
        }
    }

    @Test
    public void startsAndStoresUserInTextFiles() throws Exception {
        // start() returns null when user management was started by other code, whose authenticator
        // may differ; only then is the check skipped.
        if (start() != null) {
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
        // The prefix shows the user was stored in the data source of the text file configuration.
        assertTrue(read.getUniqueID().startsWith("USER.PRIVATE_DATASOURCE."));
        assertEquals("John", read.getFirstName());
        assertEquals("Doe", read.getLastName());
        assertEquals("jdoe@example.org", read.getEmail());
    }
}
