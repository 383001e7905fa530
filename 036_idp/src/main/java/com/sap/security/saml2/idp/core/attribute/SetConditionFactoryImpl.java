/*
 * Maps a condition descriptor's type to a group or role condition, each bound to the identity
 * store service given at construction. Any other type is logged at debug level and yields null, so
 * callers must handle a null result.
 */
package com.sap.security.saml2.idp.core.attribute;

import com.sap.security.saml2.idp.api.attribute.ICondition;
import com.sap.security.saml2.idp.api.attribute.IConditionFactory;
import com.sap.security.saml2.idp.api.idstore.IIdentityStoreService;
import com.sap.security.saml2.idp.config.interfaces.IConditionDescriptor;
import com.sap.tc.logging.Location;

public class SetConditionFactoryImpl implements IConditionFactory {

	private static final Location LOC = Location.getLocation(SetConditionFactoryImpl.class);

	private IIdentityStoreService _identityStoreService;

	public SetConditionFactoryImpl(IIdentityStoreService identityStoreService) {
		_identityStoreService = identityStoreService;
	}

	public ICondition createCondition(IConditionDescriptor descriptor) {

		ICondition result = null;

		switch (descriptor.getType()) {

		case GROUP:
			result = new UMEGroupCondition(descriptor, _identityStoreService);
			break;

		case ROLE:
			result = new UMERoleCondition(descriptor, _identityStoreService);
			break;

		default:
			if (LOC.beDebug()) {
				LOC.debugT("Failed to create condition for description {0}",
						new Object[] { descriptor });
			}
		}

		return result;
	}
}
