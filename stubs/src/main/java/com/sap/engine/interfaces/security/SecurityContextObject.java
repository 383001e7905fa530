// Stand-in for the application server engine's security service: the thread context object
// "security" of a thread serving a caller.
package com.sap.engine.interfaces.security;

public interface SecurityContextObject {

  public SecuritySession getSession();
}
