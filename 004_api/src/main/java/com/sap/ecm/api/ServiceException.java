package com.sap.ecm.api;

/**
 * Unexpected error on the side of the document service, or a request that cannot be sent to it.
 */
public class ServiceException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}

	/**
	 * Unchecked, so callers need not declare it. A given cause is kept for stack traces.
	 */
	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
