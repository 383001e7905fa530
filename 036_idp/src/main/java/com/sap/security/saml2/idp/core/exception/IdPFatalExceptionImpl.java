/*
 * Builds the fatal IdP exception. Every constructor ends in the four-argument one, which hands the
 * key and arguments to the base exception through the IdP resource accessor. It then logs at ERROR
 * severity. The last constructor wraps another IdP exception and reuses its key and arguments.
 */
package com.sap.security.saml2.idp.core.exception;

import com.sap.security.saml2.idp.api.exception.IdPBaseException;
import com.sap.security.saml2.idp.api.exception.IdPFatalException;
import com.sap.security.saml2.idp.core.util.IdPResourceAccessor;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;

public class IdPFatalExceptionImpl extends IdPFatalException {
  private static final long serialVersionUID = -3338356469016991569L;

  public IdPFatalExceptionImpl(Location loc, 
                               String msgKey) {
    this(loc, msgKey, null, null);
  }

  public IdPFatalExceptionImpl(Location loc, 
                               String msgKey, 
                               Object[] msgArgs) {
    this(loc, msgKey, msgArgs, null);
  }

  public IdPFatalExceptionImpl(Location loc, 
                               String msgKey, 
                               Throwable cause) {
    this(loc, msgKey, null, cause);
  }

  public IdPFatalExceptionImpl(Location loc, 
                               String msgKey, 
                               Object[] msgArgs, 
                               Throwable cause) {
    super(loc, IdPResourceAccessor.getInstance(), msgKey, msgArgs, cause);

    // Only ASJ.saml20_idp. keys are logged, and only if ERROR is writable for loc. A null key
    // skips logging without calling startsWith.
    if ((msgKey != null) && 
        (msgKey.startsWith("ASJ.saml20_idp.")) &&
        (SimpleLogger.isWritable(Severity.ERROR, loc))) {
      SimpleLogger.log(Severity.ERROR, IdPResourceAccessor.CATEGORY, 
          loc, msgKey, IdPResourceAccessor.getTraceMessage(msgKey), 
          msgArgs);
      // The stack trace is traced only when a cause is present.
      if (cause != null)
      {
        SimpleLogger.traceThrowable(Severity.ERROR, loc, cause, msgKey, 
            IdPResourceAccessor.getTraceMessage(msgKey), msgArgs);
      }
    }
  }
  
  /**
   * If the wrapped exception has no key, a fixed default key is used instead. The wrapped
   * exception becomes the cause, so its stack trace is also traced whenever the key qualifies for
   * logging.
   */
  public IdPFatalExceptionImpl(Location loc, 
                               IdPBaseException e) {
    this(loc, 
         e.getMessageKey() == null ? "ASJ.saml20_idp.000064" : e.getMessageKey(), 
         e.getMessageArguments() == null ? null : e.getMessageArguments(), 
         e);
  }
}
