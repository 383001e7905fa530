// Stand-in for the application server engine's security service: login contexts over a run-time
// login configuration whose modules share one SharedState, filled first with the given options;
// the SharedState tells which module of the stack succeeded first. A successful login becomes the
// current client's login session (UserContext.loggedIn), its logout ends that login session; a
// failed one that asked the web callback handler for credentials challenges the browser for them.
package com.sap.engine.services.security.login;

import com.sap.engine.interfaces.security.auth.WebCallbackHandler;
import com.sap.engine.session.usr.UserContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class RuntimeLoginContextFactory {

  private static final String MODULE = "com.sap.engine.runtime.module";

  private static final String INDEX = "com.sap.engine.runtime.index";

  private static final String SHARED = "com.sap.engine.runtime.shared";

  /**
   * Failures to make the login context are thrown as SecurityException; login failures come from
   * its login().
   */
  public static LoginContext getRuntimeLoginContext(String stack, Subject subject, CallbackHandler callbackHandler,
      Configuration configuration, Map options) {
    AppConfigurationEntry[] entries = configuration.getAppConfigurationEntry(stack);
    if (entries == null) {
      throw new SecurityException("no login stack " + stack);
    }
    SharedState shared = new SharedState(options);
    final AppConfigurationEntry[] recording = new AppConfigurationEntry[entries.length];
    for (int i = 0; i < entries.length; i++) {
      Map<String, Object> moduleOptions = new HashMap<String, Object>(entries[i].getOptions());
      moduleOptions.put(MODULE, entries[i].getLoginModuleName());
      moduleOptions.put(INDEX, Integer.valueOf(i));
      moduleOptions.put(SHARED, shared);
      recording[i] = new AppConfigurationEntry(RecordingLoginModule.class.getName(), entries[i].getControlFlag(), moduleOptions);
    }
    Configuration runtime = new Configuration() {
      public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        return recording;
      }
    };
    try {
      return new LoginContext(stack, subject == null ? new Subject() : subject, callbackHandler, runtime) {
        public void login() throws LoginException {
          try {
            super.login();
          } catch (LoginException e) {
            challenge(callbackHandler, stack);
            throw e;
          }
          UserContext.loggedIn(getSubject(), stack);
        }

        public void logout() throws LoginException {
          try {
            super.logout();
          } finally {
            SessionManager.getInstance().logoutCurrentSession();
          }
        }
      };
    } catch (LoginException e) {
      throw new SecurityException("cannot make the login context of " + stack + ": " + e.getMessage(), e);
    }
  }

  /**
   * After a failed login: a web callback handler asks the browser for user and password.
   */
  static void challenge(CallbackHandler callbackHandler, String realm) {
    if (callbackHandler instanceof WebCallbackHandler) {
      try {
        ((WebCallbackHandler) callbackHandler).challenge(realm);
      } catch (IOException e) {
        System.err.println("cannot challenge for the login of " + realm + ": " + e);
      }
    }
  }

  /**
   * Runs one login module of the stack with the shared SharedState and records its success.
   */
  public static class RecordingLoginModule implements LoginModule {

    private LoginModule module;

    private SharedState shared;

    private int index;

    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
      Map<String, Object> own = new HashMap<String, Object>(options);
      String className = (String) own.remove(MODULE);
      index = ((Integer) own.remove(INDEX)).intValue();
      shared = (SharedState) own.remove(SHARED);
      try {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        module = (LoginModule) Class.forName(className, true, loader == null ? getClass().getClassLoader() : loader)
            .getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("cannot make login module " + className + ": " + e, e);
      }
      module.initialize(subject, callbackHandler, shared, own);
    }

    public boolean login() throws LoginException {
      boolean succeeded = module.login();
      if (succeeded) {
        shared.loginModuleSucceeded(index);
      }
      return succeeded;
    }

    public boolean commit() throws LoginException {
      return module.commit();
    }

    public boolean abort() throws LoginException {
      return module.abort();
    }

    public boolean logout() throws LoginException {
      return module.logout();
    }
  }
}
