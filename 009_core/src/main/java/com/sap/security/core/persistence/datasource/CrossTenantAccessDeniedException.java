/*
 * PersistenceException subtype whose constructors pass a cause, a message, both, or nothing to the
 * matching superclass constructor.
 */
package com.sap.security.core.persistence.datasource;

public class CrossTenantAccessDeniedException extends PersistenceException {
	static final long serialVersionUID = 974124306607416473L;

	public CrossTenantAccessDeniedException() {
	}

	public CrossTenantAccessDeniedException(Throwable e) {
		super(e);
	}

	public CrossTenantAccessDeniedException(String msg) {
		super(msg);
	}

	/**
	 * The cause comes first and the message second.
	 */
	public CrossTenantAccessDeniedException(Throwable e, String msg) {
		super(e, msg);
	}
}
