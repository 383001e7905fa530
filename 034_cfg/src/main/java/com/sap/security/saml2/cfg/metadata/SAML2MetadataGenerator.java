/*
 * Builds SAML 2.0 entity metadata XML for locally configured providers through one shared
 * instance. One entry point takes the whole local providers configuration and a mode that picks
 * IdP, SP or both descriptors. The others take a list of local providers, either directly or via
 * an SP or IdP configuration, and emit one descriptor per list element. Each path fills a JAXB
 * EntityDescriptor with organization and contact data from the metadata settings, then adds role
 * descriptors through fillSSODescriptor plus fillIdPDescriptor or fillSPDescriptor. It then
 * marshals the descriptor either plainly or into a DOM that is signed over the descriptor's
 * generated ID.
 */
package com.sap.security.saml2.cfg.metadata;

import com.sap.security.saml2.cfg.SAML2LocalProvidersConfigImpl;
import com.sap.security.saml2.cfg.enums.DigestAlgorithm;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2MetadataContactPersonType;
import com.sap.security.saml2.cfg.enums.SAML2MetadataMode;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2IdPConfiguration;
import com.sap.security.saml2.cfg.interfaces.SAML2SPConfiguration;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2MetadataSettings;
import com.sap.security.saml2.cfg.util.CfgConstants;
import com.sap.security.saml2.cfg.util.CfgUtils;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2JAXBUtils;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.jaxb.metadata.ContactType;
import com.sap.security.saml2.lib.jaxb.metadata.ContactTypeType;
import com.sap.security.saml2.lib.jaxb.metadata.EndpointType;
import com.sap.security.saml2.lib.jaxb.metadata.EntityDescriptorType;
import com.sap.security.saml2.lib.jaxb.metadata.IDPSSODescriptorType;
import com.sap.security.saml2.lib.jaxb.metadata.IndexedEndpointType;
import com.sap.security.saml2.lib.jaxb.metadata.KeyDescriptorType;
import com.sap.security.saml2.lib.jaxb.metadata.KeyTypes;
import com.sap.security.saml2.lib.jaxb.metadata.LocalizedNameType;
import com.sap.security.saml2.lib.jaxb.metadata.LocalizedURIType;
import com.sap.security.saml2.lib.jaxb.metadata.ObjectFactory;
import com.sap.security.saml2.lib.jaxb.metadata.OrganizationType;
import com.sap.security.saml2.lib.jaxb.metadata.RoleDescriptorType;
import com.sap.security.saml2.lib.jaxb.metadata.SPSSODescriptorType;
import com.sap.security.saml2.lib.jaxb.metadata.SSODescriptorType;
import com.sap.security.saml2.lib.jaxb.xmldsig.KeyInfoType;
import com.sap.security.saml2.lib.jaxb.xmldsig.X509DataType;
import com.sap.security.saml2.lib.xmlsecurity.XMLSignature;
import com.sap.security.saml2.lib.xmlsecurity.XMLSignatureManager;

import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Utility class for SAML2 metadata generation.
 */
public class SAML2MetadataGenerator
{
	private static final Logger logger = LoggerFactory.getLogger(SAML2MetadataGenerator.class);
	
	/**
	 * Private so that callers go through getInstance and all share the one instance together with
	 * its two factories.
	 */
	private SAML2MetadataGenerator()
	{}

	/**
	 * Returns the same object on every call, so the factory fields below are used by every
	 * metadata build.
	 */
	public static SAML2MetadataGenerator getInstance(){
		return instance;
	}

	/**
	 * Initialized at class load after the logger above; the constructor run here also sets the two
	 * factory fields.
	 */
	private static final SAML2MetadataGenerator instance = new SAML2MetadataGenerator();

	/**
	 * JAXB factory for metadata elements such as descriptors, endpoints, contacts and
	 * organizations.
	 */
	private ObjectFactory metadataFactory = new ObjectFactory();
	/**
	 * Factory for XML digital signature elements: Signature, KeyInfo, KeyName and X509Data.
	 */
	private com.sap.security.saml2.lib.jaxb.xmldsig.ObjectFactory sigFactory = new com.sap.security.saml2.lib.jaxb.xmldsig.ObjectFactory();


