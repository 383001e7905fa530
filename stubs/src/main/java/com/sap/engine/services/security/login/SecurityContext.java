// Stand-in for the application server engine's security service: the thread context object
// "security" as the login layer sees it.
package com.sap.engine.services.security.login;

import com.sap.engine.interfaces.security.SecurityContextObject;

import javax.security.auth.callback.CallbackHandler;

public interface SecurityContext extends SecurityContextObject {

  /**
   * The callback handler of the request the thread serves: its credentials, its response.
   */
  CallbackHandler getCallbackHandler();
}
