package com.sap.security.saml2.idp.api.persistence;

import com.sap.localization.ResourceAccessor;
import com.sap.security.saml2.idp.api.exception.IdPBaseException;
import com.sap.tc.logging.Location;

/**
 * A general exception that can be thrown by the IDatabaseAccess and IDatabaseContext interfaces.
 */
public abstract class IdPPersistenceException extends IdPBaseException {

	/**
	 * The class is abstract, so only concrete subclasses are thrown.
	 */
	protected IdPPersistenceException(Location loc,
			ResourceAccessor resAccessor, String msgKey, Object[] msgArgs,
			Throwable cause) {
		super(loc, resAccessor, msgKey, msgArgs, cause);
	}

}
