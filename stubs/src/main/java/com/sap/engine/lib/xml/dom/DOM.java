// Stand-in for the XML toolkit's DOM helper class com.sap.engine.lib.xml.dom.DOM (only the
// members the project calls), working on the JDK's org.w3c.dom.
package com.sap.engine.lib.xml.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOM {

    private static final String XML_NAMESPACE_URI = "http://www.w3.org/XML/1998/namespace";

    private DOM() {
    }

    /**
     * Resolves a namespace prefix to its URI in the scope of the given node: the node and its
     * ancestors are searched for a declaration of the prefix (an xmlns attribute, whether it was
     * set with or without namespace, or the prefix of the element itself).
     *
     * @param prefix the prefix; "" (or null) stands for the default namespace
     * @param node the node in whose scope the prefix is resolved
     * @return the namespace URI, or null if the prefix is not declared in scope
     */
    public static String prefixToURI(String prefix, Node node) {
        if (prefix == null) {
            prefix = "";
        }
        if ("xml".equals(prefix)) {
            return XML_NAMESPACE_URI;
        }
        String declaration = prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix;
        for (Node current = node; current != null; current = current.getParentNode()) {
            if (current.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element) current;
            Attr attr = element.getAttributeNode(declaration);
            if (attr != null) {
                return attr.getValue();
            }
            String elementPrefix = element.getPrefix() == null ? "" : element.getPrefix();
            if (element.getNamespaceURI() != null && elementPrefix.equals(prefix)) {
                return element.getNamespaceURI();
            }
        }
        return null;
    }
}
