/*
 * Turns SAML 2.0 metadata XML, read from a stream or given as a string, into a list of trusted
 * identity and service provider objects. The stream overload decodes UTF-8 text and hands it to
 * the string overload. That overload strips a leading UTF-8 byte order mark, unmarshals the text
 * with SAML2JAXBUtils, then walks the root descriptor breadth-first through nested
 * EntitiesDescriptor elements. Each EntityDescriptor yields one provider per SAML 2.0 IdP or SP
 * SSO role, filled with keys, name ID formats and shared endpoints, plus role-specific endpoints
 * and signing flags. Entries with unsupported protocols, bindings or formats are skipped with a
 * debug log instead of failing the parse, and the static methods keep no state between calls.
 */
package com.sap.security.saml2.cfg.metadata;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SAML2Service;
import com.sap.security.saml2.cfg.exceptions.SAML2MetadataParseException;
import com.sap.security.saml2.lib.assertions.SAML2SignatureKeyInfoImpl;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2JAXBUtils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SignatureKeyInfo;
import com.sap.security.saml2.lib.jaxb.metadata.EndpointType;
import com.sap.security.saml2.lib.jaxb.metadata.EntitiesDescriptorType;
import com.sap.security.saml2.lib.jaxb.metadata.EntityDescriptorType;
import com.sap.security.saml2.lib.jaxb.metadata.IDPSSODescriptorType;
import com.sap.security.saml2.lib.jaxb.metadata.IndexedEndpointType;
import com.sap.security.saml2.lib.jaxb.metadata.KeyDescriptorType;
import com.sap.security.saml2.lib.jaxb.metadata.KeyTypes;
import com.sap.security.saml2.lib.jaxb.metadata.RoleDescriptorType;
import com.sap.security.saml2.lib.jaxb.metadata.SPSSODescriptorType;
import com.sap.security.saml2.lib.jaxb.metadata.SSODescriptorType;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Class SAML2MetadataParser helps to parse SAML2 metadata and provide 
 * a list of Meta Data Trusted Providers
 * 
 */
public class SAML2MetadataParser {
	
	
	/**
	 * Most skips below are reported only at debug level, so entries silently missing from the
	 * result show up in the log only when debug is enabled.
	 */
	private static final Logger logger = LoggerFactory.getLogger(SAML2MetadataParser.class);

