package com.sap.security.core.util;

import com.sap.security.api.permissions.ActionPermission;

/**
 * <code>UMEConfigurationPermission</code> checks if a caller can do some configuration task
 *
 * 
 * @see java.security.Permission
 */
public class UMEConfigurationPermission extends ActionPermission {
	/**
	 * default serialversive constant
	 */
	static final long serialVersionUID = 2656481117782145696L;

	/**
	 * Action for write access to setup precondition
	 */
	public final static String EDIT = "EDIT";
	/**
	 * Action for read access to setup precondition
	 */
	public final static String READ = "READ";

	/**
	 * Wildcard
	 */
	public final static String ALL = "*";

	/**
	 * The name picks the configuration area, and action should be EDIT, READ or the ALL wildcard;
	 * how names and actions are matched is decided by ActionPermission.
	 */
	public UMEConfigurationPermission(String name, String action) {
		super(name, action);
	}

}
