package com.sap.security.core.util;

import com.sap.security.api.permissions.ActionPermission;

/**
 * <code>UMEEntityAccessPermission</code> checks if a caller is allow to view/assign privileged resources
 *
 *
 * @see java.security.Permission
 */
public class UMEEntityAccessPermission extends ActionPermission {
	/**
	 * default serialversive constant
	 */
	static final long serialVersionUID = -2900814212239188661L;

	/**
	 * Action for view access to privileged resource
	 */
	public final static String ACTION_VIEW = "VIEW";
	/**
	 * Action for assign access to privileged resource
	 */
	public final static String ACTION_ASSIGN = "ASSIGN";
	/**
	 * Name Permission for UME admin privilege
	 */
	public final static String NAME_ROLE_UME = "ROLE_UME";
	/**
	 * Name Permission for PCD  admin privilege
	 */
	public final static String NAME_ROLE_PCD = "ROLE_PCD";
	/**
	 * Wildcard
	 */
	public final static String ALL = "*";

	/**
	 * Names such as NAME_ROLE_UME or NAME_ROLE_PCD combine with ACTION_VIEW or ACTION_ASSIGN, and
	 * ALL serves as the wildcard for either. Matching is done by ActionPermission.
	 */
	public UMEEntityAccessPermission(String name, String action) {
		super(name, action);
	}

}
