package com.sap.security.saml2.commons.interfaces.services;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

/**
 * Logon tickets of the server (SSO2): whether the login stack puts them into the subject, and
 * their removal at logout.
 */
public interface SSO2Service {

	/**
	 * Lets callers know whether a logon ticket can be expected in the subject at all.
	 */
	public boolean isLogonTicketInSubject();

	/**
	 * Removes the logon ticket from the client: the ticket cookie is overwritten through the
	 * callback handler.
	 */
	public void removeLogonTicket(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options)
			throws LoginException;
}
