/*
 * Chooses an attribute reader by the user attribute's type. The identity-store reader gets the
 * shared identity store service, while the constant and condition readers need only the attribute;
 * any other type is logged and yields null.
 */
package com.sap.security.saml2.idp.core.attribute;

import com.sap.security.saml2.idp.api.attribute.IAttributeReader;
import com.sap.security.saml2.idp.api.attribute.IAttributeReaderFactory;
import com.sap.security.saml2.idp.api.attribute.ICondition;
import com.sap.security.saml2.idp.api.idstore.IIdentityStoreService;
import com.sap.security.saml2.idp.config.interfaces.IUserAttribute;
import com.sap.tc.logging.Location;

import java.util.List;

public class AttributeReaderFactoryImpl implements IAttributeReaderFactory {

	private static final Location LOC = Location.getLocation(AttributeReaderFactoryImpl.class);

	private IIdentityStoreService _identityStoreService;

	public AttributeReaderFactoryImpl(IIdentityStoreService identityStoreService) {

		_identityStoreService = identityStoreService;
	}

	/**
	 * The conditions argument is not used here; condition readers receive their conditions later,
	 * when createSAML2Attribute is called. Types without a case give null, so callers must check
	 * the result.
	 */
	public IAttributeReader createIAttributeReader(IUserAttribute userAttribute, List<ICondition> conditions) {

		IAttributeReader result = null;

		switch (userAttribute.getType()) {
		case UME:
			result = new UMEAttributeReader(userAttribute, _identityStoreService);
			break;
			
		case CONSTANT:
			result = new ConstantsReader(userAttribute);
			break;
			
		case CONDITION:
			result = new ConditionReader(userAttribute);
			break;
			
		default:
			if (LOC.beDebug()) {
				LOC.debugT("Failed to create reader for user attribute {0}", new Object[] { userAttribute });
			}
		}

		return result;
	}
}
