package com.sap.security.core.logon.imp;

import com.sap.security.api.logon.IAuthScheme;
import com.sap.security.api.logon.ILogonFrontend;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * An authentication scheme read from the configuration: the authentication template (the name
 * of a login module stack), its logon front end, priority and name.
 */
public class SimpleAuthScheme implements IAuthScheme {

	private final String authTemplate;
	private final ILogonFrontend frontend;
	private final int priority;
	private final String name;

	public SimpleAuthScheme(String authTemplate, SimpleLogonFrontend frontend, int priority, String name) {
		this.authTemplate = authTemplate;
		this.frontend = frontend;
		this.priority = priority;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Compared in JUMAuthenticator.isAuthSchemeSufficient: a used scheme suffices when its
	 * priority is at least the required one.
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * The login modules of the template from the JAAS configuration in force, none if the
	 * template is not configured.
	 */
	public AppConfigurationEntry[] getModules() {
		AppConfigurationEntry[] entries = null;
		try {
			// Reading the JAAS configuration can throw SecurityException without permission. That
			// case is treated like a template that is not configured.
			entries = Configuration.getConfiguration().getAppConfigurationEntry(authTemplate);
		} catch (SecurityException e) {
			entries = null;
		}
		// Callers always get an array, empty rather than null, and can loop over it without a null
		// check.
		return entries == null ? new AppConfigurationEntry[0] : entries;
	}

	public ILogonFrontend getLogonFrontend() {
		return frontend;
	}

	public String getAuthenticationTemplate() {
		return authTemplate;
	}

	public String toString() {
		return "AuthScheme " + name + " (template " + authTemplate + ", priority " + priority + ")";
	}
}
