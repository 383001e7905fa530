package com.sap.security.saml2.commons.interfaces.services;

/**
 * Logon tickets of the server (SSO2): whether the login stack puts them into the subject.
 */
public interface SSO2Service {

	public boolean isLogonTicketInSubject();
}
