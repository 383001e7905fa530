package com.sap.security.um.r3;

import com.sap.security.usermanagement.ISearchResult;
import com.sap.security.usermanagement.UserAccountSearchFilter;
import com.sap.security.usermanagement.UserSearchFilter;

/**
 * Search for users and accounts in the ABAP system.
 */
interface ISearch {

    /**
     * Returns the matching users as IUser objects.
     */
    public ISearchResult searchUsers(UserSearchFilter filter);

    /**
     * Returns at most maxCount accounts, as IUserAccountFactory.search defines.
     */
    public ISearchResult searchAccounts(UserAccountSearchFilter filter, int maxCount);
}