	/**
	 *  Generates the Metadata for the specified local provider configuration. Uses SAML2EndpointURL class and private key and certificate when
	 *  metadata needs to be signed.
	 */
	public String generateMetadata(SAML2LocalProvidersConfigImpl localProvidersConfig, SAML2EndpointURL endpointURL, PrivateKey keyForSigning, Certificate certForSigning, SAML2MetadataMode metadataMode) throws SAML2ConfigurationException
	{
		// Checked before the mode default and the functionality check, so a null URL fails even
		// when SAML2 is disabled.
		if (endpointURL == null) {
			throw new SAML2ConfigurationException("SAML2 endpoint URL given for the metadata generation cannot be null");
		}

		//null = all, if not specified
		if(metadataMode == null){
			metadataMode = SAML2MetadataMode.ALL_SUPPORTED_DESCRIPTORS;
		}

		boolean isDefaultSAML2Configuration;
		// Disabled SAML2 is an error in every mode; it is logged at warn level and then thrown.
		if (!localProvidersConfig.isSAML2FunctionalityEnabled()) {
			if (logger.isWarnEnabled())
				logger.warn("Could not generate metadata, because SAML2 functionality is disabled.");
			throw new SAML2ConfigurationException("Could not generate SAML2 metadata, because SAML2 functionality is disabled.");
		}

		SAML2LocalProvider localProvider = null;
		localProvider = localProvidersConfig.getLocalProvider();
		// This flag decides below whether endpoint URLs are formed with the provider name or with
		// null.
		isDefaultSAML2Configuration = localProvidersConfig.isDefaultSAML2Configuration();

		EntityDescriptorType entityDescriptor = metadataFactory.createEntityDescriptorType();
		// A fresh UUID per call becomes the descriptor ID, and the same value is later handed to
		// the signer so that the signature refers to this element.
		String entityDescriptorID = SAML2Utils.generateUUID();
		entityDescriptor.setID(entityDescriptorID);
		entityDescriptor.setEntityID(localProvider.getName());
		
		SAML2MetadataSettings metadataSettings = localProvider.getMetadataSettings();

		// getOrganization returns null when any organization field is empty, and the entity then
		// carries no Organization.
		OrganizationType organization = getOrganization(metadataSettings);
		entityDescriptor.setOrganization(organization);
			
		// Null when no contact field is set or the contact type is missing, in which case no
		// ContactPerson is added.
		ContactType contactPerson = getContactPerson(metadataSettings);
		if (contactPerson != null) {
			entityDescriptor.getContactPerson().add(contactPerson);
		}

		// create SP and IdP descriptors
		List<RoleDescriptorType> descriptorList = entityDescriptor.getRoleDescriptorOrIDPSSODescriptorOrSPSSODescriptor();
		// In ALL_SUPPORTED_DESCRIPTORS mode a disabled IdP is just skipped; only
		// ONLY_IDP_SSO_DESCRIPTOR turns it into an error. Example: ALL mode with the IdP disabled
		// and the SP enabled yields an entity holding only an SPSSODescriptor.
		if (metadataMode == SAML2MetadataMode.ONLY_IDP_SSO_DESCRIPTOR || metadataMode == SAML2MetadataMode.ALL_SUPPORTED_DESCRIPTORS) {
			if (localProvidersConfig.isIdentityProviderEnabled()) {
				IDPSSODescriptorType idpDescriptor = metadataFactory.createIDPSSODescriptorType();
				// The shared SSO part (protocol, keys, artifact resolution) is filled before the
				// IdP-specific endpoints.
				fillSSODescriptor(idpDescriptor, localProvider, endpointURL, isDefaultSAML2Configuration);
				fillIdPDescriptor(idpDescriptor, localProvidersConfig.getLocalIdP(), endpointURL, isDefaultSAML2Configuration);
				descriptorList.add(idpDescriptor);
			}
			else {
				if(metadataMode == SAML2MetadataMode.ONLY_IDP_SSO_DESCRIPTOR){
					if (logger.isWarnEnabled()) {
						logger.warn("Could not generate metadata, because SAML2 Identity Provider is disabled.");
					}
					throw new SAML2ConfigurationException("Could not generate metadata, because SAML2 Identity Provider is disabled.");
				}
			}
		}
		// Same rule for the SP; in ALL mode with both roles disabled nothing is thrown, and the
		// entity has no role descriptors.
		if (metadataMode == SAML2MetadataMode.ONLY_SP_SSO_DESCRIPTOR || metadataMode == SAML2MetadataMode.ALL_SUPPORTED_DESCRIPTORS) {
			if (localProvidersConfig.isServiceProviderEnabled()) {
				SPSSODescriptorType spDescriptor = metadataFactory.createSPSSODescriptorType();
				fillSSODescriptor(spDescriptor, localProvider, endpointURL, isDefaultSAML2Configuration);
				fillSPDescriptor(spDescriptor, localProvidersConfig.getLocalSP(), endpointURL, isDefaultSAML2Configuration);
				descriptorList.add(spDescriptor);
			}
			else {
				if(metadataMode == SAML2MetadataMode.ONLY_SP_SSO_DESCRIPTOR) {
					if (logger.isWarnEnabled()) {
						logger.warn("Could not generate metadata, because SAML2 Service Provider is disabled.");
					}
					throw new SAML2ConfigurationException("Could not generate metadata, because SAML2 Service Provider is disabled.");
				}
			}
		}
		
		// Wraps the descriptor as the root element; it holds the same object, so the Signature set
		// later is still seen when marshalling.
		JAXBElement<EntityDescriptorType> entityJAXBElement = metadataFactory.createEntityDescriptor(entityDescriptor);
		
		String metadata = null;
		try {
			// Whether to sign comes from the provider configuration, not from the arguments;
			// unsigned output ignores the key and certificate.
			if (localProvider.isToSignMetadata())
			{
				if (keyForSigning == null) {
					// These exceptions are thrown inside the try, so the catch below rewraps them
					// as the cause of a generic SAML2ConfigurationException.
					throw new SAML2ConfigurationException("Could not generated signed metadata, because the private key for signature is null");
				}
				if (certForSigning == null) {
					throw new SAML2ConfigurationException("Could not generated signed metadata, because the certificate to be included in the signature is null");
				}
				// An empty Signature element is attached before marshalling, so the marshalled
				// tree carries it into the signing step.
				entityDescriptor.setSignature(sigFactory.createSignatureType());
				metadata = marshalSignedMetadataTokenToText(entityJAXBElement, entityDescriptorID, keyForSigning, certForSigning, metadataSettings.getDigestAlgorithm());
			}
			else
			{
				metadata = SAML2JAXBUtils.marshalMetadataTokenToText(entityJAXBElement);
			}
		} catch (Exception e) {
			// Any failure from marshalling or signing surfaces as a SAML2ConfigurationException
			// with the original exception as its cause.
			throw new SAML2ConfigurationException("Could not generate SAML2 metadata", e);
		}
		
		return metadata;
	}

