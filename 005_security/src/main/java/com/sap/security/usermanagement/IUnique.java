package com.sap.security.usermanagement;

/**
 * An object of the user management with a unique ID.
 */
public interface IUnique {

    /**
     * The ID by which IUserFactory.getUser finds the user again.
     */
    public String getUniqueID();
}
