/*
 * Tests that start user management with the shipped configuration, create data through the
 * factories, then run a background helper and poll it until it stops. The first test creates a
 * user with only a last name and runs the check in a fresh temporary directory. It then finds the
 * repair entry whose PIDS property is that user's ID, repairs only that entry, and expects the
 * user to be gone and recorded in the undo file. The second test saves a role, recreates hashes
 * for UME_STRINGS, and counts rows in the H2 database under the configuration directory that still
 * lack a hash. Every wait is bounded at 600 polls of 100 ms, about a minute.
 */
package com.sap.security.core.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

import com.sap.security.api.IRole;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMFactory;
import com.sap.security.core.UmeStartTest;

/**
 * Runs the consistency check through ConsistencyCheckHelper on user management started with the
 * shipped configuration: a user without account is reported, and repairing its error file deletes
 * the user and writes the undo file.
 */
public class ConsistencyCheckTest {

    @Test
    public void checkReportsUserWithoutAccountAndRepairDeletesIt() throws Exception {
        UmeStartTest.startShipped();
        // Only a last name is set and no account is created, so this user is the inconsistency the
        // check log must name.
        IUserMaint user = UMFactory.getUserFactory().newUser("cc_noaccount");
        user.setLastName("NoAccount");
        user.save();
        user.commit();
        // The unique ID, not the name "cc_noaccount", is what both the log line and the PIDS
        // property carry.
        String uid = user.getUniqueID();

        ConsistencyCheckHelper cc = ConsistencyCheckHelper.getInstance();
        // The working directory must be accepted before the check starts.
        assertEquals(ConsistencyCheckHelper.OK,
            cc.setWorkingDirectory(Files.createTempDirectory("cc").toFile().getAbsolutePath()));
        assertEquals(ConsistencyCheckHelper.OK, cc.startChecking());
        // startChecking returns before the check ends, so the log and the flags are read only
        // after polling shows it has stopped.
        waitWhile(cc, true);

        String log = cc.getCheckLogResults();
        assertTrue(log, log.contains("User \"" + uid + "\" has no account(s)."));
        assertTrue(log, log.contains("***** DB CHECK FINISHED"));
        assertTrue(cc.inconsistenciesFound());

        String file = null;
        // Keys are error-file names and values are Properties; entries for other inconsistencies
        // are skipped by the PIDS match below.
        Map ids = cc.getIdsToRepair();
        for (Iterator it = ids.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            Properties p = (Properties) ids.get(name);
            if (uid.equals(p.getProperty("PIDS"))) {
                assertEquals("DELETE_PRINCIPAL", p.getProperty("solution"));
                assertTrue(name.startsWith("USER_IUser_inconsistent"));
                file = name;
            }
        }
        assertNotNull(ids.toString(), file);

        // Only the file found for this user is repaired, so other entries stay untouched.
        assertEquals(ConsistencyCheckHelper.OK, cc.startRepairing(new String[] {file}));
        waitWhile(cc, false);
        assertTrue(cc.getRepairLogResults(), cc.getRepairLogResults().contains("Repaired \"" + file + "\"."));
        assertTrue(cc.isUndoFileAvailable());
        assertTrue(cc.getUndoFileData().get(0).toString().contains(uid));
        // A repaired entry must leave the map of ids to repair.
        assertFalse(cc.getIdsToRepair().containsKey(file));
        try {
            UMFactory.getUserFactory().getUser(uid);
            // This AssertionError is not caught by the UMException handler below, so it fails the
            // test; only a failing lookup passes.
            throw new AssertionError("user still exists after repair");
        } catch (com.sap.security.api.UMException expected) {
        }
    }

    /** J19: the hash recreation fills the hash columns of the shipped database's tables. */
    @Test
    public void recreatesHashesOfShippedDatabase() throws Exception {
        // The returned configuration directory is where the H2 database file umedb is opened
        // later.
        File config = UmeStartTest.startShipped();
        IRole role = UMFactory.getRoleFactory().newRole("cc_hashed");
        role.save();
        role.commit();

        HashRecreateHelper helper = HashRecreateHelper.getInstance("UME_STRINGS");
        helper.start();
        // The loop stops as soon as the helper reports it is no longer started; the assertion
        // below fails if a minute passes first.
        for (int i = 0; i < 600 && helper.isStarted(); i++) {
            Thread.sleep(100);
        }
        assertFalse(helper.isStarted());
        // A null error means success; the status is shown only as the failure message.
        assertNull(helper.getStatus(), helper.getError());
        try (Connection con = DriverManager.getConnection("jdbc:h2:" + new File(config, "umedb"), "sa", "")) {
            ResultSet rs = con.createStatement().executeQuery(
                "SELECT COUNT(*) FROM UME_STRINGS WHERE PIDH IS NULL OR ATTRH IS NULL OR ATTRGUID IS NULL");
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
        // The role saved before the recreation must still be found by its unique name afterwards.
        assertEquals(role.getUniqueID(), UMFactory.getRoleFactory().getRoleByUniqueName("cc_hashed").getUniqueID());
    }

    private static void waitWhile(ConsistencyCheckHelper cc, boolean check) throws Exception {
        // check true polls the check flag and false polls the repair flag; each poll sleeps 100
        // ms, up to 600 times.
        for (int i = 0; i < 600 && (check ? cc.isCheckStarted() : cc.isRepairStarted()); i++) {
            Thread.sleep(100);
        }
        assertFalse(check ? cc.isCheckStarted() : cc.isRepairStarted());
    }
}