	/**
	 * Parses the SAML2 metadata from the provided input stream
	 * Returns parsed SAML2 metadata as list of trusted providers
	 * 
	 * @param input
	 *            metadata xml as Byte Stream
	 * @throws SAML2MetadataParseException
	 *             if the input cannot be read or SAML2 metadata is not correct
	 */
	public static List<SAML2MetadataTrustedProvider> parseSAML2Metadata(InputStream input) throws SAML2MetadataParseException {
		// initial capacity only, the builder grows as needed
		StringBuilder builder = new StringBuilder(2000);
		// Any exception while decoding or reading, including an IOException from the stream, is
		// wrapped in SAML2MetadataParseException, so callers see one exception type. The stream is
		// read to its end but not closed here, so the caller keeps ownership of it.
		try { 
			// Decodes as UTF-8 whatever encoding the XML prolog declares; a UTF-8 byte order mark
			// survives here as the character U+FEFF and is removed later in
			// parseSAML2MetadataToJAXBElement.
			InputStreamReader reader = new InputStreamReader(input, "UTF-8"); // UTF-8 
			char[] cbuf = new char[100];
			int len;
			// read returns -1 only at end of stream, and len may be smaller than the 100-char
			// buffer, so only the first len chars of each read are appended.
			while((len = reader.read(cbuf)) != -1) {
				builder.append(cbuf, 0, len);
			}
		} catch (Exception e) {
			throw new SAML2MetadataParseException("Could not read the metadata input", e);
		}
		// Both entry points end up here, so they share BOM stripping, unmarshalling and provider
		// extraction.
		return parseSAML2Metadata(builder.toString());
	}
	/**
	 * Parses the SAML2 metadata from the provided string
	 * Returns parsed SAML2 meta data as list of trusted providers
	 * 
	 * @param xml
	 *            as String
	 * @throws SAML2MetadataParseException
	 *             if SAML2 metadata is not correct
	 */
	public static List<SAML2MetadataTrustedProvider> parseSAML2Metadata(String xml) throws SAML2MetadataParseException {
		// Unmarshalling failures throw here before any extraction starts, so a malformed document
		// never produces a partial provider list.
		JAXBElement              descriptorElement = parseSAML2MetadataToJAXBElement(xml);
		// extract trusted providers
		List<SAML2MetadataTrustedProvider> result = 
				extractSAML2MetadataTrustedProviders(descriptorElement);
		
		// The list may be empty when the metadata holds no SAML 2.0 IdP or SP roles.
		return result;
	}
	
	
	/**
	 * Parses the metadata string to the appropriate JAXBElement containing SAML2 metadata root descriptor 
	 * (EntityDescriptor or EntitiesDescriptor)
	 * Return parsed JAXB Element
	 * 
	 * @param xml
	 *            as String
	 * @throws SAML2MetadataParseException
	 *             if SAML2 metadata is not correct
	 */
	public static JAXBElement parseSAML2MetadataToJAXBElement(String xml) throws SAML2MetadataParseException {
		// The guard avoids formatting a possibly large metadata document when debug logging is
		// off.
		if(logger.isDebugEnabled()){
			logger.debug("Metadata for parsing:\n{}", xml);
		}
		// localXML stays the original string unless a byte order mark is found, so input without
		// one is passed on unchanged.
		String localXML = xml;
		// Remove byte order mark or BOM - the UTF-8 encoded Unicode byte order mark (EF BB BF) 
		// If BOM was found then it is encoded with UTF-8
		try {
			 // Re-encoding to UTF-8 turns a leading U+FEFF character into the bytes EF BB BF. For
			 // example, a 500-byte encoding that starts with them is cut to the 497 bytes after
			 // them and decoded again. Encodings of fewer than three bytes skip the check.
			 byte[] bytes = xml.getBytes("UTF-8");
			 if(bytes.length > 2 && bytes[0] == (byte) 0xef && bytes[1] == (byte) 0xbb && bytes[2] == (byte) 0xbf) {
				 byte[] newBytes = new byte[bytes.length - 3];
				 System.arraycopy(bytes, 3, newBytes, 0, bytes.length - 3);
				 localXML = new String(newBytes, "UTF-8");
			 }
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run, but it is still mapped to the parse exception.
			throw new SAML2MetadataParseException("Could not convert the read metadata to byte array", e);
		}
		JAXBElement        descriptorElement = null;
		try{
	        // The returned element wraps whichever root type the XML holds;
	        // extractSAML2MetadataTrustedProviders checks later whether it is an EntityDescriptor
	        // or an EntitiesDescriptor.
	        descriptorElement = SAML2JAXBUtils.unmarshalMetadataTokenFromXMLText(localXML);
		} catch (SAML2Exception e) {
			// The failure is logged here and also rethrown with its cause, so it can appear twice
			// in the logs.
			logger.error("Could not parse SAML2 metadata", e);
			throw new SAML2MetadataParseException(e);
		}
		return descriptorElement;
	}

