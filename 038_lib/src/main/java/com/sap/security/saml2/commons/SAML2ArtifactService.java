package com.sap.security.saml2.commons;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

import com.sap.security.core.server.destinations.api.HTTPDestination;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedProvider;
import com.sap.security.saml2.lib.assertions.SAML2ArtifactImpl;
import com.sap.security.saml2.lib.bindings.SOAPHTTPBinding;
import com.sap.security.saml2.lib.common.SAML2Base64;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ResponseBase;
import com.sap.security.saml2.lib.protocols.SAML2ArtifactResolveJxbImpl;
import com.sap.security.saml2.lib.protocols.SAML2ArtifactResponseJxbImpl;

/**
 * Issues SAML 2 artifacts (type 0x0004) for messages of the local providers and resolves them.
 * An issued message is kept in this server until its issuer's artifact resolution endpoint
 * (/saml2/ars, {@link SAML2ArtifactResolutionServlet}) hands it out once or it expires; an artifact
 * is resolved by an ArtifactResolve sent over SOAP to the artifact resolution endpoint of the
 * trusted provider that issued it.
 */
public class SAML2ArtifactService {

	/**
	 * One generator is shared by all instances, and it supplies every message handle.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private static final String STATUS_SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";

	/**
	 * The store is keyed by the Base64 of the 20-byte handle and lives only in memory. Only the
	 * server that issued an artifact can resolve it.
	 */
	private final Map<String, Entry> messages = new ConcurrentHashMap<String, Entry>();

	private static class Entry {
		final String xml;
		final String issuer;
		final String recipient;
		/**
		 * This is an absolute time in epoch milliseconds; the entry is unusable from this instant
		 * on.
		 */
		final long notOnOrAfter;

		Entry(String xml, String issuer, String recipient, long notOnOrAfter) {
			this.xml = xml;
			this.issuer = issuer;
			this.recipient = recipient;
			this.notOnOrAfter = notOnOrAfter;
		}
	}

	/**
	 * @param endpointIndex index of the issuer's artifact resolution endpoint
	 * @param validitySeconds how long the artifact can be resolved
	 * @param issuerName the provider issuing the message
	 * @param recipientName the provider the artifact is sent to
	 * @param xml the message
	 */
	public SAML2Artifact issueArtifact(int endpointIndex, int validitySeconds, String issuerName, String recipientName,
			String xml) throws SAML2Exception {
		// Expired entries are purged only when an artifact is issued or answered; there is no
		// timer.
		removeExpired();
		// The message handle of a type 0x0004 artifact is 20 bytes.
		byte[] handle = new byte[20];
		RANDOM.nextBytes(handle);
		SAML2Artifact artifact = new SAML2ArtifactImpl(endpointIndex, issuerName, handle);
		// Multiplying by 1000L keeps the product a long: 60 seconds gives now + 60000. With int
		// arithmetic, values above about 2147483 seconds would overflow.
		messages.put(SAML2Base64.encode(handle), new Entry(xml, issuerName, recipientName,
				System.currentTimeMillis() + validitySeconds * 1000L));
		return artifact;
	}

	public SAML2ProtocolToken resolveArtifact(SAML2Config config, SAML2Artifact artifact) throws SAML2Exception {
		return resolveArtifact(config, artifact, null);
	}

