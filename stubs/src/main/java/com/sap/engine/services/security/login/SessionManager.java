// Stand-in for the application server engine's security service: the login session of the
// current client (its client context, see com.sap.engine.session.usr.UserContext). A login session
// can carry a security attribute, by which the login sessions of all clients are found (the SAML 2
// service provider indexes them by the user's name ID).
package com.sap.engine.services.security.login;

import com.sap.engine.session.exec.ClientContextImpl;
import com.sap.engine.session.usr.ClientContext;
import com.sap.engine.session.usr.UserContext;
import com.sap.engine.session.usr.UserContextException;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SessionManager {

  private static final SessionManager INSTANCE = new SessionManager();

  public static SessionManager getInstance() {
    return INSTANCE;
  }

  private static UserContext current() {
    try {
      return UserContext.getCurrentUserContext();
    } catch (UserContextException e) {
      return null;
    }
  }

  /**
   * Id of the current client's login session, or null.
   */
  public String getSessionClientId() {
    UserContext context = current();
    return context == null ? null : context.getClientId();
  }

  public String getSessionAlias() {
    UserContext context = current();
    return context == null ? null : context.getAlias();
  }

  public void setSessionAlias(String alias) {
    UserContext context = current();
    if (context != null) {
      context.setAlias(alias);
    }
  }

  /**
   * Ends the login session with that id or alias (if it exists).
   */
  public void logoutSession(String sessionIdOrAlias) {
    UserContext context = UserContext.find(sessionIdOrAlias);
    if (context != null) {
      context.end();
    }
  }

  /**
   * Ends the current client's login session.
   */
  public void logoutCurrentSession() {
    UserContext context = current();
    if (context != null) {
      context.end();
    }
  }

  /**
   * An attribute of the current login session, or null.
   */
  public Object getAttribute(String name) throws UserContextException {
    return UserContext.getCurrentUserContext().getAttribute(name);
  }

  public void setAttribute(String name, Object value) throws UserContextException {
    UserContext.getCurrentUserContext().setAttribute(name, value);
  }

  public boolean isClientContextExists(String sessionId) {
    return UserContext.find(sessionId) != null;
  }

  /**
   * The principal of that class in the current login session's subject, or null.
   */
  public <T extends Principal> T getPrincipal(Class<T> type) throws UserContextException {
    for (Principal principal : UserContext.getCurrentUserContext().getSubject().getPrincipals()) {
      if (type.isInstance(principal)) {
        return type.cast(principal);
      }
    }
    return null;
  }

  /**
   * Sets the security attribute of the current login session.
   */
  public void setSecurityAttributeToCurrentSession(String value) throws UserContextException {
    UserContext.getCurrentUserContext().setSecurityAttribute(value);
  }

  /**
   * The client contexts (ClientContextImpl, with their login sessions) whose security attribute is
   * value.
   */
  public Collection<ClientContext> getClientContextsBySecurityAttribute(String value) {
    List<ClientContext> found = new ArrayList<>();
    for (UserContext context : UserContext.findBySecurityAttribute(value)) {
      found.add(new ClientContextImpl(context));
    }
    return found;
  }

  /**
   * Replaces the principal of principal's class in the client context's login session by
   * principal, and its security attribute by securityAttribute (null: none).
   */
  public void updatePrincipal(Principal principal, ClientContext clientContext, String securityAttribute) {
    UserContext context = ((ClientContextImpl) clientContext).loginSession();
    context.replacePrincipal(principal);
    context.setSecurityAttribute(securityAttribute);
  }
}
