package com.sap.security.saml2.idp.core.endpoints;

import com.sap.security.saml2.cfg.enums.SAML2Binding;

/**
 * Holds helper member variables to offer response end-point information for a single request.
 */
public class ResponseEndPointInfo {
    
    /** 
     * Response End point
     */
    private String _url;

    /**
     * End-Point binding
     */
    private SAML2Binding _binding;
    
    
    /**
     * Package-private, so only classes in this package create instances. Neither value is checked
     * for null.
     */
    ResponseEndPointInfo(final String url, final SAML2Binding binding) {
        this._url = url;
        this._binding = binding;
    }
    
    /**
     * 
     * @return The pre-configured Response End-point URL.
     */
    public String getURL() {
        return this._url;
    }

    /**
     * 
     * @return The end-point binding.
     */
    public SAML2Binding getBinding() {
        return this._binding;
    }
    
}
