/*
 * Signals that a permission filter configuration could not be selected, read, built or stored.
 */
package com.sap.security.core.codesecurity.securitymanager;

import java.security.GeneralSecurityException;

public class FilterConfigurationException extends GeneralSecurityException {
    public FilterConfigurationException() { super(); }
    public FilterConfigurationException( String msg ) { super( msg ); }
}
