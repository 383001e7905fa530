/*
 * Checked exception for single-logout persistence failures. Its message key is resolved through
 * the IdP resource accessor, and the shorter constructor passes null message arguments.
 */
package com.sap.security.saml2.idp.core.slo;

import com.sap.security.saml2.idp.api.exception.IdPBaseException;
import com.sap.security.saml2.idp.core.util.IdPResourceAccessor;
import com.sap.tc.logging.Location;

public class SLOPersistenceException extends IdPBaseException {

    private static final long serialVersionUID = 538091118800208760L;

    public SLOPersistenceException(Location loc, String msgKey, Object[] msgArgs, Throwable cause) {
        super(loc, IdPResourceAccessor.getInstance(), msgKey, msgArgs, cause);
    }

    public SLOPersistenceException(Location loc, String msgKey, Throwable cause) {
        super(loc, IdPResourceAccessor.getInstance(), msgKey, null, cause);
    }
}
