/*
 * Adapts the IdP persistence exception to the IdP resource bundle: every constructor passes
 * IdPResourceAccessor to the base class. Callers either give a message key with arguments,
 * optionally with a cause, or give only a cause, which is reported under the fixed
 * unexpected-exception key.
 */
package com.sap.security.saml2.idp.core.persistence;

import com.sap.security.saml2.idp.api.persistence.IdPPersistenceException;
import com.sap.security.saml2.idp.core.util.IdPResourceAccessor;
import com.sap.tc.logging.Location;

public class IdPPersistenceExceptionImpl extends IdPPersistenceException {
    
    private static final long serialVersionUID = 536408054395075634L;

    public IdPPersistenceExceptionImpl(Location loc, String msgKey,
            Object[] msgArgs, Throwable cause) {
        super(loc, IdPResourceAccessor.getInstance(), msgKey, msgArgs, cause);
    }

    public IdPPersistenceExceptionImpl(Location loc, String msgKey, Object[] msgArgs) {
        super(loc, IdPResourceAccessor.getInstance(), msgKey, msgArgs, null);
    }
    
    public IdPPersistenceExceptionImpl(final Location loc, final Throwable cause) {
        super(loc,IdPResourceAccessor.getInstance(),"exc.gen.unexpected_exception",null, cause);
    }
    
 

}
