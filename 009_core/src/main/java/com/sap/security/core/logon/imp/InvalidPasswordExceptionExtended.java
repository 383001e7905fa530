package com.sap.security.core.logon.imp;

import com.sap.security.api.ISecurityPolicy;
import com.sap.security.api.InvalidPasswordException;

/**
 * Allows to add a security policy object to the password exception.
 * 
 */
public class InvalidPasswordExceptionExtended extends InvalidPasswordException {
    
    private static final long serialVersionUID = -6891237367730595578L;
    /**
     * Transient, so it is not serialized. getSecurityPolicy returns null after deserialization and
     * for the constructors without a policy.
     */
    private transient ISecurityPolicy mSecPol;
    
    /**
     * Create an exception without a detailed message.
     */
    public InvalidPasswordExceptionExtended() {
        super();
    }
    
    /**
     * Create an exception with a detailed message.
     * 
     * @param s
     *                The detail message
     */
    public InvalidPasswordExceptionExtended(String s) {
        super(s);
    }
    
    /**
     * Create an exception with a detailed message and a security policy to be
     * used for the password.
     * 
     * @param s
     *                The detail message
     */
    public InvalidPasswordExceptionExtended(ISecurityPolicy secPol, String s) {
        super(s);
        this.mSecPol = secPol;
    }
    
    public ISecurityPolicy getSecurityPolicy() {
        return mSecPol;
    }
    
}
