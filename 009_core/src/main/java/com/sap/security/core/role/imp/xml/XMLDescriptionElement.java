/*
 * Declares what an XML item with descriptions exposes: a resource key, its localized text and a
 * name.
 */
package com.sap.security.core.role.imp.xml;

import com.sap.security.core.util.LocaleString;

public interface XMLDescriptionElement {
	public String getResourceKey();
	public LocaleString getLocaleString();
	public String getName();
}
