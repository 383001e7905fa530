/*
 * Pairs a user display name with the exception, if any, that was recorded for that user.
 */
package com.sap.security.core.persistence.replication;

public class PersistenceResult {

	Exception _exception;
	String _displayname;

	public PersistenceResult(String displayname, Exception ex) {
		_displayname = displayname;
		_exception = ex;
	}

	public Exception getException() {
		return _exception;
	}

	public String getUserDisplayName() {
		return _displayname;
	}

	/**
	 * OK when no exception is held, and also when one is held whose getMessage() is null. For
	 * example, new Exception() counts as OK, while new Exception("x") does not.
	 */
	public boolean isOK() {
		if (_exception != null)
			return (_exception.getMessage() == null);
		else
			return true;
	}

}
