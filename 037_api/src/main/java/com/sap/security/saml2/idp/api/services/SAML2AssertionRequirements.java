package com.sap.security.saml2.idp.api.services;

/**
 * What the caller of the IdPExternalSSOService asks of an assertion: where it is sent
 * and the format of the subject NameID (null: the recipient's configured default).
 */
public class SAML2AssertionRequirements {

	private String recipientLocation;

	private String nameIdFormat;

	/**
	 * There are no setters, so the values are fixed once the object is built.
	 */
	public SAML2AssertionRequirements(String recipientLocation, String nameIdFormat) {
		this.recipientLocation = recipientLocation;
		this.nameIdFormat = nameIdFormat;
	}

	public String getRecipientLocation() {
		return recipientLocation;
	}

	public String getNameIdFormat() {
		return nameIdFormat;
	}
}
