package com.sap.security.api.saml.toolkit.exception;

import com.sap.security.core.server.util0.IDMessage;

/**
 * A SAMLToolkitValidationException is thrown by the validate() method of
 * classes implementing the 
 * {@link com.sap.security.api.saml.toolkit.protocol.Request}
 * or 
 * {@link com.sap.security.api.saml.toolkit.protocol.Response}
 * interface if the SAML object does not meet the requirements defined by the
 * SAML specification.
 */
public class SAMLToolkitValidationException extends SAMLToolkitException
{
	/**
	 * Generated serial version UID.
	 */
	static final long serialVersionUID = -6803177114878811560L;

	/**
	 * Wraps another throwable without an IDMessage; the cause is passed unchanged to
	 * SAMLToolkitException.
	 */
	public SAMLToolkitValidationException(Throwable wrappedThrowable)
	{
		super(wrappedThrowable);
	}

	/**
	 * Carries a message from the IDMessage catalogue together with the underlying cause, which may
	 * be null.
	 */
	public SAMLToolkitValidationException(IDMessage message, Throwable rootcause)
	{
		super(message, rootcause);
	}
}