	/**
	 * Generates the Metadata for the specified local SP configuration. Uses SAML2EndpointURL class and private key and certificate when
	 * metadata needs to be signed.
	 */
	public String generateMetadata(SAML2SPConfiguration spConfig, SAML2EndpointURL endpointURL, PrivateKey keyForSigning, Certificate certForSigning)
			throws SAML2Exception, SAML2ConfigurationException, IllegalArgumentException
	{
		// A null configuration is a caller error (IllegalArgumentException), while a configuration
		// without local SP settings is a configuration error.
		if(spConfig == null){
			throw new IllegalArgumentException("SP configuration is mandatory argument");
		}
		SAML2LocalSP localSP = spConfig.getLocalSP();
		if(localSP == null){
			throw new SAML2ConfigurationException("The specified SAML2 SP configuration does not contains local SP settings");
		}
		// Delegates through the single-provider overload to the list path, which always passes
		// true as the default-configuration flag, so URLs are formed without the provider name.
		return generateMetadata(localSP, endpointURL, keyForSigning, certForSigning);
	}

	/**
	 * Generates the Metadata for the specified local IdP configuration. Uses SAML2EndpointURL class and private key and certificate when
	 * metadata needs to be signed.
	 */
	public String generateMetadata(SAML2IdPConfiguration idpConfig, SAML2EndpointURL endpointURL, PrivateKey keyForSigning, Certificate certForSigning)
			throws SAML2Exception, SAML2ConfigurationException, IllegalArgumentException
	{
		if(idpConfig == null){
			throw new IllegalArgumentException("IdP configuration is mandatory argument");
		}
		SAML2LocalIdP localIdP = idpConfig.getLocalIdP();
		if(localIdP == null){
			throw new SAML2ConfigurationException("The specified SAML2 IdP configuration does not contains local IdP settings");
		}
		// Same route as the SP variant: a one-element list holding the local IdP, with URLs formed
		// without the provider name.
		return generateMetadata(localIdP, endpointURL, keyForSigning, certForSigning);
	}

