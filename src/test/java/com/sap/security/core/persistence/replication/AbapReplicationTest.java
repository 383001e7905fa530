/*
 * Drives user replication from the text-file store to the system modelled by AbapSystem. It
 * registers the system with its RFC logon and installs the user modules, then starts the user
 * management with replication on and an in-memory H2 database. It then creates, changes and
 * deletes a user, checking both the ABAP side and the UME_USERSYNC row. A bulk delete through
 * SyncService ends the run, and subclasses change the adapter by overriding adapter().
 */
package com.sap.security.core.persistence.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.sap.mw.jco.AbapSystem;
import com.sap.mw.jco.UserModules;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserFactory;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMFactory;
import com.sap.security.core.logon.LogonTest;
import com.sap.security.core.persistence.UserStoreTest;
import com.sap.security.core.persistence.datasource.imp.r3.R3ConnectionSAP;
import com.sap.security.core.persistence.replication.imp.usersync.SyncService;

/**
 * J20: with replication on, users created, changed and deleted in the user management (text files)
 * reach the stand-in ABAP system through the SU01 adapter (user BAPIs); the results stand in
 * UME_USERSYNC. AbapXmlReplicationTest runs the same through the XML adapter (SMUM_TPUSER).
 */
public class AbapReplicationTest {

    /** The replication adapter (ume.replication.adapters.index_1). */
    protected String adapter() {
        // Used both in the adapter property and in the adapter list given to SyncService, so both
        // paths go to the same adapter.
        return "SAPSU01Adapter";
    }

    @Test
    public void usersReplicatedToAbap() throws Exception {
        // The host and system number registered here must match the ashost and sysnr properties
        // below, and the client, user and password must match client, user and passwd, or the
        // adapter cannot log on.
        AbapSystem abap = new AbapSystem("RPL", "rplhost");
        abap.register("rplhost", "00");
        abap.addUser("100", "RFCUSER", "Secret12");
        UserModules.install(abap);
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so syncState's
        // own connection sees the rows the user management wrote; INIT runs the table script when
        // a connection opens.
        String url = "jdbc:h2:mem:umerepl;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:ume/ume.sql'";
        try {
            // Text-file store for principals; the properties configure the database that holds the
            // sync table, replication messaging, the adapter for system RPL and its RFC
            // connection.
            UserStoreTest.startUme(UserStoreTest.dataSource("PRIVATE_DATASOURCE",
                "com.sap.security.core.persistence.datasource.imp.TextFilePersistence",
                "<ume.textfile.root_path>" + Files.createTempDirectory("ume-tf") + "</ume.textfile.root_path>"),
                "ume.db.connection_pool_type=internal\nume.db.jdbc_driver=org.h2.Driver\nume.db.jdbc_url=" + url
                + "\nume.db.jdbc_user=sa\nume.db.jdbc_password=\n"
                + "ume.replication.messaging.active=true\n"
                + "ume.replication.adapters.index_1=" + adapter() + "?name=RPL\n"
                + "ume.r3.connection.rpl.ashost=rplhost\nume.r3.connection.rpl.sysnr=00\nume.r3.connection.rpl.client=100\n"
                + "ume.r3.connection.rpl.user=RFCUSER\nume.r3.connection.rpl.passwd=Secret12\n",
                "/properties/timezone.properties");

            IUserFactory users = UMFactory.getUserFactory();
            IUserMaint user = users.newUser("REPANN");
            user.setFirstName("Ann");
            user.setLastName("Lee");
            user.save();
            user.commit();
            // replication starts when the user gets its logon account
            IUserAccount account = UMFactory.getUserAccountFactory().newUserAccount("REPANN", user.getUniqueID());
            account.setPassword("Abcd1234");
            account.save();
            account.commit();
            assertNotNull(abap.getUser("100", "REPANN"));
            // syncState joins OPERATION_NAME and ERROR with a space, so a success reads as the
            // operation followed by SUCCESS.
            assertEquals("CREATE SUCCESS", syncState(url, "REPANN"));

            IUserMaint change = users.getMutableUser(user.getUniqueID());
            change.setLastName("Lee-Smith");
            change.save();
            change.commit();
            assertEquals("UPDATE SUCCESS", syncState(url, "REPANN"));
            // Reads the user back through the R3 factory for system RPL, so the changed name is
            // checked in the ABAP user and not only in the sync row.
            assertEquals("Lee-Smith", R3ConnectionSAP.getR3Factory("RPL").getUser("REPANN").getLastName());

            // deleteUser needs no save or commit; the checks right after it expect the ABAP user
            // gone already.
            users.deleteUser(user.getUniqueID());
            assertNull(abap.getUser("100", "REPANN"));
            assertEquals("DELETE SUCCESS", syncState(url, "REPANN"));

            // users deleted in one sync call are all deleted in the ABAP system
            IUser[] three = {LogonTest.createUser("REPBOB", "Abcd1234"), LogonTest.createUser("REPCAT", "Abcd1234"),
                LogonTest.createUser("REPDAN", "Abcd1234")};
            assertNotNull(abap.getUser("100", "REPDAN"));
            // One call for all three users to the named adapter; each must then be gone from the
            // ABAP system and have its own DELETE row.
            SyncService.syncUsers(three, "DELETE", new ArrayList(List.of(adapter() + "?name=RPL")));
            for (String name : new String[] {"REPBOB", "REPCAT", "REPDAN"}) {
                assertNull(name, abap.getUser("100", name));
                assertEquals("DELETE SUCCESS", syncState(url, name));
            }
        } finally {
            // Removes the registration made above even when an assertion fails.
            abap.unregister();
        }
    }

    /**
     * Returns the first matching sync row as operation and error text, or null when the user has
     * no row.
     */
    private static String syncState(String url, String user) throws Exception {
        try (Connection c = DriverManager.getConnection(url, "sa", "");
             ResultSet rs = c.createStatement().executeQuery("SELECT OPERATION_NAME, ERROR FROM UME_USERSYNC WHERE USER_ID='" + user + "'")) {
            return rs.next() ? rs.getString(1) + " " + rs.getString(2) : null;
        }
    }
}
