package com.sap.security.saml2.idp.api.sso;

import com.sap.localization.ResourceAccessor;
import com.sap.security.saml2.idp.api.exception.IdPBaseException;
import com.sap.tc.logging.Location;

/**
 * A general exception that can be thrown by the ISSOService interface.
 */
public abstract class IdPSSOServiceException extends IdPBaseException {

	/**
	 * Abstract with a protected constructor, so only subclasses are thrown; all arguments go
	 * unchanged to IdPBaseException.
	 */
	protected IdPSSOServiceException(Location loc,
			ResourceAccessor resAccessor, String msgKey, Object[] msgArgs,
			Throwable cause) {
		super(loc, resAccessor, msgKey, msgArgs, cause);
	}

}