	/**
	 * Generates the Metadata for the specified LOCALS providers. Uses SAML2EndpointURL class and private key and certificate when
	 * metadata needs to be signed. Key and certificate for signature defined in SAML2LocalProvider can be overriden by parameters.
	 */
	public String generateMetadata(List<SAML2LocalProvider> localProviders, SAML2EndpointURL endpointURL, PrivateKey keyForSigning, Certificate certForSigning)
			throws SAML2Exception, SAML2ConfigurationException, IllegalArgumentException
	{
		// Unlike the configuration-based overload, a null URL here raises
		// IllegalArgumentException.
		if(endpointURL == null){
			throw new IllegalArgumentException("Endpoint url is mandatory argument");
		}
		if(localProviders == null || localProviders.size() == 0){
			throw new IllegalArgumentException("Local provider's list has to contain at least one local provider.");
		}

		SSODescriptorType descriptor = null;

		// The first provider alone decides the entity ID, organization, contact person and whether
		// and how to sign; later providers only add role descriptors. Example: [sp, idp] with sp
		// named X gives entityID X holding an SPSSODescriptor, then an IDPSSODescriptor.
		SAML2LocalProvider localProvider = localProviders.get(0);
		if(localProvider == null){
			throw new IllegalArgumentException("Local provider's list has to contain non null elements.");
		}

		EntityDescriptorType entityDescriptor = metadataFactory.createEntityDescriptorType();
		String name = localProvider.getName();
		String entityDescriptorID = SAML2Utils.generateUUID();
		entityDescriptor.setID(entityDescriptorID);
		entityDescriptor.setEntityID(name);

		SAML2MetadataSettings metadataSettings = localProvider.getMetadataSettings();
		// Unlike the configuration-based overload, missing metadata settings are tolerated, and
		// organization and contact are then left out.
		if(metadataSettings != null){
			OrganizationType organization = getOrganization(metadataSettings);
			entityDescriptor.setOrganization(organization);

			ContactType contactPerson = getContactPerson(metadataSettings);
			if (contactPerson != null) {
				entityDescriptor.getContactPerson().add(contactPerson);
			}
		}

		// create IdP and SP descriptors
		List<RoleDescriptorType> descriptorList = entityDescriptor.getRoleDescriptorOrIDPSSODescriptorOrSPSSODescriptor();
		// Each element yields one descriptor, in list order; an element that is neither an SP nor
		// an IdP aborts the whole call with IllegalStateException.
		for (SAML2LocalProvider provider : localProviders) {
			if(provider instanceof SAML2LocalSP){
				descriptor = metadataFactory.createSPSSODescriptorType();
				fillSPDescriptor((SPSSODescriptorType)descriptor, (SAML2LocalSP)provider, endpointURL, true);
			}else if(provider instanceof SAML2LocalIdP){
				descriptor = metadataFactory.createIDPSSODescriptorType();
				fillIdPDescriptor((IDPSSODescriptorType) descriptor, (SAML2LocalIdP) provider, endpointURL, true);
			}else{
				throw new IllegalStateException("Specified SAML2LocalProvider is neither SAML2LocalSP nor SAML2LocalIdP. Actual type is: " + provider.getClass().getName());
			}
			// The shared SSO part writes different lists from the role-specific fill, so calling
			// it second here gives the same content as the reverse order in the other overload.
			fillSSODescriptor(descriptor, provider, endpointURL, true);

			descriptorList.add(descriptor);
		}

		JAXBElement<EntityDescriptorType> entityJAXBElement = metadataFactory.createEntityDescriptor(entityDescriptor);

		String metadata = null;
		// Signing is decided by the first provider only, whatever the later ones are configured
		// for.
		if(localProvider.isToSignMetadata())
		{
			// A key passed in overrides the configured one. When none is passed, both the key and
			// the certificate come from the first provider and replace any certificate argument.
			// Example: a null key with a given certificate signs with the configured key and the
			// configured certificate.
			if (keyForSigning == null) {
				keyForSigning = localProvider.getPrivateKeyForSignature();
				certForSigning = localProvider.getCertificateForSignature();
				if (keyForSigning == null) {
					throw new SAML2ConfigurationException("Could not generate signed metadata, because both the specified private key and the configured one are empty.");
				}
			}
			entityDescriptor.setSignature(sigFactory.createSignatureType());
			// Without metadata settings, signing uses the default digest algorithm, as metadata settings do.
			if(metadataSettings != null){
				metadata = marshalSignedMetadataTokenToText(entityJAXBElement, entityDescriptorID, keyForSigning, certForSigning, metadataSettings.getDigestAlgorithm());
			}else{
				metadata = marshalSignedMetadataTokenToText(entityJAXBElement, entityDescriptorID, keyForSigning, certForSigning, CfgConstants.DEFAULT_DIGEST);
			}
		}
		else
		{
			// There is no try block in this overload, so exceptions from marshalling or signing
			// reach the caller as thrown.
			metadata = SAML2JAXBUtils.marshalMetadataTokenToText(entityJAXBElement);
		}

		return metadata;
	}

