package com.sap.security.saml2.idp.api.exception;

import com.sap.exception.BaseException;
import com.sap.localization.ResourceAccessor;
import com.sap.tc.logging.Location;

/**
 * Internal, generic exception thrown by the IdP.
 */
public abstract class IdPBaseException extends BaseException {
	/**
	 * Fixed serialization id. Serialized instances of subclasses depend on this value staying the
	 * same.
	 */
	private static final long serialVersionUID = -4043420867087302137L;

	/**
	 * Filled only by the key-and-arguments constructor. After the wrapping constructor it is null.
	 */
	protected String _msgKey;
	/**
	 * Also null when the exception was built by wrapping another IdPBaseException.
	 */
	protected Object[] _msgArgs;

	/**
	 * Constructor.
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
	protected IdPBaseException(Location loc, ResourceAccessor resAccessor, String msgKey, Object[] msgArgs, Throwable cause) {
		super(loc, resAccessor, msgKey, msgArgs, cause);
		// Keeps a copy of the key here so that getMessageKey can return it.
		_msgKey = msgKey;
		_msgArgs = msgArgs;
	}

	/**
	 * Constructor.
	 * 
	 * @param loc
	 *            the location object for tracing.
	 * @param cause
	 *            an existing IdPBaseException object
	 */
	protected IdPBaseException(Location loc, IdPBaseException cause) {
		// This constructor does not copy the key or arguments from cause, so getMessageKey and
		// getMessageArguments return null for exceptions built this way.
		super(loc, cause);
	}

	/**
	 * Returns null for exceptions built with the wrapping constructor.
	 */
	public String getMessageKey() {
		return _msgKey;
	}

	/**
	 * Returns the array passed in, not a copy. Returns null for wrapped exceptions.
	 */
	public Object[] getMessageArguments() {
		return _msgArgs;
	}
}
