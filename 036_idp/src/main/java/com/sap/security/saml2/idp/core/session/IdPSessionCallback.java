package com.sap.security.saml2.idp.core.session;

import com.sap.engine.session.callback.Callback;

/**
 * Callback for invalidating IdP sessions.
 *
 */
public class IdPSessionCallback implements Callback {
    /**
     * Part of the callback's serialized form; changing it breaks deserialization of callbacks
     * already serialized.
     */
    private static final long serialVersionUID = -3257929807905150481L;

    /**
     * The handler name.
     */
    public static final String CALLBACK_HANDLER_NAME = "SAML2 Identity Provider Callback Handler";

    /**
     * Both fields may be null; equals and hashCode treat null as a regular value.
     */
    private String _idpName;
    private String _sessionID;

    /**
     * Creates a callback for the specified IdP session of the given IdP.
     *
     * @param idpName the friendly name of the IdP for which to destroy the IdP session
     * @param sessionID the ID of the IdP session to be destroyed
     */
    public IdPSessionCallback(String idpName, String sessionID) {
        _idpName = idpName;
        _sessionID = sessionID;
    }

    /**
     * @see com.sap.engine.session.callback.Callback#handlerName()
     */
    @Override
    public String handlerName() {
        return CALLBACK_HANDLER_NAME;
    }

    /**
     * Returns the friendly name of the IdP for which to destroy the IdP session.
     *
     * @return the friendly name of the IdP for which to destroy the IdP session
     */
    public String getIdPName() {
        return _idpName;
    }

    /**
     * Returns the ID of the IdP session to be destroyed.
     *
     * @return the ID of the IdP session to be destroyed
     */
    public String getIdPSessionID() {
        return _sessionID;
    }

    /**
     * Combines both fields so that equal callbacks, same IdP name and session ID, hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_idpName == null) ? 0 : _idpName.hashCode());
        result = prime * result + ((_sessionID == null) ? 0 : _sessionID.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison keeps equality symmetric if a subclass is added.
        if (getClass() != obj.getClass())
            return false;
        IdPSessionCallback other = (IdPSessionCallback) obj;
        if (_idpName == null) {
            if ( other._idpName != null)
                return false;
        } else if (!_idpName.equals(other._idpName))
            return false;
        if (_sessionID == null) {
            if ( other._sessionID != null)
                return false;
        } else if (!_sessionID.equals(other._sessionID))
            return false;
        return true;
    }
}
