// Stand-in for the application server engine's security service: a successful JAAS login made
// while the thread serves a request becomes the client's login session. The boot installs
// over(the login configuration) when the services have started: every stack gets this module
// last (optional, its own login is ignored), whose commit -- run only when the stack succeeded --
// hands the subject with all committed principals and credentials to the client context and tells
// the callback handler AuthStateCallback.PASSED (009's handler then sends the logon ticket cookie);
// its logout tells it LOGOUT_SUCCESSFUL. A SUFFICIENT module whose commit succeeds ends the stack's
// commit (JAAS) before the last module: each runs inside this module, which does the same after it.
package com.sap.engine.boot;

import com.sap.engine.interfaces.security.auth.AuthStateCallback;
import com.sap.engine.session.usr.UserContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class LoginSessionModule implements LoginModule {

  private static final String STACK = "stack";

  /** option of a SUFFICIENT entry of the stack: the login module this one runs */
  private static final String MODULE = "module";

  private LoginModule module;

  private Subject subject;

  private CallbackHandler callbackHandler;

  private String stack;

  /**
   * The login configuration whose stacks end with this module.
   */
  static Configuration over(final Configuration base) {
    return new Configuration() {
      public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        AppConfigurationEntry[] stack = base.getAppConfigurationEntry(name);
        if (stack == null) {
          return null;
        }
        AppConfigurationEntry[] recording = Arrays.copyOf(stack, stack.length + 1);
        recording[stack.length] = new AppConfigurationEntry(LoginSessionModule.class.getName(),
            AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL, Collections.singletonMap(STACK, name));
        for (int i = 0; i < stack.length; i++) {
          if (stack[i].getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT) {
            Map<String, Object> options = new HashMap<>(stack[i].getOptions());
            options.put(STACK, name);
            options.put(MODULE, stack[i].getLoginModuleName());
            recording[i] = new AppConfigurationEntry(LoginSessionModule.class.getName(), stack[i].getControlFlag(), options);
          }
        }
        return recording;
      }

      public void refresh() {
        base.refresh();
      }
    };
  }

  public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
    this.subject = subject;
    this.callbackHandler = callbackHandler;
    this.stack = (String) options.get(STACK);
    if (options.containsKey(MODULE)) {
      Map<String, Object> own = new HashMap<>(options);
      own.remove(STACK);
      try {
        module = (LoginModule) Class.forName((String) own.remove(MODULE)).getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("login module " + options.get(MODULE) + " cannot be made", e);
      }
      module.initialize(subject, callbackHandler, sharedState, own);
    }
  }

  public boolean login() throws LoginException {
    return module != null && module.login();
  }

  public boolean commit() throws LoginException {
    if (module != null && !module.commit()) {
      return false;
    }
    UserContext.loggedIn(subject, stack);
    tell(AuthStateCallback.PASSED);
    return module != null;
  }

  /**
   * Tells the callback handler the state, if it takes it.
   */
  private void tell(AuthStateCallback state) {
    if (callbackHandler != null) {
      try {
        callbackHandler.handle(new Callback[] {state});
      } catch (Exception e) {
        // a callback handler without HTTP response
      }
    }
  }

  public boolean abort() throws LoginException {
    return module != null && module.abort();
  }

  public boolean logout() throws LoginException {
    if (module != null) {
      return module.logout();
    }
    tell(AuthStateCallback.LOGOUT_SUCCESSFUL);
    return false;
  }
}
