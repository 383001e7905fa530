package com.sap.security.saml2.idp.api.session;

import com.sap.localization.ResourceAccessor;
import com.sap.security.saml2.idp.api.exception.IdPBaseException;
import com.sap.tc.logging.Location;

/**
 * A general exception that can be thrown by the ISessionManagement interface and the sessions it returns.
 */
public abstract class IdPSessionMgmtException extends IdPBaseException {

	/**
	 * Abstract with a protected constructor, so only subclasses are thrown; all arguments go
	 * unchanged to IdPBaseException.
	 */
	protected IdPSessionMgmtException(Location loc,
			ResourceAccessor resAccessor, String msgKey, Object[] msgArgs,
			Throwable cause) {
		super(loc, resAccessor, msgKey, msgArgs, cause);
	}

}
