package com.sap.security.um.r3;

import static org.junit.Assert.*;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.mw.jco.AbapSystem;
import com.sap.mw.jco.JCO;
import com.sap.mw.jco.UserModules;
import com.sap.security.Security;
import com.sap.security.roles.RoleService;
import com.sap.security.usermanagement.AuthenticationFailedException;
import com.sap.security.usermanagement.ISearchResult;
import com.sap.security.usermanagement.IUser;
import com.sap.security.usermanagement.IUserAccount;
import com.sap.security.usermanagement.IUserMaint;
import com.sap.security.usermanagement.NoSuchUserException;
import com.sap.security.usermanagement.UserAlreadyExistsException;
import com.sap.security.usermanagement.UserSearchFilter;
import com.sap.security.um.wizard.WizardController;
import com.sap.security.um.wizard.WizardModel;
import com.sap.security.util.SAPBasis;

/** J23: the wizard starts SAPBasis and Security.init, which registers the ABAP user factory (over the stand-in ABAP system); users and roles through it. */
public class R3UserFactoryTest {

    /**
     * Kept so that done can unregister the system and the role test can add a user directly to it.
     */
    private static AbapSystem abap;

    /** The installer wizard's settings of the system ABC: host abaphost/00, client 100, service user RFCUSER. */
    private static WizardModel wizardModel() throws Exception {
        WizardModel model = new WizardModel("server0");
        model.setUseLoadBalancing(false);
        model.setAsHost("abaphost");
        model.setSysNr("00");
        model.setClient("100");
        // The service user name and password set below match the RFCUSER account that init creates
        // in client 100.
        model.setUseDefaultServiceUser(false);
        model.setServiceUserName("RFCUSER");
        model.setServiceUserPass("SECRET".toCharArray());
        return model;
    }

    @BeforeClass
    public static void init() throws Exception {
        abap = new AbapSystem("ABC", "abaphost");
        abap.register("abaphost", "00");
        abap.addUser("100", "RFCUSER", "SECRET");
        UserModules modules = UserModules.install(abap);
        modules.defineRole("Z_EMPLOYEE", "Employee");
        modules.defineRole("Z_BUYER", "Buyer");
        // Z_ALL is defined after its parts and names Z_EMPLOYEE and Z_BUYER. The role test expects
        // a user holding only Z_ALL to report all three.
        modules.defineRole("Z_ALL", "Composite", "Z_EMPLOYEE", "Z_BUYER");
        // the installer wizard's settings start SAPBasis and Security (no factory named: the ABAP one is the default)
        WizardController.startSapSecurity(wizardModel());
    }

    @AfterClass
    public static void done() {
        // Security is stopped first because it still holds connections to the system that is
        // unregistered next.
        WizardController.stopSapSecurity();
        abap.unregister();
    }

    @Test
    public void wizardStartedTheAbapUserFactory() {
        assertTrue(Security.getUserFactory() instanceof R3UserFactory);
        // The expected string joins the SID, host, client and service user from init and
        // wizardModel, followed by three zeros.
        assertEquals("ABC,abaphost,100,RFCUSER,0,0,0", WizardController.getActiveSapSystem());
    }

