package com.sap.security.core.ws.wss;

import com.sap.security.core.policy.exceptions.ProcessException;

/**
 *Interface for a WS Security Processor.
 * This used to process (verfiy, sign, encrpt, decrypt) a WSSecurityDocument that represents a SOAP document requiring WS Security Processing.
 * 
 */
public interface WSProcessor {

    /**
     * Returns nothing, so any result is left in the given document. Failures are reported as
     * ProcessException.
     */
    public void apply(WSSecurityDocument wsSecurityDocument) throws ProcessException;
}
