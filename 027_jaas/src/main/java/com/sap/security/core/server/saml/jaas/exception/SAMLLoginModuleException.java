/*
 * Wraps failures of the SAML login module in an IDException, carrying either a structured
 * IDMessage together with its cause or only the cause.
 */
package com.sap.security.core.server.saml.jaas.exception;

import com.sap.security.core.server.util0.IDException;
import com.sap.security.core.server.util0.IDMessage;

/**
 * <p>Title: <code>SAMLLoginModuleException</code></p>
 *
 * <p>Description: Exception thrown by the SAMLLoginModule.</p>
 */

public class SAMLLoginModuleException
  extends IDException
{

  /**
   * Fixed so that serialized instances stay compatible across builds.
   */
  static final long serialVersionUID = 149896827528971873L;

  public SAMLLoginModuleException(IDMessage aMessage, Throwable aThrowable)
  {
    super(aMessage, aThrowable);
  }

  public SAMLLoginModuleException(Throwable aThrowable)
  {
    super(aThrowable);
  }

}
