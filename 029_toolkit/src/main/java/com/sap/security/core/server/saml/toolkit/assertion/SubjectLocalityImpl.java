/*
 * Holds a subject's IP and DNS address strings. validate accepts every state, including both
 * addresses null.
 */
package com.sap.security.core.server.saml.toolkit.assertion;

import com.sap.security.api.saml.toolkit.assertion.SubjectLocality;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;

public class SubjectLocalityImpl implements SubjectLocality {

	/**
	 * Stored as given; nothing parses or checks the address text.
	 */
	private String _IPAddress = null;
    private String _DNSAddress = null;

    public SubjectLocalityImpl() {
    }

    public void setIPAddress(String IPAddress) {
        _IPAddress = IPAddress;
    }

    public String getIPAddress() {
        return _IPAddress;
    }

    public void setDNSAddress(String DNSAddress) {
        _DNSAddress = DNSAddress;
    }

    public String getDNSAddress() {
        return _DNSAddress;
    }
    
    public void validate() throws SAMLToolkitValidationException {
    }    

}