	/**
	 * Extracts the trusted providers from the parsed metadata root descriptor,
	 * walking nested EntitiesDescriptor elements.
	 * 
	 * @param descriptorElement
	 * @throws SAML2MetadataParseException 
	 */
	public static List<SAML2MetadataTrustedProvider> extractSAML2MetadataTrustedProviders(JAXBElement descriptorElement) 
			throws SAML2MetadataParseException {
		
		// descriptorElement itself must be non-null; a null value inside it fails the instanceof
		// test below and is reported with root type null.
		Object               rootDescriptor  = descriptorElement.getValue();
		
		if (! (   rootDescriptor instanceof EntityDescriptorType
			   || rootDescriptor instanceof EntitiesDescriptorType)) {
			throw new SAML2MetadataParseException("Root element of the SAML2 metadata " 
					+ "must be either EntityDescryptor or EntitiesDescriptor"
					+ ". Root type found: " 
					+ (rootDescriptor != null? rootDescriptor.getClass() : null));
		}
		
		// This list is passed to processEntityDescriptor, which appends providers in the order the
		// entities are visited.
		List<SAML2MetadataTrustedProvider> result = new ArrayList<>();
		
    	/* Metadata could consist of several nested EntitiesDescriptor descriptors.
    	 * The list of entity descriptors is gathered here.
    	 */
		List<Object> entityOrEntitiesDescriptors = new ArrayList<Object>();
		
		// The list doubles as a work queue: it starts with the root and grows while it is being
		// walked.
		entityOrEntitiesDescriptors.add(rootDescriptor);
		
		
		// size() is re-read on every pass, so descriptors appended by addAll are visited later,
		// giving a breadth-first walk. Example: root Entities{E1, Entities{E2}} queues E1 at index
		// 1 and the inner group at index 2, then E2 at index 3, so providers come out as E1 then
		// E2.
		for (int i = 0; i < entityOrEntitiesDescriptors.size(); i++) {
			
			Object currentDescriptor = entityOrEntitiesDescriptors.get(i);
			
			if (currentDescriptor instanceof EntityDescriptorType) {
				processEntityDescriptor((EntityDescriptorType) currentDescriptor
					  					, result);
			} else if (currentDescriptor instanceof EntitiesDescriptorType) {
				// Children are appended rather than processed at once, so entities at a shallower
				// nesting level come before deeper ones in the result.
				entityOrEntitiesDescriptors.addAll(
						((EntitiesDescriptorType)currentDescriptor).getEntityDescriptorOrEntitiesDescriptor());
			} else {
				// Raised when a child of an EntitiesDescriptor is neither type, for example a null
				// entry; extraction stops and the providers gathered so far are not returned.
				throw new SAML2MetadataParseException("Non valid descriptor type has been found: " 
						+ (currentDescriptor != null? currentDescriptor.getClass() : null) 
						+ "Must be either EntityDescryptor or EntitiesDescriptor");
			}				
		}
		
		return result;
	}

	/**
	 * Adds one provider per usable role descriptor. An entity with both IdP and SP roles therefore
	 * yields two providers with the same name, and an entity with no roles adds nothing.
	 */
	private static void processEntityDescriptor(EntityDescriptorType entityDescriptor
			  								  , List<SAML2MetadataTrustedProvider> trustedProviders) {
		
		// The entity ID becomes the name of every provider built from this entity.
		String trustedProviderName = entityDescriptor.getEntityID();

		List<RoleDescriptorType> ssoDescriptors = 
				entityDescriptor.getRoleDescriptorOrIDPSSODescriptorOrSPSSODescriptor();
		
		if(ssoDescriptors.isEmpty()) {
			if(logger.isDebugEnabled()){
				logger.debug("Entity descriptor with entity id: {} does not have SP or IdP SSO descriptors", trustedProviderName);
			}		
			return;
		}
		Iterator<RoleDescriptorType> iterator = ssoDescriptors.iterator();
		while(iterator.hasNext()) {
			RoleDescriptorType ssoDescriptor = iterator.next();
			
			// Null entries in the role list are skipped instead of causing an exception.
			if (null == ssoDescriptor) {
				// skip empty entries
				continue;
			}
			
			List<String> supportedProtocols = ssoDescriptor.getProtocolSupportEnumeration();
			
			// Roles whose protocolSupportEnumeration lacks the SAML 2.0 protocol URN are skipped,
			// even if they are IdP or SP descriptors; only exact list membership counts.
			if ( !supportedProtocols.contains("urn:oasis:names:tc:SAML:2.0:protocol")) {
				if(logger.isDebugEnabled()){
					logger.debug("Role descriptor for entity with id: {} does not support SAML 2.0 "
									  + "will be skipped. Its supported protocols are: {}"
									  ,trustedProviderName, supportedProtocols);
				}
				continue;
			}
			
			// Only IdP and SP SSO descriptors become providers; any other role descriptor type
			// falls through to the debug log below.
			if (ssoDescriptor instanceof IDPSSODescriptorType) {

				IDPSSODescriptorType idpSSODescriptor = 
						(IDPSSODescriptorType)ssoDescriptor;
				
				// The name is set before processing because processSSODescriptor reads it for its
				// debug output.
				SAML2MetadataTrustedIdP trustedIdP = new SAML2MetadataTrustedIdP();
				trustedIdP.setName(trustedProviderName);
				
				processIdPSSODescriptor(idpSSODescriptor, trustedIdP);
				
				// The provider is added only after it has been filled.
				trustedProviders.add(trustedIdP);
				
			} else if (ssoDescriptor instanceof SPSSODescriptorType){
				SPSSODescriptorType spSSODescriptor = 
						(SPSSODescriptorType)ssoDescriptor;
				SAML2MetadataTrustedSP trustedSP = new SAML2MetadataTrustedSP();
				trustedSP.setName(trustedProviderName);
				
				processSPSSODescriptor(spSSODescriptor, trustedSP);
				
				trustedProviders.add(trustedSP);
			} else {
				// ssoDescriptor cannot be null here, because null entries were skipped above.
				if(logger.isDebugEnabled()){
					logger.debug("Unsupported role descriptor with type: {} " 
							+ "has been found in entity descriptor with entity id: {}."
							+ " Skip it from the metadata processing",
							   ssoDescriptor !=null ? ssoDescriptor.getClass() : null, trustedProviderName);
				}
			}
		}
	}

