package com.sap.security.core.acl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import com.sap.security.api.IUser;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMFactory;
import com.sap.security.api.acl.IAcl;
import com.sap.security.api.acl.IAclEntry;
import com.sap.security.core.UmeStartTest;
import com.sap.security.core.acl.imp.AclManager;

/**
 * J14: ACLs of an application through UMFactory.getAclManager on the shipped configuration,
 * stored by the JDBC ACL store in the user management's database (H2, tables from the shipped
 * DDL), users in the text files.
 */
public class AclManagerTest {

    /**
     * The user is read back by unique ID, so the returned object is the stored one, not the one
     * that saved it.
     */
    private static IUser user(String name) throws Exception {
        IUserMaint u = UMFactory.getUserFactory().newUser(name);
        u.setLastName(name);
        u.save();
        u.commit();
        return UMFactory.getUserFactory().getUser(u.getUniqueID());
    }

    @Test
    public void grantCheckAndRemove() throws Exception {
        // the shipped configuration: its database gets the ACL tables of the shipped DDL on start
        UmeStartTest.startShipped();
        // User names differ between tests because users stay in the store for the rest of the JVM.
        IUser owner = user("aclowner");
        IUser reader = user("aclreader");
        IUser other = user("aclother");

        // Cast to AclManager for addPermission, which the tests call on it.
        AclManager acls = (AclManager) UMFactory.getAclManager("docs");
        assertTrue(acls.addPermission("read", null));
        IAcl acl = acls.createAcl(owner, "/docs/a");
        assertNotNull(acl);
        assertTrue(acl.isOwner(owner));
        assertNotNull(acl.createAclEntry(owner, reader, "read", false));

        // read back from the store
        IAcl stored = UMFactory.getAclManager("docs").getAcl("/docs/a");
        // Two entries: the owner's, given by createAcl, and the read entry for reader.
        assertEquals(2, stored.getAclEntries().size());
        assertTrue(acls.isAllowed("/docs/a", reader, "read"));
        assertFalse(acls.isAllowed("/docs/a", other, "read"));
        // Holding read does not make reader an owner.
        assertFalse(acls.isAllowed("/docs/a", reader, "owner"));

        assertTrue(acls.removeAcl(owner, "/docs/a"));
        assertNull(acls.getAcl("/docs/a"));
    }

    /** The owner of one ACL cannot remove an entry of another ACL through his own. */
    @Test
    public void entryOfAnotherAclIsNotRemoved() throws Exception {
        UmeStartTest.startShipped();
        IUser ownerA = user("aclownera");
        IUser ownerB = user("aclownerb");
        IUser reader = user("aclreaderb");
        AclManager acls = (AclManager) UMFactory.getAclManager("docs");
        // The result is not checked here: the other test may already have added read in the same
        // JVM.
        acls.addPermission("read", null);
        IAcl a = acls.createAcl(ownerA, "/docs/own");
        IAclEntry entryOfB = acls.createAcl(ownerB, "/docs/other").createAclEntry(ownerB, reader, "read", false);
        // ownerA owns a, but entryOfB belongs to the ACL of /docs/other, so a refuses to remove
        // it.
        assertFalse("an entry of another ACL was removed", a.removeAclEntry(ownerA, entryOfB));
    }
}
