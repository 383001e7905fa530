/*
 * Creates identity-store exceptions whose text the base exception resolves from a key and
 * arguments through the IdP resource accessor. Unlike the fatal and error-response exceptions,
 * none of its constructors logs anything.
 */
package com.sap.security.saml2.idp.core.idstore;

import com.sap.security.saml2.idp.api.idstore.IdPIdentityStoreException;
import com.sap.security.saml2.idp.core.util.IdPResourceAccessor;
import com.sap.tc.logging.Location;

public class IdPIdentityStoreExceptionImpl extends IdPIdentityStoreException {

  private static final long serialVersionUID = -1504415889732636943L;
  
  public IdPIdentityStoreExceptionImpl(Location loc, String msgKey, Object[] msgArgs, Throwable cause) {
    super(loc, IdPResourceAccessor.getInstance(), msgKey, msgArgs, cause);
  }

  public IdPIdentityStoreExceptionImpl(Location loc, String msgKey, Object[] msgArgs) {
    super(loc, IdPResourceAccessor.getInstance(), msgKey, msgArgs, null);
  }

  /**
   * A bare cause is given the generic unexpected-exception key and no arguments.
   */
  public IdPIdentityStoreExceptionImpl(Location loc, Throwable cause) {
    super(loc, IdPResourceAccessor.getInstance(), "exc.gen.unexpected_exception", null, cause);
  }
}
