package com.sap.security.saml2.cfg.metadata;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class represents the SAML2 data of a Trusted Provider parsed from metadata, 
 * which will be further set in the corresponding modifiable Trusted Provider.
 *
 */
public abstract class SAML2MetadataTrustedProvider {
	/**
	 * These suffixes are combined with the provider name when naming imported keystore entries and
	 * SOAP destinations, so changing one changes the names produced for newly imported data.
	 */
	protected static final String SUFFIX_SLO  = "slo";
	protected static final String SUFFIX_ARS  = "ars";
	protected static final String SUFFIX_MNI  = "mni";
	protected static final String SUFFIX_ENC  = "enc";
	protected static final String SUFFIX_SIGN = "sign";
	
	private String      name;
	private String      signingEntryName;
	private String      encryptionEntryName;
	private String      signingCertificateString;
	private String      encryptionCertificateString;
	private List<SAML2NameIdFormat>     supportedNameIDFormats;
	private List<SAML2MetadataEndpoint> artifactResolutionEndpoints;
	private List<SAML2MetadataEndpoint> singleLogoutEndpoints;
	private List<SAML2MetadataEndpoint> manageNameIdEndpoints;
	
	/**
	 * Creates an instance of the class for internal usage.
	 */
	SAML2MetadataTrustedProvider() {
	}
	
	/**
	 * Returns the name.
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the name.
	 * 
	 * @param name the name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Returns the signing entry name.
	 * 
	 * @return the signing entry name
	 */
	public String getSigningEntryName() {
		return signingEntryName;
	}
	
	/**
	 * Sets the signing entry name.
	 * 
	 * @param signingEntryName the signing entry name
	 */
	public void setSigningEntryName(String signingEntryName) {
		this.signingEntryName = signingEntryName;
	}
	
	/**
	 * Returns the encryption entry name.
	 * 
	 * @return the encryption entry name
	 */
	public String getEncryptionEntryName() {
		return encryptionEntryName;
	}
	
	/**
	 * Sets the encryption entry name.
	 * 
	 * @param encryptionEntryName the encryption entry name
	 */
	public void setEncryptionEntryName(String encryptionEntryName) {
		this.encryptionEntryName = encryptionEntryName;
	}
	
	/**
	 * Returns the Base64-encoded signing certificate.
	 * 
	 * @return the Base64-encoded signing certificate
	 */
	public String getSigningCertificateString() {
		return signingCertificateString;
	}
	
	/**
	 * Sets the Base64-encoded signing certificate.
	 * 
	 * @param signingCertificateString the Base64-encoded signing certificate
	 */
	public void setSigningCertificateString(String signingCertificateString) {
		this.signingCertificateString = signingCertificateString;
	}
	
	/**
	 * Returns the Base64-encoded encryption certificate.
	 * 
	 * @return the Base64-encoded encryption certificate
	 */
	public String getEncryptionCertificateString() {
		return encryptionCertificateString;
	}
	
	/**
	 * Sets the Base64-encoded encryption certificate.
	 * 
	 * @param encryptionCertificateString the Base64-encoded encryption certificate
	 */
	public void setEncryptionCertificateString(String encryptionCertificateString) {
		this.encryptionCertificateString = encryptionCertificateString;
	}
	
	/**
	 * returns list of NameID formats
	 * 
	 * @return list of NameID formats
	 */
	public List<SAML2NameIdFormat> getSupportedNameIDFormats() {
		return supportedNameIDFormats;
	}
	
	/**
	 * sets NameID formats
	 * 
	 * @param nameIDFormats NameID formats
	 */
	public void setSupportedNameIDFormats(List<SAML2NameIdFormat> nameIDFormats) {
		this.supportedNameIDFormats = nameIDFormats;
	}
	
	/**
	 * Returns a list of artifact resolution endpoints.
	 * 
	 * @return a list of artifact resolution endpoints
	 */
	public List<SAML2MetadataEndpoint> getArtifactResolutionEndpoints() {
		return artifactResolutionEndpoints;
	}
	
	/**
	 * Sets a list of artifact resolution endpoints.
	 * 
	 * @param artifactResolutionEndpoints a list of artifact resolution endpoints
	 */
	public void setArtifactResolutionEndpoints(List<SAML2MetadataEndpoint> artifactResolutionEndpoints) {
		this.artifactResolutionEndpoints = artifactResolutionEndpoints;
	}
	
	/**
	 * Returns a list of single logout endpoints.
	 * 
	 * @return a list of single logout endpoints
	 */
	public List<SAML2MetadataEndpoint> getSingleLogoutEndpoints() {
		return singleLogoutEndpoints;
	}
	
	/**
	 * Sets a list of single logout endpoints.
	 * 
	 * @param singleLogoutEndpoints a list of single logout endpoints
	 */
	public void setSingleLogoutEndpoints(List<SAML2MetadataEndpoint> singleLogoutEndpoints) {
		this.singleLogoutEndpoints = singleLogoutEndpoints;
	}
	