	/**
	 * Asks the trusted provider that issued the artifact for its message: an ArtifactResolve of the
	 * local provider of config, over SOAP to the issuer's artifact resolution endpoint of the
	 * artifact's index (its HTTP destination), signed and the answer checked as the issuer's
	 * configuration says.
	 *
	 * @param testData if not null, receives "ArtifactIssuer" and "ArtifactMessage" of the resolution
	 */
	public SAML2ProtocolToken resolveArtifact(SAML2Config config, SAML2Artifact artifact, Map testData)
			throws SAML2Exception {
		try {
			SAML2TrustedProvider issuer = config.getTrustedProviderByID(artifact.getSourceID());
			// The artifact's source ID selects the issuer. An unknown or disabled provider is
			// rejected before anything is sent.
			if (issuer == null || !issuer.isEnabled()) {
				throw new SAML2Exception("Artifact " + artifact.getValue() + " comes from no trusted provider.");
			}
			SAML2Endpoint endpoint = issuer.getArtifactResolutionEndpoint(artifact.getEndpointIndex());
			// Only an endpoint with the SOAP binding is used. A missing index and any other
			// binding are both treated as "no endpoint".
			HTTPDestination destination = endpoint == null || endpoint.getBinding() != SAML2Binding.SOAP_BINDING ? null
					: endpoint.getDestination();
			if (destination == null) {
				throw new SAML2Exception("Trusted provider " + issuer.getName()
						+ " has no SOAP artifact resolution endpoint with index " + artifact.getEndpointIndex() + ".");
			}
			SAML2LocalProvider local = config.getLocalProvidersConfiguration().getLocalProvider();
			SAML2ArtifactResolveJxbImpl resolve = SAML2ProtocolFactory.getInstance().createArtifactResolve(
					SAML2Utils.generateUUID(), null, artifact.getValue());
			resolve.setIssuer(SAML2DataFactory.getInstance().createSAML2NameID(local.getName()));
			resolve.setDestination(destination.getUrl());
			signIfPartnerAsks(resolve, local, issuer);
			SAML2ResponseBase answer = SOAPHTTPBinding.sendSOAPRequest(destination.getURLConnection(), resolve.generate());
			if (!(answer instanceof SAML2ArtifactResponseJxbImpl)) {
				throw new SAML2Exception("Trusted provider " + issuer.getName() + " answered no ArtifactResponse: " + answer);
			}
			SAML2ArtifactResponseJxbImpl response = (SAML2ArtifactResponseJxbImpl) answer;
			response.parse();
			// The answer must come from the issuer queried and refer to the ID of this
			// ArtifactResolve, or it is rejected.
			if (response.getIssuer() == null || !issuer.getName().equals(response.getIssuer().getName())
					|| !resolve.getID().equals(response.getInResponseTo())) {
				throw new SAML2Exception("The ArtifactResponse is not the answer of " + issuer.getName() + " to "
						+ resolve.getID() + ".");
			}
			// A signed answer is always validated. An unsigned one is accepted unless the issuer's
			// configuration requires signatures ALWAYS.
			if (response.isSigned()) {
				SAML2CommonServicesManager.getInstance().getSignatureValidator().validateSignature(response, local, issuer);
			} else if (issuer.isToRequireSignedArtifactResolutionMessages() == SignatureOption.ALWAYS) {
				throw new SAML2Exception("The ArtifactResponse of " + issuer.getName() + " is not signed.");
			}
			if (!STATUS_SUCCESS.equals(response.getTopLevelStatusCode())) {
				throw new SAML2Exception("Trusted provider " + issuer.getName() + " did not resolve artifact "
						+ artifact.getValue() + ": " + response.getTopLevelStatusCode() + " " + response.getStatusMessage());
			}
			// Success without a message is how an issuer reports an unknown or already used
			// artifact, as answerArtifactResolve below does.
			Element message = response.getMessage();
			if (message == null) {
				throw new SAML2Exception("Artifact " + artifact.getValue() + " is unknown to " + issuer.getName()
						+ " or already resolved.");
			}
			String xml = SAML2Utils.transformDOMtoXML(message);
			if (testData != null) {
				testData.put("ArtifactIssuer", issuer.getName());
				testData.put("ArtifactMessage", xml);
			}
			SAML2ProtocolToken token = createProtocolToken(xml);
			// This is true only when the ArtifactResponse was signed, in which case its signature
			// went through validateSignature above.
			token.setParentSAML2TokenSignatureVerified(response.isSigned());
			return token;
		} catch (SAML2Exception e) {
			throw e;
		} catch (Exception e) {
			throw new SAML2Exception("Artifact " + artifact.getValue() + " could not be resolved.", e);
		}
	}

