/*
 * Implements ISearch for a system without user search. Both searches throw the unchecked
 * FeatureNotAvailableException, so callers need no throws clause but must expect it at run time.
 */
package com.sap.security.um.r3;

import com.sap.security.usermanagement.FeatureNotAvailableException;
import com.sap.security.usermanagement.ISearchResult;
import com.sap.security.usermanagement.UserAccountSearchFilter;
import com.sap.security.usermanagement.UserSearchFilter;

/**
 * <code>ISearch</code> of a system that offers no user search: every search throws.
 */
class NoUserSearch implements ISearch {

    public ISearchResult searchUsers(UserSearchFilter filter) {
        throw new FeatureNotAvailableException("Searching for users is not available in this system");
    }

    public ISearchResult searchAccounts(UserAccountSearchFilter filter, int maxCount) {
        throw new FeatureNotAvailableException("Searching for user accounts is not available in this system");
    }

    /**
     * Prints just the class name, as the object has no state to show.
     */
    public String toString() {
        return getClass().getName();
    }
}
