package com.sap.security.saml2.cfg.enums;

/**
 * Which role descriptors generated metadata holds.
 */
public enum SAML2MetadataMode {
	/**
	 * The two ONLY_ modes restrict metadata to a single role descriptor.
	 */
	ALL_SUPPORTED_DESCRIPTORS,
	ONLY_IDP_SSO_DESCRIPTOR,
	ONLY_SP_SSO_DESCRIPTOR
}
