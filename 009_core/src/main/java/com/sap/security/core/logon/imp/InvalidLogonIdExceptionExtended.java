package com.sap.security.core.logon.imp;

import com.sap.security.api.ISecurityPolicy;
import com.sap.security.api.InvalidLogonIdException;

/**
 * Logon ID exception that can also carry the security policy the ID was checked against.
 */
public class InvalidLogonIdExceptionExtended extends InvalidLogonIdException {
    
    private static final long serialVersionUID = 7937814977499643597L;
    /**
     * Transient, so it is not serialized. A deserialized exception returns null from
     * getSecurityPolicy, as does one built without a policy.
     */
    private transient ISecurityPolicy mSecPol;
    
    /**
     * Create an exception without a detailed message.
     */
    public InvalidLogonIdExceptionExtended() {
        super();
    }
    
    /**
     * Create an exception with a detailed message.
     * 
     * @param s
     *                The detail message
     */
    public InvalidLogonIdExceptionExtended(String s) {
        super(s);
    }
    
    /**
     * Create an exception with a detailed message and a security policy object
     * to be returned by getSecurityPolicy().
     * 
     * @param s
     *                The detail message
     */
    public InvalidLogonIdExceptionExtended(ISecurityPolicy secPol, String s) {
        super(s);
        this.mSecPol = secPol;
    }
    
    public ISecurityPolicy getSecurityPolicy() {
        return mSecPol;
    }
    
}
