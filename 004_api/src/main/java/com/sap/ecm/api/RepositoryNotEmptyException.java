package com.sap.ecm.api;

/**
 * The document service refused the request: the repository to delete still holds content.
 */
public class RepositoryNotEmptyException extends ServiceException {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries only the service's message, with no cause. It is unchecked, like ServiceException.
	 */
	public RepositoryNotEmptyException(String message) {
		super(message);
	}
}
