/*
 * Checks that a permission defined in a deployed actions document reaches a user through a role.
 * The document is deployed for component docs, and the DocReader action is found in that
 * component's context. The action is then added to a role, and the role is given to one of two
 * users. A database source on in-memory H2 holds users and roles.
 */
package com.sap.security.core.role;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.sap.security.api.IRole;
import com.sap.security.api.IRoleFactory;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMFactory;
import com.sap.security.api.permissions.ActionPermission;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.UserStoreTest;
import com.sap.security.core.role.imp.ActionFactory;
import com.sap.security.core.role.imp.PermissionRoles;
import com.sap.security.core.role.imp.xml.XMLServiceRepository;

/**
 * J15: an actions file deployed for a component, one of its actions put in a role, the role given
 * to a user: the user has the action's permission, a user without the role has not.
 */
public class ActionsDeploymentTest {

    /**
     * Both actions name the same permission, DocReader with read only and DocAdmin with all
     * values; only DocReader is used, so its holder must not get write.
     */
    private static final String ACTIONS =
        "<BUSINESSSERVICE NAME=\"docs\">"
        + "<ACTION NAME=\"DocReader\"><DESCRIPTION LOCALE=\"en\" VALUE=\"Reads documents\"/>"
        + "<PERMISSION CLASS=\"com.sap.security.api.permissions.ActionPermission\" NAME=\"docs.document\" VALUE=\"read\"/></ACTION>"
        + "<ACTION NAME=\"DocAdmin\"><PERMISSION CLASS=\"com.sap.security.api.permissions.ActionPermission\" NAME=\"docs.document\" VALUE=\"*\"/></ACTION>"
        + "</BUSINESSSERVICE>";

    @Test
    public void deployedActionGivesPermissionThroughRole() throws Exception {
        UserStoreTest.startUme(UserStoreTest.dataSource("ROLEDB", "com.sap.security.core.persistence.datasource.imp.DataBasePersistence", ""),
            "ume.db.connection_pool_type=internal\nume.db.jdbc_driver=org.h2.Driver\n"
            + "ume.db.jdbc_url=jdbc:h2:mem:umeroles;DB_CLOSE_DELAY=-1\nume.db.jdbc_user=sa\nume.db.jdbc_password=\n");
        // Deployed after startUme; the stream carries the UTF-8 bytes of the document above.
        XMLServiceRepository.deployActionsXMLFile("docs", new ByteArrayInputStream(ACTIONS.getBytes(StandardCharsets.UTF_8)));

        IActionFactory actions = InternalUMFactory.getActionFactory();
        // The context id derived from the component name is split into three parts, which become
        // the first three search arguments.
        String[] context = ActionFactory.splitContextID(XMLServiceRepository.createContextIDFromComponentName("docs"));
        IAction reader = null;
        String[] ids = actions.searchActions(context[0], context[1], context[2], 'N', null);
        // The search returns ids only, so each action is loaded and matched by name; if several
        // share the name, the last one found is kept.
        for (int i = 0; i < ids.length; i++) {
            IAction a = actions.getAction(ids[i]);
            if ("DocReader".equals(a.getName())) reader = a;
        }
        assertNotNull(reader);

        IUserMaint alice = UMFactory.getUserFactory().newUser("alice");
        alice.save();
        alice.commit();
        IUserMaint bob = UMFactory.getUserFactory().newUser("bob");
        bob.save();
        bob.commit();

        IRoleFactory roles = UMFactory.getRoleFactory();
        // The role is created and committed first so it has a unique id, then a mutable copy is
        // fetched to take the action.
        IRole role = roles.newRole("DocReaders");
        role.save();
        role.commit();
        IRole mutable = roles.getMutableRole(role.getUniqueID());
        // addAction must report true, meaning the action was added to the role.
        assertTrue(PermissionRoles.addAction(mutable, reader));
        mutable.save();
        mutable.commit();
        // Only the first user gets the role; the second stays without it as the negative case.
        roles.addUserToRole(alice.getUniqueID(), role.getUniqueID());

        ActionPermission read = new ActionPermission("docs.document", "read");
        assertTrue(UMFactory.getUserFactory().getUser(alice.getUniqueID()).hasPermission(read));
        // write is refused although the same permission name is granted, so DocReader's value read
        // covers read only.
        assertFalse(UMFactory.getUserFactory().getUser(alice.getUniqueID()).hasPermission(new ActionPermission("docs.document", "write")));
        assertFalse(UMFactory.getUserFactory().getUser(bob.getUniqueID()).hasPermission(read));
    }
}
