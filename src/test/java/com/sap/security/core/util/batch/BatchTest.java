package com.sap.security.core.util.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.Test;

import com.sap.security.api.IGroup;
import com.sap.security.api.IRole;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.UserStoreTest;
import com.sap.security.core.role.IAction;
import com.sap.security.core.role.IActionFactory;
import com.sap.security.core.role.imp.ActionFactory;
import com.sap.security.core.role.imp.PermissionRoles;
import com.sap.security.core.role.imp.xml.XMLServiceRepository;

/**
 * J18: a user holding the batch administration permission imports users and a group from the
 * batch text format and exports the group again.
 */
public class BatchTest {

    @Test
    public void importAndExport() throws Exception {
        UserStoreTest.startUme(UserStoreTest.dataSource("BATCHDB", "com.sap.security.core.persistence.datasource.imp.DataBasePersistence", ""),
            "ume.db.connection_pool_type=internal\nume.db.jdbc_driver=org.h2.Driver\n"
            + "ume.db.jdbc_url=jdbc:h2:mem:umebatch;DB_CLOSE_DELAY=-1\nume.db.jdbc_user=sa\nume.db.jdbc_password=\n");
        // the administrator gets BATCH_ADMIN through an action of a deployed actions file
        String actions = "<BUSINESSSERVICE NAME=\"umadmin\"><ACTION NAME=\"BatchAdmin\">"
            + "<PERMISSION CLASS=\"com.sap.security.core.role.permissions.ActionPermission\" NAME=\"com.sap.security.core.admin\""
            + " VALUE=\"BATCH_ADMIN,GROUPS_ADD,GROUPS_ASSIGN\"/></ACTION></BUSINESSSERVICE>";
        XMLServiceRepository.deployActionsXMLFile("umadmin", new ByteArrayInputStream(actions.getBytes(StandardCharsets.UTF_8)));
        IActionFactory af = InternalUMFactory.getActionFactory();
        String[] context = ActionFactory.splitContextID(XMLServiceRepository.createContextIDFromComponentName("umadmin"));
        IAction batchAdmin = af.getAction(af.searchActions(context[0], context[1], context[2], 'N', null)[0]);
        IUserMaint admin = UMFactory.getUserFactory().newUser("batchadmin");
        admin.save();
        admin.commit();
        IRole role = UMFactory.getRoleFactory().newRole("BatchAdmins");
        role.save();
        role.commit();
        IRole mutable = UMFactory.getRoleFactory().getMutableRole(role.getUniqueID());
        PermissionRoles.addAction(mutable, batchAdmin);
        mutable.save();
        mutable.commit();
        UMFactory.getRoleFactory().addUserToRole(admin.getUniqueID(), role.getUniqueID());
        IUser performer = UMFactory.getUserFactory().getUser(admin.getUniqueID());

        String input = "[USER]\nuid=ann\nlast_name=Lee\nfirst_name=Ann\nemail_address=ann@example.org\n"
            + "[USER]\nuid=ben\nlast_name=Bell\n"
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
        new Batch(performer, writer).downloadGroups(new String[] { writers.getUniqueID() }, false);
        writer.flush();
        String exported = out.toString();
        assertTrue(exported, exported.contains("[group]"));
        assertTrue(exported, exported.contains("writers"));
        assertTrue(exported, exported.contains("ann") && exported.contains("ben"));
    }
}
