package com.sap.security.scim.lib.exceptions;

/**
 * A SCIM call that could not be made, or whose response could not be read or parsed.
 */
public class SCIMException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SCIMException(String message)
    {
        super(message);
    }

    public SCIMException(String message, Throwable cause)
    {
        // Keeps the failure that prevented the call or the parsing as cause.
        super(message, cause);
    }
}
