// Stand-in for the application server engine's security library: a principal of a user, by name.
package com.sap.engine.lib.security;

import java.io.Serializable;

public class Principal implements java.security.Principal, Serializable {

  private static final long serialVersionUID = 1L;

  private final String name;

  public Principal(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public boolean equals(Object o) {
    return o instanceof Principal && ((Principal) o).name.equals(name);
  }

  public int hashCode() {
    return name.hashCode();
  }

  public String toString() {
    return name;
  }
}
