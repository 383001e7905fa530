package com.sap.security.saml2.idp.api.idstore;

import com.sap.localization.ResourceAccessor;
import com.sap.security.saml2.idp.api.exception.IdPBaseException;
import com.sap.tc.logging.Location;

/**
 * This is the common superclass for all identity store exceptions that can be
 * thrown by the identity store service.
 */
public abstract class IdPIdentityStoreException extends IdPBaseException {

	/**
	 * Protected because the class is abstract. Concrete identity store exceptions forward their
	 * location, key, arguments and cause to IdPBaseException.
	 */
	protected IdPIdentityStoreException(Location loc, ResourceAccessor resAccessor, String msgKey, Object[] msgArgs, Throwable cause) {
		super(loc, resAccessor, msgKey, msgArgs, cause);
	}
}
