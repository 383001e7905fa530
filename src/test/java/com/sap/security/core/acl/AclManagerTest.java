package com.sap.security.core.acl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

import com.sap.security.api.IUser;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMFactory;
import com.sap.security.api.acl.IAcl;
import com.sap.security.core.acl.imp.AclManager;
import com.sap.security.core.persistence.UserStoreTest;

/**
 * J14: ACLs of an application through UMFactory.getAclManager, stored by the JDBC ACL store in
 * H2 (tables from the shipped DDL), users in the database data source.
 */
public class AclManagerTest {

    private static IUser user(String name) throws Exception {
        IUserMaint u = UMFactory.getUserFactory().newUser(name);
        u.setLastName(name);
        u.save();
        u.commit();
        return UMFactory.getUserFactory().getUser(u.getUniqueID());
    }

    @Test
    public void grantCheckAndRemove() throws Exception {
        String url = "jdbc:h2:mem:umeacl;DB_CLOSE_DELAY=-1";
        try (Connection con = DriverManager.getConnection(url, "sa", "");
             InputStream in = AclManager.class.getResourceAsStream("wcm/jdbc/ume_acl.sql")) {
            Statement st = con.createStatement();
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").split(";")) {
                if (sql.trim().length() > 0) st.execute(sql);
            }
        }
        UserStoreTest.startUme(UserStoreTest.dataSource("ACLDB", "com.sap.security.core.persistence.datasource.imp.DataBasePersistence", ""),
            "ume.db.connection_pool_type=internal\nume.db.jdbc_driver=org.h2.Driver\nume.db.jdbc_url=" + url
            + "\nume.db.jdbc_user=sa\nume.db.jdbc_password=\n");
        IUser owner = user("aclowner");
        IUser reader = user("aclreader");
        IUser other = user("aclother");

        AclManager acls = (AclManager) UMFactory.getAclManager("docs");
        assertTrue(acls.addPermission("read", null));
        IAcl acl = acls.createAcl(owner, "/docs/a");
        assertNotNull(acl);
        assertTrue(acl.isOwner(owner));
        assertNotNull(acl.createAclEntry(owner, reader, "read", false));

        // read back from the store
        IAcl stored = UMFactory.getAclManager("docs").getAcl("/docs/a");
        assertEquals(2, stored.getAclEntries().size());
        assertTrue(acls.isAllowed("/docs/a", reader, "read"));
        assertFalse(acls.isAllowed("/docs/a", other, "read"));
        assertFalse(acls.isAllowed("/docs/a", reader, "owner"));

        assertTrue(acls.removeAcl(owner, "/docs/a"));
        assertNull(acls.getAcl("/docs/a"));
    }
}