	/**
	 * Generates the Metadata for the specified local provider. Uses SAML2EndpointURL class and private key and certificate when
	 * metadata needs to be signed.
	 */
	private String generateMetadata(SAML2LocalProvider localProvider, SAML2EndpointURL endpointURL, PrivateKey keyForSigning, Certificate certForSigning)
			throws SAML2Exception, SAML2ConfigurationException, IllegalArgumentException
	{
		// Arrays.asList builds a one-element list, so a null provider is rejected by the list
		// overload's null-element check.
		return generateMetadata(Arrays.asList(localProvider), endpointURL, keyForSigning, certForSigning);
	}

	/**
	 * Sets only the non-empty company, names, email and phone, as judged by CfgUtils.isEmpty.
	 * Returns null when every field is empty or the contact type is null. Example: only an email
	 * with type TECHNICAL gives a contact with one email address and the technical type; the same
	 * email with a null type gives null.
	 */
	private ContactType getContactPerson(SAML2MetadataSettings metadataSettings)
	{
		ContactType contactPerson;
		boolean isEmptyContactPerson = true;
		String company = metadataSettings.getContactCompany();
		String givenName = metadataSettings.getContactGivenName();
		String surname = metadataSettings.getContactSurname();
		String email = metadataSettings.getContactEmail();	
		String phone = metadataSettings.getContactPhone();
		SAML2MetadataContactPersonType type = metadataSettings.getContactType();
		
		contactPerson = metadataFactory.createContactType();
		if (!CfgUtils.isEmpty(company)) {
			contactPerson.setCompany(company);
			isEmptyContactPerson = false;
		}
		if (!CfgUtils.isEmpty(givenName)) {
			contactPerson.setGivenName(givenName);
			isEmptyContactPerson = false;
		}
		if (!CfgUtils.isEmpty(surname)) {
			contactPerson.setSurName(surname);
			isEmptyContactPerson = false;
		}
		if (!CfgUtils.isEmpty(email)) {
			contactPerson.getEmailAddress().add(email);
			isEmptyContactPerson = false;
		}
		if (!CfgUtils.isEmpty(phone)) {
			contactPerson.getTelephoneNumber().add(phone);
			isEmptyContactPerson = false;
		}
		if (!isEmptyContactPerson && type != null) {
			contactPerson.setContactType(getContactTypeTypeForString(type));
		}
		else {
			contactPerson = null;
		}
		return contactPerson;
	}

	/**
	 * Returns an Organization only when name, display name, URL and language are all non-empty;
	 * otherwise it returns null and logs at debug level. Each of the three entries gets exactly
	 * one value tagged with that single language.
	 */
	private OrganizationType getOrganization(SAML2MetadataSettings metadataSettings)
	{
		OrganizationType organization = null;
		String name = metadataSettings.getOrganizationName();
		String language = metadataSettings.getOrganizationLanguage();
		String displayName = metadataSettings.getOrganizationDisplayName();
		String url = metadataSettings.getOrganizationURL();
		if (!CfgUtils.isEmpty(name) && !CfgUtils.isEmpty(displayName) && !CfgUtils.isEmpty(url) && !CfgUtils.isEmpty(language))
		{
			organization = metadataFactory.createOrganizationType();
			LocalizedNameType organizationName = metadataFactory.createLocalizedNameType();
			organizationName.setLang(language);
			organizationName.setValue(name);
			LocalizedNameType organizationDisplayName = metadataFactory.createLocalizedNameType();
			organizationDisplayName.setValue(displayName);
			organizationDisplayName.setLang(language);
			// The URL entry carries the same language as the name and display name entries.
			LocalizedURIType organizationURI = metadataFactory.createLocalizedURIType();
			organizationURI.setValue(url);
			organizationURI.setLang(language);
			organization.getOrganizationName().add(organizationName);
			organization.getOrganizationDisplayName().add(organizationDisplayName);
			organization.getOrganizationURL().add(organizationURI);
		}
		else if(logger.isDebugEnabled())
		{
			logger.debug("Organization data is missing and will not be added to metadata. ");
		}
		return organization;
	}

