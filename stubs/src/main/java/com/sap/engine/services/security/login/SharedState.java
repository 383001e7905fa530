// Stand-in for the application server engine's security service: the state the login modules of
// one runtime login share; it also tells which module of the stack logged the user in first.
package com.sap.engine.services.security.login;

import java.util.HashMap;
import java.util.Map;

public class SharedState extends HashMap<String, Object> {

  private static final long serialVersionUID = 1L;

  private int successfulLoginModuleIndex = -1;

  public SharedState() {
  }

  SharedState(Map<String, ?> initial) {
    if (initial != null) {
      putAll(initial);
    }
  }

  /**
   * Index in the stack of the first login module whose login succeeded, or -1.
   */
  public int getSuccessfulLoginModuleIndex() {
    return successfulLoginModuleIndex;
  }

  synchronized void loginModuleSucceeded(int index) {
    if (successfulLoginModuleIndex == -1) {
      successfulLoginModuleIndex = index;
    }
  }
}
