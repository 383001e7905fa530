/*
 * Builds IdPArtifactServiceException instances whose message keys are resolved through the IdP
 * resource accessor singleton. Callers give only a location, a key, and optional arguments and
 * cause.
 */
package com.sap.security.saml2.idp.core.artifact;

import com.sap.security.saml2.idp.api.artifact.IdPArtifactServiceException;
import com.sap.security.saml2.idp.core.util.IdPResourceAccessor;
import com.sap.tc.logging.Location;

public class IdPArtifactServiceExceptionImpl extends IdPArtifactServiceException {
	
	private static final long serialVersionUID = -7076393061770790143L;

	public IdPArtifactServiceExceptionImpl(Location loc, String msgKey, Object[] msgArgs, Throwable cause) {
		super(loc, IdPResourceAccessor.getInstance(), msgKey, msgArgs, cause);
	}

	public IdPArtifactServiceExceptionImpl(Location loc, String msgKey) {
		super(loc, IdPResourceAccessor.getInstance(), msgKey, null, null);
	}

	public IdPArtifactServiceExceptionImpl(Location loc, String msgKey, Object[] msgArgs) {
		super(loc, IdPResourceAccessor.getInstance(), msgKey, msgArgs, null);
	}

	/**
	 * Used for unexpected failures: the message key is fixed to the generic one and no arguments
	 * are passed, so only the cause carries detail.
	 */
	public IdPArtifactServiceExceptionImpl(Location loc, Throwable cause) {
		super(loc, IdPResourceAccessor.getInstance(), "exc.gen.unexpected_exception", null, cause);
	}

}
