/*
 * Permission checked by name alone; SPML_READ and SPML_WRITE supply the two names, and both
 * constructors forward only the name to NamePermission.
 */
package com.sap.security.core.util;

import com.sap.security.api.permissions.NamePermission;

public class UMESpmlPermission extends NamePermission {
	private static final long serialVersionUID = 6749099560495457155L;

	public static final String  SPML_READ  =  "SPML_READ";
	public static final String  SPML_WRITE =  "SPML_WRITE";


	public UMESpmlPermission(String name) {
		super(name);
	}
	
	/**
	 * The actions are ignored; only the name is used.
	 */
	public UMESpmlPermission(String name, String actions) {
		super(name);
	}
}
