package com.sap.security.core.codesecurity.permission;

import java.security.BasicPermission;

/**
 * Permission to call a protected method: the name is "class.method" of the method; a trailing
 * "*" stands for all methods of a class or package.
 */
public class ProtectedCallPermission extends BasicPermission {

  private static final long serialVersionUID = 1L;

  public ProtectedCallPermission(String className, String methodName) {
    // The name is joined with a dot; e.g. ("a.B", "run") gives "a.B.run". Under BasicPermission
    // matching, a method "*" gives "a.B.*", which covers every method of a.B.
    super(className + "." + methodName);
  }
}
