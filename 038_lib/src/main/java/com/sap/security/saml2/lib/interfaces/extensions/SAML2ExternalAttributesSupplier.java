package com.sap.security.saml2.lib.interfaces.extensions;

import java.util.Collection;

/**
 * Supplies attributes for the assertions the identity provider issues. Registered with
 * {@link com.sap.security.saml2.lib.extensions.SAML2ExtensionService}.
 */
public interface SAML2ExternalAttributesSupplier
{
	/**
	 * @return the unique name of the supplier.
	 */
	public String getName();

	/**
	 * @param assertionDetails
	 *            the assertion the attributes are for.
	 * @return the attributes, or null.
	 */
	public Collection<SAML2ExternalAttribute> getAttributes(SAML2AssertionDetails assertionDetails);
}
