/*
 * A checked replication error that carries a detail string beside its message. getDetails returns
 * that string as stored, possibly null.
 */
package com.sap.security.core.persistence.replication;

import com.sap.security.api.UMException;

public class PersistenceException extends UMException {

	String _details;

	public PersistenceException(String ex, String details) {
		super(ex);
		_details = details;
	}

	public String getDetails() {
		return _details;
	}

}
