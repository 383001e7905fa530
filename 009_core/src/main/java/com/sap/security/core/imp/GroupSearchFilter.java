package com.sap.security.core.imp;

import com.sap.security.api.IGroupSearchFilter;
import com.sap.security.api.ISearchAttribute;

/**
 * Class GroupSearchFilter implements the IGroupSearchFilter interface. This class extends PrincipalSearchFilter
 */
public class GroupSearchFilter extends PrincipalSearchFilter implements IGroupSearchFilter
{
    public final static String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/GroupSearchFilter.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

    /**
     * Default Constructor
     * <p>
     * uniqueName is set to "*"<br>
     */
    public GroupSearchFilter()
    {
        super("GRUP");

        // The wildcard "*" makes an unrestricted filter match every group by unique name.
        // initialSet marks that the filter still holds only this default.
        setUniqueName("*", ISearchAttribute.LIKE_OPERATOR, false);
        initialSet = true;
    }

}
