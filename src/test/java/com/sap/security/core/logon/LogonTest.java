/*
 * Tests user-management logon: users are created with a password policy in force, then logged on
 * through the logon authenticator, through JAAS stacks installed in the process-wide
 * Configuration, and through the server's jaas.config file. start() boots the shipped
 * configuration once and installs the stacks, and each test creates its own users with distinct
 * logon IDs so the tests do not depend on each other's data. Servlet requests and responses are
 * dynamic proxies that answer only the few methods the logon path calls. Certificates are
 * self-signed and made fresh for each use.
 */
package com.sap.security.core.logon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.URIParameter;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.InvalidPasswordException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.logon.ILogonAuthentication;
import com.sap.security.core.UmeStartTest;
import com.sap.security.core.logon.imp.AbstractSecurityPolicy;
import com.sap.security.core.logon.imp.SAPJ2EECallbackHandler;
import com.sap.security.core.logon.imp.UserDefinedSecurityPolicy;
import com.sap.security.core.securitypolicy.assertions.jaas.ClientCertCallbackHandler;
import com.sap.security.core.srvUser.imp.ServiceUserFactory;

/**
 * J12: a user logs on with user name and password through the logon authenticator of the
 * shipped configuration (SAPJ2EEAuthenticator, default authentication scheme = JAAS entry
 * "basic"), is refused with a wrong password, and is locked after the number of failed logons
 * the security policy allows; locked and expired accounts are refused; a certificate logs its
 * user on through the server's client_cert stack.
 */
public class LogonTest {

    @BeforeClass
    public static void start() throws Exception {
        // The guest settings are what logsOnGuest relies on; the user "Guest" named here is only
        // created in that test.
        UmeStartTest.startShipped("ume.login.anonymous_user_mode=1", "ume.login.guest_user.uniqueids=Guest");
        installBasicStack();
    }

