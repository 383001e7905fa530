/*
 * Runs the shared user-and-group lifecycle against a writable LDAP data source backed by an
 * in-memory directory server, then checks behaviour that is specific to the directory. It checks
 * that deleted users leave the directory and that a refused directory write leaves no group
 * behind. It also checks that password checks go through the directory, and that failed-logon
 * locking still applies to directory users. The data-source XML is built in place and handed to
 * UserStoreTest.startUme, and the UserStoreTest and LogonTest helpers carry out the lifecycle and
 * the logons. The directory starts first because its listen port goes into the XML, and it is shut
 * down in a finally block.
 */
package com.sap.security.core.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;

import org.junit.Test;

import com.sap.security.api.IGroup;
import com.sap.security.api.IGroupSearchFilter;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.core.logon.LogonTest;
import com.sap.security.core.logon.imp.AbstractSecurityPolicy;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.SearchScope;

/**
 * J11 over LDAP: users and groups created, read, changed, searched and deleted through UMFactory
 * with the LDAP data source on an in-memory directory server (names, mail and membership in the
 * directory, the other attributes and principal types in the text file data source).
 */
public class LdapUserStoreTest {

    /**
     * Id of the LDAP source; the same string is written into the XML and passed to
     * UserStoreTest.userAndGroupLifecycle, so both always name the same source.
     */
    private static final String DS_LDAP = "CORP_LDAP";

    /**
     * Builds one attributeMapping entry from a logical to a directory attribute name; the
     * arguments are inserted unescaped, so they must not contain quotes or angle brackets. The
     * physical name "*null*" is used below for attributes that have no directory attribute of
     * their own.
     */
    private static String attr(String name, String physical) {
        return "<attribute name=\"" + name + "\"><physicalAttribute name=\"" + physical + "\"/></attribute>";
    }

    /**
     * Exact-name group filter, used after the refused commit to show that no group of that name
     * was stored.
     */
    private static IGroupSearchFilter groupNamed(String name) throws Exception {
        IGroupSearchFilter filter = UMFactory.getGroupFactory().getGroupSearchFilter();
        filter.setUniqueName(name, ISearchAttribute.EQUALS_OPERATOR, false);
        return filter;
    }

