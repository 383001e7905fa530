/*
 * Builds a locale-to-text map from the DESCRIPTION children of a DOM element, reading each one's
 * LOCALE and VALUE attributes. Construction fails as soon as any such child lacks either
 * attribute.
 */
package com.sap.security.core.role.imp.xml;

import com.sap.security.core.util.LocaleString;

public class XMLDescriptionLocaleString extends LocaleString {
	private static final String DOM_DESCRIPTION_ELEM = "DESCRIPTION";
	private static final String DOM_LOCALE_ATTR = "LOCALE";
	private static final String DOM_VALUE_ATTR = "VALUE";

	public XMLDescriptionLocaleString(XMLDescriptionElement parent, org.w3c.dom.Element xmlElement)
		throws ServiceInstantiationException {
		org.w3c.dom.NodeList nodeList = xmlElement.getChildNodes();
		// Only direct children are scanned, so DESCRIPTION elements nested deeper in the tree are
		// ignored.
		for (int k = 0; k < nodeList.getLength(); k++) {
			org.w3c.dom.Node node = nodeList.item(k);

			if (node instanceof org.w3c.dom.Element) {
				org.w3c.dom.Element element = (org.w3c.dom.Element) node;

				// The tag match ignores case, so "description" also counts.
				if (DOM_DESCRIPTION_ELEM.equalsIgnoreCase(element.getNodeName())) {
					String locale = element.getAttribute(DOM_LOCALE_ATTR);
					if ((null == locale) || ("".equals(locale))) {
						throw new ServiceInstantiationException(parent, "Description locale missing");
					}
					String value = element.getAttribute(DOM_VALUE_ATTR);
					if ((null == value) || ("".equals(value))) {
						throw new ServiceInstantiationException(parent, "Description value missing");
					}
					// The locale is stored exactly as the attribute text, without being parsed or
					// checked.
					put(locale, value);
				}
			}
		}
	}
}
