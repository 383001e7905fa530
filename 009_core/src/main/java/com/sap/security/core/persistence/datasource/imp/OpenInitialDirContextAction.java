package com.sap.security.core.persistence.datasource.imp;

import java.security.PrivilegedExceptionAction;

import javax.naming.directory.InitialDirContext;

/**
 * Opens the connection of a connector with the connector's environment, as a privileged
 * action.
 */
class OpenInitialDirContextAction implements PrivilegedExceptionAction {

	private final LDAPDataSourceConnectionPool.Connector connector;

	OpenInitialDirContextAction(LDAPDataSourceConnectionPool.Connector connector) {
		this.connector = connector;
	}

	/**
	 * Meant for AccessController.doPrivileged, which hands a NamingException back wrapped in a
	 * PrivilegedActionException.
	 */
	public Object run() throws Exception {
		return new InitialDirContext(connector._env);
	}
}
