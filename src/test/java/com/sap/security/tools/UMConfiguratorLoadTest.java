/*
 * Builds an offline configuration and secure store in a temp folder, as the configuration
 * manager's first start would, plus a file-based H2 database with one UME row. It then runs
 * UMConfiguratorLoad.main three times with -noexit: setup with the abap_db profile, query into a
 * JCo properties file, and clean. After each, it reopens the configuration through a new handler
 * and the store through a new SecStoreFS to check what the tool wrote. Clean must restore the
 * database-only data source, remove users from the secure store and empty UME_STRINGS.
 */
package com.sap.security.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Properties;

import org.junit.Test;

import com.sap.engine.core.configuration.bootstrap.ConfigurationManagerBootstrapImpl;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.security.core.server.secstorefs.SecStoreFS;

/**
 * J23: UMConfiguratorLoad.main -a setup, query and clean on an offline configuration (as the
 * configuration manager's first start makes it) and secure store; clean also empties the UME
 * tables of a database made as the server start's (user sa), reached by the README's URL form.
 */
public class UMConfiguratorLoadTest {

    /**
     * Path of the UME service's configuration below cluster_data.
     */
    private static final String UME = "server/cfg/services/com.sap.security.core.ume.service";
    private static final String DSCONFIG = "ume.persistence.data_source_configuration";

    /**
     * Walks the '/'-separated path, reusing existing levels and creating missing ones; only the
     * last level gets TYPE. For "roles/UME User Store/administrators/groups", "groups" gets TYPE
     * and the three levels above are standard; a name with spaces stays one segment.
     */
    private static Configuration make(Configuration parent, String path, int type) throws Exception {
        Configuration c = parent;
        String[] names = path.split("/");
        for (int i = 0; i < names.length; i++)
            c = c.existsSubConfiguration(names[i]) ? c.getSubConfiguration(names[i])
                    : c.createSubConfiguration(names[i], i == names.length - 1 ? type : Configuration.CONFIG_TYPE_STANDARD);
        return c;
    }

