/*
 * Checks a message's signature against a trusted provider's signing certificates. Each public
 * method wraps its token or redirect payload in a Validation callback. One loop then tries the
 * primary certificate and falls back to the secondary one, returning on the first that validates.
 */
package com.sap.security.saml2.commons;

import java.security.cert.Certificate;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedProvider;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.SAML2SignableToken;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;

/**
 * Validates the signature of a message received from a trusted provider against the signing
 * certificate configured for it; when that fails and a secondary signing certificate is
 * configured (certificate rollover), against that one.
 */
public class SAML2SignatureValidator {

	public void validateSignature(final SAML2SignableToken token, SAML2LocalProvider localProvider,
			SAML2TrustedProvider trustedProvider) throws SAML2Exception, SAML2ConfigurationException {
		validate(new Validation() {
			public void validate(Certificate certificate) throws SAML2Exception {
				token.validateSignature(certificate);
			}
		}, trustedProvider);
	}

	public void validateSignature(final RedirectPayloadDeflate payload, SAML2LocalProvider localProvider,
			SAML2TrustedProvider trustedProvider) throws SAML2Exception, SAML2ConfigurationException {
		validate(new Validation() {
			public void validate(Certificate certificate) throws SAML2Exception {
				payload.validateSignature(certificate);
			}
		}, trustedProvider);
	}

	private interface Validation {
		void validate(Certificate certificate) throws SAML2Exception;
	}

	private void validate(Validation validation, SAML2TrustedProvider trustedProvider) throws SAML2Exception,
			SAML2ConfigurationException {
		Certificate primary = trustedProvider.getCertificateForSignature();
		Certificate secondary = trustedProvider.getSecondaryCertificateForSignature();
		// With neither certificate there is nothing to try, and this early throw also keeps the
		// final throw from ever having no exception to rethrow.
		if (primary == null && secondary == null) {
			throw new SAML2Exception("No signing certificate is configured for trusted provider "
					+ trustedProvider.getName() + ".");
		}
		SAML2Exception failure = null;
		// The order is primary first, so the secondary is tried only after the primary fails or is
		// absent.
		for (Certificate certificate : new Certificate[] { primary, secondary }) {
			if (certificate == null) {
				continue;
			}
			try {
				validation.validate(certificate);
				// The first certificate that validates ends the check.
				return;
			} catch (SAML2Exception e) {
				// Only the latest failure is kept: if both certificates fail, the secondary's
				// exception is the one thrown.
				failure = e;
			}
		}
		// Reached only when every configured certificate failed, so failure is set; exceptions
		// other than SAML2Exception leave the loop at once.
		throw failure;
	}
}
