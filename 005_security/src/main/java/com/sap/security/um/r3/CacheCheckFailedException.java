package com.sap.security.um.r3;

import com.sap.security.usermanagement.UMException;

/**
 *
 * Thrown when a cached SAP Logon Ticket is expired.
 */
public class CacheCheckFailedException extends UMException {

    /**
     * Creates a new <code>CacheCheckFailedException</code> object.
     *
     */
    public CacheCheckFailedException() {
    }

    /**
     * Creates a new <code>CacheCheckFailedException</code> instance.
     *
     * @param message a <code>String</code> value
     */
    public CacheCheckFailedException(String message) {
	// CacheCheck passes the reason here when a cached ticket has expired.
	super(message);
    }

}