	/**
	 * Fills the data common to both roles first, then the IdP-only single sign-on endpoints and
	 * the WantAuthnRequestsSigned flag.
	 */
	private static void processIdPSSODescriptor(IDPSSODescriptorType idpSSODescriptor,
									   SAML2MetadataTrustedIdP trustedProvider) {
		
		processSSODescriptor(idpSSODescriptor, trustedProvider);
		
		List<SAML2MetadataEndpoint> ssoEndpoints = 
				extractSSOEndpoints(idpSSODescriptor);
		
		trustedProvider.setSingleSignOnEndpoints(ssoEndpoints);

		Boolean wantAuthReqSigned = idpSSODescriptor.isWantAuthnRequestsSigned();
		trustedProvider.setWantAuthnRequestsSigned(wantAuthReqSigned);
	}

	/**
	 * Fills the data common to both roles, then the SP-only assertion consumer endpoints and the
	 * AuthnRequestsSigned and WantAssertionsSigned flags.
	 */
	private static void processSPSSODescriptor(SPSSODescriptorType spSSODescriptor,
										SAML2MetadataTrustedSP trustedProvider) {
		
		processSSODescriptor(spSSODescriptor, trustedProvider);
		
		List<SAML2MetadataEndpoint> acsEndpoints = extractACSEndpoints(spSSODescriptor);
		trustedProvider.setAssertionConsumerEndpoints(acsEndpoints);
		
		Boolean isAuthnRequestSigned = spSSODescriptor.isAuthnRequestsSigned();
		trustedProvider.setAuthnRequestSigned(isAuthnRequestSigned);
		
		Boolean isWantAssertionsSigned = spSSODescriptor.isWantAssertionsSigned();
		trustedProvider.setWantAssertionsSigned(isWantAssertionsSigned);
	}

