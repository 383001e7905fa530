package com.sap.security.usermanagement;

/**
 * Result of a user management search: iterates over the objects found.
 */
public interface ISearchResult {

    public boolean hasNext();

    /**
     * Returns Object; the element type depends on the search: IUser, IUserAccount or String IDs.
     */
    public Object next();

    public int size();
}
