/*
 * Where the user ID comes from: subject NameID or assertion attribute.
 */
package com.sap.security.saml2.cfg.enums;

public enum SAML2UserIDSource {

	ASSERTION_SUBJECT_NAME_ID,
	ASSERTION_ATTRIBUTE;

}
