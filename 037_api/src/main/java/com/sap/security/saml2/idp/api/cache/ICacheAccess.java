package com.sap.security.saml2.idp.api.cache;

/**
 * Gives access to the one application-wide session cache instead of separate caches per caller.
 */
public interface ICacheAccess {
    
    // Returns the reference to the application-wide session cache
    public IApplicationSessionCache getApplicationSessionCache();
}
