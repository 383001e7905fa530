/*
 * Concrete IdP locking exception whose constructors all bind to the IdP resource accessor, so
 * callers supply only a trace location, message key, arguments and cause.
 */
package com.sap.security.saml2.idp.core.locking;

import com.sap.security.saml2.idp.api.locking.IdPLockingException;
import com.sap.security.saml2.idp.core.util.IdPResourceAccessor;
import com.sap.tc.logging.Location;

public class IdPLockingExceptionImpl extends IdPLockingException {

	private static final long serialVersionUID = -8449482784777074992L;
	
	public IdPLockingExceptionImpl(Location loc, String msgKey, Object[] msgArgs,
			Throwable cause) {
		
		super(loc, IdPResourceAccessor.getInstance(), msgKey, msgArgs, cause);
	}

	public IdPLockingExceptionImpl(Location loc, String msgKey, Object[] msgArgs) {
		
		super(loc, IdPResourceAccessor.getInstance(), msgKey, msgArgs, null);
	}

	/**
	 * Used for wrapped failures that have no specific message: the generic unexpected-exception
	 * key with no arguments.
	 */
	public IdPLockingExceptionImpl(Location loc, Throwable cause) {
		
		super(loc, IdPResourceAccessor.getInstance(),
				"exc.gen.unexpected_exception", null, cause);
	}
}
