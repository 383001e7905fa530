package com.sap.ecm.api;

/**
 * The document service refused the request: a repository with the unique name already exists.
 */
public class RepositoryAlreadyExistsException extends ServiceException {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries only the service's message, with no cause. It is unchecked, like ServiceException.
	 */
	public RepositoryAlreadyExistsException(String message) {
		super(message);
	}
}
