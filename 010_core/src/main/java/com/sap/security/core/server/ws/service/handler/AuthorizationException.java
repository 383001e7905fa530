/*
 * Exception built from a message object and a cause; the authorization handler throws it with a
 * null cause when security configuration is missing.
 */
package com.sap.security.core.server.ws.service.handler;

import com.sap.security.core.server.util0.IDException;
import com.sap.security.core.server.util0.IDMessage;

public class AuthorizationException extends IDException {

  public AuthorizationException(IDMessage message, Throwable ex) {
    super(message, ex);
  }
}
