/*
 * Receives each logged permission together with the class stack that requested it.
 */
package com.sap.security.core.codesecurity.securitymanager;

import java.security.Permission;

public interface IAccessLogger {

    public void log( Permission permission, Class [] classes ) ;
}
