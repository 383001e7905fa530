// Stand-in for the application server engine's session management: the client context of a
// caller (here: of an HTTP session of the boot's web apps, id = the session id). It holds the
// login session's subject (that of the last successful login, loggedIn), its alias, its security
// attribute (an index the security service finds login sessions by) and the callbacks to deliver
// when it ends. The boot attaches
// the current one to the thread serving a request (attach/detach) and ends it with the HTTP
// session (destroy).
package com.sap.engine.session.usr;

import com.sap.engine.session.callback.Callback;
import com.sap.engine.session.callback.CallbackException;
import com.sap.engine.session.callback.CallbackHandler;
import com.sap.engine.session.callback.DuplicateNameException;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.security.auth.Subject;

public class UserContext {

  private static final Map<String, CallbackHandler> handlers = new HashMap<>();

  private static final Map<String, UserContext> contexts = new HashMap<>();

  /** gives the client context of the request the thread serves (made on first use) */
  private static final ThreadLocal<Supplier<UserContext>> current = new ThreadLocal<>();

  private final String clientId;

  private final Runnable end;

  private final Subject subject = new Subject();

  private final List<Callback> callbacks = new ArrayList<>();

  private final Map<String, Object> attributes = new HashMap<>();

  private volatile String alias;

  private volatile String securityAttribute;

  /** the user of the login session: the first principal its login committed */
  private volatile Principal principal;

  /** the login stack of the login session */
  private volatile String authenticationConfiguration;

  private UserContext(String clientId, Runnable end) {
    this.clientId = clientId;
    this.end = end;
  }

  /**
   * The client context of the current caller.
   */
  public static UserContext getCurrentUserContext() throws UserContextException {
    UserContext context = attached();
    if (context == null) {
      throw new UserContextException("the thread serves no client");
    }
    return context;
  }

  /**
   * The client context of the request the thread serves, null when it serves none.
   */
  private static UserContext attached() {
    Supplier<UserContext> supplier = current.get();
    return supplier == null ? null : supplier.get();
  }

  public void addCallback(Callback callback) {
    synchronized (callbacks) {
      callbacks.add(callback);
    }
  }

  public static void addCallbackHandler(CallbackHandler handler) throws DuplicateNameException {
    synchronized (handlers) {
      if (handlers.containsKey(handler.handlerName())) {
        throw new DuplicateNameException("a callback handler named " + handler.handlerName() + " is registered already");
      }
      handlers.put(handler.handlerName(), handler);
    }
  }

  public static void removeCallbackHandler(CallbackHandler handler) {
    synchronized (handlers) {
      if (handlers.get(handler.handlerName()) == handler) {
        handlers.remove(handler.handlerName());
      }
    }
  }

  // the engine's side

  public String getClientId() {
    return clientId;
  }

  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  /**
   * An attribute of the client's login session, or null.
   */
  public Object getAttribute(String name) {
    synchronized (attributes) {
      return attributes.get(name);
    }
  }

  public void setAttribute(String name, Object value) {
    synchronized (attributes) {
      attributes.put(name, value);
    }
  }

  /**
   * The subject of the client's login session.
   */
  public Subject getSubject() {
    return subject;
  }

  public String getAuthenticationConfiguration() {
    return authenticationConfiguration;
  }

  /**
   * The user of the login session, null before a login.
   */
  public Principal getPrincipal() {
    return principal;
  }

  /**
   * Replaces the principals of principal's class in the login session by principal (it becomes
   * the user when the user was of that class).
   */
  public void replacePrincipal(Principal principal) {
    synchronized (subject) {
      subject.getPrincipals().removeIf(p -> p.getClass() == principal.getClass());
      subject.getPrincipals().add(principal);
      if (this.principal != null && this.principal.getClass() == principal.getClass()) {
        this.principal = principal;
      }
    }
  }

  public String getSecurityAttribute() {
    return securityAttribute;
  }

  public void setSecurityAttribute(String securityAttribute) {
    this.securityAttribute = securityAttribute;
  }

  /**
   * The client contexts whose security attribute is value.
   */
  public static List<UserContext> findBySecurityAttribute(String value) {
    List<UserContext> found = new ArrayList<>();
    synchronized (contexts) {
      for (UserContext c : contexts.values()) {
        if (value != null && value.equals(c.securityAttribute)) {
          found.add(c);
        }
      }
    }
    return found;
  }

  /**
   * A successful login by that stack for the current caller becomes its login session: the
   * client context's subject gets the committed principals and credentials, the first principal
   * is its user (nothing happens outside a request or when the login committed no principal).
   */
  public static void loggedIn(Subject committed, String stack) {
    UserContext context = attached();
    if (context == null || committed == context.subject || committed.getPrincipals().isEmpty()) {
      return;
    }
    synchronized (context.subject) {
      context.principal = committed.getPrincipals().iterator().next();
      context.subject.getPrincipals().clear();
      context.subject.getPrincipals().addAll(committed.getPrincipals());
      context.subject.getPublicCredentials().clear();
      context.subject.getPublicCredentials().addAll(committed.getPublicCredentials());
      context.subject.getPrivateCredentials().clear();
      context.subject.getPrivateCredentials().addAll(committed.getPrivateCredentials());
      context.authenticationConfiguration = stack;
    }
  }

  /**
   * The client context with that id, or made with the action that ends it (such as invalidating
   * the HTTP session, which calls destroy).
   */
  public static UserContext open(String clientId, Runnable end) {
    synchronized (contexts) {
      return contexts.computeIfAbsent(clientId, id -> new UserContext(id, end));
    }
  }

  /**
   * The client context with that id or alias, or null.
   */
  public static UserContext find(String idOrAlias) {
    synchronized (contexts) {
      UserContext context = contexts.get(idOrAlias);
      for (UserContext c : contexts.values()) {
        if (context == null && idOrAlias != null && idOrAlias.equals(c.alias)) {
          context = c;
        }
      }
      return context;
    }
  }

  public static void attach(Supplier<UserContext> supplier) {
    current.set(supplier);
  }

  public static void detach() {
    current.remove();
  }

  /**
   * Ends the client context: its action runs, then each callback goes to its handler.
   */
  public void end() {
    end.run();
    destroy(clientId);
  }

  /**
   * Forgets the client context and delivers its callbacks (once).
   */
  public static void destroy(String clientId) {
    UserContext context;
    synchronized (contexts) {
      context = contexts.remove(clientId);
    }
    if (context == null) {
      return;
    }
    List<Callback> pending;
    synchronized (context.callbacks) {
      pending = new ArrayList<>(context.callbacks);
      context.callbacks.clear();
    }
    for (Callback callback : pending) {
      CallbackHandler handler;
      synchronized (handlers) {
        handler = handlers.get(callback.handlerName());
      }
      if (handler != null) {
        try {
          handler.handle(callback);
        } catch (CallbackException | RuntimeException e) {
          System.err.println("callback handler " + callback.handlerName() + " failed: " + e);
        }
      }
    }
  }
}
