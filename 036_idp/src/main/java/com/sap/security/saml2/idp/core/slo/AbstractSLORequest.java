/*
 * Holds the ID and progress state of one single logout request to a service provider, while
 * subclasses supply the SP name, its configuration, the covered session IDs and how the status is
 * changed.
 */
package com.sap.security.saml2.idp.core.slo;

import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.idp.core.util.IDGenerator;

import java.util.Collection;

public abstract class AbstractSLORequest
{
    private String _id;

    protected SLORequestStatus _status;



    /**
     * Used for a new request: it gets a freshly generated ID and starts in INITIAL.
     */
    protected AbstractSLORequest()
    {
        _id = IDGenerator.generateSLORequestID();
        _status = SLORequestStatus.INITIAL;
    }

    /**
     * Used to rebuild a request from a known ID and status, with no ID generation.
     */
    protected AbstractSLORequest(String requestID, SLORequestStatus status)
    {
        _id = requestID;
        _status = status;
    }

    public String getID()
    {
        return _id;
    }

    public SLORequestStatus getStatus()
    {
        return _status;
    }

    /**
     * A status outside the four listed constants gets the default text "unknown: " plus its enum
     * name; a null status makes the switch throw NullPointerException.
     */
    protected String getStatusString()
    {
        switch(_status)
        {
        case INITIAL:  return "initial";
        case SENT:     return "sent";
        case SUCCEEDED: return "succeeded";
        case FAILED:   return "failed";
        default:       return "unknown: " + _status;
        }
    }

    public abstract String getSPName();

    public abstract SAML2TrustedSP getSPConfig();

    public abstract Collection<String> getIDsOfRelatedSessions();

    public abstract void setStatus(SLORequestStatus status);

}
