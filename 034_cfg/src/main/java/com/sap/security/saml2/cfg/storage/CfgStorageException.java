package com.sap.security.saml2.cfg.storage;

/**
 * Generic exception thrown from the configuration storage classes.
 *
 */
public class CfgStorageException extends Exception {

	private static final long serialVersionUID = 1L;

	public CfgStorageException() {
		super();
	}

	public CfgStorageException(String message) {
		super(message);
	}

	public CfgStorageException(String message, Exception e) {
		super(message, e);
	}
}
