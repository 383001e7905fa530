package com.sap.security.saml2.idp.api.artifact;

import com.sap.localization.ResourceAccessor;
import com.sap.security.saml2.idp.api.exception.IdPBaseException;
import com.sap.tc.logging.Location;

/**
 * A general exception that can be thrown by the IArtifactService
 * interface.
 */
public abstract class IdPArtifactServiceException extends IdPBaseException {

	/**
	 * Protected because the class is abstract. Concrete artifact exceptions pass their trace
	 * location, message key and arguments through unchanged.
	 */
	protected IdPArtifactServiceException(Location loc,
			ResourceAccessor resAccessor, String msgKey, Object[] msgArgs,
			Throwable cause) {
		// The key and arguments are stored in IdPBaseException so that getMessageKey and
		// getMessageArguments can return them later.
		super(loc, resAccessor, msgKey, msgArgs, cause);
	}

}
