package com.sap.security.saml2.commons;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.lib.assertions.SAML2ArtifactImpl;
import com.sap.security.saml2.lib.common.SAML2Base64;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;

/**
 * Issues SAML 2 artifacts (type 0x0004) for messages of the local providers and resolves them.
 * The messages are kept in this server until resolved once or expired, so an artifact is
 * resolved by the providers of this server.
 */
public class SAML2ArtifactService {

	private static final SecureRandom RANDOM = new SecureRandom();

	private final Map<String, Entry> messages = new ConcurrentHashMap<String, Entry>();

	private static class Entry {
		final String xml;
		final String issuer;
		final String recipient;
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
		removeExpired();
		byte[] handle = new byte[20];
		RANDOM.nextBytes(handle);
		SAML2Artifact artifact = new SAML2ArtifactImpl(endpointIndex, issuerName, handle);
		messages.put(SAML2Base64.encode(handle), new Entry(xml, issuerName, recipientName,
				System.currentTimeMillis() + validitySeconds * 1000L));
		return artifact;
	}

	public SAML2ProtocolToken resolveArtifact(SAML2Config config, SAML2Artifact artifact) throws SAML2Exception {
		return resolveArtifact(config, artifact, null);
	}

	/**
	 * Returns the message of the artifact, which can be resolved only once.
	 *
	 * @param testData if not null, receives "ArtifactIssuer" and "ArtifactMessage" of the resolution
	 */
	public SAML2ProtocolToken resolveArtifact(SAML2Config config, SAML2Artifact artifact, Map testData)
			throws SAML2Exception {
		Entry entry = messages.remove(SAML2Base64.encode(artifact.getMessageHandle()));
		if (entry == null) {
			throw new SAML2Exception("Artifact " + artifact.getValue() + " is unknown or already resolved.");
		}
		if (System.currentTimeMillis() >= entry.notOnOrAfter) {
			throw new SAML2Exception("Artifact " + artifact.getValue() + " of " + entry.issuer + " for "
					+ entry.recipient + " has expired.");
		}
		if (testData != null) {
			testData.put("ArtifactIssuer", entry.issuer);
			testData.put("ArtifactMessage", entry.xml);
		}
		return createProtocolToken(entry.xml);
	}

	/**
	 * Parses a protocol message, whatever its type.
	 */
	public static SAML2ProtocolToken createProtocolToken(String xml) throws SAML2Exception {
		Element element = SAML2Utils.transformXMLtoDOM(xml).getDocumentElement();
		String name = element.getLocalName();
		SAML2ProtocolFactory factory = SAML2ProtocolFactory.getInstance();
		SAML2ProtocolToken token;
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
		for (Iterator<Entry> it = messages.values().iterator(); it.hasNext();) {
			if (now >= it.next().notOnOrAfter) {
				it.remove();
			}
		}
	}
}
