package com.sap.security.core.server.saml.service.store;

import com.sap.security.api.saml.service.exception.SAMLServiceException;
import com.sap.security.api.saml.toolkit.type.AssertionArtifact;

import java.io.Serializable;

/**
 * The AssertionStore is responsible for storing all SAML assertions that were issued locally and for looking them up
 * when the matching authentication requests come in. The store also deletes expired assertions.
 */
public interface AssertionStore {
	
	/**
	 * Starts the background thread that deletes expired assertions; an interval of 0 or less
	 * starts nothing.
	 */
	void startCleanupDaemon	(int cleanupInterval);
	/**
	 * Stops the thread started by startCleanupDaemon; does nothing if none was started.
	 */
	void stopCleanupDaemon	();
	
	/**
	 * Stores an assertion.
	 * 
	 * @param object                        the object to be stored
	 * @param artifact                      Assertion artifact
	 * @param issuedTo                      the receiver of the assertion
	 * @param lifetime                      lifetime in seconds or 0 for no expiration
	 * @exception SAMLServiceException      Artifact could not be stored -> error
	 */
	public String store(Serializable object, AssertionArtifact artifact, String issuedTo, int lifetime) throws SAMLServiceException;

	/**
	 * Retrieves a stored assertion.
	 * 
	 * @return                              Retrieved object
	 * @param artifact                      An assertion artifact
	 * @exception SAMLServiceException      Artifact could not be retrieved -> error
	 */
	public Object retrieve(String artifact) throws SAMLServiceException;
}