    @Test
    public void createReadAuthenticateAndChangePassword() throws Exception {
        // The user is created as jdoe but later found as JDOE and as jdoe, and its logon uid reads
        // JDOE. So IDs are matched regardless of case.
        IUserMaint u = Security.getUserFactory().newUser("jdoe");
        u.setFirstName("John");
        u.setLastName("Doe");
        u.setEmail("jdoe@example.com");
        // A password set when the user is created must be changed at first logon, as the
        // isPasswordChangeRequired check below expects.
        u.getUserAccount().setPassword("INIT1234");
        u.commit();

        IUser read = Security.getUserFactory().getUser("JDOE");
        assertEquals("John", read.getFirstName());
        assertEquals("Doe", read.getLastName());
        assertEquals("jdoe@example.com", read.getEmail());
        assertEquals("John", Security.getUserFactory().getUsers(new String[] { "jdoe" })[0].getFirstName());
        assertTrue(read.getUserAccount().isPasswordChangeRequired());
        try {
            // Creating a user that already exists fails at newUser even when the case differs,
            // before any commit.
            Security.getUserFactory().newUser("JDOE");
            fail("user exists already");
        } catch (UserAlreadyExistsException expected) {
        }

        // The account factory takes a raw Map keyed by the SAP user and password credential names.
        Map credentials = new HashMap();
        credentials.put("com.sap.security.SAPUser", "jdoe");
        credentials.put("com.sap.security.SAPPassword", "INIT1234");
        IUserAccount account = Security.getUserAccountFactory().getAuthenticatedUserAccount(credentials);
        assertEquals("JDOE", account.getLogonUid());

        // A change that gives the old password clears the change-required flag. It takes effect
        // only after commit, and the flag is then read back from a fresh getUser.
        account.setPassword("INIT1234", "PROD5678");
        account.commit();
        assertFalse(Security.getUserFactory().getUser("JDOE").getUserAccount().isPasswordChangeRequired());
        assertTrue(account.checkPassword("PROD5678"));
        assertFalse(account.checkPassword("INIT1234"));

        // The same credentials map is reused with only the password replaced, so the wrong
        // password alone causes the failure.
        credentials.put("com.sap.security.SAPPassword", "WRONG999");
        try {
            Security.getUserAccountFactory().getAuthenticatedUserAccount(credentials);
            fail("wrong password accepted");
        } catch (AuthenticationFailedException expected) {
        }

        Security.getUserFactory().deleteUser("jdoe");
        try {
            Security.getUserFactory().getUser("JDOE");
            fail("deleted user found");
        } catch (NoSuchUserException expected) {
        }
    }

    /** A rolled-back change leaves the user as loaded and is not committed later. */
    @Test
    public void rollbackDropsChanges() throws Exception {
        IUserMaint u = Security.getUserFactory().newUser("rback");
        u.setFirstName("Rita");
        u.commit();
        assertEquals("Rita", u.getFirstName());
        // prepare() returns an editable user. rollback restores the loaded first name, and the
        // later commit of only the last name must not carry the discarded first name along.
        IUserMaint m = Security.getUserFactory().getUser("RBACK").prepare();
        m.setFirstName("Other");
        m.rollback();
        assertEquals("Rita", m.getFirstName());
        m.prepare();
        m.setLastName("Back");
        m.commit();
        assertEquals("Rita", Security.getUserFactory().getUser("RBACK").getFirstName());
        Security.getUserFactory().deleteUser("rback");
    }

    /** The user search (BAPI_HELPVALUES_GET, search help USER_ADDR): by last name pattern, by first name, nothing found. */
    @Test
    public void searchUsersByName() throws Exception {
        // Two of the three last names begin with "Sm" and one does not, so the wildcard search has
        // both a match and a non-match.
        for (String[] u : new String[][] { { "msmith", "Mary", "Smith" }, { "psmythe", "Paul", "Smythe" }, { "jjones", "Jane", "Jones" } }) {
            IUserMaint m = Security.getUserFactory().newUser(u[0]);
            m.setFirstName(u[1]);
            m.setLastName(u[2]);
            m.commit();
        }
        UserSearchFilter filter = new UserSearchFilter();
        // The lower-case pattern with a trailing wildcard still matches Smith and Smythe, so names
        // are compared regardless of case.
        filter.setLastName("sm*");
        assertEquals(Arrays.asList("MSMITH", "PSMYTHE"), found(Security.getUserFactory().searchUsers(filter)));
        // The filter keeps its last-name pattern, so adding a first name narrows the result: both
        // must match, leaving only Paul Smythe.
        filter.setFirstName("paul");
        assertEquals(Arrays.asList("PSMYTHE"), found(Security.getUserFactory().searchUsers(filter)));
        filter = new UserSearchFilter();
        filter.setLastName("Miller");
        // A search with no hits gives an empty result rather than an exception.
        assertEquals(0, Security.getUserFactory().searchUsers(filter).size());
    }

