// Stand-in for the application server engine: the engine resources the user management asks for
// (com.sap.security.core.IEngineResourceHelper, registered by the boot). The current subject is the
// logged-on caller of the request the thread serves: the web app's user and the principals of the
// client context's login session. The user management's locks stay its own (locking is off), and
// it runs without a transaction manager.
package com.sap.engine.boot;

import com.sap.engine.session.usr.UserContext;
import com.sap.security.core.IEngineResourceHelper;
import com.sap.security.core.locking.TechnicalLockException;

import java.security.Principal;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.sql.DataSource;

class EngineResources implements IEngineResourceHelper {

  private final Kernel kernel;

  EngineResources(Kernel kernel) {
    this.kernel = kernel;
  }

  /**
   * The request the thread serves, or null.
   */
  private RequestSecurity request() {
    Object security = ((Kernel.ThreadContextImpl) kernel.getThreadContext()).getContextObject("security");
    return security instanceof RequestSecurity ? (RequestSecurity) security : null;
  }

  /**
   * The subject of the logged-on caller, null when nobody is logged on.
   */
  public Subject getCurrentSubject() {
    RequestSecurity request = request();
    Subject subject = request == null ? null : request.getSubject();
    return subject == null || subject.getPrincipals().isEmpty() ? null : subject;
  }

  public Principal getAuthenticatedPrincipal() {
    Subject subject = getCurrentSubject();
    return subject == null ? null : subject.getPrincipals().iterator().next();
  }

  /**
   * The login stack of the caller's login session, or null.
   */
  public String getAuthenticationConfiguration() {
    RequestSecurity request = request();
    UserContext client = request == null ? null : request.client();
    return client == null ? null : client.getAuthenticationConfiguration();
  }

  /**
   * Ends the caller's login session (and its HTTP session).
   */
  public void invalidateSecuritySession() {
    RequestSecurity request = request();
    UserContext client = request == null ? null : request.client();
    if (client != null) {
      client.end();
    }
  }

  /**
   * Logs the caller's login session out: the login stack that logged it in runs logout() for its
   * subject (with this request's callbacks), then the session ends.
   */
  public void logoutFromSecuritySession(String authCfgName, CallbackHandler cbHandler) {
    RequestSecurity request = request();
    UserContext client = request == null ? null : request.client();
    if (client != null && client.getAuthenticationConfiguration() != null) {
      try {
        new LoginContext(client.getAuthenticationConfiguration(), client.getSubject(), request.callbackHandler()).logout();
      } catch (LoginException e) {
        System.err.println("logout of " + client.getAuthenticationConfiguration() + " failed: " + e);
      }
    }
    invalidateSecuritySession();
  }

  public Object getObject(byte type) {
    throw new UnsupportedOperationException("no engine object " + type);
  }

  public DataSource getConnectionPool(String modifierName, boolean disablePooling) {
    throw new UnsupportedOperationException("no connection pool " + modifierName);
  }

  public boolean isLockingEnabled() {
    return false;
  }

  public String lock(String[] tableNames, String[] keys, char[] modes, int lifetime) throws TechnicalLockException {
    throw new TechnicalLockException("locking is off");
  }

  public String lock(String[] tableNames, String[] keys, char[] modes) throws TechnicalLockException {
    throw new TechnicalLockException("locking is off");
  }

  public String lock(String tableName, String key, char mode, int lifetime) throws TechnicalLockException {
    throw new TechnicalLockException("locking is off");
  }

  public String lock(String tableName, String key, char mode) throws TechnicalLockException {
    throw new TechnicalLockException("locking is off");
  }

  public void unlock(String[] tableNames, String[] keys, char[] modes) throws TechnicalLockException {
    throw new TechnicalLockException("locking is off");
  }

  public void unlock(String tableName, String key, char mode) throws TechnicalLockException {
    throw new TechnicalLockException("locking is off");
  }

  /** the modes of the engine's locks */
  public char getSharedMode() {
    return 'S';
  }

  public char getExclusiveNonCumulativeMode() {
    return 'X';
  }

  public boolean useTxManager() {
    return false;
  }

  public boolean isSystemThread() {
    return false;
  }
}
