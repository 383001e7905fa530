package com.sap.security.api.logon;

import java.io.Serializable;
import java.security.Principal;

/**
 * Principal in a subject that names the authentication scheme the subject logged on with.
 */
public class AuthSchemePrincipal implements Principal, Serializable {

  private static final long serialVersionUID = 1L;

  private final String mName;

  /**
   * The name must not be null, because equals and hashCode dereference it.
   */
  public AuthSchemePrincipal(String authSchemeName) {
    mName = authSchemeName;
  }

  public String getName() {
    return mName;
  }

  /**
   * Equality and hash go by name only, so two principals for one scheme count once in a set.
   */
  public boolean equals(Object o) {
    return o instanceof AuthSchemePrincipal && mName.equals(((AuthSchemePrincipal) o).mName);
  }

  public int hashCode() {
    return mName.hashCode();
  }
}
