/*
 * PersistenceException subtype that can only be built with a message string.
 */
package com.sap.security.core.persistence.datasource;

public class NOPcdRoleException extends PersistenceException {
    static final long serialVersionUID = 5906473965627706076L;

    public NOPcdRoleException(String message) {
        super(message);
    }
}
