package com.sap.security.core.imp;

import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.IUserSearchFilter;

/**
 * Search filter for users. Without any attribute set it finds every user.
 */
public class UserSearchFilter extends PrincipalSearchFilter implements IUserSearchFilter
{
    public UserSearchFilter()
    {
        // "USER" is the principal type handed to the base filter.
        super("USER");

        // The wildcard "*" makes an unrestricted filter match every user by unique name;
        // initialSet marks that the filter still holds only this default.
        setUniqueName("*", ISearchAttribute.LIKE_OPERATOR, false);
        initialSet = true;
    }

    public void setCompany(String company, int mode, boolean caseSensitive)
    {
        // The mode is an ISearchAttribute operator, for example LIKE_OPERATOR.
        setSearchAttribute("com.sap.security.core.usermanagement", "company", company, mode, caseSensitive);
    }
}
