package com.sap.security.core.policy.exceptions;

import com.sap.security.core.server.util0.IDException;
import com.sap.security.core.server.util0.IDMessage;

/**
 * VerifyException is a subclass of IDException which is thrown
 * whenever a policy object fails during verification.
 */

public class VerifyException extends IDException {

	/**
	 * The cause is passed to the superclass, so the failing step's exception stays attached to the
	 * chain.
	 */
	public VerifyException (IDMessage iMsg, Throwable cause) {
		super (iMsg, cause);
    }
}