    @Test
    public void usersAndGroupsInLdap() throws Exception {
        // The suffix must contain both base paths configured below, for people and for groups.
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=org");
        // These bind credentials must match ume.ldap.access.user and ume.ldap.access.password in
        // the private section, or the data source cannot bind.
        cfg.addAdditionalBindCredentials("cn=admin", "secret");
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(cfg);
        // Listening must start before the XML is built, since getListenPort supplies the port the
        // data source connects to.
        ldap.startListening();
        try {
            // The suffix and both organizational units must exist before the user management
            // writes, because new entries go under them; deleting the groups unit later is what
            // makes the group write fail.
            ldap.add("dn: dc=example,dc=org", "objectClass: domain", "dc: example");
            ldap.add("dn: ou=people,dc=example,dc=org", "objectClass: organizationalUnit", "ou: people");
            ldap.add("dn: ou=groups,dc=example,dc=org", "objectClass: organizationalUnit", "ou: groups");
            String um = "com.sap.security.core.usermanagement";
            // The two primary sources split the principals: the text-file source is home for every
            // type except user, account and group, and the LDAP source is home for those three but
            // responsible only for the attributes listed. Both the account logon name and the user
            // unique name map to cn, so a user and its account share one inetOrgPerson entry.
            // Group membership maps to uniquemember, with a flat group hierarchy. The text-file
            // root is a new temporary directory, so each run starts empty.
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dataSources>\n"
                // users and groups in LDAP (name, mail and membership), all else in text files
                + "<dataSource id=\"PRIVATE_DATASOURCE\" className=\"com.sap.security.core.persistence.datasource.imp.TextFilePersistence\" isReadonly=\"false\" isPrimary=\"true\">"
                + "<homeFor><principals><principal type=\"*\"/></principals></homeFor>"
                + "<notHomeFor><principals><principal type=\"user\"/><principal type=\"account\"/><principal type=\"group\"/></principals></notHomeFor>"
                + "<responsibleFor><principals><principal type=\"*\"/></principals></responsibleFor>"
                + "<privateSection><ume.textfile.root_path>" + Files.createTempDirectory("ume-tf") + "</ume.textfile.root_path></privateSection>"
                + "</dataSource>"
                + "<dataSource id=\"" + DS_LDAP + "\" className=\"com.sap.security.core.persistence.datasource.imp.LDAPPersistence\" isReadonly=\"false\" isPrimary=\"true\">"
                + "<homeFor><principals><principal type=\"user\"/><principal type=\"account\"/><principal type=\"group\"/></principals></homeFor>"
                + "<responsibleFor><principals>"
                + "<principal type=\"account\"><nameSpaces><nameSpace name=\"" + um + "\"><attributes>"
                + "<attribute name=\"j_user\"/><attribute name=\"j_password\"/><attribute name=\"userid\"/></attributes></nameSpace></nameSpaces></principal>"
                + "<principal type=\"user\"><nameSpaces><nameSpace name=\"" + um + "\"><attributes>"
                + "<attribute name=\"uniquename\"/><attribute name=\"firstname\"/><attribute name=\"lastname\"/><attribute name=\"email\"/>"
                + "</attributes></nameSpace>"
                + "<nameSpace name=\"" + um + ".relation\"><attributes><attribute name=\"PRINCIPAL_RELATION_PARENT_ATTRIBUTE\"/></attributes></nameSpace>"
                + "</nameSpaces></principal>"
                + "<principal type=\"group\"><nameSpaces><nameSpace name=\"" + um + "\"><attributes>"
                + "<attribute name=\"uniquename\"/><attribute name=\"description\"/></attributes></nameSpace>"
                + "<nameSpace name=\"" + um + ".relation\"><attributes><attribute name=\"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE\"/></attributes></nameSpace>"
                + "</nameSpaces></principal>"
                + "</principals></responsibleFor>"
                + "<attributeMapping><principals>"
                + "<principal type=\"account\"><nameSpaces><nameSpace name=\"" + um + "\"><attributes>"
                + attr("j_user", "cn") + attr("j_password", "userpassword") + attr("userid", "*null*") + "</attributes></nameSpace></nameSpaces></principal>"
                + "<principal type=\"user\"><nameSpaces><nameSpace name=\"" + um + "\"><attributes>"
                + attr("uniquename", "cn") + attr("firstname", "givenname") + attr("lastname", "sn") + attr("email", "mail")
                + "</attributes></nameSpace>"
                // parents are found by searching the groups' member attribute
                + "<nameSpace name=\"" + um + ".relation\"><attributes>" + attr("PRINCIPAL_RELATION_PARENT_ATTRIBUTE", "*null*")
                + "</attributes></nameSpace></nameSpaces></principal>"
                + "<principal type=\"group\"><nameSpaces><nameSpace name=\"" + um + "\"><attributes>"
                + attr("uniquename", "cn") + attr("description", "description") + "</attributes></nameSpace>"
                + "<nameSpace name=\"" + um + ".relation\"><attributes>" + attr("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", "uniquemember")
                + "</attributes></nameSpace></nameSpaces></principal>"
                + "</principals></attributeMapping>"
                + "<privateSection>"
                + "<ume.ldap.access.server_name>localhost</ume.ldap.access.server_name>"
                + "<ume.ldap.access.server_port>" + ldap.getListenPort() + "</ume.ldap.access.server_port>"
                + "<ume.ldap.access.server_type>OpenLDAP</ume.ldap.access.server_type>"
                + "<ume.ldap.access.user>cn=admin</ume.ldap.access.user>"
                + "<ume.ldap.access.password>secret</ume.ldap.access.password>"
                + "<ume.ldap.access.base_path.user>ou=people,dc=example,dc=org</ume.ldap.access.base_path.user>"
                + "<ume.ldap.access.objectclass.user>inetOrgPerson</ume.ldap.access.objectclass.user>"
                + "<ume.ldap.access.naming_attribute.user>cn</ume.ldap.access.naming_attribute.user>"
                + "<ume.ldap.access.objectclass.uacc>inetOrgPerson</ume.ldap.access.objectclass.uacc>"
                + "<ume.ldap.access.naming_attribute.uacc>cn</ume.ldap.access.naming_attribute.uacc>"
                + "<ume.ldap.access.base_path.grup>ou=groups,dc=example,dc=org</ume.ldap.access.base_path.grup>"
                + "<ume.ldap.access.objectclass.grup>groupOfUniqueNames</ume.ldap.access.objectclass.grup>"
                + "<ume.ldap.access.naming_attribute.grup>cn</ume.ldap.access.naming_attribute.grup>"
                + "<ume.ldap.access.flat_group_hierachy>true</ume.ldap.access.flat_group_hierachy>"
                + "</privateSection></dataSource>\n</dataSources>\n";
            // Must run after the directory has its base entries and before any factory call below;
            // no extra properties are passed.
            UserStoreTest.startUme(xml, "");
            // The following search goes to the directory itself, so it proves the entry was
            // removed on the server and not only hidden by the user management.
            UserStoreTest.userAndGroupLifecycle(DS_LDAP, "ldapann");
            // the user lived in the directory and is gone from it
            assertEquals(0, ldap.search("ou=people,dc=example,dc=org", SearchScope.SUB, "(cn=ldapann)").getEntryCount());

            // the password of a directory user is checked by the directory (bind)
            ldap.add("dn: cn=ldapbob,ou=people,dc=example,dc=org", "objectClass: inetOrgPerson", "cn: ldapbob", "sn: Bell",
                "userPassword: Secret12");
            // Found by logon id because the account name maps to cn under the people base path;
            // this account object is used again after the failed group commit, so it must stay
            // usable across it.
            IUserAccount bob = UMFactory.getUserAccountFactory().getUserAccountByLogonId("ldapbob");
            // a write the directory refuses (no parent entry) is refused and leaves no principal
            ldap.delete("ou=groups,dc=example,dc=org");
            // With the groups unit deleted, the configured group base path has no parent entry, so
            // the directory refuses the add.
            IGroup orphan = UMFactory.getGroupFactory().newGroup("orphans");
            // save does not throw here; the refusal only surfaces on commit, which must throw
            // UMException.
            orphan.save();
            try {
                orphan.commit();
                fail("a group under a deleted parent was committed");
            } catch (UMException expected) {
            }
            // The failed commit must leave no group of that name that a search can find.
            assertFalse(UMFactory.getGroupFactory().searchGroups(groupNamed("orphans")).hasNext());
            // The check goes against the userPassword stored in the entry added above; the wrong
            // password must fail, so the check does not accept just any value.
            assertTrue(bob.checkPassword("Secret12"));
            assertFalse(bob.checkPassword("Wrong123"));
            // a password set through the user management is the directory's: the bind takes it
            LogonTest.createUser("ldapcarl", "Newpass12");
            assertTrue(UMFactory.getUserAccountFactory().getUserAccountByLogonId("ldapcarl").checkPassword("Newpass12"));
            // failed logons lock the password of a directory user too: the right one is then refused
            assertTrue(LogonTest.logsOnBasic("ldapcarl", "Newpass12"));
            // Exactly as many wrong attempts as the policy allows before locking; the cast
            // requires the factory's policy to be an AbstractSecurityPolicy, and reading the limit
            // keeps the loop in step with the configured value.
            for (int i = 0; i < ((AbstractSecurityPolicy) UMFactory.getSecurityPolicy()).getLockAfterInvalidAttempts(); i++) {
                assertFalse(LogonTest.logsOnBasic("ldapcarl", "Wrong123"));
            }
            // The lock must hold even though this password was accepted a few steps earlier.
            assertFalse("a locked password logged on", LogonTest.logsOnBasic("ldapcarl", "Newpass12"));
        } finally {
            // true also closes open client connections, so the data source's connections end with
            // the server.
            ldap.shutDown(true);
        }
    }
}
