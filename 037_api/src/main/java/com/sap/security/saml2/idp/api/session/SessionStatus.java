package com.sap.security.saml2.idp.api.session;

/**
 * Status of an IdP session or of an SP session within it.
 */
public enum SessionStatus {
	SESSION_STATUS_ACTIVE,
	SESSION_STATUS_IN_TERMINATION,
	SESSION_STATUS_MNI_TERMINATED,
	SESSION_STATUS_TERMINATED,
	SESSION_STATUS_TERMINATION_FAILED
}
