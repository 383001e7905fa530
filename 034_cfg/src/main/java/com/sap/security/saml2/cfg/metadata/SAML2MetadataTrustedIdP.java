/*
 * Holds the identity-provider data read from metadata and copies it into a modifiable trusted IdP
 * configuration. fillInModifiableCfg works in three steps: it imports each non-empty certificate
 * through the keystore wrapper, marks a default endpoint in each endpoint group and converts every
 * endpoint to a setter, then enables the supported NameID formats. The inherited lists are changed
 * in place: a default flag may be set on one endpoint per group, and UNSPECIFIED may be appended
 * to the formats list. All lists must be set before filling, because they are iterated without
 * null checks.
 */
package com.sap.security.saml2.cfg.metadata;

import com.sap.security.saml2.cfg.SAML2CfgSetterFactory;
import com.sap.security.saml2.cfg.SAML2KeystoreWrapper;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.write.SAML2EndpointSetter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatEmailSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatKerberosTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatPersistentTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatTransientTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatUnspecifiedSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatWindowsSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatX509TrustedIdPSetter;
import com.sap.security.saml2.cfg.util.DestinationUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the SAML2 data of a Trusted Identity Provider parsed from metadata.
 *
 */
public class SAML2MetadataTrustedIdP extends SAML2MetadataTrustedProvider {
	/**
	 * Nullable wrapper, so "not stated in metadata" stays distinct from false; toString prints
	 * null in that case.
	 */
	private Boolean wantAuthnRequestsSigned;
	/**
	 * The calculateDefaultSSOEndpoint call in fillInModifiableCfg may set the isDefault flag on
	 * one element of this list.
	 */
	private List<SAML2MetadataEndpoint> singleSignOnEndpoints;
	
	/**
	 * Creates an instance of the class for internal usage.
	 */
	SAML2MetadataTrustedIdP() {
	}

	/**
	 * Returns a value representing the 'WantAuthnRequestsSigned' attribute setting.
	 * 
	 * @return a value representing the 'WantAuthnRequestsSigned' attribute setting
	 */
	public Boolean isWantAuthnRequestsSigned() {
		// May return null, so unboxing this in a condition would throw a NullPointerException.
		return wantAuthnRequestsSigned;
	}

	/**
	 * Sets a value representing the 'WantAuthnRequestsSigned' attribute setting.
	 * 
	 * @param wantAuthnRequestsSigned a value representing the 'WantAuthnRequestsSigned' attribute setting
	 */
	public void setWantAuthnRequestsSigned(Boolean wantAuthnRequestsSigned) {
		this.wantAuthnRequestsSigned = wantAuthnRequestsSigned;
	}
	
	/**
	 * Returns a list of single sign-on endpoints.
	 * 
	 * @return a list of single sign-on endpoints
	 */
	public List<SAML2MetadataEndpoint> getSingleSignOnEndpoints() {
		// Returns the stored list itself, so callers that change it also change this object.
		return singleSignOnEndpoints;
	}

	/**
	 * Sets a list of single sign-on endpoints.
	 * 
	 * @param singleSignOnEndpoints a list of single sign-on endpoints
	 */
	public void setSingleSignOnEndpoints(List<SAML2MetadataEndpoint> singleSignOnEndpoints) {
		// Keeps the caller's list reference, so later changes by the caller are seen here.
		this.singleSignOnEndpoints = singleSignOnEndpoints;
	}
	
