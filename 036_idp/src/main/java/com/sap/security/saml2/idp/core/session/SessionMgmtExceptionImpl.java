/*
 * A session-management exception that always uses IdPResourceAccessor's instance as its message
 * resource. It passes the location, message key, optional arguments and optional cause to the
 * parent. The constructors differ only in whether the arguments or the cause is passed as null.
 */
package com.sap.security.saml2.idp.core.session;

import com.sap.security.saml2.idp.api.session.IdPSessionMgmtException;
import com.sap.security.saml2.idp.core.util.IdPResourceAccessor;
import com.sap.tc.logging.Location;

public class SessionMgmtExceptionImpl extends IdPSessionMgmtException {
   private static final long serialVersionUID = 9028732912966030041L;

   public SessionMgmtExceptionImpl(Location loc, String msgKey, Object[] msgArgs, Throwable cause) {
      super(loc, IdPResourceAccessor.getInstance(), msgKey, msgArgs, cause);
   }

   public SessionMgmtExceptionImpl(Location loc, String msgKey, Throwable cause) {
      super(loc, IdPResourceAccessor.getInstance(), msgKey, null, cause);
   }

   public SessionMgmtExceptionImpl(Location loc, String msgKey, Object[] msgArgs) {
      super(loc, IdPResourceAccessor.getInstance(), msgKey, msgArgs, null);
   }
}
