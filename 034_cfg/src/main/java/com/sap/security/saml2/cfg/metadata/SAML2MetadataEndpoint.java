package com.sap.security.saml2.cfg.metadata;

import com.sap.security.saml2.cfg.SAML2CfgSetterFactory;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2Service;
import com.sap.security.saml2.cfg.interfaces.write.SAML2EndpointSetter;

/**
 * Representation of one endpoint that was parsed from the metadata.
 * Related configuration setter is obtainable through {@link #convertToCfgSetter()}.
 * This class is not intended to be instantiated outside its package. It is just used as a container for details related to endpoints.
 * 
 */
public class SAML2MetadataEndpoint{
    
	/**
	 * All fields are nullable and are copied as-is into the setter. Null index or isDefault stay
	 * null rather than taking defaults.
	 */
	private SAML2Service service;
    private SAML2Binding binding;
    private String location;
    private String responseLocation;
    private Integer index;
    private Boolean isDefault;
    
    /**
     * Package-private, so instances come only from this package, which fills them through the
     * setters.
     */
    SAML2MetadataEndpoint() {
        super();
    }
    
    
    /**
     * Service of the endpoint.
     * 
     * @return the service {@link SAML2Service}.
     */
    public SAML2Service getService() {
        return service;
    }
    
    public void setService(SAML2Service service) {
        this.service = service;
    }
    
    /**
     * Binding of the endpoint.
     * 
     * @return the binding {@link SAML2Binding}.
     */
    public SAML2Binding getBinding() {
        return binding;
    }
    
    public void setBinding(SAML2Binding binding) {
        this.binding = binding;
    }
    
    /**
     * Location of the endpoint.
     * 
     * @return the location
     */
    public String getLocation() {
        return location;
    }
    
    public void setLocation(String location) {
        this.location = location;
    }
    
    /**
     * Response location of the endpoint.
     * 
     * @return the responseLocation
     */
    public String getResponseLocation() {
        return responseLocation;
    }
    
    public void setResponseLocation(String responseLocation) {
        this.responseLocation = responseLocation;
    }
    
    /**
     * Index of the endpoint.
     * 
     * @return the index
     */
    public Integer getIndex() {
        return index;
    }
    
    public void setIndex(Integer index) {
        this.index = index;
    }
    
    /**
     * Whether this is the default endpoint.
     * 
     * @return the isDefault {@link Boolean}
     */
    public Boolean isDefault() {
        return isDefault;
    }
    
    public void setDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }
    
    /**
     * Convert to the configuration setter.
     * 
     * @return {@link SAML2EndpointSetter}
     */
    public SAML2EndpointSetter convertToCfgSetter() {
        // Each call creates a new setter from the factory, so the returned object is independent
        // of this endpoint.
        SAML2EndpointSetter ep = SAML2CfgSetterFactory.getInstance().createSAML2Endpoint();
        ep.setService(this.service);
        ep.setBinding(this.binding);
        ep.setDefault(this.isDefault);
        ep.setIndex(this.index);
        ep.setLocation(this.location);
        ep.setResponseLocation(this.responseLocation);
        return ep;
    }
    
    /**
     * Convert to the configuration setter, using the given destination name instead of the location.
     *
     * @param name
     *      The destination name.
     * 
     * @return {@link SAML2EndpointSetter}
     */
    public SAML2EndpointSetter convertToCfgSetter(String name) {
        // The name replaces the location: this setter never receives setLocation, while the
        // response location is still copied.
        SAML2EndpointSetter ep = SAML2CfgSetterFactory.getInstance().createSAML2Endpoint();
        ep.setService(this.service);
        ep.setBinding(this.binding);
        ep.setDefault(this.isDefault);
        ep.setIndex(this.index);
        ep.setDestinationName(name);
        ep.setResponseLocation(this.responseLocation);
        return ep;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Nulls print as "null" through string concatenation, so toString is safe on partly filled
        // endpoints.
        result.append("Service:" + service); 
        result.append(", Binding:" + binding);
        result.append(", Location:" + location);
        result.append(", Response Location:" + responseLocation);
        result.append(", Index:" + index);
        result.append(", Default:" + isDefault);
        return result.toString();
    }
    
}
