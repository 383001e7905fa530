package com.sap.security.saml2.lib.interfaces.protocols;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.SAML2SignableToken;
import com.sap.security.saml2.lib.interfaces.assertions.AnyType;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;

import java.security.cert.Certificate;
import java.util.Date;
import java.util.List;

/**
 * A SAML 2.0 protocol message (request or response) as described in the SAML 2.0 Core
 * specification. A message is either built for output (constructed from values, then
 * {@link #generate()}d) or received (constructed from XML, then {@link #parse()}d).
 */
public interface SAML2ProtocolToken extends SAML2SignableToken
{
	/**
	 * Generates the XML of the message, signed if {@link #sign(java.security.PrivateKey)} was called.
	 * 
	 * @return the XML of the message.
	 * @throws SAML2Exception if the generation fails or the message was received.
	 */
	public String generate() throws SAML2Exception;

	/**
	 * Parses the XML of a received message.
	 * 
	 * @throws SAML2Exception if the XML is not a valid message of this type.
	 */
	public void parse() throws SAML2Exception;

	/**
	 * Fixed at construction; a response echoes it in InResponseTo.
	 */
	public String getID();

	/**
	 * The version string, "2.0" for these messages.
	 */
	public String getVersion();

	public Date getIssueInstant();

	public SAML2NameID getIssuer();

	public void setIssuer(SAML2NameID issuer);

	/**
	 * The receiver compares this URI with the endpoint the message arrived at.
	 */
	public String getDestination();

	public void setDestination(String uri);

	/**
	 * A URI stating whether the principal consented.
	 */
	public String getConsent();

	public void setConsent(String uri);

	public List<AnyType> getExtensions();

	public void setExtensions(List<AnyType> extensions);

	/**
	 * @return the value of the signature created when generating, or null.
	 */
	public String getSignature();

	/**
	 * Sets the digest algorithm URI used when signing.
	 */
	public void setDigestAlgorithm(String uri);

	/**
	 * Checks the data of the message against the rules of the specification.
	 * 
	 * @throws SAML2Exception if the data is not valid.
	 */
	public void validateData() throws SAML2Exception;

	/**
	 * Verifies the enveloped signature of a parsed message.
	 * 
	 * @param senderCert the certificate of the sender.
	 * @throws SAML2Exception if the message is not signed or the signature is not valid.
	 */
	public void validateSignature(Certificate senderCert) throws SAML2Exception;

	/**
	 * @return the XML of the message, formatted for traces, or null if there is none yet.
	 */
	public String getXMLRepresentation();

	/**
	 * @return true if the message was received through a binding that signed it as a whole.
	 */
	public boolean isSignedOnBindingLevel();

	/**
	 * Set by the binding after it verified a signature over the whole message.
	 */
	public void setSignedOnBindingLevel(boolean isSigned);

	/**
	 * @return the ID of the token this one was received in, or null.
	 */
	public String getParentSAML2TokenId();

	/**
	 * For example, the ID of an ArtifactResponse that carried this message.
	 */
	public void setParentTokenId(String id);

	/**
	 * @return true if the token this one was received in is signed and its signature verified.
	 */
	public boolean isParentSAML2TokenSignatureVerified();

	/**
	 * Lets a message without its own signature rely on a verified parent.
	 */
	public void setParentSAML2TokenSignatureVerified(boolean isVerified);
}