    /**
     * The login module stack "basic" (as in the server's jaas.config): the password login module;
     * and "remote": the user the web server authenticated (RemoteUserLoginModule).
     */
    public static void installBasicStack() {
        // Configuration.getConfiguration throws SecurityException when no default configuration
        // can be loaded; that case is treated as having none.
        Configuration current;
        try {
            current = Configuration.getConfiguration();
        } catch (SecurityException none) {
            current = null;
        }
        // A final copy is needed so the anonymous Configuration below can delegate to it.
        final Configuration previous = current;
        // Replaces the JVM-wide configuration, so every LoginContext created without an explicit
        // Configuration, including the authenticator's, sees these entries.
        Configuration.setConfiguration(new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                if ("basic".equals(name)) {
                    return new AppConfigurationEntry[] {new AppConfigurationEntry(
                        "com.sap.engine.services.security.server.jaas.BasicPasswordLoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap<String, Object>())};
                }
                // "guest" holds the anonymous login module, the stack that logsOnGuest and
                // refusedLogon use.
                if ("guest".equals(name)) {
                    return new AppConfigurationEntry[] {new AppConfigurationEntry(
                        "com.sap.security.core.logon.imp.AnonymousLoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap<String, Object>())};
                }
                if ("remote".equals(name)) {
                    return new AppConfigurationEntry[] {new AppConfigurationEntry(
                        "com.sap.security.core.logon.imp.RemoteUserLoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap<String, Object>())};
                }
                // Any other name goes to the configuration that was installed before, or to none;
                // since logsOnBasic calls this again, each call wraps the previous wrapper.
                return previous == null ? null : previous.getAppConfigurationEntry(name);
            }
        });
    }

    /**
     * A user with an account and password (after the policy refused a too short one), committed
     * together (an account without a user is refused on its own).
     */
    public static IUser createUser(String logonId, String password) throws Exception {
        IUserMaint user = UMFactory.getUserFactory().newUser(logonId);
        user.setLastName(logonId);
        IUserAccount account = UMFactory.getUserAccountFactory().newUserAccount(logonId);
        try {
            // The password must be rejected before the valid one is set, which also proves that a
            // policy with a minimum length is active.
            account.setPassword("abc");
            fail("a password shorter than the policy's minimum length was accepted");
        } catch (InvalidPasswordException expected) {
        }
        account.setPassword(password);
        try {
            // The account alone must fail to commit; only commitUser at the next step stores user
            // and account together.
            account.commit();
            fail("an account without a user was committed");
        } catch (UMException expected) {
        }
        UMFactory.getUserFactory().commitUser(user, account);
        // Proves the stored account points back to the new user's unique ID.
        assertEquals(user.getUniqueID(), UMFactory.getUserAccountFactory().getUserAccountByLogonId(logonId).getAssignedUserID());
        return user;
    }

    /** A form post with j_user and j_password. */
    private static HttpServletRequest logonRequest(String user, String password) {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("j_user", user);
        params.put("j_password", password);
        // Only the listed methods give values; each other method answers FALSE if it returns
        // boolean and null otherwise, so a method with another primitive return type needs its own
        // case, because a null result for it makes the proxy call throw.
        return (HttpServletRequest) Proxy.newProxyInstance(LogonTest.class.getClassLoader(),
            new Class[] {HttpServletRequest.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getParameter": return params.get(args[0]);
                    case "getParameterValues": return params.containsKey(args[0]) ? new String[] {params.get(args[0])} : null;
                    case "getMethod": return "POST";
                    case "getRemoteAddr": return "127.0.0.1";
                    // The user name also serves as the remote user, which RemoteUserLoginModule
                    // takes as already authenticated.
                    case "getRemoteUser": return user;
                    case "getContentLength": return 0;
                    default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }
            });
    }

    private static HttpServletResponse response() {
        // Every method is a no-op, so the logon path cannot depend on anything written to the
        // response.
        return (HttpServletResponse) Proxy.newProxyInstance(LogonTest.class.getClassLoader(),
            new Class[] {HttpServletResponse.class},
            (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
    }

    /** Logs on through the login stack "basic" (the password login module of the server). */
    public static boolean logsOnBasic(String user, String password) {
        // Being public and static, this may run without start(), so the "basic" entry is installed
        // first.
        installBasicStack();
        try {
            // The "basic" entry comes from the global configuration; any LoginException, a refusal
            // included, counts as not logged on.
            new LoginContext("basic", new SAPJ2EECallbackHandler(logonRequest(user, password), response())).login();
            return true;
        } catch (LoginException e) {
            return false;
        }
    }

    private static boolean logsOn(String user, String password) {
        ILogonAuthentication authenticator = UMFactory.getLogonAuthenticator();
        try {
            Subject subject = authenticator.logon(logonRequest(user, password), response(), null);
            // Success means the subject carries exactly one IUser principal.
            return subject.getPrincipals(IUser.class).size() == 1;
        } catch (LoginException e) {
            return false;
        }
    }

    @Test
    public void logsOnWithPasswordAndLocksAfterFailures() throws Exception {
        IUser user = createUser("logon1", "Secret12");

        ILogonAuthentication authenticator = UMFactory.getLogonAuthenticator();
        Subject subject = authenticator.logon(logonRequest("logon1", "Secret12"), response(), null);
        IUser loggedOn = subject.getPrincipals(IUser.class).iterator().next();
        assertEquals(user.getUniqueID(), loggedOn.getUniqueID());
        // The scheme used is recorded on the user as a transient attribute.
        assertEquals("default", loggedOn.getTransientAttribute("com.sap.security.core.usermanagement", "j_authscheme"));
        assertTrue(authenticator.isAuthSchemeSufficient(loggedOn, "default"));

        assertTrue(!logsOn("logon1", "Wrong123"));
        // An unknown logon ID is refused, and it adds no failure to logon1.
        assertTrue(!logsOn("nobody", "Secret12"));

        // the wrong password above was the first failure; the policy locks at its limit
        int limit = ((AbstractSecurityPolicy) UMFactory.getSecurityPolicy()).getLockAfterInvalidAttempts();
        // The wrong password above already counted once, so limit - 1 more failures reach the
        // limit: with a limit of 5 this loop runs 4 times, for 1 + 4 = 5 failures.
        for (int i = 1; i < limit; i++) {
            assertTrue(!logsOn("logon1", "Wrong123"));
        }
        assertTrue(UMFactory.getUserAccountFactory().getUserAccountByLogonId("logon1").isPasswordLocked());
        // The right password is refused once the password is locked.
        assertTrue("a locked password must not log on", !logsOn("logon1", "Secret12"));
    }

    /**
     * A locked account (also through the engine's password login module) and one outside its
     * validity do not log on with the right password.
     */
    @Test
    public void refusesLockedAndExpiredAccounts() throws Exception {
        createUser("locked1", "Secret12");
        createUser("expired1", "Secret12");
        createUser("future1", "Secret12");
        // Before the lock the account logs on, so the refusal below is caused by the lock alone.
        assertTrue(logsOn("locked1", "Secret12"));
        IUserAccount locked = UMFactory.getUserAccountFactory().getMutableUserAccount(
            UMFactory.getUserAccountFactory().getUserAccountByLogonId("locked1").getUniqueID());
        locked.setLocked(true, 2);
        // Changes are saved and then committed, the same order used for every mutable account in
        // this class.
        locked.save();
        locked.commit();
        IUserAccount expired = UMFactory.getUserAccountFactory().getMutableUserAccount(
            UMFactory.getUserAccountFactory().getUserAccountByLogonId("expired1").getUniqueID());
        // Valid-to one hour (3600000 ms) in the past makes the account expired.
        expired.setValidToDate(new Date(System.currentTimeMillis() - 3600000L));
        expired.save();
        expired.commit();
        IUserAccount future = UMFactory.getUserAccountFactory().getMutableUserAccount(
            UMFactory.getUserAccountFactory().getUserAccountByLogonId("future1").getUniqueID());
        // Valid-from one hour ahead makes the account not yet valid.
        future.setValidFromDate(new Date(System.currentTimeMillis() + 3600000L));
        future.save();
        future.commit();
        assertTrue("a locked account logged on", !logsOn("locked1", "Secret12"));
        // The engine's password module must honour the lock too, not only the authenticator.
        assertTrue("a locked account logged on through the engine's password module", !logsOnBasic("locked1", "Secret12"));
        assertTrue("an expired account logged on", !logsOn("expired1", "Secret12"));
        assertTrue("an account not yet valid logged on", !logsOn("future1", "Secret12"));
    }

    /**
     * A service user of the shipped configuration is created with its account in the database
     * data source (the only kind that takes service users) and found as service user; a user of
     * the text files is none.
     */
    @Test
    public void createsServiceUserInDatabase() throws Exception {
        ServiceUserFactory services = (ServiceUserFactory) UMFactory.getServiceUserFactory();
        services.createServiceUser("service1");
        IUser service = services.getServiceUser("service1");
        // The prefix of the unique ID shows that the user was stored in the database data source.
        assertTrue(service.getUniqueID(), service.getUniqueID().startsWith("USER.UME_ROLE_PERSISTENCE."));
        assertTrue(services.isServiceUser(service.getUniqueID()));
        // The logon ID of the service user's account equals the name it was created with.
        assertEquals("service1", UMFactory.getUserFactory().getUserByUniqueName("service1").getUserAccounts()[0].getLogonUid());
        // (a password with "~", the text files' value separator, which they store hashed)
        assertTrue(!services.isServiceUser(createUser("plain1", "Secret~12").getUniqueID()));
    }

    /**
     * The server's stack client_cert (stubs/src/main/server/jaas.config) logs on the user whose
     * account holds the certificate of a signed message (001's callback handler); an unknown
     * certificate and an expired account are refused.
     */
    @Test
    public void logsOnByClientCertificate() throws Exception {
        IUser user = createUser("cert1", "Secret12");
        X509Certificate certificate = certificate("CN=cert1");
        IUserAccount account = UMFactory.getUserAccountFactory().getMutableUserAccount(
            UMFactory.getUserAccountFactory().getUserAccountByLogonId("cert1").getUniqueID());
        // Attaching the certificate to the account is what lets the client_cert stack map it back
        // to this user.
        account.setCertificates(new X509Certificate[] {certificate});
        account.save();
        account.commit();
        // The relative path resolves against the working directory, so the test has to run where
        // stubs/src/main/server exists.
        Configuration server = Configuration.getInstance("JavaLoginConfig",
            new URIParameter(new File("stubs/src/main/server/jaas.config").toURI()));
        // An explicit Configuration is passed, so the global one installed by installBasicStack
        // plays no part here.
        LoginContext context = new LoginContext("client_cert", new Subject(),
            new ClientCertCallbackHandler(new X509Certificate[] {certificate}), server);
        context.login();
        // The first principal of the subject is expected to be named after the account's logon ID.
        assertEquals("cert1", context.getSubject().getPrincipals().iterator().next().getName());
        // an account outside its validity is refused as by the password module
        account = UMFactory.getUserAccountFactory().getMutableUserAccount(account.getUniqueID());
        account.setValidToDate(new Date(System.currentTimeMillis() - 3600000L));
        account.save();
        account.commit();
        try {
            // Same certificate, now on an expired account: the logon must fail.
            new LoginContext("client_cert", new Subject(), new ClientCertCallbackHandler(new X509Certificate[] {certificate}), server).login();
            fail("an expired account logged on by its certificate");
        } catch (LoginException expected) {
        }
        try {
            new LoginContext("client_cert", new Subject(),
                new ClientCertCallbackHandler(new X509Certificate[] {certificate("CN=nobody")}), server).login();
            fail("an unknown certificate logged on");
        } catch (LoginException expected) {
        }
    }

    /**
     * A self-signed certificate whose issuer and subject are both dn, with a new 2048-bit RSA key
     * each call, so two calls with the same dn still give different certificates; its serial
     * number is the current time in milliseconds.
     */
    private static X509Certificate certificate(String dn) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        // The validity runs from one minute ago to one hour ahead, so the certificate is already
        // valid when it is used.
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(dn),
            BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 3600000), new X500Name(dn), keys.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    /** Logs on through the modules of the stacks first and second, refused by second; returns the subject. */
    private static Subject refusedLogon(String first, String second, String user) throws Exception {
        // Takes the first module of each named stack and builds a two-module stack; with both
        // REQUIRED, as installed, a refusal by the second fails the whole logon.
        final AppConfigurationEntry[] stack = {Configuration.getConfiguration().getAppConfigurationEntry(first)[0],
            Configuration.getConfiguration().getAppConfigurationEntry(second)[0]};
        Subject subject = new Subject();
        try {
            // The anonymous Configuration returns the same stack for any name, so the name given
            // to LoginContext only labels it; the password is null since neither module reads it.
            new LoginContext(first, subject, new SAPJ2EECallbackHandler(logonRequest(user, null), response()), new Configuration() {
                public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                    return stack;
                }
            }).login();
            fail("a logon refused by " + second + " succeeded");
        } catch (LoginException expected) {
        }
        // The caller's own Subject is passed in, so it can be inspected after the failed logon for
        // principals the first module left behind.
        return subject;
    }

    @Test
    public void logsOnGuest() throws Exception {
        // The guest settings passed to startShipped name this user.
        IUser guest = createUser("Guest", "Secret12");
        // No user name in the request leads to a logon as the configured guest.
        LoginContext context = new LoginContext("guest", new SAPJ2EECallbackHandler(logonRequest(null, null), response()));
        context.login();
        assertEquals(guest.getUniqueID(), context.getSubject().getPrincipals(IUser.class).iterator().next().getUniqueID());
        try {
            // A request that names a user is refused by the guest module.
            new LoginContext("guest", new SAPJ2EECallbackHandler(logonRequest("remote1", null), response())).login();
            fail("a user who is no guest was logged on as guest");
        } catch (LoginException expected) {
        }
        // With no remote user the remote module refuses, so any principal in the subject could
        // only come from the guest module.
        assertTrue("the guest stayed in the subject of a refused logon", refusedLogon("guest", "remote", null).getPrincipals().isEmpty());
    }

    @Test
    public void logsOnRemoteUser() throws Exception {
        IUser user = createUser("remote1", "Secret12");
        // The remote module takes the user from getRemoteUser, which the request proxy answers
        // with the given name.
        LoginContext context = new LoginContext("remote", new SAPJ2EECallbackHandler(logonRequest("remote1", null), response()));
        context.login();
        assertEquals(user.getUniqueID(), context.getSubject().getPrincipals(IUser.class).iterator().next().getUniqueID());
        try {
            // A remote user without an account is refused.
            new LoginContext("remote", new SAPJ2EECallbackHandler(logonRequest("nobody", null), response())).login();
            fail("an unknown remote user was logged on");
        } catch (LoginException expected) {
        }
        // The named user makes the guest module refuse after the remote module has accepted
        // remote1.
        assertTrue("the remote user stayed in the subject of a refused logon", refusedLogon("remote", "guest", "remote1").getPrincipals().isEmpty());
    }

    /** A security policy made over a user's mutable principal has that user's unique ID. */
    @Test
    public void securityPolicyOfMutablePrincipalHasItsID() throws Exception {
        IUser user = createUser("policy1", "Secret12");
        IUserMaint mutable = UMFactory.getUserFactory().getMutableUser(user.getUniqueID());
        // The policy's unique ID must equal that of the user whose mutable principal it was built
        // over.
        assertEquals(user.getUniqueID(), new UserDefinedSecurityPolicy(mutable).getUniqueID());
    }
}