	/**
	 * Returns a list of manage name id endpoints.
	 * 
	 * @return a list of manage name id endpoints
	 */
	public List<SAML2MetadataEndpoint> getManageNameIdEndpoints() {
		return manageNameIdEndpoints;
	}
	
	/**
	 * Sets a list of manage name id endpoints.
	 * 
	 * @param manageNameIdEndpoints a list of manage name id endpoints
	 */
	public void setManageNameIdEndpoints(List<SAML2MetadataEndpoint> manageNameIdEndpoints) {
		this.manageNameIdEndpoints = manageNameIdEndpoints;
	}
	
	/**
	 * If the flag 'isDefault' for at least one endpoint is set to 'true', 
	 * then no actions will be performed.  
	 * If there is no endpoint with the flag 'isDefault' equal to 'true', 
	 * then {@link #chooseDefaultBasedOnIndex(List)} is called.
	 * 
	 * @param endpoints a list of ARS endpoints from metadata
	 */
	protected static void calculateDefaultARSEndpoint(List<SAML2MetadataEndpoint> endpoints) {
		// ARS endpoints are chosen by index, not by binding, because each carries an explicit
		// index attribute.
		if (!isThereDefaultEndpoint(endpoints)) {
			chooseDefaultBasedOnIndex(endpoints);
		}
	}
	
	/**
	 * If the flag 'isDefault' for at least one endpoint is set to 'true', 
	 * then no actions will be performed.  
	 * If there is no endpoint with the flag 'isDefault' equal to 'true', 
	 * then {@link #chooseDefaultBasedOnBindings(List, List)} is called, giving
	 * a preferred list of bindings: 
	 * HTTP redirect, HTTP post, SOAP, HTTP artifact.
	 * 
	 * @param endpoints a list of SLO endpoints from metadata
	 */
	protected static void calculateDefaultSLOEndpoint(List<SAML2MetadataEndpoint> endpoints) {
        // An explicit default from metadata is always kept. Only when none is flagged is one
        // picked by binding preference. If no endpoint matches any preferred binding, none is
        // flagged.
        if (!isThereDefaultEndpoint(endpoints)) {
        	chooseDefaultBasedOnBindings(endpoints, Arrays.asList(
        			SAML2Binding.HTTP_REDIRECT_BINDING, // redirect
        			SAML2Binding.HTTP_POST_BINDING,     // post
        			SAML2Binding.SOAP_BINDING,          // SOAP
        			SAML2Binding.HTTP_ARTIFACT_BINDING  // artifact
                ));
        }
	}
	
	/**
	 * If the flag 'isDefault' for at least one endpoint is set to 'true', 
	 * then no actions will be performed.  
	 * If there is no endpoint with the flag 'isDefault' equal to 'true', 
	 * then {@link #chooseDefaultBasedOnBindings(List, List)} is called, giving
	 * a preferred list of bindings: 
	 * HTTP redirect, HTTP post, SOAP, HTTP artifact.
	 * 
	 * @param endpoints a list of MNI endpoints from metadata
	 */
	protected static void calculateDefaultMNIEndpoint(List<SAML2MetadataEndpoint> endpoints) {
		if (!isThereDefaultEndpoint(endpoints)) {
			chooseDefaultBasedOnBindings(endpoints, Arrays.asList(
					SAML2Binding.HTTP_REDIRECT_BINDING, // redirect
        			SAML2Binding.HTTP_POST_BINDING,     // post
        			SAML2Binding.SOAP_BINDING,          // SOAP
        			SAML2Binding.HTTP_ARTIFACT_BINDING  // artifact
		            ));
		}
	}
	
	/**
	 * If the flag 'isDefault' for at least one endpoint is set to 'true', 
	 * then no actions will be performed.  
	 * If there is no endpoint with the flag 'isDefault' equal to 'true', 
	 * then {@link #chooseDefaultBasedOnBindings(List, List)} is called, giving
	 * a preferred list of bindings: 
	 * HTTP redirect, HTTP post, HTTP artifact.
	 * 
	 * @param endpoints a list of SSO endpoints from metadata
	 */
	protected static void calculateDefaultSSOEndpoint(List<SAML2MetadataEndpoint> endpoints) {
		// SSO leaves SOAP out of its preference list, so a list with only SOAP endpoints gets no
		// default.
		if (!isThereDefaultEndpoint(endpoints)) {
			chooseDefaultBasedOnBindings(endpoints, Arrays.asList(
					SAML2Binding.HTTP_REDIRECT_BINDING, // redirect
					SAML2Binding.HTTP_POST_BINDING,     // post
	                SAML2Binding.HTTP_ARTIFACT_BINDING  // artifact
			        ));
		}
	}
	
