// Stand-in for the application server engine's security library: a LoginException that tells
// why the login failed, as a code.
package com.sap.engine.lib.security;

public interface LoginExceptionDetails {

  public byte getExceptionCause();
}