	/**
	 * Resolves the signing and encryption key name and certificate from the KeyDescriptor
	 * elements. It then fills the name ID formats and the artifact resolution, single logout and
	 * manage name ID endpoints that IdP and SP descriptors share.
	 */
	private static void processSSODescriptor(SSODescriptorType ssoDescriptor
									, SAML2MetadataTrustedProvider trustedProvider) {
		
		/* Package saml-metadata-20-schema.xsd
		 * 
		 * 2.4.1.1 KeyTypes Simple Type
		 *  <xs:simpleType name="KeyTypes">
		 *  		<xs:restriction base="xs:string">
		 *  			<xs:enumeration value="signing"/>
		 *  			<xs:enumeration value="encryption"/>
		 *  		</xs:restriction>
		 *  </xs:simpleType>
		 *  
		 *  2.4.1.2 KeyDescriptor Element
		 *  The <KeyDescriptor> element provides information about the cryptographic key(s)
		 *  that an entity uses to sign data or receive encrypted keys. Use of differing 
		 *  keys for signing and encryption is the RECOMMENDED practice.
		 *  
		 *  Use 	- optional. 
		 *  It indicates the use to which the key is put. Its value is either signing, 
		 *  indicating that the key present in the <ds:KeyInfo> element is used to validate 
		 *  signatures or inject identities, and encryption, indicating that the key is used 
		 *  as a key encryption key and/or data encryption key. If the attribute is omitted, 
		 *  the key descriptor applies to both usages. (SAML2 metadata spec 2.0 p.21) It means:
		 *  if use is omitted, some key can be used for both signing and encryption 
		 * 
		 */
		String commonViewEntryName = null
			 , commonCertificateBase64 = null;
		
		// Three pairs are tracked: keys with no use, signing keys and encryption keys; each pair
		// holds a key name and a Base64 X.509 certificate.
		String signingViewEntryName = null
			 , signingCertificateBase64 = null;
		
		String encViewEntryName = null
			 , encCertificateBase64 = null;
		
		List<KeyDescriptorType> keyDescriptors = ssoDescriptor.getKeyDescriptor();
		
		// When several descriptors have the same use, the last one wins, since each assignment
		// overwrites the one before it.
		for (KeyDescriptorType keyDesc : keyDescriptors) {
			
			// The descriptor's KeyInfo is wrapped to read its key name and Base64 certificate,
			// which are then stored together under the descriptor's use.
			SAML2SignatureKeyInfo saml2KeyInfo = new SAML2SignatureKeyInfoImpl(keyDesc.getKeyInfo());
			
			String keyName = saml2KeyInfo.getKeyName();
			String keyBase64 = saml2KeyInfo.getX509CertificateBase64();
			
			if(logger.isDebugEnabled()){
				logger.debug("Entity with name: " + trustedProvider.getName() + " has certificate: " + keyBase64);
			}
					
			KeyTypes keyType = keyDesc.getUse();
			
			// A missing use attribute marks a key for both purposes, as the schema excerpt above
			// states; it is held aside and applied only as a fallback.
			if (null == keyType) {
				commonViewEntryName = keyName;
				commonCertificateBase64 = keyBase64;
			}
			else if (KeyTypes.SIGNING.equals(keyType)) {
					signingViewEntryName = keyName;
					signingCertificateBase64 = keyBase64;
			}
			else if (KeyTypes.ENCRYPTION.equals(keyType)) {
					encViewEntryName = keyName;
					encCertificateBase64 = keyBase64;
			}
			else {
				//Warning garbage <KeyDescriptor> element is found
				if(logger.isDebugEnabled()){
					// A key with an unrecognized use value is ignored, so it becomes neither the
					// signing nor the encryption key.
					logger.debug("Invalid \"use\" attribute: {} of the Key descriptor", keyType);
				}
			}
		}
		
		//Set commonView
		if (null != commonViewEntryName) {
			// Keys with an explicit use take precedence over keys without one. Example: a key with
			// no use named A plus a signing key named B gives signing name B and encryption name
			// A.
			if (null == signingViewEntryName) {
				signingViewEntryName = commonViewEntryName;
			}
			
			if (null == encViewEntryName) {
				encViewEntryName = commonViewEntryName;
			}
		}
		
		//Set commonCert
		if (null != commonCertificateBase64) {
			// Certificates fall back independently of names, so a signing descriptor with a name
			// but no certificate can end up paired with the certificate of a key without a use.
			if (null == signingCertificateBase64) {
				signingCertificateBase64 = commonCertificateBase64; 
			}
			
			if (null == encCertificateBase64) {
				encCertificateBase64 = commonCertificateBase64;
			}
		}
		
		// Any of the four values can still be null when neither a matching key nor a key without a
		// use exists, for example when there is no KeyDescriptor at all.
		trustedProvider.setSigningEntryName(signingViewEntryName);
		trustedProvider.setSigningCertificateString(signingCertificateBase64);
	    trustedProvider.setEncryptionEntryName(encViewEntryName);
		trustedProvider.setEncryptionCertificateString(encCertificateBase64);
	        
		// Unsupported formats are dropped, so this list can be shorter than the metadata's
		// NameIDFormat entries, or empty.
		List<SAML2NameIdFormat> supportedNidf = extractNameIDFormats(ssoDescriptor);
		trustedProvider.setSupportedNameIDFormats(supportedNidf);

		List<SAML2MetadataEndpoint> arsEpdoints = extractARSEndpoints(ssoDescriptor);
		trustedProvider.setArtifactResolutionEndpoints(arsEpdoints);

		List<SAML2MetadataEndpoint> sloEpdoints = extractSLOEndpoints(ssoDescriptor);
		trustedProvider.setSingleLogoutEndpoints(sloEpdoints);

		List<SAML2MetadataEndpoint> mniEpdoints = extractMNIEndpoints(ssoDescriptor);
		trustedProvider.setManageNameIdEndpoints(mniEpdoints);
	}

