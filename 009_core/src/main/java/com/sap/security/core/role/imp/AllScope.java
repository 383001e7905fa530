/*
 * A singleton scope named "all". Its impliesGroup accepts any group definition, so this scope
 * covers every group.
 */
package com.sap.security.core.role.imp;

import com.sap.security.core.role.IGroupDefinition;

public class AllScope extends ScopeDefinition {

    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/role/imp/AllScope.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

    /**
     * The constructor is private, so the static instance returned by getInstance is the only one.
     */
    private AllScope() {
    }

    public String getName() {
        return "all";
    }

    public boolean impliesGroup(IGroupDefinition groupDefinition) {
        return true;
    }

    private static final AllScope instance = new AllScope();

    public static AllScope getInstance() {
        return instance;
    }
}
