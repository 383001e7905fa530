/*
 * Builds IdPAttributeServiceException instances whose message keys are resolved through the IdP
 * resource accessor. The form taking only a location and a cause uses the generic
 * unexpected-exception key and carries detail only in the cause.
 */
package com.sap.security.saml2.idp.core.attribute;

import com.sap.security.saml2.idp.api.attribute.IdPAttributeServiceException;
import com.sap.security.saml2.idp.core.util.IdPResourceAccessor;
import com.sap.tc.logging.Location;

public class IdPAttributeServiceExceptionImpl extends IdPAttributeServiceException {
	
	private static final long serialVersionUID = 2483241577316930150L;

	public IdPAttributeServiceExceptionImpl(Location loc, String msgKey, Object[] msgArgs, Throwable cause) {
		super(loc, IdPResourceAccessor.getInstance(), msgKey, msgArgs, cause);
	}

	public IdPAttributeServiceExceptionImpl(Location loc, String msgKey, Object[] msgArgs) {
		super(loc, IdPResourceAccessor.getInstance(), msgKey, msgArgs, null);
	}

	public IdPAttributeServiceExceptionImpl(Location loc, Throwable cause) {
		super(loc, IdPResourceAccessor.getInstance(), "exc.gen.unexpected_exception", null, cause);
	}

}
