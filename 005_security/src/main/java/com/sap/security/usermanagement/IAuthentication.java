package com.sap.security.usermanagement;

/**
 * An authentication provider registered in <code>com.sap.security.Security</code>.
 */
public interface IAuthentication {
}