	/**
	 * Fills the parts shared by IdP and SP descriptors: the SAML 2.0 protocol namespace, a
	 * KeyDescriptor for each certificate the provider has, and one artifact resolution endpoint
	 * per supported binding.
	 */
	private void fillSSODescriptor(SSODescriptorType descriptorType, SAML2LocalProvider localProvider, SAML2EndpointURL endpointURL, boolean isDefaultSAML2Configuration) throws SAML2ConfigurationException
	{
		List<String> protocolSupportEnumeration = descriptorType.getProtocolSupportEnumeration();
		protocolSupportEnumeration.add("urn:oasis:names:tc:SAML:2.0:protocol");

		List<KeyDescriptorType> keyDescriptorList = descriptorType.getKeyDescriptor();

		// A provider without a signing certificate gets no signing KeyDescriptor; the same holds
		// for encryption, so the key list can stay empty.
		Certificate certForSigning = localProvider.getCertificateForSignature();
		if (certForSigning != null){
			addKeyDescriptor(keyDescriptorList, KeyTypes.SIGNING, localProvider.getName(), certForSigning);
		}
		
		Certificate certForEncryption = localProvider.getCertificateForEncryption();
		if (certForEncryption != null){
			addKeyDescriptor(keyDescriptorList, KeyTypes.ENCRYPTION, localProvider.getName(), certForEncryption);
		}
		
		String arsLocation;
		// artifact resolution
		if (isDefaultSAML2Configuration) {
			arsLocation = endpointURL.formUrl(localProvider.getArtifactResolutionLocationHardCoded(), null);
		}
		else {
			arsLocation = endpointURL.formUrl(localProvider.getArtifactResolutionLocationHardCoded(), localProvider.getName());
		}
		
		List<IndexedEndpointType> artifactResolutionServices = descriptorType.getArtifactResolutionService();
		// Indices follow binding order starting at 0, and only SOAP is flagged isDefault. Example:
		// bindings [SOAP, another] give indices 0 and 1, with the first marked default; without a
		// SOAP binding, no entry is marked.
		int index = 0;
		for (SAML2Binding binding : localProvider.getArtifactResolutionSupportedBindings()) {

			IndexedEndpointType ars = metadataFactory.createIndexedEndpointType();
			ars.setLocation(arsLocation);
			ars.setBinding(binding.getName());
			ars.setIndex(index++);
			if (binding.equals(SAML2Binding.SOAP_BINDING)) {
				ars.setIsDefault(true);
			}
			artifactResolutionServices.add(ars);
		}
	}
	
	/**
	 * Maps each configuration contact type to the matching metadata enum; any value not listed
	 * returns null.
	 */
	private static ContactTypeType getContactTypeTypeForString(SAML2MetadataContactPersonType type){
		switch(type){
			case ADMINISTRATIVE: return ContactTypeType.ADMINISTRATIVE;
			case BILLING: return ContactTypeType.BILLING;
			case SUPPORT: return ContactTypeType.SUPPORT;
			case TECHNICAL: return ContactTypeType.TECHNICAL;
			case OTHER: return ContactTypeType.OTHER;
			default: return null;
		}
	}
	
	/**
	 * Appends a KeyDescriptor of the given use whose KeyInfo holds a KeyName with the provider
	 * name, followed by X509Data containing the encoded certificate.
	 */
	private void addKeyDescriptor(List<KeyDescriptorType> keyDescriptorList, KeyTypes keyType, String localProviderName, Certificate certificate) throws SAML2ConfigurationException
	{
		KeyDescriptorType keyDescriptorType = metadataFactory.createKeyDescriptorType();
		// Added to the list first and filled afterwards; the list stores the same object, so it
		// sees the later changes.
		keyDescriptorList.add(keyDescriptorType);
		keyDescriptorType.setUse(keyType);

		//key
		KeyInfoType keyInfoType = sigFactory.createKeyInfoType();
		keyDescriptorType.setKeyInfo(keyInfoType);
		List<Object> keyInfoContent = keyInfoType.getContent();

		JAXBElement<String> keyNameElement = sigFactory.createKeyName(localProviderName); 
		keyInfoContent.add(keyNameElement);

		X509DataType x509Data = sigFactory.createX509DataType();
		JAXBElement<X509DataType> x509DataElement = sigFactory.createX509Data(x509Data);
		keyInfoContent.add(x509DataElement);
		List<Object> certificateList = x509Data.getX509IssuerSerialOrX509SKIOrX509SubjectName();

		try{
			// For X.509 certificates getEncoded yields the DER form; an encoding failure is
			// rewrapped as a configuration error.
			JAXBElement<byte[]> x509CertElement = sigFactory.createX509DataTypeX509Certificate(certificate.getEncoded());
			certificateList.add(x509CertElement);
		}catch(CertificateEncodingException e){
			throw new SAML2ConfigurationException("Could not encode the certificate for metadata", e);
		}
	}

