/*
 * Supplies the SSO service to callers of the external services API; each getSSOService call builds
 * a new IdPExternalSSOServiceImpl, so callers never share an instance.
 */
package com.sap.security.saml2.idp.core.services;

import com.sap.security.saml2.idp.api.services.IdPExternalSSOService;
import com.sap.security.saml2.idp.api.services.IdPExternalServices;
import com.sap.security.saml2.idp.core.sso.IdPExternalSSOServiceImpl;

/**
 * Default implementation of IdPExternalServices.
 */
public class IdPExternalServicesImpl implements IdPExternalServices {

    public IdPExternalServicesImpl() {
    }

    public IdPExternalSSOService getSSOService() {
        return new IdPExternalSSOServiceImpl();
    }

}
