package com.sap.security.core.server.https;

import iaik.security.ssl.ChainVerifier;

import java.security.cert.X509Certificate;

/**
 * Chain verifier for X.509 version 3 chains: besides the checks of ChainVerifier, every
 * certificate above the server's own must be a CA (basic constraints), and, with a hostname
 * verifier set, the server's certificate must belong to the host connected to.
 */
public class V3ChainVerifier extends ChainVerifier {

	private HostnameVerifier hostnameVerifier;

	public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
		this.hostnameVerifier = hostnameVerifier;
	}

	public boolean verifyChain(X509Certificate[] chain, String peerHost) {
		// The base checks run first; a chain they reject is not examined further.
		if (!super.verifyChain(chain, peerHost)) {
			return false;
		}
		// Starts at 1: the server's own certificate, at index 0, need not be a CA.
		for (int i = 1; i < chain.length; i++) {
			// -1: not a CA certificate; version 1 certificates carry no extensions
			if (chain[i].getVersion() >= 3 && chain[i].getBasicConstraints() < 0) {
				return false;
			}
		}
		// Without a hostname verifier or a peer host, the chain checks alone decide.
		if (hostnameVerifier != null && peerHost != null) {
			return hostnameVerifier.verify(peerHost, chain[0]);
		}
		return true;
	}
}
