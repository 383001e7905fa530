package com.sap.security.core.util.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;

import org.junit.Test;

import com.sap.security.api.IGroup;
import com.sap.security.api.IRole;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.UmeStartTest;
import com.sap.security.core.logon.LogonTest;
import com.sap.security.core.role.IAction;
import com.sap.security.core.role.IActionFactory;
import com.sap.security.core.role.imp.PermissionRoles;

/**
 * J18: on the shipped configuration, a user of the shipped role Administrator (batch
 * administration) imports users with a role and a group from the batch text format and exports
 * the group again; the EBP format maps an action to its role; SAP* imports as well.
 */
public class BatchTest {

    @Test
    public void importAndExport() throws Exception {
        // The emergency user is switched on with a known password so that SAP* can log on and
        // import at the end.
        UmeStartTest.startShipped("ume.superadmin.activated=true", "ume.superadmin.password=Emergency1");
        // the administrator gets BATCH_ADMIN through the role Administrator of the shipped actions
        IUserMaint admin = UMFactory.getUserFactory().newUser("batchadmin");
        admin.save();
        admin.commit();
        IRole role = UMFactory.getRoleFactory().getRoleByUniqueName("Administrator");
        // Membership in the shipped role Administrator is what lets this user run batch imports.
        UMFactory.getRoleFactory().addUserToRole(admin.getUniqueID(), role.getUniqueID());
        IUser performer = UMFactory.getUserFactory().getUser(admin.getUniqueID());

        // Two user sections and one group section give one result each, 3 in total. ben's role
        // line also makes ben a member of Administrator.
        String input = "[USER]\nuid=ann\nlast_name=Lee\nfirst_name=Ann\nemail_address=ann@example.org\n"
            + "[USER]\nuid=ben\nlast_name=Bell\nrole=Administrator\n"
            + "[GROUP]\ngid=writers\ngdesc=Writers\nuser=ann;ben\n";
        Vector results = new Batch(performer, false).lineUploader(new BufferedReader(new StringReader(input)));
        assertEquals(3, results.size());

        IUser ann = UMFactory.getUserFactory().getUserByUniqueName("ann");
        assertEquals("Lee", ann.getLastName());
        assertEquals("ann@example.org", ann.getEmail());
        IGroup writers = UMFactory.getGroupFactory().getGroupByUniqueName("writers");
        assertEquals("Writers", writers.getDescription());
        assertTrue(writers.isUserMember(ann.getUniqueID(), false));
        // the last user before the [GROUP] section is a user too
        assertTrue(writers.isUserMember(UMFactory.getUserFactory().getUserByUniqueName("ben").getUniqueID(), false));

        StringWriter out = new StringWriter();
        BufferedWriter writer = new BufferedWriter(out);
        // The writer is flushed before reading, because BufferedWriter keeps output until flushed.
        new Batch(performer, writer).downloadGroups(new String[] { writers.getUniqueID() }, false);
        writer.flush();
        String exported = out.toString();
        assertTrue(exported, exported.contains("[group]"));
        assertTrue(exported, exported.contains("writers"));
        assertTrue(exported, exported.contains("ann") && exported.contains("ben"));

        // ben became a member through the role= line of the import.
        assertTrue(role.isUserMember(UMFactory.getUserFactory().getUserByUniqueName("ben").getUniqueID(), false));

        // EBP format with role mapping: the action maps to the role holding (only) it in its service
        IActionFactory af = InternalUMFactory.getActionFactory();
        // The action taken is the first one the role holds; the EBP line names it by its unique
        // id.
        IAction manageAll = af.getAction(PermissionRoles.getActions(role).next().getUniqueID());
        // The fields are separated by ';': uid, last name, an empty field, email, empty fields,
        // and the action id last.
        String ebp = "dan;Dorn;;dan@example.org;;;;;;;;;;;;;" + manageAll.getUniqueID() + "\n";
        new Batch(performer, false).EBPLineUploader(new BufferedReader(new StringReader(ebp)), true);
        IUser dan = UMFactory.getUserFactory().getUserByUniqueName("dan");
        assertTrue(role.isUserMember(dan.getUniqueID(), false));

        // the emergency user SAP* logs on with its password only, and imports as performer
        assertTrue(LogonTest.logsOnBasic("SAP*", "Emergency1"));
        assertFalse(LogonTest.logsOnBasic("SAP*", "Wrong123"));
        IUser sapStar = UMFactory.getUserFactory().getUserByLogonID("SAP*");
        // An import with SAP* as performer must work as well; cid's last name proves the user was
        // created.
        new Batch(sapStar, false).lineUploader(new BufferedReader(new StringReader("[USER]\nuid=cid\nlast_name=Carr\n")));
        assertEquals("Carr", UMFactory.getUserFactory().getUserByUniqueName("cid").getLastName());
    }
}