	/**
	 * Converts each SingleSignOnService entry into an endpoint tagged SINGLE_SIGN_ON_SERVICE,
	 * keeping document order.
	 */
	private static List<SAML2MetadataEndpoint> extractSSOEndpoints(IDPSSODescriptorType idpSSODescriptor){
		List<SAML2MetadataEndpoint> result = new ArrayList<>();

		List<EndpointType> ssoEndpoints = idpSSODescriptor.getSingleSignOnService();
		
		Iterator<EndpointType> iterator = ssoEndpoints.iterator();
		
		while(iterator.hasNext()){
			EndpointType endpoint = iterator.next();
			// A null result from getBinding is treated as an unsupported binding: the endpoint is
			// logged and left out rather than failing the parse.
			SAML2Binding binding = SAML2Binding.getBinding(endpoint.getBinding());
			if( null == binding ) {
				if(logger.isDebugEnabled()){
					logger.debug("Metadata SSO endpoint has binding: {}" 
							+ " which is not supported. Skip it.", endpoint.getBinding());
				}
				continue;
			}
			SAML2MetadataEndpoint e = new SAML2MetadataEndpoint();
			e.setService(SAML2Service.SINGLE_SIGN_ON_SERVICE);
			e.setBinding(binding);
			e.setLocation(endpoint.getLocation());
			e.setResponseLocation(endpoint.getResponseLocation());
			result.add(e);
		}		
		return result;
	}

	/**
	 * Performs the same conversion for AssertionConsumerService entries, which are indexed
	 * endpoints.
	 */
	private static List<SAML2MetadataEndpoint> extractACSEndpoints(
			SPSSODescriptorType spSSODescriptor) {
		
		List<SAML2MetadataEndpoint> result = new ArrayList<>();

		List<IndexedEndpointType> acsEndpoints = spSSODescriptor.getAssertionConsumerService();
			
		Iterator<IndexedEndpointType> iterator = acsEndpoints.iterator();
			
		while(iterator.hasNext()) {
			IndexedEndpointType acsEndpoint = iterator.next();
			
			SAML2Binding binding = SAML2Binding.getBinding(acsEndpoint.getBinding());
			if( null == binding ) {
				if(logger.isDebugEnabled()){
					logger.debug("Metadata ACS endpoint has binding: {}" 
								  + " which is not supported. Skip it.", acsEndpoint.getBinding());
				}
				continue;
			}
			SAML2MetadataEndpoint e = new SAML2MetadataEndpoint();
			e.setService(SAML2Service.ASSERTION_CONSUMER_SERVICE);
			e.setBinding(binding);
			e.setLocation(acsEndpoint.getLocation());
			e.setResponseLocation(acsEndpoint.getResponseLocation());
			// Index and default flag are copied unchanged; no default endpoint is chosen here.
			e.setIndex(acsEndpoint.getIndex());
			e.setDefault(acsEndpoint.isIsDefault());
			result.add(e);
		}
					
		return result;
	}
	 
	/**
	 * Builds SINGLE_LOGOUT_SERVICE endpoints from the SingleLogoutService entries and skips
	 * unsupported bindings. These are plain endpoints, so no index or default flag is set.
	 */
	private static List<SAML2MetadataEndpoint> extractSLOEndpoints(
			SSODescriptorType ssoDescriptor){
				
		List<SAML2MetadataEndpoint> result = new ArrayList<>();

		List<EndpointType> sloEndpoints = ssoDescriptor.getSingleLogoutService();
		
		Iterator<EndpointType> iterator = sloEndpoints.iterator();
		while(iterator.hasNext()) {
			EndpointType sloEndpoint = iterator.next();
					
			SAML2Binding binding = SAML2Binding.getBinding(sloEndpoint.getBinding());
				if( null == binding ) {
					if(logger.isDebugEnabled()){
						logger.debug("Metadata SLO endpoint has binding: {}"
									  + " which is not supported. Skip it.", sloEndpoint.getBinding());
	
					}
					continue;
				}
				SAML2MetadataEndpoint e = new SAML2MetadataEndpoint();
				e.setBinding(binding);
				e.setService(SAML2Service.SINGLE_LOGOUT_SERVICE);
				e.setLocation(sloEndpoint.getLocation());
				e.setResponseLocation(sloEndpoint.getResponseLocation());
				result.add(e);
		}
				
		return result;
	}

