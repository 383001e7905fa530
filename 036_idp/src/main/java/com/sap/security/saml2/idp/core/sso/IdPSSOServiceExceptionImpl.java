/*
 * Defines the exception for IdP SSO service failures, whose message is resolved through the IdP
 * resource accessor from a key and arguments. The constructor without a key uses the generic
 * unexpected-exception key, and the three-argument keyed form passes no cause.
 */
package com.sap.security.saml2.idp.core.sso;

import com.sap.security.saml2.idp.api.sso.IdPSSOServiceException;
import com.sap.security.saml2.idp.core.util.IdPResourceAccessor;
import com.sap.tc.logging.Location;

public class IdPSSOServiceExceptionImpl extends IdPSSOServiceException {

    private static final long serialVersionUID = -5577043149152071271L;

    public IdPSSOServiceExceptionImpl(Location loc, String msgKey,
            Object[] msgArgs, Throwable cause) {
        super(loc, IdPResourceAccessor.getInstance(), msgKey, msgArgs, cause);
    }

    public IdPSSOServiceExceptionImpl(Location loc, String msgKey,
            Object[] msgArgs) {
        super(loc, IdPResourceAccessor.getInstance(), msgKey, msgArgs, null);
    }

    public IdPSSOServiceExceptionImpl(Location loc, Throwable cause) {
        super(loc, IdPResourceAccessor.getInstance(),
                "exc.gen.unexpected_exception", null, cause);
    }

}
