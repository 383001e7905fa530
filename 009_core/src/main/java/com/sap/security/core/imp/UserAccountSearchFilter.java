package com.sap.security.core.imp;

import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.IUserAccountSearchFilter;

/**
 * Search filter for user accounts. Without any attribute set it finds every account.
 */
public class UserAccountSearchFilter extends PrincipalSearchFilter implements IUserAccountSearchFilter
{
    public UserAccountSearchFilter()
    {
        // "UACC" is the principal type handed to the base filter.
        super("UACC");

        // The wildcard "*" makes an unrestricted filter match every account by logon ID;
        // initialSet marks that the filter still holds only this default.
        setLogonUid("*", ISearchAttribute.LIKE_OPERATOR, false);
        initialSet = true;
    }

    public void setLogonUid(String logonUid, int mode, boolean caseSensitive)
    {
        // The logon ID is searched as attribute j_user in the user management namespace.
        setSearchAttribute("com.sap.security.core.usermanagement", "j_user", logonUid, mode, caseSensitive);
    }
}
