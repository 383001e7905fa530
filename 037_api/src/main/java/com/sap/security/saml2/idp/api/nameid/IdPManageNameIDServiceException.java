package com.sap.security.saml2.idp.api.nameid;

import com.sap.localization.ResourceAccessor;
import com.sap.security.saml2.idp.api.exception.IdPBaseException;
import com.sap.tc.logging.Location;

/**
 * A general exception that can be thrown by the IManageNameIDService interface.
 */
public abstract class IdPManageNameIDServiceException extends IdPBaseException {

	/**
	 * The class is abstract, so only concrete subclasses are thrown.
	 */
	protected IdPManageNameIDServiceException(Location loc,
			ResourceAccessor resAccessor, String msgKey, Object[] msgArgs,
			Throwable cause) {
		super(loc, resAccessor, msgKey, msgArgs, cause);
	}

}
