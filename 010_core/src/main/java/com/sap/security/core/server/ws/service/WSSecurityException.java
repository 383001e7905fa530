package com.sap.security.core.server.ws.service;

import com.sap.engine.interfaces.webservices.runtime.ProtocolException;
import com.sap.engine.interfaces.webservices.runtime.soaphttp.ISoapFaultException;
import com.sap.security.core.securitypolicy.assertions.SecurityPolicyConstants;

/**
 * Class representing a SOAP fault for web service security purpose
 */
public class WSSecurityException extends ProtocolException
        implements ISoapFaultException {

    public final static String WSSE_INVALID_SECURITY = "wsse:InvalidSecurity";

    // Public const

    public final static String WSSE_UNSUPPORTED_SECURITY_TOKEN = "wsse:UnsupportedSecurityToken";

    public final static String WSSE_UNSUPPORTED_ALGORITHM = "wsse:UnsupportedAlgorithm";

    public final static String WSSE_INVALID_SECURITY_TOKEN = "wsse:InvalidSecurityToken";

    public final static String WSSE_FAILED_AUTHENTICATION = "wsse:FailedAuthentication";

    public final static String WSSE_FAILED_CHECK = "wsse:FailedCheck";

    public final static String WSSE_SECURITY_TOKEN_UNAVAILABLE = "wsse:SecurityTokenUnavailable";

    /**
     * Fault code - the qualified name
     */
    String faultCode;

    /**
     * Fault namespace URI, identifying the codes namespace
     */
    String faultCodeNS = SecurityPolicyConstants.getInstance("WS Security SAP NW 04 Stack 04").WSSE_URI;

    /**
     * Fault message
     */
    String faultString;

    /**
     * Constructor.
     * 
     * @param faultCode
     *            the qualified fault code
     * @param faultString
     *            - the fault string
     */
    public WSSecurityException(String faultCode, String faultString) {
        this.faultCode = faultCode;
        this.faultString = faultString;
    }

    /**
     * Return the fault code (the QName).
     */
    public String _getFaultCode() {
        return faultCode;
    }

    /**
     * Return the namespace URI for the fault code.
     */
    public String _getFaultCodeNS() {
        return faultCodeNS;
    }

    /**
     * Return the fault string.
     */
    public String _getFaultString() {
        return faultString;
    }

    /**
     * No language is given for the fault string.
     */
    public String _getFaultStringLang() {
        return null;
    }

    /**
     * No fault actor is given.
     */
    public String _getFaultActor() {
        return null;
    }
}
