package com.sap.security.saml2.cfg.enums;

/**
 * The contactType of the ContactPerson element of generated metadata.
 */
public enum SAML2MetadataContactPersonType {
	/**
	 * The SAML metadata values are the lower-case forms: technical, support, and so on.
	 */
	TECHNICAL,
	SUPPORT,
	ADMINISTRATIVE,
	BILLING,
	OTHER
}
