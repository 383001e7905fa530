/*
 * Holds the service-provider part of imported SAML2 metadata (signing flags and assertion consumer
 * endpoints) on top of the inherited provider data, and copies all of it into a modifiable trusted
 * SP configuration. fillInModifiableCfg imports the signing and encryption certificates into a
 * keystore view. It converts artifact resolution, single logout, manage name ID and assertion
 * consumer endpoints into endpoint setters, and marks each listed name ID format as supported. The
 * caller must write the modifiable configuration afterwards, because this class only fills it.
 */
package com.sap.security.saml2.cfg.metadata;

import com.sap.security.saml2.cfg.SAML2CfgSetterFactory;
import com.sap.security.saml2.cfg.SAML2KeystoreWrapper;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.write.SAML2EndpointSetter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableTrustedSP;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatEmailSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatKerberosTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatPersistentTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatTransientTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatUnspecifiedSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatWindowsSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatX509TrustedSPSetter;
import com.sap.security.saml2.cfg.util.DestinationUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Supported attributes for a trusted service provider <br> All parameters which are mandatory from Metadata
 * perspective must be set (the information is not available in the metadata).
 */
public class SAML2MetadataTrustedSP extends SAML2MetadataTrustedProvider {
	/**
	 * Boolean rather than boolean, so a flag absent from the metadata stays null. The getter
	 * returns the field unchanged, so callers can receive null.
	 */
	private Boolean authnRequestSigned;
	private Boolean wantAssertionsSigned;
	/**
	 * Stays null until the setter runs. fillInModifiableCfg passes it to
	 * calculateDefaultACSEndpoint and iterates over it, so it must be set before that call.
	 */
	private List<SAML2MetadataEndpoint> assertionConsumerEndpoints;

	/**
	 * Package-private, so instances are created only from this package, and every field starts as
	 * null.
	 */
	SAML2MetadataTrustedSP() {
	}

	/**
	 * If set to true authentication requests will be signed and the signature will be verified
	 * 
	 * @return true if attribute value exists and is set to true
	 */
	public Boolean isAuthnRequestSigned() {
		return authnRequestSigned;
	}

	public void setAuthnRequestSigned(Boolean authnRequestSigned) {
		this.authnRequestSigned = authnRequestSigned;
	}

	/**
	 * If set to true assertions which are sent to the trusted service provider will be signed
	 * 
	 * @return true if attribute value exists and is set to true
	 */
	public Boolean isWantAssertionsSigned() {
		return wantAssertionsSigned;
	}

	public void setWantAssertionsSigned(Boolean wantAssertionsSigned) {
		this.wantAssertionsSigned = wantAssertionsSigned;
	}

	/**
	 * Assertion Consumer Endpoints of a trusted service provider
	 * 
	 * @return assertion consumer endpoints
	 */
	public List<SAML2MetadataEndpoint> getAssertionConsumerEndpoints() {
		// Returns the stored list reference itself, so changes made through it alter this object's
		// state.
		return assertionConsumerEndpoints;
	}

	public void setAssertionConsumerEndpoints(List<SAML2MetadataEndpoint> assertionConsumerEndpoints) {
		this.assertionConsumerEndpoints = assertionConsumerEndpoints;
	}

