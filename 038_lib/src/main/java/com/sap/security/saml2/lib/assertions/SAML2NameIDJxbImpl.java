/*
 * Holds a SAML NameID value with an optional format and qualifiers, and converts it to and from a
 * JAXB NameIDType. It can also encrypt itself into a SAML2EncryptedNameIDJxbImpl. Encryption
 * starts from a freshly built NameIDType and marshals it to a DOM. It then encrypts the root
 * element with the recipient key and algorithm URI, unmarshals the resulting EncryptedData, and
 * places it in an EncryptedElementType.
 */
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2JAXBUtils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.jaxb.assertion.EncryptedElementType;
import com.sap.security.saml2.lib.jaxb.assertion.NameIDType;
import com.sap.security.saml2.lib.jaxb.assertion.ObjectFactory;
import com.sap.security.saml2.lib.jaxb.xmlenc.EncryptedDataType;
import com.sap.security.saml2.lib.xmlsecurity.XMLEncryptionManager;

import java.security.Key;

import javax.xml.bind.JAXBElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *
 * JAXB implementation for SAML2 Name ID.
 *
 */
public class SAML2NameIDJxbImpl implements SAML2NameID {

	/**
	 * Has no setter, so it is fixed at construction; neither constructor checks it for null.
	 */
	private String name;
	private String format; // optional
	private String nameQualifier; // optional
	private String spNameQualifier; // optional
	private String spProvidedID; // optional

	/**
	 * Constructor with required field.
	 *
	 * @param name
	 *            the NameID itself.
	 */
	public SAML2NameIDJxbImpl(String name) {
		this.name = name;
	}

	/**
	 * Constructor.
	 *
	 * @param nameId
	 *            the JAXB NameID
	 */
	public SAML2NameIDJxbImpl(NameIDType nameId) {
		// Fields are copied once, so later changes to the JAXB source are not reflected; a null
		// nameId throws NullPointerException.
		this.name = nameId.getValue();
		this.format = nameId.getFormat();
		this.nameQualifier = nameId.getNameQualifier();
		this.spNameQualifier = nameId.getSPNameQualifier();
		this.spProvidedID = nameId.getSPProvidedID();
	}

	/**
	 * {@inheridoc}
	 */
	public NameIDType convertToSAMLGenerator() {
		// A new NameIDType is built on every call; null optional fields are passed through as
		// null.
		ObjectFactory factory = new ObjectFactory();
		NameIDType nameId = factory.createNameIDType();
		nameId.setValue(this.name);
		nameId.setFormat(this.format);
		nameId.setNameQualifier(this.nameQualifier);
		nameId.setSPNameQualifier(this.spNameQualifier);
		nameId.setSPProvidedID(this.spProvidedID);
		return nameId;
	}

	/**
	 * {@inheridoc}
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * {@inheridoc}
	 */
	public String getFormat() {
		return this.format;
	}

	/**
	 * {@inheridoc}
	 */
	public String getNameQualifier() {
		return this.nameQualifier;
	}

	/**
	 * {@inheridoc}
	 */
	public String getSPNameQualifier() {
		return this.spNameQualifier;
	}

	/**
	 * {@inheridoc}
	 */
	public String getSPProvidedID() {
		return this.spProvidedID;
	}

	/**
	 * {@inheridoc}
	 */
	public void setFormat(String uri) {
		this.format = uri;
	}

	/**
	 * {@inheridoc}
	 */
	public void setNameQualifier(String nameQualifier) {
		this.nameQualifier = nameQualifier;
	}

	/**
	 * {@inheridoc}
	 */
	public void setSPNameQualifier(String spNameQualifier) {
		this.spNameQualifier = spNameQualifier;
	}

	/**
	 * {@inheridoc}
	 */
	public void setSPProvidedID(String spProvidedID) {
		this.spProvidedID = spProvidedID;
	}

	/**
	 * {@inheridoc}
	 */
	public SAML2EncryptedNameID encrypt(final Key recepientPublicKey,
			final String algorithmURI) throws SAML2Exception {
		try {
			// Encryption works on a snapshot taken now, so later setter calls do not change an
			// encrypted ID already returned.
			NameIDType nameIDType = convertToSAMLGenerator();
			ObjectFactory factory = new ObjectFactory();
			JAXBElement<NameIDType> nameIDJaxbElement = factory
					.createNameID(nameIDType);
			Document doc = SAML2JAXBUtils
					.marshalAssertionTokenToDOM(nameIDJaxbElement);
			Node encryptedDOMNode = XMLEncryptionManager
					.getXMLEncryptionInstance().encrypt(doc.getDocumentElement(),
							recepientPublicKey, algorithmURI);
			JAXBElement<EncryptedDataType> jaxbElement = SAML2JAXBUtils
					.unmarshalAssertionTokenFromDOM((Element) encryptedDOMNode);

			// Only the EncryptedData is placed in the wrapper; no EncryptedKey is added here.
			EncryptedElementType jaxbEncryptedElement = factory.createEncryptedElementType();
			jaxbEncryptedElement.setEncryptedData(jaxbElement.getValue());

			return new SAML2EncryptedNameIDJxbImpl(jaxbEncryptedElement);

		} catch (Exception e) {
			// Every failure, including a non-element result from encryption, is rewrapped as a
			// SAML2Exception carrying the cause.
			throw new SAML2Exception(
					"Failed to encrypt the SAML2 Name ID",
					e);
		}

	}

	/**
	 * {@inheridoc}
	 */
	public String toString() {

		StringBuilder builder = new StringBuilder(128);
		builder.append("Subject NameID\n");
		builder
				.append("  Format: ")
				.append(
						(this.format != null) ? this.format
								: "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified")
				.append("\n");
		// Null fields print as empty text, so a NameID holding only a name shows blank qualifier
		// lines.
		builder.append("  Value: ").append(
				(this.name != null) ? this.name : "").append("\n");
		builder.append("  Name Qualifier: ").append(
				(this.nameQualifier != null) ? this.nameQualifier : "")
				.append("\n");
		builder.append("  SP Name Qualifier: ").append(
				(this.spNameQualifier != null) ? this.spNameQualifier : "")
				.append("\n");
		builder.append("  SP Provided ID: ").append(
				(this.spProvidedID != null) ? this.spProvidedID : "").append(
				"\n");
		return builder.toString();
	}

}
