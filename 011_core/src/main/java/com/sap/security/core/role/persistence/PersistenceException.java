/*
 * Checked exception for failures of the JACC action assignment store, built from a message, a
 * cause, or both.
 */
package com.sap.security.core.role.persistence;

/** Failure while reading or writing JACC action assignments. */
public class PersistenceException extends Exception {
    private static final long serialVersionUID = 1L;

    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }

    public PersistenceException(Throwable cause) {
        super(cause);
    }
}
