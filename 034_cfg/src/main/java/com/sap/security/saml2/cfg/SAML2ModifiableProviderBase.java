/*
 * Shared base for editable SAML2 provider configurations, built either under a parent
 * configuration object or from an existing provider. Writing and deleting are delegated to the
 * base class. It keeps the provider name given to setProviderName in a field as well as in the
 * properties. checkEndpoints lets subclasses reject endpoint lists that mark more than one default
 * endpoint for the same service.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.enums.SAML2Service;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.write.SAML2EndpointSetter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableProvider;

import java.util.Collection;

abstract class SAML2ModifiableProviderBase extends SAML2ModifiableCfgObjectBase implements SAML2ModifiableProvider {
	// the name of the provider
	private String providerName;
	
	SAML2ModifiableProviderBase(SAML2CfgObject parent, String propertySheetName)  {
		super(parent, propertySheetName);
	}
	
	SAML2ModifiableProviderBase(String cfgRootPath, String propertySheetName, SAML2UpdateableProviderBase parent) throws SAML2ConfigurationException {
		super(cfgRootPath, propertySheetName, parent);
	}
	
	/**
	 * Casts the object returned by the base write to the updateable provider type.
	 */
	public SAML2UpdateableProviderBase writeProvider() throws SAML2ConfigurationException {
		return (SAML2UpdateableProviderBase)super.writeCfgObject();
	}

	public void deleteProvider() throws SAML2ConfigurationException {
		super.deleteCfgObject();
	}
	
	/**
	 * Sets both the property and the field, so getProviderName returns the name without reading
	 * properties back.
	 */
	protected void setProviderName(String name) {
		setProperty("name", name);
		providerName = name;
	}
	
	protected String getProviderName() {
		return providerName;
	}
	
	/**
	 * A null or empty collection passes. Each entry is cast to SAML2EndpointImpl. Non-default
	 * endpoints, and default endpoints of any other service, are ignored. One flag per service
	 * checks that service's default endpoints.
	 */
	protected void checkEndpoints(Collection<SAML2EndpointSetter> endpoints) throws SAML2ConfigurationException {
		if(endpoints == null || endpoints.isEmpty()) {
			return;
		}
		
		boolean defaultSSOEndpointFound = false;
		boolean defaultACSEndpointFound = false;
		boolean defaultSLOEndpointFound = false;
		boolean defaultARSEndpointFound = false;
		SAML2Service endpointService;
		SAML2EndpointImpl endpoint;
		
		for(SAML2EndpointSetter endpointSetter : endpoints) {
			endpoint = (SAML2EndpointImpl)endpointSetter;
			if(endpoint.isDefault()) {
				endpointService = endpoint.getService();
				
				// A second default for a service already flagged throws. Example: default SSO,
				// default ACS, default SSO fails on the third entry.
				if(SAML2Service.SINGLE_SIGN_ON_SERVICE == endpointService) {
					if(defaultSSOEndpointFound) {
						throw new SAML2ConfigurationException("Cannot configure more than one default endpoints for Single Sign-on Service endpoints");
					}
					
					defaultSSOEndpointFound = true;
				} else if(SAML2Service.ASSERTION_CONSUMER_SERVICE == endpointService) {
					if(defaultACSEndpointFound) {
						throw new SAML2ConfigurationException("Cannot configure more than one default endpoints for Assertion Consumer Service endpoints");
					}
					
					defaultACSEndpointFound = true;
				} else if(SAML2Service.SINGLE_LOGOUT_SERVICE == endpointService) {
					if(defaultSLOEndpointFound) {
						throw new SAML2ConfigurationException("Cannot configure more than one default endpoints for Single Logout Service endpoints");
					}
					
					defaultSLOEndpointFound = true;
				} else if(SAML2Service.ARTIFACT_RESOLUTION_SERVICE == endpointService) {
					if(defaultARSEndpointFound) {
						throw new SAML2ConfigurationException("Cannot configure more than one default endpoints for Artifact Resolution Service endpoints");
					}
					
					defaultARSEndpointFound = true;
				}
			}
		}
	}
}
