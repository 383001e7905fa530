/*
 * Hands out one shared policy: getInstance creates the factory once, under the class lock,
 * together with its single DefaultSecurityPolicy, and every getSecurityPolicy call returns that
 * same object.
 */
package com.sap.security.core.logon.imp;

import com.sap.security.api.ISecurityPolicy;
import com.sap.security.api.logon.ISecurityPolicyFactory;

/**
 * Hands out the security policy of the user management, the {@link DefaultSecurityPolicy}.
 */
public class SecurityPolicyFactory implements ISecurityPolicyFactory {

    private static SecurityPolicyFactory instance;

    private final ISecurityPolicy securityPolicy = new DefaultSecurityPolicy();

    private SecurityPolicyFactory() {
    }

    public static synchronized SecurityPolicyFactory getInstance() {
        if (instance == null) {
            instance = new SecurityPolicyFactory();
        }
        return instance;
    }

    public ISecurityPolicy getSecurityPolicy() {
        return securityPolicy;
    }
}
