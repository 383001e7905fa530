/*
 * Signals locked configuration; as a CfgStorageException subtype, handlers catching the general
 * storage exception also catch it.
 */
package com.sap.security.saml2.cfg.storage;

/**
 * Exception thrown if configuration is locked.
 *
 */
public class CfgStorageLockingException extends CfgStorageException {

	private static final long serialVersionUID = 1L;

	public CfgStorageLockingException() {
		super();
	}

	/**
	 * Unlike the parent class, no constructor here accepts a cause exception.
	 */
	public CfgStorageLockingException(String message) {
		super(message);
	}

}
