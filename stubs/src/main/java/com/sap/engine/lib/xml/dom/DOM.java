/*
 * Stand-in (replacement) for the XML toolkit of the application server (com.sap.engine.lib.xml):
 * the DOM helpers called, over org.w3c.dom.
 */
package com.sap.engine.lib.xml.dom;

import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * DOM helpers: namespace lookups by the xmlns declarations in scope, paths and searches.
 */
public final class DOM {

  private static final String XMLNS = "xmlns";
  private static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";

  private DOM() {
  }

  /**
   * @param prefix
   *            the namespace prefix; "" for the default namespace.
   * @param context
   *            the element whose scope is searched.
   * @return the namespace URI bound to the prefix in the scope of the element, or null.
   */
  public static String prefixToURI(String prefix, Element context) {
    if ("xml".equals(prefix)) {
      return XML_NAMESPACE;
    }
    String attribute = prefix == null || prefix.length() == 0 ? XMLNS : XMLNS + ":" + prefix;
    for (Node node = context; node instanceof Element; node = node.getParentNode()) {
      Attr declaration = ((Element) node).getAttributeNode(attribute);
      if (declaration != null) {
        return declaration.getValue();
      }
    }
    return null;
  }

  /**
   * @return the prefixes declared in the scope of the element (the nearest declaration wins)
   *         mapped to their namespace URIs; the default namespace is not included.
   */
  public static Hashtable getNamespaceMappingsInScope(Element element) {
    Hashtable<String, String> result = new Hashtable<String, String>();
    for (Node node = element; node instanceof Element; node = node.getParentNode()) {
      NamedNodeMap attributes = node.getAttributes();
      for (int i = 0; i < attributes.getLength(); i++) {
        String name = attributes.item(i).getNodeName();
        if (name.startsWith(XMLNS + ":")) {
          String prefix = name.substring(XMLNS.length() + 1);
          if (!result.containsKey(prefix)) {
            result.put(prefix, attributes.item(i).getNodeValue());
          }
        }
      }
    }
    return result;
  }

  /**
   * @return the absolute path of the element by the qualified names of it and its ancestors,
   *         e.g. /soap:Envelope/soap:Body.
   */
  public static String toXPath(Element element) {
    StringBuilder path = new StringBuilder();
    for (Node node = element; node instanceof Element; node = node.getParentNode()) {
      path.insert(0, node.getNodeName()).insert(0, '/');
    }
    return path.toString();
  }

  /**
   * @return the first element in document order under and including root whose attribute with
   *         the given local name and namespace (null for none) has the value, or null.
   */
  public static Element getElementByAttribute(Element root, String attributeLocalName, String attributeNamespace,
    String value) {
    if (root == null) {
      return null;
    }
    Attr attribute = root.getAttributeNodeNS(attributeNamespace, attributeLocalName);
    if (attribute != null && attribute.getValue().equals(value)) {
      return root;
    }
    for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element) {
        Element found = getElementByAttribute((Element) child, attributeLocalName, attributeNamespace, value);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
