/*
 * Wraps a user account as a serializable java.security.Principal whose name is the account's logon
 * ID. Equality and hash code both go to the wrapped account, so two wrappers of equal accounts
 * count as one principal in a Subject's principal set.
 */
package com.sap.security.core.logon.imp;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.IUserAccount;

import java.io.Serializable;
import java.security.Principal;

class DefaultPrincipal implements Principal, Serializable {
    
    public final static String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/logon/imp/DefaultPrincipal.java#2 $ from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";
    
    static final long serialVersionUID = 196210582844103414L;
    private IUserAccount userAccount;
    
    public DefaultPrincipal(IUserAccount userAccount) {
        // Rejecting null here lets getName, equals and hashCode use the account without further
        // checks.
        if (null == userAccount)
            throw new NullPointerException("cant create DefaultPrincipal with null input");
        this.userAccount = userAccount;
    }
    
    public IUserAccount getUserAccount() {
        return userAccount;
    }
    
    public String getName() {
        String name = null;
        name = userAccount.getLogonUid();
        return name;
    }
    
    public boolean equals(Object o) {
        if (null == o) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (!(o instanceof DefaultPrincipal)) {
            return false;
        }
        DefaultPrincipal that = (DefaultPrincipal) o;
        // Compares the wrapped accounts, not the wrappers; the cast requires the account to also
        // implement IPrincipal, otherwise a ClassCastException is thrown.
        if (((IPrincipal)this.getUserAccount()).equals(that.getUserAccount())) {
            return true;
        }
        return false;
    }
    
    public int hashCode() {
        return ((IPrincipal)this.userAccount).hashCode();
    }
    
    public String toString() {
        return new StringBuffer("DefaultPrincipal:  ").append(this.userAccount).toString();
    }

}
