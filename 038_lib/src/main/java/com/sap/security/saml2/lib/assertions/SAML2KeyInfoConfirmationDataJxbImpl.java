package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2KeyInfo;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2KeyInfoConfirmationData;
import com.sap.security.saml2.lib.jaxb.assertion.KeyInfoConfirmationDataType;
import com.sap.security.saml2.lib.jaxb.assertion.ObjectFactory;
import com.sap.security.saml2.lib.jaxb.xmldsig.KeyInfoType;
import com.sap.tc.logging.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * JAXB implementation of a KeyInfoConfirmation Data.
 * 
 */
public class SAML2KeyInfoConfirmationDataJxbImpl extends
		SAML2SubjectConfirmationDataJxbImpl implements
		SAML2KeyInfoConfirmationData {

	@SuppressWarnings("unused")
	private static final Location LOCATION = Location
			.getLocation(SAML2KeyInfoConfirmationDataJxbImpl.class);

	private List<SAML2KeyInfo> keyInfos = new ArrayList<SAML2KeyInfo>();

	/**
	 * Constructor for the SAML2KeyInfoConfirmatioinData JXB implementation.
	 * 
	 * @param keyInfos
	 *            a list with the KeyInfos.
	 * @throws SAML2Exception
	 *             if the list is null or empty.
	 */
	public SAML2KeyInfoConfirmationDataJxbImpl(List<SAML2KeyInfo> keyInfos)
			throws SAML2Exception {
		// A null or empty list is rejected, so this constructor always leaves at least one
		// KeyInfo.
		if (keyInfos == null || keyInfos.size() < 1) {
			throw new SAML2Exception("KeyInfo list could not be empty");
		}
		this.keyInfos = keyInfos;
	}

	/**
	 * Constructor of the KeyInfo data confirmation JXB implementation.
	 * 
	 * @param keyInfoConfirmationData
	 *            - the JAXB pendant of the KeyInfoConfirmationData
	 * @throws SAML2Exception -
	 *             if an error is occurred.
	 */
	public SAML2KeyInfoConfirmationDataJxbImpl(
			KeyInfoConfirmationDataType keyInfoConfirmationData)
			throws SAML2Exception {
		// The super call must come first in Java, so it runs before the null check below can
		// reject the argument.
		super(keyInfoConfirmationData);

		if (keyInfoConfirmationData == null) {
			throw new SAML2Exception("The KeyInfoConfirmationData cannot be null.");
		}
		// Entries are appended to the list created by the field initializer, so an empty JAXB list
		// gives an empty, non-null keyInfos.
		List<KeyInfoType> jaxbKeyInfos = keyInfoConfirmationData.getKeyInfo();
		for (KeyInfoType keyInfoType : jaxbKeyInfos) {
			keyInfos.add(new SAML2KeyInfoJxbImpl(keyInfoType));
		}

	}

	/**
	 * {@inheridoc}
	 */
	public KeyInfoConfirmationDataType convertToSAMLGenerator()
			throws SAML2Exception {
		ObjectFactory factory = new ObjectFactory();
		KeyInfoConfirmationDataType keyConfData = factory
				.createKeyInfoConfirmationDataType();
		// The base subject confirmation data is copied first, then the KeyInfo children are
		// appended.
		fillSubjectConfirmationData(keyConfData);
		if (keyInfos != null) {
			for (SAML2KeyInfo keyInfo : keyInfos) {
				// The cast requires every KeyInfo to be a SAML2KeyInfoJxbImpl; any other
				// implementation throws ClassCastException.
				KeyInfoType jaxbKeyInfo = ((SAML2KeyInfoJxbImpl) keyInfo)
						.convertToSAMLGenerator();
				keyConfData.getKeyInfo().add(jaxbKeyInfo);
			}
		}
		return keyConfData;
	}

	/**
	 * {@inheridoc}
	 */
	public List<SAML2KeyInfo> getKeyInfos() {
		return this.keyInfos;
	}

}
