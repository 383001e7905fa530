// Stand-in for the application server engine: the engine resources the user management asks for
// (com.sap.security.core.IEngineResourceHelper, registered by the boot). The current subject is the
// logged-on caller of the request the thread serves: the web app's user and the principals of the
// client context's login session. The user management's locks are the engine's (the server's
// lock table, Locks: held by the thread that took them until it unlocks them; lock returns the
// owner), and it runs without a transaction manager.
package com.sap.engine.boot;

import com.sap.engine.session.usr.UserContext;
import com.sap.security.core.IEngineResourceHelper;
import com.sap.security.core.locking.LockException;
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
   * The client context of the request the thread serves, or null.
   */
  private UserContext client() {
    RequestSecurity request = request();
    return request == null ? null : request.client();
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
    UserContext client = client();
    return client == null ? null : client.getAuthenticationConfiguration();
  }

  /**
   * Ends the caller's login session (and its HTTP session).
   */
  public void invalidateSecuritySession() {
    UserContext client = client();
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
        new LoginContext(client.getAuthenticationConfiguration(), client.getSubject(), request.getCallbackHandler()).logout();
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
    return true;
  }

  /**
   * Locks all or none, waiting at most timeout milliseconds for each (the user management's
   * LockManager hands its wait time over as the fourth argument; without one there is no wait):
   * when one lock fails, those taken before are released. The owner is the thread.
   */
  private String lockAll(String[] tableNames, String[] keys, char[] modes, int timeout)
      throws LockException, TechnicalLockException {
    int done = 0;
    try {
      for (; done < tableNames.length; done++) {
        kernel.locks.lock("ume|" + tableNames[done] + "|" + keys[done], modes[done], timeout);
      }
    } catch (com.sap.engine.frame.core.locking.LockException e) {
      unlock(tableNames, keys, modes, done);
      throw new LockException(e.getMessage());
    } catch (com.sap.engine.frame.core.locking.TechnicalLockException | RuntimeException e) {
      unlock(tableNames, keys, modes, done);
      throw new TechnicalLockException(e);
    }
    return "thread" + Thread.currentThread().getId();
  }

  private void unlock(String[] tableNames, String[] keys, char[] modes, int count) {
    for (int i = 0; i < count; i++) {
      kernel.locks.unlock("ume|" + tableNames[i] + "|" + keys[i], modes[i]);
    }
  }

  public String lock(String[] tableNames, String[] keys, char[] modes, int lifetime) throws LockException, TechnicalLockException {
    return lockAll(tableNames, keys, modes, lifetime);
  }

  public String lock(String[] tableNames, String[] keys, char[] modes) throws LockException, TechnicalLockException {
    return lockAll(tableNames, keys, modes, 0);
  }

  public String lock(String tableName, String key, char mode, int lifetime) throws LockException, TechnicalLockException {
    return lock(new String[] {tableName}, new String[] {key}, new char[] {mode}, lifetime);
  }

  public String lock(String tableName, String key, char mode) throws LockException, TechnicalLockException {
    return lock(new String[] {tableName}, new String[] {key}, new char[] {mode});
  }

  public void unlock(String[] tableNames, String[] keys, char[] modes) {
    unlock(tableNames, keys, modes, tableNames.length);
  }

  public void unlock(String tableName, String key, char mode) {
    unlock(new String[] {tableName}, new String[] {key}, new char[] {mode});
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
