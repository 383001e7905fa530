/*
 * Signs outgoing SOAP messages and checks XML signatures on incoming ones under WS-Security,
 * driven by the token and message-part elements added to it. verify resolves each signer's
 * certificate, either through the configured token elements or through a BinarySecurityToken in
 * the header. It checks every Signature in the security header and then requires each configured
 * message part to be covered by a signature from a trusted signer. That signer's certificate can
 * then be used for a JAAS login. apply takes the first X509v3 token, puts its certificate chain
 * into the header and registers a DSIGProcessor with one reference per ID-dialect message part.
 */
package com.sap.security.core.securitypolicy.assertions;

import com.sap.engine.lib.xml.dom.DOM;
import com.sap.engine.lib.xml.signature.transform.Transformation;
import com.sap.engine.lib.xml.signature.transform.TransformationFactory;
import com.sap.security.core.policy.assertions.BaseAssertion;
import com.sap.security.core.policy.exceptions.ProcessException;
import com.sap.security.core.policy.exceptions.ProcessMessage;
import com.sap.security.core.policy.exceptions.VerifyException;
import com.sap.security.core.policy.exceptions.VerifyMessage;
import com.sap.security.core.securitypolicy.assertions.jaas.ClientCertCallbackHandler;
import com.sap.security.core.server.ssf.SsfDataXML;
import com.sap.security.core.server.ssf.SsfProfileBasicImpl;
import com.sap.security.core.server.ssf.SsfRefXMLInfo;
import com.sap.security.core.server.ssf.SsfRefXMLList;
import com.sap.security.core.server.ssf.SsfSigRcpList;
import com.sap.security.core.ws.dsig.SignatureElement;
import com.sap.security.core.ws.mapping.WSMappingUtil;
import com.sap.security.core.ws.wss.NoSecurityHeaderException;
import com.sap.security.core.ws.wss.NoSecurityHeaderExceptionMessage;
import com.sap.security.core.ws.wss.SecurityHeader;
import com.sap.security.core.ws.wss.WSSecurityDocument;
import com.sap.security.core.ws.wss.tokens.securitytoken.BinarySecurityToken;
import com.sap.security.core.ws.wss.tokens.securitytoken.SecurityTokenReference;
import com.sap.security.core.ws.wss.xml.transforms.XLinkDigestTransform;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import iaik.security.ssl.KeyAndCert;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds policy configuration filled through the add and set methods; verify and apply only read
 * this state, so it must be complete before either is called.
 */
public class IntegrityAssertion extends BaseAssertion {
	public static final String TYPE = "IntegrityAssertion";
	String preference = null;

	private String usage;
	/**
	 * Token elements serve three roles: in verify they resolve certificates by subject key
	 * identifier and decide whether a signer is trusted, and in apply the first one of type
	 * wsse:X509v3 supplies the signing key.
	 */
	private List securityTokenList = new ArrayList();
	private List claimsList = new ArrayList();
	/**
	 * In verify each entry is a part that must be signed, checked in list order with the first
	 * failure ending verification; in apply each ID-dialect entry becomes one signature reference.
	 */
	private List messagePartsList = new ArrayList();
	/**
	 * Chooses the header whose BinarySecurityTokens verify searches; apply ignores it and always
	 * uses soap:finalActor.
	 */
	private String role = "soap:finalActor";

	public String getPreference() {
		return preference;
	}

	public void setPreference(String preference) {
		this.preference = preference;
	}

	public String getUsage() {
		return usage;
	}

	public void setUsage(String usage) {
		this.usage = usage;
	}

	public Iterator getSecurityTokens() {
		return securityTokenList.iterator();
	}

	public void addSecurityToken(SecurityTokenElement securityToken) {
		securityTokenList.add(securityToken);
	}

	public Iterator getClaims() {
		return claimsList.iterator();
	}

	public void addClaim(ClaimsElement claim) {
		claimsList.add(claim);
	}

