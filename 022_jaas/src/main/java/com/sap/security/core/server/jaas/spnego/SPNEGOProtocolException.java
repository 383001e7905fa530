package com.sap.security.core.server.jaas.spnego;

import com.sap.engine.lib.security.LoginExceptionDetails;

import javax.security.auth.login.LoginException;

/**
 * The class SPNEGOProtocolException.java extends LoginException and provides
 * a way to specify the failure cause of a login attempt via SPNEGO
 *
 */

public class SPNEGOProtocolException extends LoginException implements LoginExceptionDetails {


  /**
   * Only holds -1 until a constructor runs, since both constructors assign it.
   */
  private byte cause = -1;

  /**
   * Constructs a SPNEGOProtocolException with the specified detail message.
   * The exception's cause is set to the default error code 47.
   * @param msg the detail message.
   */
  public SPNEGOProtocolException(String msg) {
    // Callers that give no code get 47.
    this(msg, (byte) 47);
  }

  /**
   * Constructs a SPNEGOProtocolException with the specified detail and error code
   * @param msg the detail message.
   * @param cause the detail error code.
   */
  public SPNEGOProtocolException(String msg, byte cause) {
    super(msg);
    this.cause = cause;
  }

 /**
  * Returns the detail error code.
  * @return the detail error code.
  */
  public byte getExceptionCause() {
    // Returned as a byte, so codes are limited to the range -128..127.
    return cause;
  }

}
