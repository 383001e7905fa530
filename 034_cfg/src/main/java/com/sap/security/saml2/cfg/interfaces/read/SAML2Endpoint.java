package com.sap.security.saml2.cfg.interfaces.read;

import com.sap.security.core.server.destinations.api.HTTPDestination;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2Service;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;

/**
 * SAML2 endpoint.
 * <p/>
 * <p/>
 * Defined in SAML2 Metadata Schema.
 * 
 */
public interface SAML2Endpoint {
    /**
     * Returns the service.
     * 
     * @return the service
     */
    SAML2Service getService();

    /**
     * Returns whether endpoint is default.
     * 
     * @return the boolean
     */
    boolean isDefault();

    /**
     * Returns the index.
     * 
     * @return the index
     */
    int getIndex();

    /**
     * Returns the binding.
     * 
     * @return the binding
     */
    SAML2Binding getBinding();

    /**
     * Returns the location.
     * 
     * @return the location
     */
    String getLocation();

    /**
     * Returns the response location.
     * 
     * @return the response location
     */
    String getResponseLocation();

    /**
     * Returns the http destination.
     * 
     * @return the http destination
     * @throws com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException if error in getting the destination
     */
    HTTPDestination getDestination() throws SAML2ConfigurationException;

    /**
     * Returns the destination name.
     * 
     * @return the destination name
     */
    String getDestinationName();
}