	/**
	 * Fills in the trusted service provider from the metadata information into the SAML2ModifiableTrustedSP provided.
	 * The SAML2ModifiableTrustedSP needs to be written afterwards.
	 * 
	 * @param modifiableTrustedSP
	 *            the SAML2ModifiableTrustedSP that gets info from the metadata
	 * @param keystoreView
	 *            name of the keystore view used for the provider configuration
	 * @param automatic
	 *            true if import was triggered automatically without user interaction
	 * @throws SAML2ConfigurationException
	 *             thrown if an error occurs
	 */
	public void fillInModifiableCfg(SAML2ModifiableTrustedSP modifiableTrustedSP, String keystoreView, boolean automatic) throws SAML2ConfigurationException {
		// The provider name is passed to both certificate import and destination creation for each
		// SOAP endpoint.
		String providerName = getName();
		// import certificates
		String signingCert = getSigningCertificateString();
		// The entry name preset from the metadata is kept unless a non-empty certificate string
		// exists. In that case the name returned by importCertificate replaces it. A null or empty
		// string keeps the preset name, which may itself be null.
		String signingCertificateName = getSigningEntryName();
		if (signingCert != null && signingCert.length() > 0) {
			signingCertificateName = SAML2KeystoreWrapper.getInstance().importCertificate(keystoreView, providerName,
					"sign", signingCert);
		}
		// Called in every case, so a null name is also passed on to the configuration.
		modifiableTrustedSP.setSigningCertificateName(signingCertificateName);
		String encCert = getEncryptionCertificateString();
		String encCertificateName = getEncryptionEntryName();
		if (encCert != null && encCert.length() > 0) {
			encCertificateName = SAML2KeystoreWrapper.getInstance().importCertificate(keystoreView, providerName,
					"enc", encCert);
		}
		modifiableTrustedSP.setEncryptionCertificateName(encCertificateName);

		// endpoints
		List<SAML2EndpointSetter> endpoints = new ArrayList<SAML2EndpointSetter>();
		List<SAML2MetadataEndpoint> arsEndpoints = getArtifactResolutionEndpoints();
		// Runs before the loop, so anything it changes on these endpoint objects is already in
		// place when convertToCfgSetter reads them.
		calculateDefaultARSEndpoint(arsEndpoints);
		for (SAML2MetadataEndpoint metadataEndpoint : arsEndpoints) {
			SAML2EndpointSetter cfgEndpointSetter;
			// Only SOAP-bound endpoints get a destination. It is built from the provider name, the
			// tag "ars" and the endpoint location, and its returned name goes into the setter.
			// Every other binding is converted without a destination.
			if (SAML2Binding.SOAP_BINDING == metadataEndpoint.getBinding()) {
				String destinationName = DestinationUtil.createDestination(providerName, "ars", metadataEndpoint.getLocation());
				cfgEndpointSetter = metadataEndpoint.convertToCfgSetter(destinationName);
			} else {
				cfgEndpointSetter = metadataEndpoint.convertToCfgSetter();
			}
			endpoints.add(cfgEndpointSetter);
		}
		List<SAML2MetadataEndpoint> sloEndpoints = getSingleLogoutEndpoints();
		calculateDefaultSLOEndpoint(sloEndpoints);
		for (SAML2MetadataEndpoint metadataEndpoint : sloEndpoints) {
			SAML2EndpointSetter cfgEndpointSetter;
			if (SAML2Binding.SOAP_BINDING == metadataEndpoint.getBinding()) {
				// Same pattern as the ARS loop, with the tag "slo" so these destinations are
				// created separately from the ARS ones.
				String destinationName = DestinationUtil.createDestination(providerName, "slo", metadataEndpoint.getLocation());
				cfgEndpointSetter = metadataEndpoint.convertToCfgSetter(destinationName);
			} else {
				cfgEndpointSetter = metadataEndpoint.convertToCfgSetter();
			}
			endpoints.add(cfgEndpointSetter);
		}
		List<SAML2MetadataEndpoint> mniEndpoints = getManageNameIdEndpoints();
		calculateDefaultMNIEndpoint(mniEndpoints);
		for (SAML2MetadataEndpoint metadataEndpoint : mniEndpoints) {
			SAML2EndpointSetter cfgEndpointSetter;
			if (SAML2Binding.SOAP_BINDING == metadataEndpoint.getBinding()) {
				// Same pattern again, with the tag "mni".
				String destinationName = DestinationUtil.createDestination(providerName, "mni", metadataEndpoint.getLocation());
				cfgEndpointSetter = metadataEndpoint.convertToCfgSetter(destinationName);
			} else {
				cfgEndpointSetter = metadataEndpoint.convertToCfgSetter();
			}
			endpoints.add(cfgEndpointSetter);
		}
		List<SAML2MetadataEndpoint> acsEndpoints = getAssertionConsumerEndpoints();
		calculateDefaultACSEndpoint(acsEndpoints);
		// Unlike the other three kinds, assertion consumer endpoints are converted without a
		// destination whatever their binding.
		for (SAML2MetadataEndpoint metadataEndpoint : acsEndpoints) {
			SAML2EndpointSetter cfgEndpointSetter = metadataEndpoint.convertToCfgSetter();
			endpoints.add(cfgEndpointSetter);
		}
		modifiableTrustedSP.setEndpoints(endpoints);

		// nameIdFormats
		List<SAML2NameIdFormat> supportedNameIdFormats = getSupportedNameIDFormats();
		// Only an automatic import sets a default format. An empty list first gets UNSPECIFIED so
		// that get(0) has an element. For example, an empty list becomes [UNSPECIFIED], which
		// becomes the default and is then marked supported by the loop below. A manual import with
		// an empty list sets no default and no formats.
		if (automatic) {
			if (supportedNameIdFormats.isEmpty()) {
				supportedNameIdFormats.add(SAML2NameIdFormat.UNSPECIFIED);
			}
			modifiableTrustedSP.setDefaultNameIdFormat(supportedNameIdFormats.get(0));
		}
		// Each listed format gets a fresh setter with supported set to true. Formats not in the
		// list are left untouched on the modifiable SP, and any value outside these seven branches
		// is skipped. A duplicate entry simply sets the same format again.
		for (SAML2NameIdFormat nameIdFormat : supportedNameIdFormats) {
			if (SAML2NameIdFormat.UNSPECIFIED == nameIdFormat) {
				SAML2NameIdFormatUnspecifiedSetter nameIdFormatSetter = SAML2CfgSetterFactory.getInstance().createSAML2NameIdFormatUnspecified();
				nameIdFormatSetter.setSupported(true);
				modifiableTrustedSP.setNameIdFormatUnspecified(nameIdFormatSetter);
			} else if (SAML2NameIdFormat.PERSISTENT == nameIdFormat) {
				SAML2NameIdFormatPersistentTrustedSPSetter nameIdFormatSetter = SAML2CfgSetterFactory.getInstance().createSAML2NameIdFormatPersistentTrustedSP();
				nameIdFormatSetter.setSupported(true);
				modifiableTrustedSP.setNameIdFormatPersistent(nameIdFormatSetter);
			} else if (SAML2NameIdFormat.TRANSIENT == nameIdFormat) {
				SAML2NameIdFormatTransientTrustedSPSetter nameIdFormatSetter = SAML2CfgSetterFactory.getInstance().createSAML2NameIdFormatTransientTrustedSP();
				nameIdFormatSetter.setSupported(true);
				modifiableTrustedSP.setNameIdFormatTransient(nameIdFormatSetter);
			} else if (SAML2NameIdFormat.E_MAIL == nameIdFormat) {
				SAML2NameIdFormatEmailSetter nameIdFormatSetter = SAML2CfgSetterFactory.getInstance().createSAML2NameIdFormatEmail();
				nameIdFormatSetter.setSupported(true);
				modifiableTrustedSP.setNameIdFormatEmail(nameIdFormatSetter);
			} else if (SAML2NameIdFormat.KERBEROS == nameIdFormat) {
				SAML2NameIdFormatKerberosTrustedSPSetter nameIdFormatSetter = SAML2CfgSetterFactory.getInstance().createSAML2NameIdFormatKerberosTrustedSP();
				nameIdFormatSetter.setSupported(true);
				modifiableTrustedSP.setNameIdFormatKerberos(nameIdFormatSetter);
			} else if (SAML2NameIdFormat.X509_SUBJECT_NAME == nameIdFormat) {
				SAML2NameIdFormatX509TrustedSPSetter nameIdFormatSetter = SAML2CfgSetterFactory.getInstance().createSAML2NameIdFormatX509TrustedSP();
				nameIdFormatSetter.setSupported(true);
				modifiableTrustedSP.setNameIdFormatX509(nameIdFormatSetter);
			} else if (SAML2NameIdFormat.WINDOWS_DOMAIN_QUALIFIED_NAME == nameIdFormat) {
				SAML2NameIdFormatWindowsSetter nameIdFormatSetter = SAML2CfgSetterFactory.getInstance().createSAML2NameIdFormatWindows();
				nameIdFormatSetter.setSupported(true);
				modifiableTrustedSP.setNameIdFormatWindows(nameIdFormatSetter);
			}
		}
	}

	@Override
	public String toString() {
		// Appends the SP fields to the parent's text. Unset fields appear as "null".
		StringBuilder result = new StringBuilder();
		result.append(super.toString());
		result.append(", AuthnRequest signed: ");
		result.append(authnRequestSigned);
		result.append(", Want signed Assertions: ");
		result.append(wantAssertionsSigned);
		result.append(", ACS endpoints: ");
		result.append(assertionConsumerEndpoints);
		return result.toString();
	}
}
