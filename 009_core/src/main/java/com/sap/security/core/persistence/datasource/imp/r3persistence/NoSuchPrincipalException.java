package com.sap.security.core.persistence.datasource.imp.r3persistence;

import com.sap.security.core.persistence.datasource.PersistenceException;

/**
 * Thrown by the persistence when a requested principal does not exist.
 *
 */
public
class NoSuchPrincipalException extends PersistenceException
{
    /**
     * Fixed serial version for serialization compatibility.
     */
    static final long serialVersionUID = 695067832762484289L;

    /**
     * Construct a NoSuchPrincipalException without a detail message.
     */
    public
    NoSuchPrincipalException() {
        // Detail message is null.
        super();
    }

    /**
     * Construct a NoSuchPrincipalException with a detail message.
     *
     * @param   message   the detail message
     */
    public
    NoSuchPrincipalException(String message) {
        super(message);
    }

}