	/**
	 * Marks the IdP as wanting signed authentication requests and adds SSO, single logout and
	 * ManageNameID endpoints. Each group gets one endpoint per supported binding, and all
	 * endpoints in a group share one URL. Example: two SSO bindings give two SingleSignOnService
	 * entries with the same Location and different Binding values.
	 */
	private void fillIdPDescriptor(IDPSSODescriptorType idpDescriptor, SAML2LocalIdP localIdP, SAML2EndpointURL endpointURL, boolean isDefaultSAML2Configuration) throws SAML2ConfigurationException
	{
		//set single sign on services
		idpDescriptor.setWantAuthnRequestsSigned(true);

		String url;
		if (isDefaultSAML2Configuration) {
			url = endpointURL.formUrl(localIdP.getSingleSignOnLocationHardCoded(), null);
		}
		else {
			url = endpointURL.formUrl(localIdP.getSingleSignOnLocationHardCoded(), localIdP.getName());
		}
		
		List<EndpointType> singleSignOnServices = idpDescriptor.getSingleSignOnService();
		for (SAML2Binding binding : localIdP.getSingleSignOnSupportedBindings()) {
			EndpointType endpoint = metadataFactory.createEndpointType();
			endpoint.setLocation(url);
			endpoint.setBinding(binding.getName());
			singleSignOnServices.add(endpoint);
		}

		//set single logout services
		if (isDefaultSAML2Configuration) {
			// The url variable is reused for each service group, so every group assigns it before
			// its own loop.
			url = endpointURL.formUrl(localIdP.getSingleLogoutLocationHardCoded(), null);
		}
		else {
			url = endpointURL.formUrl(localIdP.getSingleLogoutLocationHardCoded(), localIdP.getName());
		}

		List<EndpointType> singleLogoutServices = idpDescriptor.getSingleLogoutService();
		for (SAML2Binding binding : localIdP.getSingleLogoutSupportedBindings()) {
			EndpointType endpoint = metadataFactory.createEndpointType();
			endpoint.setLocation(url);
			endpoint.setBinding(binding.getName());
			singleLogoutServices.add(endpoint);
		}

		//set name id mapping services
		if (isDefaultSAML2Configuration) {
			url = endpointURL.formUrl(localIdP.getManageNameIDLocationHardCoded(), null);
		}
		else {
			url = endpointURL.formUrl(localIdP.getManageNameIDLocationHardCoded(), localIdP.getName());
		}
		
		List<EndpointType> nameIDMappingServices = idpDescriptor.getManageNameIDService();
		for (SAML2Binding binding : localIdP.getManageNameIDSupportedBindings()){

			EndpointType endpoint = metadataFactory.createEndpointType();
			endpoint.setLocation(url);
			endpoint.setBinding(binding.getName());
			nameIDMappingServices.add(endpoint);	      
		}
	}

