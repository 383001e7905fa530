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
     * @param arg1 a <code>String</code> value
     */
    public CacheCheckFailedException(String arg1) {
	// CacheCheck passes the reason here when a cached ticket has expired.
	super(arg1);
    }

}
