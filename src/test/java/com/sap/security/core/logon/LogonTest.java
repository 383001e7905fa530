package com.sap.security.core.logon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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

/**
 * J12: a user logs on with user name and password through the logon authenticator of the
 * shipped configuration (SAPJ2EEAuthenticator, default authentication scheme = JAAS entry
 * "basic"), is refused with a wrong password, and is locked after the number of failed logons
 * the security policy allows.
 */
public class LogonTest {

    @BeforeClass
    public static void start() throws Exception {
        UmeStartTest.startShipped("ume.login.anonymous_user_mode=1", "ume.login.guest_user.uniqueids=Guest");
        installBasicStack();
    }

    /**
     * The login module stack "basic" (as in the server's jaas.config): the password login module;
     * and "remote": the user the web server authenticated (RemoteUserLoginModule).
     */
    public static void installBasicStack() {
        Configuration current;
        try {
            current = Configuration.getConfiguration();
        } catch (SecurityException none) {
            current = null;
        }
        final Configuration previous = current;
        Configuration.setConfiguration(new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                if ("basic".equals(name)) {
                    return new AppConfigurationEntry[] {new AppConfigurationEntry(
                        "com.sap.engine.services.security.server.jaas.BasicPasswordLoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap<String, Object>())};
                }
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
            account.setPassword("abc");
            fail("a password shorter than the policy's minimum length was accepted");
        } catch (InvalidPasswordException expected) {
        }
        account.setPassword(password);
        try {
            account.commit();
            fail("an account without a user was committed");
        } catch (UMException expected) {
        }
        UMFactory.getUserFactory().commitUser(user, account);
        assertEquals(user.getUniqueID(), UMFactory.getUserAccountFactory().getUserAccountByLogonId(logonId).getAssignedUserID());
        return user;
    }

    /** A form post with j_user and j_password. */
    private static HttpServletRequest logonRequest(String user, String password) {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("j_user", user);
        params.put("j_password", password);
        return (HttpServletRequest) Proxy.newProxyInstance(LogonTest.class.getClassLoader(),
            new Class[] {HttpServletRequest.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getParameter": return params.get(args[0]);
                    case "getParameterValues": return params.containsKey(args[0]) ? new String[] {params.get(args[0])} : null;
                    case "getMethod": return "POST";
                    case "getRemoteAddr": return "127.0.0.1";
                    case "getRemoteUser": return user;
                    case "getContentLength": return 0;
                    default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }
            });
    }

    private static HttpServletResponse response() {
        return (HttpServletResponse) Proxy.newProxyInstance(LogonTest.class.getClassLoader(),
            new Class[] {HttpServletResponse.class},
            (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
    }

    /** Logs on through the login stack "basic" (the password login module of the server). */
    public static boolean logsOnBasic(String user, String password) {
        installBasicStack();
        try {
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
        assertEquals("default", loggedOn.getTransientAttribute("com.sap.security.core.usermanagement", "j_authscheme"));
        assertTrue(authenticator.isAuthSchemeSufficient(loggedOn, "default"));

        assertTrue(!logsOn("logon1", "Wrong123"));
        assertTrue(!logsOn("nobody", "Secret12"));

        // the wrong password above was the first failure; the policy locks at its limit
        int limit = ((AbstractSecurityPolicy) UMFactory.getSecurityPolicy()).getLockAfterInvalidAttempts();
        for (int i = 1; i < limit; i++) {
            assertTrue(!logsOn("logon1", "Wrong123"));
        }
        assertTrue(UMFactory.getUserAccountFactory().getUserAccountByLogonId("logon1").isPasswordLocked());
        assertTrue("a locked password must not log on", !logsOn("logon1", "Secret12"));
    }

    @Test
    public void logsOnGuest() throws Exception {
        IUser guest = createUser("Guest", "Secret12");
        LoginContext context = new LoginContext("guest", new SAPJ2EECallbackHandler(logonRequest(null, null), response()));
        context.login();
        assertEquals(guest.getUniqueID(), context.getSubject().getPrincipals(IUser.class).iterator().next().getUniqueID());
        try {
            new LoginContext("guest", new SAPJ2EECallbackHandler(logonRequest("remote1", null), response())).login();
            fail("a user who is no guest was logged on as guest");
        } catch (LoginException expected) {
        }
    }

    @Test
    public void logsOnRemoteUser() throws Exception {
        IUser user = createUser("remote1", "Secret12");
        LoginContext context = new LoginContext("remote", new SAPJ2EECallbackHandler(logonRequest("remote1", null), response()));
        context.login();
        assertEquals(user.getUniqueID(), context.getSubject().getPrincipals(IUser.class).iterator().next().getUniqueID());
        try {
            new LoginContext("remote", new SAPJ2EECallbackHandler(logonRequest("nobody", null), response())).login();
            fail("an unknown remote user was logged on");
        } catch (LoginException expected) {
        }
    }
}