	/**
	 * Marks the SP as signing its authentication requests and adds single logout, assertion
	 * consumer and ManageNameID endpoints, one URL per group.
	 */
	private void fillSPDescriptor(SPSSODescriptorType spDescriptor, SAML2LocalSP localSP, SAML2EndpointURL endpointURL, boolean isDefaultSAML2Configuration) throws SAML2ConfigurationException{
		String url;

		spDescriptor.setAuthnRequestsSigned(true);
		// Single Logout
		if (isDefaultSAML2Configuration) {
			url = endpointURL.formUrl(localSP.getSingleLogoutLocationHardCoded(), null);
		}
		else {
			url = endpointURL.formUrl(localSP.getSingleLogoutLocationHardCoded(), localSP.getName());
		}
		
		List<EndpointType> singleLogoutServices = spDescriptor.getSingleLogoutService();
		for (SAML2Binding binding : localSP.getSingleLogoutSupportedBindings()) {
			EndpointType endpoint = metadataFactory.createEndpointType();
			endpoint.setLocation(url);
			endpoint.setBinding(binding.getName());		      
			singleLogoutServices.add(endpoint);
		}
		// Besides the configured logout bindings, a SOAP single logout endpoint is appended every
		// time. Its URL is formed without the provider name even in a non-default configuration.
		EndpointType logoutSoapService = metadataFactory.createEndpointType();
		logoutSoapService.setLocation(endpointURL.formUrl(localSP.getSingleLogoutSOAPBindingLocation(), null));
		logoutSoapService.setBinding(SAML2Binding.SOAP_BINDING.getName());
		singleLogoutServices.add(logoutSoapService);

		// Assertion Consumer Service
		if (isDefaultSAML2Configuration) {
			url = endpointURL.formUrl(localSP.getAssertionConsumerLocationHardCoded(), null);
		}
		else {
			url = endpointURL.formUrl(localSP.getAssertionConsumerLocationHardCoded(), localSP.getName());
		}
		
		List<IndexedEndpointType> assertionConsumerService = spDescriptor.getAssertionConsumerService();
		// Assertion consumer indices are fixed per binding, not by position: POST gets 0 and is
		// the default, Artifact gets 1 and PAOS gets 2; any other binding gets no index. Example:
		// bindings [Artifact, POST] give indices 1 then 0, with the POST entry marked default.
		for (SAML2Binding binding : localSP.getAssertionConsumerSupportedBindings()) {
			IndexedEndpointType endpoint = metadataFactory.createIndexedEndpointType();
			endpoint.setLocation(url);
			endpoint.setBinding(binding.getName());

			if (binding.equals(SAML2Binding.HTTP_POST_BINDING)) {
				endpoint.setIndex(0);
				endpoint.setIsDefault(true);
			}
			else if (binding.equals(SAML2Binding.HTTP_ARTIFACT_BINDING)) {
				endpoint.setIndex(1);
			}
			else if (binding.equals(SAML2Binding.PAOS_BINDING)) {
				endpoint.setIndex(2);
			}

			assertionConsumerService.add(endpoint);
		}

		// Manage Name ID
		if (isDefaultSAML2Configuration) {
			url = endpointURL.formUrl(localSP.getManageNameIDLocationHardCoded(), null);
		}
		else {
			url = endpointURL.formUrl(localSP.getManageNameIDLocationHardCoded(), localSP.getName());
		}
		
		List<EndpointType> manageNameIDService = spDescriptor.getManageNameIDService();
		for (SAML2Binding binding : localSP.getManageNameIDSupportedBindings()) {
			EndpointType endpoint = metadataFactory.createEndpointType();
			endpoint.setLocation(url);
			endpoint.setBinding(binding.getName());
			manageNameIDService.add(endpoint);
		}
	}

	/**
	 * Marshals the entity into a fresh namespace-aware DOM, then signs its root element,
	 * referenced by entityDescriptorID, and returns the signed XML as a string.
	 */
	private String marshalSignedMetadataTokenToText(JAXBElement<EntityDescriptorType> entityJAXBElement, String entityDescriptorID, PrivateKey keyForSigning, Certificate certForSigning, DigestAlgorithm digestAlgorithm) throws SAML2Exception
	{
		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// External general and parameter entities and DOCTYPE declarations are turned off on
			// the builder factory.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// Namespace awareness keeps the namespaces of the marshalled metadata and signature
			// elements intact in the DOM.
			dbf.setNamespaceAware(true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.newDocument();

			Marshaller marshaller = SAML2JAXBUtils.getMetadataMarshaller();

			marshaller.marshal(entityJAXBElement, doc);
		} catch (Exception e) {
			// DOM and JAXB failures are rewrapped as SAML2Exception; the signing step below is
			// outside this try.
			throw new SAML2Exception("Could not generate metadata XML", e);
		}

		XMLSignature signer = XMLSignatureManager.getXMLSignatureInstance();
		StringWriter signedXML = new StringWriter();
		// The digest algorithm's name selects the digest used in the signature, and the signer
		// writes its output into signedXML.
		signer.sign(doc.getDocumentElement(), entityDescriptorID, keyForSigning, certForSigning, signedXML, digestAlgorithm.getName());
		String metadata = signedXML.toString();

		return metadata;
	}
}
