package com.sap.security.saml2.lib.interfaces.extensions;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Supplies custom elements for the Extensions of outgoing SAML 2.0 messages. Registered with
 * {@link com.sap.security.saml2.lib.extensions.SAML2ExtensionService} per message type.
 */
public interface SAML2ExtensionSupplier
{
	/**
	 * @return the unique name of the supplier.
	 */
	public String getName();

	/**
	 * @param messageDescriptor
	 *            the message the extensions are for.
	 * @return the elements to put into the Extensions of the message, or null.
	 */
	public List<Element> getCustomExtensions(SAML2MessageDescriptor messageDescriptor);
}
