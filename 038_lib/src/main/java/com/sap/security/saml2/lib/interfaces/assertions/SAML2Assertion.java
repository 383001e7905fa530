package com.sap.security.saml2.lib.interfaces.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.SAML2SignableToken;

import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.List;

/**
 * Defines the representation of a SAML2 Security Assertion as described in the SAML 2.0 Core specification.
 */
public interface SAML2Assertion extends SAML2EncryptableToken, SAML2SignableToken
{
	
	/**
	 * Converts XML representation of the assertion into an object used to interact with OpenSAML.
	 * @return OpenSAML representation of the assertion
	 * @throws SAML2Exception if thrown during unmarshalling.
	 */
	public Object convertToSAMLGenerator() throws SAML2Exception;

	/**
	 * Encrypts the Assertion.
	 * 
	 * @param pubKey
	 *            the public key to be used for Assertion encryption.
	 * @param dataEncryptionMethod
	 *            the identifier of the data encryption algorithm.
	 * @return computed EncryptedAssertion
	 * @throws SAML2Exception
	 *             if thrown during Assertion encryption
	 */
	public SAML2EncryptedAssertion encrypt(Key pubKey,
			String dataEncryptionMethod) throws SAML2Exception;
	
	/**
	 * Signs assertion.
	 * 
	 * @param privKey
	 *            the private key to be used for Assertion signing.
	 * @throws SAML2Exception
	 *             if signing failed.
	 */
	public void sign(PrivateKey privKey) throws SAML2Exception;
	
	/**
	 * Signs assertion.
	 * 
	 * @param privKey
	 *            the private key to be used for Assertion signing.
	 * @param certificate
	 *            certificate to be inserted into the signature block.
	 * @throws SAML2Exception
	 *             if signing failed.
	 */
	public void sign(PrivateKey privKey, Certificate certificate)
			throws SAML2Exception;

	/**
	 * Sets the digest algorithm (URI) of the signature made by sign(); SHA-1 if not set.
	 */
	public void setDigestAlgorithm(String digestAlgorithm);
	
	/**
	 * Generates the XML representation of Assertion
	 * @return XML representation of Assertion.
	 * @throws SAML2Exception if the generation fails.
	 */
	public String generate() throws SAML2Exception;
	
	/**
	 * 
	 * @return ID of this assertion
	 */
	public String getID();
	
	/**
	 * 
	 * @return the version of this assertion.
	 */
	public String getVersion();

	/**
	 * 
	 * @return the IssueInstant of this assertion.
	 */
	public Date getIssueInstant();
	
	/**
	 * 
	 * @return the issuer of the assertion.
	 */
	public SAML2NameID getIssuer();
	
	/**
	 * 
	 * @return the time before which the assertion is not valid. 
	 */
	public Date getConditionsNotBefore();

	/**
	 * Sets the time before which the assertion is not valid.
	 * @param notBefore the time.
	 */
	public void setConditionsNotBefore(Date notBefore);

	/**
	 * 
	 * @return the time at and after which the assertion is no longer valid.
	 */
	public Date getConditionsNotOnOrAfter();
	
	/**
	 * Sets the time at and after which the assertion is no longer valid.
	 * @param notOnOrAfter the time at and after which the assertion is no longer valid.
	 */
	public void setConditionsNotOnOrAfter(Date notOnOrAfter);

	/**
	 * Returns the list of the assertion conditions audience restrictions.
	 * The audience restrictions prevent assertion from being used by other audience,
	 * except the given in the audience restriction list.
	 * @return the list of audience restrictions.
	 */
	public List<String> getConditionsAudienceRestriction();
	
	/**
	 * Sets the conditions audience restriction.
	 * @param audienceRestriction the list of assertion audience restriction.
	 */
	public void setConditionsAudienceRestriction(
			List<String> audienceRestriction);

	/**
	 * 
	 * @return whether the assertion one time use condition is set. If it is set, then the assertion cannot be used more than once. 
	 */
	public boolean isConditionsOneTimeUse();
	
	/**
	 * Sets assertion one time use condition. 
	 * @param oneTimeUse true if assertion is intended to be used only once by the assertion consumer. 
	 */
	public void setConditionsOneTimeUse(boolean oneTimeUse);

	/**
	 * 
	 * @return the assertion proxy restriction.
	 */
	public SAML2ProxyRestriction getConditionsProxyRestriction();
	
	/**
	 * Sets assertion's proxy restriction.
	 * @param proxyRestriction proxy restriction for assertion.
	 */
	public void setConditionsProxyRestriction(
			SAML2ProxyRestriction proxyRestriction);

	/**
	 * Returns the list of non standard defined assertion conditions supplied by the Extension module.
	 * @return list of non standard defined assertion conditions.
	 */
	public List<SAML2NonStandardDefinedCondition> getConditionsNonStandardDefined();
	
	/**
	 * Sets the list of non standard defined assertion conditions supplied by the Extension module.
	 * @param conditionsNonStandardDefined the list of non standard defined assertion conditions.
	 */
	public void setConditionsNonStandardDefined(
			List<SAML2NonStandardDefinedCondition> conditionsNonStandardDefined);

	/**
	 * 
	 * @return list of authentication assertion statements.
	 */
	public List<SAML2AuthnStatement> getAuthnStatement();
	
	/**
	 * 
	 * @return list of assertion additional attribute statements.
	 */
	public List<SAML2AttributeStatement> getAttributeStatements();

	/**
	 * Sets additional assertion attribute statements.
	 * @param attributeStatements the list of attribute statements.
	 */
	public void setAttributeStatements(
			List<SAML2AttributeStatement> attributeStatements);
	
	/**
	 * Returns null if not set.
	 * @return assertion's subject name id or null.
	 */
	public SAML2NameID getSubjectNameID();
	
	/**
	 * @return assertion's encrypted subject name id.
	 */
	public SAML2EncryptedNameID getEncryptedSubjectNameID();
	
	/**
	 * Sets the subject name id for the assertion.
	 * @param subjectNameID SAML2NameID of the subject.
	 */
	public void setSubjectNameID(SAML2NameID subjectNameID);

	/**
	 * Sets the encrypted subject name id.
	 * @param encryptedSubjectNameID EncryptedId of the subject.
	 */
	public void setEncryptedSubjectNameID(SAML2EncryptedNameID encryptedSubjectNameID);

	/**
	 * 
	 * @return list of subject confirmations for this assertion.
	 */
	public List<SAML2SubjectConfirmation> getSubjectConfirmations();

	/**
	 * Sets the subject confirmations for the assertion.
	 * @param subjectConfirmations the confirmations list.
	 */
	public void setSubjectConfirmations(
			List<SAML2SubjectConfirmation> subjectConfirmations);
	

	/**
	 * Returns XML representation of this assertion.
	 * @return the XML representation of the assertion
	 */
	public String getXMLRepresentation();

}