    @Test
    public void setupQueryAndClean() throws Exception {
        File dir = Files.createTempDirectory("umconf").toFile();
        File boot = new File(dir, "bootstrap.properties");
        Properties p = new Properties();
        p.setProperty("system.name", "J2E");
        p.setProperty("secstorefs.secfile", new File(dir, "SecStore.properties").getPath());
        p.setProperty("secstorefs.keyfile", new File(dir, "SecStore.key").getPath());
        p.setProperty("configuration.folder", "configuration");
        // A file database, not an in-memory one, so the row outlives this connection and the
        // tool's own connection sees it.
        String db = "jdbc:h2:" + new File(dir, "umedb").getAbsolutePath();
        try (Connection c = DriverManager.getConnection(db + ";INIT=RUNSCRIPT FROM 'classpath:ume/ume.sql'", "sa", "");
                PreparedStatement insert = c.prepareStatement("INSERT INTO UME_STRINGS (PID, NAMESP, ATTR, VAL) VALUES (?, ?, ?, ?)")) {
            insert.setString(1, "USER.PRIVATE_DATASOURCE.un:alice");
            insert.setString(2, "com.sap.security.core.usermanagement");
            insert.setString(3, "lastname");
            insert.setString(4, "Alice");
            insert.execute();
        }
        // The connection URL the tool reads, with the user given in the URL.
        p.setProperty("rdbms.connection", db + ";USER=sa");
        try (FileOutputStream out = new FileOutputStream(boot)) {
            p.store(out, null);
        }
        // Both secure store files named in the bootstrap properties exist before setup; the test
        // later opens the store with openExistingStore.
        Files.write(new File(dir, "SecStore.properties").toPath(), new byte[0]);
        Files.write(new File(dir, "SecStore.key").toPath(), Base64.getEncoder().encode(new byte[16]));

        // the configuration manager's first start makes the services' property sheets; an earlier
        // installation left an administrator group
        ConfigurationHandler h = new ConfigurationManagerBootstrapImpl(boot.getPath()).getConfigurationHandler();
        make(h.openConfiguration("security", Configuration.WRITE_ACCESS), "roles/UME User Store/administrators/groups", Configuration.CONFIG_TYPE_STANDARD)
                .addConfigEntry("oldadmins", "");
        // Committed so the tool, opening its own handler, sees the entry.
        h.commit();
        h.closeAllConfigurations();

        UMConfiguratorLoad.main(new String[] { "-noexit", "-f", boot.getPath(), "-a", "setup", "-p", "abap_db",
                "-u", "ADMIN_USR=admin", "-u", "ADMIN_PWD=abc=123", "-u", "GUEST_USR=guest", "-u", "ADMIN_GRP=admins",
                "-u", "GUEST_GRP=guests", "-c", "CLIENT=001", "-c", "COM_USR=rfcuser", "-c", "COM_PWD=secret",
                "-c", "ASHOST=localhost", "-c", "SYSNR=00" });

        // A new handler reads what the tool committed.
        h = new ConfigurationManagerBootstrapImpl(boot.getPath()).getConfigurationHandler();
        Configuration umeRead = h.openConfiguration("cluster_data", 0).getSubConfiguration(UME);
        // The abap_db profile selects this data source file, and CLIENT from -c becomes the master
        // client.
        assertEquals("dataSourceConfiguration_r3_rw.xml", umeRead.getPropertySheetInterface().getPropertyEntry(DSCONFIG).getValue());
        assertEquals("001", umeRead.getPropertySheetInterface().getPropertyEntry("ume.r3.connection.master.client").getValue());
        Configuration admins = h.openConfiguration("security", 0).getSubConfiguration("roles/UME User Store/administrators/groups");
        assertTrue(admins.existsConfigEntry("admins"));
        assertTrue(!admins.existsConfigEntry("oldadmins"));

        SecStoreFS.setSID("J2E");
        SecStoreFS store = new SecStoreFS();
        store.openExistingStore();
        Properties pairs = store.getStringPairs();
        // abap_db: users live in the ABAP system, so their names are upper-cased; groups are not
        assertEquals("ADMIN", pairs.getProperty("user/ADMIN/name"));
        assertEquals("abc=123", pairs.getProperty("user/ADMIN/password"));
        assertEquals("admins", pairs.getProperty("user/ADMIN/parentGroups"));
        // The guest user is stored locked.
        assertEquals("true", pairs.getProperty("user/GUEST/isLocked"));
        assertEquals("Administrator", pairs.getProperty("user/admins/roles"));
        // The administrator is keyed by the system name J2E.
        assertEquals("ADMIN", pairs.getProperty("admin/user/J2E"));

        File jco = new File(dir, "jco.properties");
        // Query writes the -c connection settings as JCo client properties: ASHOST to
        // jco.client.ashost, COM_USR to jco.client.user.
        UMConfiguratorLoad.main(new String[] { "-noexit", "-f", boot.getPath(), "-a", "query", "-jcoPropertiesFile", jco.getPath() });
        Properties connect = new Properties();
        try (java.io.FileInputStream in = new java.io.FileInputStream(jco)) {
            connect.load(in);
        }
        assertEquals("localhost", connect.getProperty("jco.client.ashost"));
        assertEquals("rfcuser", connect.getProperty("jco.client.user"));

        // clean: back to the defaults of the property sheet, no users in the secure store
        UMConfiguratorLoad.main(new String[] { "-noexit", "-f", boot.getPath(), "-a", "clean" });
        h = new ConfigurationManagerBootstrapImpl(boot.getPath()).getConfigurationHandler();
        umeRead = h.openConfiguration("cluster_data", 0).getSubConfiguration(UME);
        // Clean resets the data source to the sheet's default.
        assertEquals("dataSourceConfiguration_database_only.xml", umeRead.getPropertySheetInterface().getPropertyEntry(DSCONFIG).getValue());
        store = new SecStoreFS();
        store.openExistingStore();
        assertEquals(null, store.getStringPairs().getProperty("user/ADMIN/name"));
        // Reconnects without the INIT script, so the count is of the table as the tool left it.
        try (Connection c = DriverManager.getConnection(db, "sa", "");
                ResultSet rows = c.createStatement().executeQuery("SELECT COUNT(*) FROM UME_STRINGS")) {
            rows.next();
            assertEquals(0, rows.getInt(1));
        }
        new File("dev_umconfigurator.trc").delete();   // the tool's trace file, written to the working folder
        // The trace's lock file is left in the working folder too.
        new File("dev_umconfigurator.trc.lck").delete();
    }
}