	public Iterator getMessageParts() {
		return messagePartsList.iterator();
	}

	public void addMessageParts(MessagePartsElement messagePart) {
		messagePartsList.add(messagePart);
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	/**
	 * Compares with exact string equality, so the dialect argument must not be null; returns a new
	 * list, empty when nothing matches.
	 */
	private List getMessagePartsByDialect(String dialect) {
		List selectedMessagePartsList = new ArrayList();

		Iterator messagePartsIterator = messagePartsList.iterator();
		while (messagePartsIterator.hasNext()) {
			MessagePartsElement messagePart = (MessagePartsElement) messagePartsIterator.next();
			if (dialect.equals(messagePart.getDialect())) {
				selectedMessagePartsList.add(messagePart);
			}
		}
		return selectedMessagePartsList;
	}

	/**
	 * Matches on the element's token type, which is separate from binarySecurityTokenType; apply
	 * passes wsse:X509v3 here.
	 */
	private List getSecurityTokensByType(String type) {
		List selectedSecurityTokensList = new ArrayList();

		Iterator securityTokenIterator = securityTokenList.iterator();
		while (securityTokenIterator.hasNext()) {
			SecurityTokenElement securityToken = (SecurityTokenElement) securityTokenIterator.next();
			if (type.equals(securityToken.getTokenType())) {
				selectedSecurityTokensList.add(securityToken);
			}
		}
		return selectedSecurityTokensList;
	}

	public String getType() {
		return TYPE;
	}

	/**
	 * Any argument that is not a WSSecurityDocument returns without any check. Otherwise every
	 * step either passes or throws VerifyException.
	 */
	public void verify(Object object, String pid) throws VerifyException {
		X509Certificate authenticationCertificate = null;

		if ((object instanceof WSSecurityDocument) && (object != null)) {
			WSSecurityDocument securityDocument = (WSSecurityDocument) object;
			SecurityPolicyConstants constants = securityDocument.getSecurityContext().getConstants();

			int signatureCount = 0;
			SsfSigRcpList[] signerListArray = null;
			SsfRefXMLList[] referenceListArray = null;

			Document soapDocument = securityDocument.getSoapDocument();

			// Exceptions other than VerifyException are wrapped as ID0200 by the catch at the end,
			// so callers only ever see VerifyException.
			try {
				Element securityHeaderElement = securityDocument.getSecurityHeaderElement();
				if (securityHeaderElement == null) {
					throw new NoSecurityHeaderException(NoSecurityHeaderExceptionMessage.ID0100_NO_SECURITY_HEADER.create("soap:finalActor"), null);
				}

				// The mapping util is chosen by the header's namespace so that unmarshalling
				// matches the WS-Security version of the incoming message.
				WSMappingUtil mappingUtil = SecurityPolicyConstants.getMappingUtilByNamespace(securityHeaderElement.getNamespaceURI());

				SecurityHeader securityHeader = securityDocument.getSecurityHeaderByRole(role);

				// getElementsByTagNameNS searches all descendants, so nested signatures are
				// counted too. Index i in both arrays below belongs to signature i, and the
				// message-part check relies on that pairing.
				NodeList nl = securityHeaderElement.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
				signatureCount = nl.getLength();

				signerListArray = new SsfSigRcpList[signatureCount];
				referenceListArray = new SsfRefXMLList[signatureCount];

				// One factory is shared by all reference lists; the attachment transform is
				// registered only when attachments exist, so references to attachments can be
				// digested.
				TransformationFactory transformationFactory = TransformationFactory.newInstance();
				if (securityDocument.getAttachments() != null) {
					XLinkDigestTransform tf = new XLinkDigestTransform(new Object[] { securityDocument.getAttachments() });
					transformationFactory.registerTransformation(tf);
				}

				for (int i = 0; i < signatureCount; ++i) {
					Element signatureElement = (Element) nl.item(i);

					SignatureElement signatureObject = (SignatureElement) mappingUtil.unmarshall(signatureElement, SignatureElement.class.getClassLoader());
					if (signatureObject.getKeyInfo() == null) {
						throw new VerifyException(VerifyMessage.ID0260_DSIG_NO_KEY_INFO.create(signatureElement), null);
					}

					X509Certificate resolvedCert = null;
					X509Certificate certificateArray[] = null;
					// Direct resolution is tried only for an X509SubjectKeyIdentifier key
					// identifier, asking each configured token in turn until one returns a
					// certificate. Errors are logged and swallowed so the BinarySecurityToken
					// fallback below still runs.
					try {
						if (signatureObject.getKeyInfo().getSecurityTokenReference() != null) {

							SecurityTokenReference securityTokenReference = signatureObject.getKeyInfo().getSecurityTokenReference();
							if (securityTokenReference.getKeyIdentifier() != null) {

								String valueType = securityTokenReference.getKeyIdentifier().getValueType();
								String value = securityTokenReference.getKeyIdentifier().getValue();

								if ("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509SubjectKeyIdentifier".equals(valueType)) {
									Iterator securityTokenIterator = getSecurityTokens();
									while (securityTokenIterator.hasNext() && (resolvedCert == null)) {
										SecurityTokenElement securityToken = (SecurityTokenElement) securityTokenIterator.next();
										resolvedCert = securityToken.resolveCertificate(securityDocument.getSecurityContext(), valueType, value);
									}
								}
							}
						}
					} catch (Exception e) {
						LOCATION.catching("verify", e);
					}

					// Without a SecurityTokenReference the signature is rejected. If no
					// certificate was resolved, the reference URI must be a local fragment:
					// "#cert-1" becomes the token id "cert-1". Only the first certificate of the
					// token's chain is used as the verification key.
					if (signatureObject.getKeyInfo().getSecurityTokenReference() != null) {
						if (resolvedCert == null) {
							SecurityTokenReference securityTokenReference = signatureObject.getKeyInfo().getSecurityTokenReference();
							String uri = securityTokenReference.getReference().getURI();
							BinarySecurityToken binarySecurityToken = securityHeader.getBinarySecurityTokenbyID(uri.substring(1));
							certificateArray = (X509Certificate[]) binarySecurityToken.getSecurityToken();
						} else {
							certificateArray = new X509Certificate[] { resolvedCert };
						}

						signerListArray[i] = new SsfSigRcpList();
						referenceListArray[i] = new SsfRefXMLList();
						referenceListArray[i].setTransformationFactory(transformationFactory);

						// Referenced elements are located by a wsu Id attribute; the same name and
						// namespace are read back later to find each signed element.
						referenceListArray[i].setIdAttribute("Id", constants.WSU_URI);

						// verifyData fills signerListArray[i] and referenceListArray[i], and these
						// filled lists are what the message-part check inspects. The result is
						// logged before a failure is thrown.
						boolean result = SsfDataXML.verifyData(signatureElement, null, signerListArray[i], referenceListArray[i], certificateArray[0]);

						VerifyMessage.ID0240_DSIG_VERIFY_INFO.create(new Boolean(result), signerListArray, referenceListArray).log(Severity.INFO, CATEGORY, LOCATION, pid);

						if (!result) {
							throw new VerifyException(VerifyMessage.ID0210_DSIG_NO_VALID_SIGNATURE.create(), null);
						}
					} else {
						throw new VerifyException(VerifyMessage.ID0270_DSIG_NO_SECURITY_TOKEN_REFERENCE.create(signatureElement), null);
					}
				}

				// Only parts with the Path dialect can be matched; a part with any other dialect
				// leaves messagePartSigned false and fails with ID0230.
				Iterator messagePartsIterator = getMessageParts();
				while (messagePartsIterator.hasNext()) {
					boolean messagePartSigned = false;
					int numberOfAcceptedSignatures = 0;
					MessagePartsElement messagePart = (MessagePartsElement) messagePartsIterator.next();

					if ("http://security.sap.com/Path".equals(messagePart.getDialect())) {
						// A signer is counted once per configured token that trusts it, so two
						// signers and three trusting tokens give 6; only a count above zero
						// matters. The count resets per signature, so the error message reports
						// the last signature's count.
						for (int listIndex = 0; listIndex < signatureCount; ++listIndex) {
							SsfSigRcpList signerList = signerListArray[listIndex];
							numberOfAcceptedSignatures = 0;
							for (int signerIndex = 0; signerIndex < signerList.size(); ++signerIndex) {
								for (Iterator securityTokenIterator = getSecurityTokens(); securityTokenIterator.hasNext();) {
									SecurityTokenElement securityToken = (SecurityTokenElement) securityTokenIterator.next();
									if (securityToken.isCertificateTrusted(securityDocument.getSecurityContext(), signerList.get(signerIndex).cert, pid)) {
										++numberOfAcceptedSignatures;
									}
								}
							}
							if (numberOfAcceptedSignatures > 0) {
								for (int referenceIndex = 0; referenceIndex < referenceListArray[listIndex].size(); ++referenceIndex) {
									SsfRefXMLInfo refXMLInfo = referenceListArray[listIndex].get(referenceIndex);

									boolean identicalTransformations = true;

									// A reference's transforms must equal the part's
									// canonicalization algorithm URIs in both length and order.
									// For example, required [c14n] against actual [c14n, x] fails
									// on length, and [x] against [c14n] fails on the URI.
									List messagePartList = messagePart.getAlgorithmsByType("wsse:AlgCanonicalization");
									for (int transformationIndex = 0; transformationIndex < refXMLInfo.trans.length; ++transformationIndex) {
										if (refXMLInfo.trans.length != messagePartList.size()) {
											identicalTransformations = false;
										} else {
											AlgorithmElement requiredAlgorithm = (AlgorithmElement) messagePartList.get(transformationIndex);
											if (!requiredAlgorithm.getURI().equals(refXMLInfo.trans[transformationIndex])) {
												identicalTransformations = false;
											}
										}
									}

									// Every reference of an accepted signature must be a local
									// "#id" fragment, even when its transforms do not match;
									// otherwise the whole verification fails.
									if (!refXMLInfo.uri.startsWith("#")) {
										throw new VerifyException(VerifyMessage.ID0250_DSIG_REFERENCE_FORMAT_ERROR.create(refXMLInfo.uri), null);
									}

									// The signed element is found by its Id value without the
									// leading '#', and equalsURI decides whether it is the
									// required part.
									Element signedElement = DOM.getElementByAttribute(soapDocument.getDocumentElement(), referenceListArray[listIndex].getIdLocalName(), referenceListArray[listIndex].getIdURI(),
											refXMLInfo.uri.substring(1));
									if (identicalTransformations) {
										boolean identicalURIs = messagePart.equalsURI(signedElement);
										if (identicalURIs) {
											messagePartSigned = true;

											// The authentication certificate comes from the first
											// match whose signature has exactly one signer. More
											// signers fail with ID0620 only when authentication is
											// enabled; otherwise later matches may still supply
											// it.
											if (authenticationCertificate == null) {
												if (signerListArray[listIndex].size() == 1) {
													authenticationCertificate = signerListArray[listIndex].get(0).cert;
												} else {
													if (securityDocument.getSecurityContext().isAuthenticationEnabled()) {
														throw new VerifyException(VerifyMessage.ID0620_CERTIFICATE_AUTHENTICATION_TO_MANY_CERTIFICATES.create("" + signerListArray[listIndex].size(), signerListArray[listIndex]), null);
													}
												}
											}
										}
									}
								}
							}
						}
					}

					if (!messagePartSigned) {
						throw new VerifyException(VerifyMessage.ID0230_DSIG_PART_NOT_SIGNED_ERROR.create(messagePart.getURI(), messagePart.getAlgorithmsByType("wsse:AlgCanonicalization"),
								"" + signatureCount, "" + numberOfAcceptedSignatures), null);
					} else {
						VerifyMessage.ID0245_DSIG_ACCEPTED.create(messagePart.getURI(), securityTokenList).log(Severity.INFO, CATEGORY, LOCATION, pid);
					}
				}

				// Login runs only when authentication is enabled and a certificate was found.
				// Success stores the certificate on the security context; any login error becomes
				// ID0600.
				if (securityDocument.getSecurityContext().isAuthenticationEnabled()) {
					if (authenticationCertificate != null) {
						try {
							Subject subject = authenticate(authenticationCertificate);
							VerifyMessage.ID0610_CERTIFICATE_AUTHENTICATION_SUCCEEDED.create(subject, authenticationCertificate.getSubjectDN()).log(Severity.INFO, CATEGORY, LOCATION, pid);
							securityDocument.getSecurityContext().setAuthenticationCertificate(authenticationCertificate);
						} catch (Exception ex) {
							throw new VerifyException(VerifyMessage.ID0600_CERTIFICATE_AUTHENTICATION_FAILED.create(authenticationCertificate.getSubjectDN(), ex.getClass().getName(), ex.getMessage()), null);
						}
					}
				}
			} catch (Exception ex) {
				if (ex instanceof VerifyException) {
					throw (VerifyException) ex;
				}

				VerifyException verifyException = new VerifyException(VerifyMessage.ID0200_DSIG_VALIDATE_ERROR.create(ex.getClass().getName(), ex.getMessage()), ex);
				throw verifyException;
			}
		}
	}

	/**
	 * Any argument that is not a WSSecurityDocument returns without changes. The token goes into
	 * the header first, so its id can be given to the processor before references are added and
	 * the processor is registered.
	 */
	public void apply(Object object, String pid) throws ProcessException {
		DSIGProcessor processor = null;

		if ((object instanceof WSSecurityDocument) && (object != null)) {
			WSSecurityDocument security = (WSSecurityDocument) object;
			SecurityPolicyConstants constants = security.getSecurityContext().getConstants();

			try {
				// The header for the outgoing message is always soap:finalActor, independent of
				// role.
				SecurityHeader securityHeader = security.getSecurityHeaderByRole("soap:finalActor");

				List securityTokenList = getSecurityTokensByType("wsse:X509v3");

				// Only the first X509v3 token is used. When there is none, the
				// CertificateException is wrapped as ID0100 by the outer catch.
				if (securityTokenList.size() > 0) {
					SecurityTokenElement securityToken = (SecurityTokenElement) securityTokenList.get(0);

					KeyAndCert keyAndCert = securityToken.getKeyAndCert(security.getSecurityContext());

					String certID = null;

					try {
						SsfProfileBasicImpl profile = new SsfProfileBasicImpl(keyAndCert.getPrivateKey(), keyAndCert.getCertificateChain());
						profile.getCertificate();

						BinarySecurityToken secToken = new BinarySecurityToken();
						// binarySecurityTokenType chooses the value type URI; the three checks
						// compare against distinct literals, so at most one applies.
						if ("wsse:X509v3".equals(getBinarySecurityTokenType())) {
							secToken.setSecurityToken(keyAndCert.getCertificateChain(), constants.WSSE_X509V3_URI, constants.WSSE_BASE64_BINARY_URI);
						}
						if ("wsse:X509PKIPathv1".equals(getBinarySecurityTokenType())) {
							secToken.setSecurityToken(keyAndCert.getCertificateChain(), constants.WSSE_X509PKIPATH_URI, constants.WSSE_BASE64_BINARY_URI);
						}

						if ("wsse:PKCS7".equals(getBinarySecurityTokenType())) {
							secToken.setSecurityToken(keyAndCert.getCertificateChain(), constants.WSSE_PKCS7_URI, constants.WSSE_BASE64_BINARY_URI);
						}

						// The id is generated by the header and then read back, so the processor
						// refers to the id the header actually holds.
						secToken.setId(securityHeader.getGUID());
						securityHeader.addBinarySecurityToken(secToken);
						certID = securityHeader.getBinarySecurityTokenID(secToken);
						processor = new DSIGProcessor(profile, constants);
						processor.setCertificateReferenceID(certID);
						processor.setCertificateReferenceType(secToken.getValueType());
					} catch (Exception ex) {
						// Being a ProcessException, this passes through the outer catch unchanged
						// instead of becoming ID0100.
						ProcessException processException = new ProcessException(ProcessMessage.ID0011_SECURITY_TOKEN_ERROR_DURING_ADDING.create(ex.getMessage()), ex);
						throw processException;
					}
				} else {
					throw new CertificateException("No security token found.");
				}

				Iterator messagePartsIterator = getMessageParts();
				while (messagePartsIterator.hasNext()) {
					MessagePartsElement messageParts = (MessagePartsElement) messagePartsIterator.next();
					// Only ID-dialect parts become references, unlike verify, which matches
					// Path-dialect parts. Each algorithm with a URI adds a transform in list
					// order; algorithms without a URI are skipped, and the XLink URI gets an
					// attachment-aware transform.
					if ("http://security.sap.com/ID".equals(messageParts.getDialect())) {
						Iterator algorithmIterator = messageParts.getAlgorithms();
						Vector transformationVector = new Vector();
						while (algorithmIterator.hasNext()) {
							AlgorithmElement algorithmElement = (AlgorithmElement) algorithmIterator.next();
							if (algorithmElement.getURI() != null) {
								if (XLinkDigestTransform.URI.equals(algorithmElement.getURI())) {
									transformationVector.add(new XLinkDigestTransform(new Object[] { security.getAttachments() }));
								} else {
									transformationVector.add(Transformation.getInstance(algorithmElement.getURI(), null));
								}
							}
						}
						Transformation[] transformationArray = new Transformation[transformationVector.size()];
						transformationVector.copyInto(transformationArray);
						SsfRefXMLInfo ssfInfo = new SsfRefXMLInfo();
						ssfInfo.uri = messageParts.getURI();
						ssfInfo.setTransformations(transformationArray);
						processor.addReference(ssfInfo);
					}
				}

				// The processor is attached to the document together with the references built
				// above.
				security.addProcessor(processor);
			} catch (Exception ex) {
				if (ex instanceof ProcessException) {
					throw (ProcessException) ex;
				}

				ProcessException processException = new ProcessException(ProcessMessage.ID0100_XML_DSIG_APPLY_ERROR.create(ex.getClass().getName(), ex.getMessage()), ex);
				throw processException;
			}
		}
	}

	/**
	 * Performs a JAAS login under configuration name "client_cert" with a one-element chain; a
	 * LoginException reaches verify, which reports it as ID0600.
	 */
	private Subject authenticate(X509Certificate certificate) throws LoginException {
		X509Certificate certChain[] = { certificate };
		CallbackHandler handler = new ClientCertCallbackHandler(certChain);
		LoginContext login = new LoginContext("client_cert", handler);
		login.login();
		Subject subject = login.getSubject();
		return subject;
	}

	public String getBinarySecurityTokenType() {
		return binarySecurityTokenType;
	}

	public void setBinarySecurityTokenType(String type) {
		this.binarySecurityTokenType = type;
	}

	/**
	 * Defaults to wsse:X509v3; apply compares it against three fixed names to pick the token value
	 * type.
	 */
	private String binarySecurityTokenType = "wsse:X509v3";

	/**
	 * LOCATION is shared by all instances, CATEGORY is created per instance; verify uses both for
	 * its INFO messages.
	 */
	static final Location LOCATION = Location.getLocation(IntegrityAssertion.class);
	final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY, "WS/Policy");

}