	/**
	 * If the flag 'isDefault' for at least one endpoint is set to 'true', 
	 * then no actions will be performed.  
	 * If there is no endpoint with the flag 'isDefault' equal to 'true', 
	 * then {@link #chooseDefaultBasedOnBindings(List, List)} is called, giving
	 * a preferred list of bindings: 
	 * HTTP post, HTTP artifact.
	 * 
	 * @param endpoints a list of ACS endpoints from metadata
	 */
	protected static void calculateDefaultACSEndpoint(List<SAML2MetadataEndpoint> endpoints) {
		// This method is not called from the IdP class. ACS preference has no redirect: post
		// first, then artifact.
		if (!isThereDefaultEndpoint(endpoints)) {
			chooseDefaultBasedOnBindings(endpoints, Arrays.asList(
					SAML2Binding.HTTP_POST_BINDING,     // post
	                SAML2Binding.HTTP_ARTIFACT_BINDING  // artifact
			        ));
		}
	}
	
	private static boolean isThereDefaultEndpoint(List<SAML2MetadataEndpoint> endpoints) {
		for (SAML2MetadataEndpoint metadataEndpoint : endpoints) {
			// isDefault returns a Boolean, so the null check avoids an unboxing
			// NullPointerException for endpoints whose metadata omits the flag.
			if (metadataEndpoint.isDefault() != null && metadataEndpoint.isDefault()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sets the flag 'isDefault' to 'true' for the first endpoint
	 * matching the first preferred binding from the list
	 * 'preferredBindings'. 
	 * 
	 * @param endpoints a list of endpoints from metadata
	 * @param preferredBindings a list of preferred bindings
	 */
	private static void chooseDefaultBasedOnBindings(List<SAML2MetadataEndpoint> endpoints, List<SAML2Binding> preferredBindings) {
		List<SAML2MetadataEndpoint> redirectEndpoints;
    	// The bindings are walked in preference order, and the first binding with any endpoint
    	// wins. Within that binding the endpoint that comes first in the list wins. For example,
    	// with [POST a, REDIRECT b, REDIRECT c] and redirect preferred, b becomes the default.
    	for (SAML2Binding binding : preferredBindings) {
    		redirectEndpoints = getEndpointsByBinding(endpoints, binding);
    		// If no endpoint matches any preferred binding, the loop ends without setting a
    		// default.
    		if (redirectEndpoints.size() > 0) {
    			redirectEndpoints.get(0).setDefault(true);
    			break;
    		}
    	}
	}
	
	/**
	 * Sets the flag 'isDefault' to 'true' for the first 
	 * endpoint with the smallest index.
	 * 
	 * @param endpoints a list of endpoints from metadata
	 */
	private static void chooseDefaultBasedOnIndex(List<SAML2MetadataEndpoint> endpoints) {
		// An empty list gets no default. In a non-empty list where every index is null, element 0
		// is chosen.
		if (endpoints.size() > 0) {
            int defaultEndpoint = 0;
            int minIndex = Integer.MAX_VALUE;
            for (int i = 0; i < endpoints.size(); i++) {
                // Only a strictly smaller index replaces the current pick, so among equal indexes
                // the earliest wins. For example, indexes [3, null, 1, 1] select position 2.
                if (endpoints.get(i).getIndex() != null && endpoints.get(i).getIndex() < minIndex) {
                	minIndex = endpoints.get(i).getIndex();
                	defaultEndpoint = i;
                }
            }
            endpoints.get(defaultEndpoint).setDefault(true);
        }
	}
	
	/**
	 * Creates a list of endpoints from 'endpoints' with a given binding. 
	 * 
	 * @param endpoints a list of endpoints from metadata
	 * @param binding a binding
	 * @return list of endpoints with given binding
	 */
	private static List<SAML2MetadataEndpoint> getEndpointsByBinding(List<SAML2MetadataEndpoint> endpoints, SAML2Binding binding) {
		List<SAML2MetadataEndpoint> result = new ArrayList<>();
		for (SAML2MetadataEndpoint e : endpoints) {
			// The call is made on binding, so an endpoint with a null binding is simply skipped
			// rather than causing a NullPointerException.
			if (binding.equals(e.getBinding())) {
				result.add(e);
			}
		}
		return result;
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		// The leading newline puts each provider's dump on its own line when several are logged in
		// a collection. The output includes the full certificate strings.
		result.append("\n");
		result.append(new StringBuilder("name: ").append(name).toString());
		result.append(new StringBuilder(", signing entry name: ").append(signingEntryName).toString());
		result.append(new StringBuilder(", signing cert: ").append(signingCertificateString).toString());
		result.append(new StringBuilder(", encryption entry name: ").append(encryptionEntryName).toString());
		result.append(new StringBuilder(", encryption cert: ").append(encryptionCertificateString).toString());
		result.append(new StringBuilder(", supported nameId-formats: ").append(supportedNameIDFormats).toString());
		result.append(new StringBuilder(", ARS endpoints: ").append(artifactResolutionEndpoints).toString());
		result.append(new StringBuilder(", SLO endpoints: ").append(singleLogoutEndpoints).toString());
		result.append(new StringBuilder(", MNI endpoints: ").append(manageNameIdEndpoints).toString());
		return result.toString();
	}
	
}