	/**
	 * Fills in the data of the modifiable Trusted Identity Provider.
	 * 
	 * @param modifiableTrustedIdP a modifiable Trusted Identity Provider.
	 * @param keystoreView the keystore view the certificates are imported into
	 * @param automatic whether the default NameID format is set automatically
	 * @throws SAML2ConfigurationException will be thrown if the data retrieval failed
	 */
	public void fillInModifiableCfg(SAML2ModifiableTrustedIdP modifiableTrustedIdP, String keystoreView, boolean automatic) throws SAML2ConfigurationException {
		// fill-in certificates
		String providerName = getName();
		// A non-empty certificate is imported, and the name returned by the import replaces the
		// entry name from metadata. A null or "" certificate keeps the metadata entry name, which
		// may itself be null.
		String signingCert  = getSigningCertificateString();
		String signingCertificateName = getSigningEntryName();
		if (signingCert != null && signingCert.length() > 0) {
			signingCertificateName = SAML2KeystoreWrapper.getInstance().importCertificate(keystoreView, providerName, SUFFIX_SIGN, signingCert);
		}
		modifiableTrustedIdP.setSigningCertificateName(signingCertificateName);
		
		String encCert = getEncryptionCertificateString();
		String encCertificateName = getEncryptionEntryName();
		// Same rule as for signing, using the encryption suffix so that both imports for one
		// provider can be told apart.
		if (encCert != null && encCert.length() > 0) {
			encCertificateName = SAML2KeystoreWrapper.getInstance().importCertificate(keystoreView, providerName, SUFFIX_ENC, encCert);
		}
		modifiableTrustedIdP.setEncryptionCertificateName(encCertificateName);
		
		// fill-in endpoints
		List<SAML2EndpointSetter> endpoints = new ArrayList<>();
		
		List<SAML2MetadataEndpoint> arsEndpoints = getArtifactResolutionEndpoints();
		// If no ARS endpoint is already flagged, the one with the smallest non-null index becomes
		// the default. Example: indexes 3, null and 1 select the third endpoint. If all indexes
		// are null, the first endpoint is chosen.
		calculateDefaultARSEndpoint(arsEndpoints);
		
		for (SAML2MetadataEndpoint metadataEndpoint : arsEndpoints) {
			SAML2EndpointSetter cfgEndpointSetter;
			// A SOAP endpoint first gets a destination built from the provider name, the group
			// suffix and the location, and that destination name goes into its setter. Other
			// bindings are converted without one.
			if (SAML2Binding.SOAP_BINDING == metadataEndpoint.getBinding()) {
				String destinationName = DestinationUtil.createDestination(providerName, SUFFIX_ARS, metadataEndpoint.getLocation());
				cfgEndpointSetter = metadataEndpoint.convertToCfgSetter(destinationName);
			} else {
				cfgEndpointSetter = metadataEndpoint.convertToCfgSetter();
			}
			endpoints.add(cfgEndpointSetter);
		}
		
		List<SAML2MetadataEndpoint> sloEndpoints = getSingleLogoutEndpoints();
		// When no SLO endpoint is flagged, the default is the first one by binding order:
		// redirect, then post, then SOAP, then artifact. Example: if there are only POST and SOAP
		// endpoints, the first POST endpoint is chosen.
		calculateDefaultSLOEndpoint(sloEndpoints);
		
		for (SAML2MetadataEndpoint metadataEndpoint : sloEndpoints) {
			SAML2EndpointSetter cfgEndpointSetter;
			if (SAML2Binding.SOAP_BINDING == metadataEndpoint.getBinding()) {
				String destinationName = DestinationUtil.createDestination(providerName, SUFFIX_SLO, metadataEndpoint.getLocation());
				cfgEndpointSetter = metadataEndpoint.convertToCfgSetter(destinationName);
			} else {
				cfgEndpointSetter = metadataEndpoint.convertToCfgSetter();
			}
			endpoints.add(cfgEndpointSetter);
		}
		
		List<SAML2MetadataEndpoint> mniEndpoints = getManageNameIdEndpoints();
		// MNI uses the same binding order as SLO. The endpoints are still added to the list below
		// whether or not a default was found.
		calculateDefaultMNIEndpoint(mniEndpoints);
		
		for (SAML2MetadataEndpoint metadataEndpoint : mniEndpoints) {
			SAML2EndpointSetter cfgEndpointSetter;
			if (SAML2Binding.SOAP_BINDING == metadataEndpoint.getBinding()) {
				String destinationName = DestinationUtil.createDestination(providerName, SUFFIX_MNI, metadataEndpoint.getLocation());
				cfgEndpointSetter = metadataEndpoint.convertToCfgSetter(destinationName);
			} else {
				cfgEndpointSetter = metadataEndpoint.convertToCfgSetter();
			}
			endpoints.add(cfgEndpointSetter);
		}
		
		List<SAML2MetadataEndpoint> ssoEndpoints = getSingleSignOnEndpoints();
		calculateDefaultSSOEndpoint(ssoEndpoints);
		// SSO endpoints never get a destination, even when their binding is SOAP.
		for (SAML2MetadataEndpoint metadataEndpoint : ssoEndpoints) {
			SAML2EndpointSetter cfgEndpointSetter = metadataEndpoint.convertToCfgSetter();
			endpoints.add(cfgEndpointSetter);
		}
		
		// One combined list in the order ARS, SLO, MNI, SSO. Each group may have its own default
		// endpoint.
		modifiableTrustedIdP.setEndpoints(endpoints);
		
		// select default and supported NameID formats
		List<SAML2NameIdFormat> supportedNameIdFormats = getSupportedNameIDFormats();
		// The default NameID format is set only in automatic mode; otherwise the configuration's
		// existing default is left untouched.
		if (automatic) {
			// if there is no supported name-id format in metadata
			if (supportedNameIdFormats.isEmpty()) {
				// Adds UNSPECIFIED to the provider's own list, so later calls and toString also
				// show it. The list must allow add; a fixed-size list would throw
				// UnsupportedOperationException here.
				supportedNameIdFormats.add(SAML2NameIdFormat.UNSPECIFIED);
			}
			// set default NameID format to be the first one in the supported ones
			modifiableTrustedIdP.setDefaultNameIdFormat(supportedNameIdFormats.get(0));
		}

		// Each listed format gets a new setter marked as supported. Formats not in the list are
		// not touched, a duplicate just sets the same format again, and a format that matches no
		// branch is skipped.
		for (SAML2NameIdFormat nameIdFormat : supportedNameIdFormats) {
			if (SAML2NameIdFormat.UNSPECIFIED == nameIdFormat) {
				SAML2NameIdFormatUnspecifiedSetter nameIdFormatSetter = SAML2CfgSetterFactory.getInstance().createSAML2NameIdFormatUnspecified();
				nameIdFormatSetter.setSupported(true);
				modifiableTrustedIdP.setNameIdFormatUnspecified(nameIdFormatSetter);
			} else if (SAML2NameIdFormat.PERSISTENT == nameIdFormat) {
				SAML2NameIdFormatPersistentTrustedIdPSetter nameIdFormatSetter = SAML2CfgSetterFactory.getInstance().createSAML2NameIdFormatPersistentTrustedIdP();
				nameIdFormatSetter.setSupported(true);
				modifiableTrustedIdP.setNameIdFormatPersistent(nameIdFormatSetter);
			} else if (SAML2NameIdFormat.TRANSIENT == nameIdFormat) {
				SAML2NameIdFormatTransientTrustedIdPSetter nameIdFormatSetter = SAML2CfgSetterFactory.getInstance().createSAML2NameIdFormatTransientTrustedIdP();
				nameIdFormatSetter.setSupported(true);
				modifiableTrustedIdP.setNameIdFormatTransient(nameIdFormatSetter);
			} else if (SAML2NameIdFormat.E_MAIL == nameIdFormat) {
				SAML2NameIdFormatEmailSetter nameIdFormatSetter = SAML2CfgSetterFactory.getInstance().createSAML2NameIdFormatEmail();
				nameIdFormatSetter.setSupported(true);
				modifiableTrustedIdP.setNameIdFormatEmail(nameIdFormatSetter);
			} else if (SAML2NameIdFormat.KERBEROS == nameIdFormat) {
				SAML2NameIdFormatKerberosTrustedIdPSetter nameIdFormatSetter = SAML2CfgSetterFactory.getInstance().createSAML2NameIdFormatKerberosTrustedIdP();
				nameIdFormatSetter.setSupported(true);
				modifiableTrustedIdP.setNameIdFormatKerberos(nameIdFormatSetter);
			} else if (SAML2NameIdFormat.X509_SUBJECT_NAME == nameIdFormat) {
				SAML2NameIdFormatX509TrustedIdPSetter nameIdFormatSetter = SAML2CfgSetterFactory.getInstance().createSAML2NameIdFormatX509TrustedIdP();
				nameIdFormatSetter.setSupported(true);
				modifiableTrustedIdP.setNameIdFormatX509(nameIdFormatSetter);
			} else if (SAML2NameIdFormat.WINDOWS_DOMAIN_QUALIFIED_NAME == nameIdFormat) {
				SAML2NameIdFormatWindowsSetter nameIdFormatSetter = SAML2CfgSetterFactory.getInstance().createSAML2NameIdFormatWindows();
				nameIdFormatSetter.setSupported(true);
				modifiableTrustedIdP.setNameIdFormatWindows(nameIdFormatSetter);
			}
		}
	}
	
	@Override
	public String toString() {
		// The parent's text starts with a newline, so each provider begins on a new line, followed
		// by the IdP-only fields.
		StringBuilder result = new StringBuilder();
		result.append(super.toString());
		result.append(", wantAuthnRequestsSigned: ");
		result.append(wantAuthnRequestsSigned);
		result.append(", SSO endpoints: ");
		result.append(singleSignOnEndpoints);
		return result.toString();
	}

}
