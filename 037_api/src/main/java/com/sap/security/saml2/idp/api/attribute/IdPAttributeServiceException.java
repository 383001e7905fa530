package com.sap.security.saml2.idp.api.attribute;

import com.sap.localization.ResourceAccessor;
import com.sap.security.saml2.idp.api.exception.IdPBaseException;
import com.sap.tc.logging.Location;

/**
 * A general exception that can be thrown by the IAttributeService
 * interface.
 */
public abstract class IdPAttributeServiceException extends IdPBaseException {

	/**
	 * Protected because the class is abstract. Concrete attribute exceptions forward their
	 * location, key, arguments and cause unchanged.
	 */
	protected IdPAttributeServiceException(Location loc,
			ResourceAccessor resAccessor, String msgKey, Object[] msgArgs,
			Throwable cause) {
		// The key and arguments are kept by IdPBaseException for getMessageKey and
		// getMessageArguments.
		super(loc, resAccessor, msgKey, msgArgs, cause);
	}

}
