package com.sap.ecm.api;

/**
 * The document service refused the request: the quota of repositories is used up.
 */
public class RepositoryQuotaExceededException extends ServiceException {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries only the service's message, with no cause. It is unchecked, like ServiceException.
	 */
	public RepositoryQuotaExceededException(String message) {
		super(message);
	}
}
