// Stand-in for the engine's LoginContextFactory: hands on to the JAAS login configuration
// installed in this JVM (entry named after the authentication method).
package com.sap.security.auth.login;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class LoginContextFactory {

  public static LoginContext createLoginContext(String authMethod) throws LoginException {
    return new LoginContext(authMethod);
  }
}
