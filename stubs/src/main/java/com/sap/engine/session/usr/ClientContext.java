// Stand-in for the application server engine's session management: a client context as callers
// see it.
package com.sap.engine.session.usr;

public interface ClientContext {

  public String getClientId();
}
