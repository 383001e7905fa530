// Stand-in for the application server engine's session management: a client context with its
// login session.
package com.sap.engine.session.exec;

import com.sap.engine.session.usr.ClientContext;
import com.sap.engine.session.usr.UserContext;

public class ClientContextImpl implements ClientContext {

  private final UserContext context;

  public ClientContextImpl(UserContext context) {
    this.context = context;
  }

  public String getClientId() {
    return context.getClientId();
  }

  /**
   * The login session: its subject is getSubject().
   */
  public UserContext loginSession() {
    return context;
  }
}
