package com.sap.security.core.persistence.datasource.imp.ldap;

import com.sap.security.core.persistence.datasource.PersistenceException;

/**
 * Raised when a bind to the LDAP server fails; carries only an optional detail message and no
 * cause.
 */
public class LDAPBindException extends PersistenceException {

    private static final long serialVersionUID = -9158656732704618243L;

    /**
     * Creates a new instance of LDAPBindException without detail message.
     */
    public LDAPBindException() {
    }

    /**
     * Constructs an instance of LDAPBindException with the specified detail message.
     * 
     * @param msg the detail message.
     */
    public LDAPBindException(String msg) {
        super(msg);
    }
}