	/**
	 * Hands out the message of an artifact issued by the local provider for the requester, once:
	 * the ArtifactResponse to the given ArtifactResolve, without message if the artifact is unknown,
	 * already resolved, expired, or was issued by another provider or for another one.
	 */
	public SAML2ArtifactResponseJxbImpl answerArtifactResolve(SAML2LocalProvider local, SAML2TrustedProvider requester,
			SAML2ArtifactResolveJxbImpl resolve) throws SAML2Exception {
		removeExpired();
		Element message = null;
		SAML2Artifact artifact = SAML2DataFactory.getInstance().createSAML2Artifact(resolve.getArtifact());
		String handle = SAML2Base64.encode(artifact.getMessageHandle());
		Entry entry = messages.get(handle);
		// The order of these conditions matters. Removal happens only after the issuer and
		// recipient match, so another requester cannot use up the artifact. Only the caller whose
		// remove() returns the entry hands it out, which makes concurrent resolves yield the
		// message once. An expired entry is removed as well, but yields nothing.
		if (entry != null && entry.issuer.equals(local.getName()) && entry.recipient.equals(requester.getName())
				&& messages.remove(handle) != null && System.currentTimeMillis() < entry.notOnOrAfter) {
			message = SAML2Utils.transformXMLtoDOM(entry.xml).getDocumentElement();
		}
		// The status is Success even when there is no message; the requester tells the two cases
		// apart by whether a message is present.
		SAML2ArtifactResponseJxbImpl response = SAML2ProtocolFactory.getInstance().createArtifactResponse(
				SAML2Utils.generateUUID(), STATUS_SUCCESS, null, message);
		response.setInResponseTo(resolve.getID());
		response.setIssuer(SAML2DataFactory.getInstance().createSAML2NameID(local.getName()));
		try {
			signIfPartnerAsks(response, local, requester);
		} catch (SAML2Exception e) {
			throw e;
		} catch (Exception e) {
			throw new SAML2Exception("The ArtifactResponse could not be signed.", e);
		}
		return response;
	}

	/**
	 * Signs an artifact resolution message of the local provider if the partner's configuration
	 * asks for signed artifact resolution messages.
	 */
	private static void signIfPartnerAsks(SAML2ProtocolToken message, SAML2LocalProvider local,
			SAML2TrustedProvider partner) throws SAML2Exception, SAML2ConfigurationException {
		// Only ALWAYS triggers signing. The digest algorithm comes from the partner's
		// configuration, and the certificate is included only if the local provider says so.
		if (partner.isToSignArtifactResolutionMessages() == SignatureOption.ALWAYS) {
			message.setDigestAlgorithm(partner.getDigestAlgorithm().toString());
			message.sign(local.getPrivateKeyForSignature(),
					local.isToIncludeCertInSignature() ? local.getCertificateForSignature() : null);
		}
	}

	/**
	 * Parses a protocol message, whatever its type.
	 */
	public static SAML2ProtocolToken createProtocolToken(String xml) throws SAML2Exception {
		Element element = SAML2Utils.transformXMLtoDOM(xml).getDocumentElement();
		String name = element.getLocalName();
		SAML2ProtocolFactory factory = SAML2ProtocolFactory.getInstance();
		SAML2ProtocolToken token;
		// The type is chosen by the element's local name. Other messages, such as
		// ArtifactResponse, are rejected.
		if ("AuthnRequest".equals(name)) {
			token = factory.createAuthnRequest(element);
		} else if ("Response".equals(name)) {
			token = factory.createResponse(element);
		} else if ("LogoutRequest".equals(name)) {
			token = factory.createLogoutRequest(element);
		} else if ("LogoutResponse".equals(name)) {
			token = factory.createLogoutResponse(element);
		} else if ("ManageNameIDRequest".equals(name)) {
			token = factory.createManageNameIDRequest(element);
		} else if ("ManageNameIDResponse".equals(name)) {
			token = factory.createManageNameIDResponse(element);
		} else {
			throw new SAML2Exception("Unsupported SAML 2 message " + name + ".");
		}
		token.parse();
		return token;
	}

	private void removeExpired() {
		long now = System.currentTimeMillis();
		// Removing through the iterator works while other threads add entries, because
		// ConcurrentHashMap iterators tolerate concurrent changes.
		for (Iterator<Entry> it = messages.values().iterator(); it.hasNext();) {
			if (now >= it.next().notOnOrAfter) {
				it.remove();
			}
		}
	}
}
