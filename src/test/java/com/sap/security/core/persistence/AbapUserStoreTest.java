/*
 * Registers an ABAP system object under a host and system number, adds the RFC user that user
 * management connects with, and installs user modules on it. It then starts user management with
 * two data sources: text files for every principal type except user and account, and R3Persistence
 * for user and account. Users are created, read, changed, searched and deleted through UMFactory,
 * and each step is checked against the ABAP system's own user table for client 100. Basic logons
 * follow, with both ABAP-made and UME-made users. The system is unregistered in finally.
 */
package com.sap.security.core.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

import com.sap.mw.jco.AbapSystem;
import com.sap.mw.jco.UserModules;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.ISearchResult;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserFactory;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.IUserSearchFilter;
import com.sap.security.api.UMFactory;
import com.sap.security.core.logon.LogonTest;

/**
 * J11 over ABAP: users created, read, changed, searched and deleted through UMFactory with the ABAP data
 * source (R3Persistence) on the stand-in ABAP system; other principal types in text files.
 */
public class AbapUserStoreTest {

    @Test
    public void usersInAbap() throws Exception {
        AbapSystem abap = new AbapSystem("UMA", "umabap");
        // The host and system number given here are the values that the ashost and sysnr
        // connection properties below point at.
        abap.register("umabap", "00");
        // This client, user and password match the master connection properties passed to
        // startUme.
        abap.addUser("100", "RFCUSER", "Secret12");
        UserModules.install(abap);
        try {
            // notHomeFor removes user and account from the text file source, so R3_DATASOURCE is
            // their home; for users it is responsible only for uniquename, firstname, lastname and
            // email.
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dataSources>\n"
                + "<dataSource id=\"PRIVATE_DATASOURCE\" className=\"com.sap.security.core.persistence.datasource.imp.TextFilePersistence\" isReadonly=\"false\" isPrimary=\"true\">"
                + "<homeFor><principals><principal type=\"*\"/></principals></homeFor>"
                + "<notHomeFor><principals><principal type=\"user\"/><principal type=\"account\"/></principals></notHomeFor>"
                + "<responsibleFor><principals><principal type=\"*\"/></principals></responsibleFor>"
                + "<privateSection><ume.textfile.root_path>" + Files.createTempDirectory("ume-tf") + "</ume.textfile.root_path></privateSection>"
                + "</dataSource>"
                + "<dataSource id=\"R3_DATASOURCE\" className=\"com.sap.security.core.persistence.datasource.imp.R3Persistence\" isReadonly=\"false\" isPrimary=\"true\">"
                + "<homeFor><principals><principal type=\"user\"/><principal type=\"account\"/></principals></homeFor>"
                + "<responsibleFor><principals><principal type=\"user\"><nameSpaces><nameSpace name=\"com.sap.security.core.usermanagement\"><attributes>"
                + "<attribute name=\"uniquename\"/><attribute name=\"firstname\"/><attribute name=\"lastname\"/><attribute name=\"email\"/>"
                + "</attributes></nameSpace></nameSpaces></principal><principal type=\"account\"/></principals></responsibleFor>"
                + "<privateSection/></dataSource>\n</dataSources>\n";
            UserStoreTest.startUme(xml, "ume.r3.connection.master.ashost=umabap\nume.r3.connection.master.sysnr=00\n"
                + "ume.r3.connection.master.client=100\nume.r3.connection.master.user=RFCUSER\nume.r3.connection.master.passwd=Secret12\n",
                "/ume/timezone.properties");

            IUserFactory users = UMFactory.getUserFactory();
            IUserMaint user = users.newUser("ABAPANN");
            user.setFirstName("Ann");
            user.setLastName("Lee");
            user.save();
            user.commit();
            // The save and commit must have reached the ABAP system, in client 100.
            assertNotNull(abap.getUser("100", "ABAPANN"));

            // Dropping the cache entry forces the following read to go to the ABAP source and not
            // return the object just saved.
            users.invalidateCacheEntry(user.getUniqueID());
            IUser read = users.getUserByUniqueName("ABAPANN");
            assertEquals("Lee", read.getLastName());
            IUserMaint change = users.getMutableUser(read.getUniqueID());
            change.setLastName("Lee-Smith");
            change.save();
            change.commit();
            // The cache is cleared again so that getUser shows the changed last name as stored,
            // not a cached copy.
            users.invalidateCacheEntry(read.getUniqueID());
            assertEquals("Lee-Smith", users.getUser(read.getUniqueID()).getLastName());

            // BAPI_USER_GETLIST: only ABAPANN matches, not the system's RFCUSER
            IUserSearchFilter filter = users.getUserSearchFilter();
            // The pattern is lower case while the stored name is "Lee-Smith", and the assertions
            // below expect it to match exactly this one user.
            filter.setSearchAttribute("com.sap.security.core.usermanagement", "lastname", "lee-sm*", ISearchAttribute.LIKE_OPERATOR, false);
            ISearchResult found = users.searchUsers(filter);
            assertEquals(1, found.size());
            // next() yields the unique ID of the found user, which equals the one read before.
            assertEquals(read.getUniqueID(), found.next());

            users.deleteUser(read.getUniqueID());
            // The deletion must remove the user from the ABAP system too, not only from user
            // management.
            assertNull(abap.getUser("100", "ABAPANN"));

            // the password of an ABAP user is checked by the ABAP system
            abap.addUser("100", "ABAPBOB", "Secret12");
            assertTrue(LogonTest.logsOnBasic("ABAPBOB", "Secret12"));
            assertFalse(LogonTest.logsOnBasic("ABAPBOB", "Wrong123"));
            // a user and account made with a password through the user management log on with it
            LogonTest.createUser("ABAPCARL", "Newpass12");
            assertTrue(LogonTest.logsOnBasic("ABAPCARL", "Newpass12"));
        } finally {
            // Unregistering in finally means a failed assertion does not leave the system
            // registered for tests that run later in the same JVM.
            abap.unregister();
        }
    }
}
