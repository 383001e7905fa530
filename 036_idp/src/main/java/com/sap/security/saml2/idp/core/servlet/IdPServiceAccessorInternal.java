package com.sap.security.saml2.idp.core.servlet;

import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.IdPServiceAccessor;

/**
 * The IdPServiceAccessorInternal has the method for setting the active IdP
 * service implementation when the IdP is started. This method is internal
 * only and thus is located in this special class in order to prevent the
 * normal API provider from using it.
 */
public class IdPServiceAccessorInternal extends IdPServiceAccessor {

    /**
     * Sets the current active IdP service implementation. This method is
     * usually called by the IdP itself upon startup.
     * <p>
     * <strong>Never</strong> call this method from 3rd party code.
     *
     * @param service active IdP service implementation.
     */
    static void setIdPService(IIdPService service) {
        // Package-private so that only servlet-package code, in practice IdPServiceServlet.init,
        // can replace the instance every accessor caller sees.
        _service = service;
    }
}
