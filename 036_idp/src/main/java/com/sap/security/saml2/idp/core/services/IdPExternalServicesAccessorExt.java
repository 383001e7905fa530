package com.sap.security.saml2.idp.core.services;

import com.sap.security.saml2.idp.api.services.IdPExternalServices;
import com.sap.security.saml2.idp.api.services.IdPExternalServicesAccessor;

/**
 * The IdPExternalServicesAccessorExt has the method for setting the external services
 * implementation. This method is internal only and thus is located in this special
 * class in order to prevent the normal API provider from using it.
 */
public class IdPExternalServicesAccessorExt extends IdPExternalServicesAccessor {

    /**
     * Overrides the current external services implementation with the given parameter.
     *
     * @param otherServices external services object that will be used from now on
     */
  public static void setExternalServices(IdPExternalServices otherServices) {
        // Writes the inherited static field without synchronization, so callers that already read
        // the previous value keep using it; later reads see the new object.
        services = otherServices;
    }

}
