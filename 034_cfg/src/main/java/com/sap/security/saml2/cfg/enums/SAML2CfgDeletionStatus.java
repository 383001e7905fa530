package com.sap.security.saml2.cfg.enums;

/**
 * Outcome of deleting a SAML2 configuration.
 */
public enum SAML2CfgDeletionStatus {
	/** Everything was deleted. */
	SUCCESS,
	/** The configuration was deleted, but some keystore entries and/or destinations were not. */
	PARTIAL_KEYSTORE_ENTRIES_AND_OR_DESTINATIONS_DELETION
}
