package com.sap.security.core.logon.imp;

import com.sap.security.api.logon.ILogonFrontend;

/**
 * A logon front end given by its type and target (e.g. type 2 with the name of a logon page
 * component).
 */
public class SimpleLogonFrontend implements ILogonFrontend {

	private final int type;
	private final String target;

	/**
	 * Type and target are fixed at construction.
	 */
	public SimpleLogonFrontend(int type, String target) {
		this.type = type;
		this.target = target;
	}

	public String toString() {
		return "LogonFrontend(" + type + ", " + target + ")";
	}
}
