package com.sap.security.saml2.idp.api.exception;

import com.sap.localization.ResourceAccessor;
import com.sap.tc.logging.Location;

/**
 * Exception indicating fatal errors from the IdP. These exceptions should not
 * produce a SAML response but an error page.
 */
public abstract class IdPFatalException extends IdPBaseException {

	/**
	 * Fixed serialization id for this exception type.
	 */
	private static final long serialVersionUID = -1820875962978282025L;

	/**
	 * Constructor, which takes an inner exception.
	 * 
	 * @param loc
	 *            the location object for tracing.
	 * @param resAccessor
	 *            the resource accessor
	 * @param msgKey
	 *            the message key
	 * @param msgArgs
	 *            the message arguments
	 * @param cause
	 *            the inner exception
	 */
	protected IdPFatalException(Location loc, ResourceAccessor resAccessor, String msgKey, Object[] msgArgs, Throwable cause) {
		// Fatal exceptions produce an error page rather than a SAML response, so they carry no
		// response location or binding.
		super(loc, resAccessor, msgKey, msgArgs, cause);
	}

	/**
	 * Constructor, which wraps an existing IdPBaseException.
	 * 
	 * @param loc
	 *            the location object for tracing.
	 * @param cause
	 *            an existing IdPBaseException
	 */
	protected IdPFatalException(Location loc, IdPBaseException cause) {
		// Wraps another IdP exception as fatal. The message key and arguments of cause are not
		// copied, so they read as null on this exception.
		super(loc, cause);
	}

}