	/**
	 * Artifact resolution endpoints are indexed like assertion consumer endpoints, so their index
	 * and default flag are copied as well.
	 */
	private static List<SAML2MetadataEndpoint> extractARSEndpoints(
			SSODescriptorType ssoDescriptor) {
		
		List<SAML2MetadataEndpoint> result = new ArrayList<>();

		List<IndexedEndpointType> artifactEndpoints = ssoDescriptor.getArtifactResolutionService();
		
		Iterator<IndexedEndpointType> iterator = artifactEndpoints.iterator();
		
		while(iterator.hasNext()){
			IndexedEndpointType endpoint = iterator.next();
			
			SAML2Binding binding = SAML2Binding.getBinding(endpoint.getBinding());
			if( null == binding ) {
				if(logger.isDebugEnabled()){
					logger.debug("Metadata ARS endpoint has binding: {}" 
								  + " which is not supported. Skip it.", endpoint.getBinding());
				}
				continue;
			}
			SAML2MetadataEndpoint e = new SAML2MetadataEndpoint();
			e.setService(SAML2Service.ARTIFACT_RESOLUTION_SERVICE);
			e.setBinding(binding);
			e.setLocation(endpoint.getLocation());
			e.setResponseLocation(endpoint.getResponseLocation());
			e.setIndex(endpoint.getIndex());
			e.setDefault(endpoint.isIsDefault());
			result.add(e);
		}
		
		return result;
	}

	/**
	 * Builds MANAGE_NAMEID_SERVICE endpoints without index or default flag and skips unsupported
	 * bindings.
	 */
	private static List<SAML2MetadataEndpoint> extractMNIEndpoints(
			SSODescriptorType ssoDescriptor) {
		
		List<SAML2MetadataEndpoint> result = new ArrayList<>();

		List<EndpointType> mniEndpoints = ssoDescriptor.getManageNameIDService();
		Iterator<EndpointType> iterator = mniEndpoints.iterator();
		while(iterator.hasNext()){
			EndpointType mniEndpoint = iterator.next();
			
			SAML2Binding binding = SAML2Binding.getBinding(mniEndpoint.getBinding());
				if( null == binding ) {
					if(logger.isDebugEnabled()){
						logger.debug("Metadata MNI endpoint has binding: {}"
									  + " which is not supported. Skip it.", mniEndpoint.getBinding());
	
					}
					continue;
				}
			SAML2MetadataEndpoint e = new SAML2MetadataEndpoint();
			e.setBinding(binding);
			e.setService(SAML2Service.MANAGE_NAMEID_SERVICE);
			e.setLocation(mniEndpoint.getLocation());
			e.setResponseLocation(mniEndpoint.getResponseLocation());
			result.add(e);
		}
		return result;
	}

	/**
	 * Maps each NameIDFormat string to the enum through getNameIdFormatByName, and a null result
	 * drops that entry. Duplicate formats in the metadata stay duplicated in the result.
	 */
	private static List<SAML2NameIdFormat> extractNameIDFormats(SSODescriptorType ssoDescriptor) {
		
		List<SAML2NameIdFormat> result = new ArrayList<>();

		List<String> formats = ssoDescriptor.getNameIDFormat();
		
		Iterator<String> iterator = formats.iterator();
		
		while(iterator.hasNext()){
			String format = iterator.next();
			SAML2NameIdFormat nameIdFormat = SAML2NameIdFormat.getNameIdFormatByName(format);
			if(nameIdFormat != null) {
				result.add(nameIdFormat);
			} else {
				if(logger.isDebugEnabled()){
					logger.debug("NameId-format: {} is not supported. Skip it.", format);
				}
			}
		}
		
		return result;
	}
	
}
