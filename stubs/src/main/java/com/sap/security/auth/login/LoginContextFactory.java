// Stand-in for the engine's LoginContextFactory: hands on to the JAAS login configuration
// installed in this JVM (entry named after the authentication method). In a thread serving a
// request the login modules get the request's callback handler (its credentials), a successful
// login becomes the client's login session and a failed one that asked for credentials
// challenges the browser for them (BASIC 401).
package com.sap.security.auth.login;

import com.sap.engine.frame.core.thread.ThreadContext;
import com.sap.engine.services.security.SecurityServerFrame;
import com.sap.engine.services.security.login.RuntimeLoginContextFactory;
import com.sap.engine.services.security.login.SecurityContext;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class LoginContextFactory {

  public static LoginContext createLoginContext(String authMethod) throws LoginException {
    ThreadContext thread = SecurityServerFrame.threadContext == null ? null : SecurityServerFrame.threadContext.getThreadContext();
    Object security = thread == null ? null : thread.getContextObject(thread.getContextObjectId("security"));
    if (!(security instanceof SecurityContext)) {
      return new LoginContext(authMethod);
    }
    try {
      return RuntimeLoginContextFactory.getRuntimeLoginContext(authMethod, new Subject(),
          ((SecurityContext) security).getCallbackHandler(), Configuration.getConfiguration(), null);
    } catch (SecurityException e) {
      throw new LoginException(e.getMessage());
    }
  }
}
