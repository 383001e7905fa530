package com.sap.security.core.ws.wss;

/**
 * Exception thrown when no wsse:Security header is available for a role
 * or when the wsse:Security header cannot be parsed
 */
public class NoSecurityHeaderException
        extends com.sap.security.core.server.util0.IDException {

    /**
     * cause may be null, as when no Security header exists for a role.
     */
    public NoSecurityHeaderException( com.sap.security.core.server.util0.IDMessage message, Throwable cause ) {
        super( message, cause );
    }
}
