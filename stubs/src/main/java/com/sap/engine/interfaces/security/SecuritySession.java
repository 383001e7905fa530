// Stand-in for the application server engine's security service: the session of an
// authenticated caller.
package com.sap.engine.interfaces.security;

import java.security.Principal;

import javax.security.auth.Subject;

public interface SecuritySession {

  public Principal getPrincipal();

  /**
   * The subject the caller's login filled.
   */
  public Subject getSubject();

  /**
   * Whether the session is of the anonymous user (no login).
   */
  public boolean isAnonymous();
}
