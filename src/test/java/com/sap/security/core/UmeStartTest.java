package com.sap.security.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

/**
 * Starts user management standalone (InternalUMFactory.initializeUME on a configuration folder)
 * with the text file data source, then creates a user through UMFactory and reads it back.
 */
public class UmeStartTest {

    /**
     * The web logon authenticator is not part of this start; the configuration hook
     * ume.logonAuthenticationFactory names this one, which logs nobody on.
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

    @Test
    public void startsAndStoresUserInTextFiles() throws Exception {
        File config = Files.createTempDirectory("ume-config").toFile();
        File store = new File(config, "store");
        store.mkdirs();
        String dataSources =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<dataSources>\n"
            + "  <dataSource id=\"PRIVATE_DATASOURCE\" className=\"com.sap.security.core.persistence.datasource.imp.TextFilePersistence\""
            + " isReadonly=\"false\" isPrimary=\"true\">\n"
            + "    <homeFor><principals><principal type=\"*\"/></principals></homeFor>\n"
            + "    <responsibleFor><principals><principal type=\"*\"/></principals></responsibleFor>\n"
            + "    <privateSection><ume.textfile.root_path>" + store.getAbsolutePath() + "</ume.textfile.root_path></privateSection>\n"
            + "  </dataSource>\n"
            + "</dataSources>\n";
        Files.write(new File(config, "dataSourceConfiguration_textfile.xml").toPath(), dataSources.getBytes(StandardCharsets.UTF_8));
        // logon tickets need the issuing key pair (RSA, alias SAPLogonTicketKeypair)
        try (InputStream in = UmeStartTest.class.getResourceAsStream("ticketKeystore.jks")) {
            Files.copy(in, new File(config, "ticketKeystore.jks").toPath());
        }
        String properties = "ume.persistence.data_source_configuration=dataSourceConfiguration_textfile.xml\n"
            + "ume.logonAuthenticationFactory=" + NoWebLogon.class.getName() + "\n"
            + "login.ticket_keystore=ticketKeystore.jks\n"
            + "login.ticket_keystore_pw=changeit\n"
            + "login.ticket_issuer=TST\n";
        Files.write(new File(config, "sapum.properties").toPath(), properties.getBytes(StandardCharsets.ISO_8859_1));

        InternalUMFactory.initializeUME(config.getAbsolutePath());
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
        // the user is stored in the text file store, not only in the cache
        assertTrue(new File(store, "USER").isDirectory());
    }
}