    private static List<String> found(ISearchResult result) {
        List<String> names = new ArrayList<String>();
        while (result.hasNext()) {
            names.add(((IUser) result.next()).getUniqueID());
        }
        // The IDs are sorted so that the assertions do not depend on the order the search returns
        // them in.
        Collections.sort(names);
        return names;
    }

    /** Ticket creation on: an RFC logon returns a logon ticket that logs on again; a ticket of another system is refused; the wizard detects both. */
    @Test
    public void rfcLogonTickets() throws Exception {
        // Only host, system number and client are set; the user and password are passed on each
        // check call.
        Properties p = new Properties();
        p.setProperty("jco.client.ashost", "abaphost");
        p.setProperty("jco.client.sysnr", "00");
        p.setProperty("jco.client.client", "100");
        RfcOpenLoginCheck check = new RfcOpenLoginCheck(p, true);
        LoginResult logon = check.checkUserPassword("RFCUSER", "SECRET", null);
        assertEquals("RFCUSER", check.checkTicket(logon.getTicket()).getUserName());
        // the same over SUSR_CHECK_LOGON_DATA
        Properties rfc = (Properties) p.clone();
        rfc.setProperty("jco.client.user", "RFCUSER");
        rfc.setProperty("jco.client.passwd", "SECRET");
        JCO.Client client = JCO.createClient(rfc);
        // Unlike RfcOpenLoginCheck, this check runs over an already logged-on client and its
        // repository.
        ServiceUserLoginCheck service = new ServiceUserLoginCheck(client, JCO.createRepository("check", client), true);
        assertEquals("RFCUSER", service.checkTicket(service.checkUserPassword("RFCUSER", "SECRET", null).getTicket()).getUserName());

        // A second system XYZ with the same user and password, so only the issuing system of the
        // ticket differs.
        AbapSystem other = new AbapSystem("XYZ", "otherhost");
        other.register("otherhost", "00");
        other.addUser("100", "RFCUSER", "SECRET");
        try {
            p.setProperty("jco.client.ashost", "otherhost");
            String foreign = new RfcOpenLoginCheck(p, true).checkUserPassword("RFCUSER", "SECRET", null).getTicket();
            check.checkTicket(foreign);
            fail("ticket of an issuer the system does not trust accepted");
        } catch (AuthenticationFailedException expected) {
        } finally {
            // XYZ is unregistered even when the assertion fails, so it does not stay registered
            // for the other tests.
            other.unregister();
        }

        WizardModel model = wizardModel();
        WizardController.doAutoDetectTicket(model);
        assertTrue(model.getCreateTicket());
        assertTrue(model.getAcceptTicket());
    }

    @Test
    public void roleServiceReadsAssignmentsAndComposites() throws Exception {
        abap.addUser("100", "BUYER1", "PASS1234", "Z_ALL");
        RoleService roles = new RoleService(SAPBasis.getSAPBasis());
        Principal buyer = new Principal() {
            public String getName() {
                return "buyer1";
            }
        };
        // The assigned names include the composite and both of its parts in sorted order.
        assertEquals(Arrays.asList("Z_ALL", "Z_BUYER", "Z_EMPLOYEE"), Arrays.asList(roles.getAssignedRoleNames(buyer)));
        // After z_buyer alone is marked relevant, getRoles with true yields only Z_BUYER, while
        // false still yields all three defined roles.
        roles.setRelevant(new String[] { "z_buyer" }, true);
        assertEquals(1, roles.getRoles(null, true).length);
        assertEquals("Z_BUYER", roles.getRoles(null, true)[0].getName());
        assertEquals(3, roles.getRoles(null, false).length);
    }
}
