package com.sap.security.scim.lib.exceptions;

/**
 * The SCIM service answered with a response code the request does not accept.
 */
public class SCIMErrorResponseException extends SCIMException
{
    private static final long serialVersionUID = 1L;

    private final int responseCode;

    public SCIMErrorResponseException(int responseCode, String description)
    {
        super(description);
        // The description becomes the message, and the HTTP status stays available to callers.
        this.responseCode = responseCode;
    }

    public int getResponseCode()
    {
        return responseCode;
    }
}
