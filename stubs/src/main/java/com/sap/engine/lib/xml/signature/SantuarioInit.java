/*
 * Stand-in (replacement) for the XML security toolkit of the application server
 * (com.sap.engine.lib.xml): called members only, handing on to the JDK and Apache Santuario xmlsec.
 */
package com.sap.engine.lib.xml.signature;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Shared helpers of the stand-in: initializes Santuario once, marks ID attributes and fixes the
 * namespaces of a document up before it is signed.
 */
public final class SantuarioInit {

  private SantuarioInit() {
  }

  /**
   * Initializes Apache Santuario (algorithms, transforms, resolvers) once.
   */
  public static void init() {
    org.apache.xml.security.Init.init();
  }

  /**
   * Marks the attributes with the given name (and namespace, null for none) as ID attributes in
   * the whole document of the node, so that same-document references (#id) resolve.
   */
  public static void markIdAttributes(Node node, String localName, String namespace) {
    Element root = node.getOwnerDocument() != null ? node.getOwnerDocument().getDocumentElement()
      : (Element) node;
    mark(root, localName, namespace);
  }

  /**
   * Fixes the namespaces of the document up as a receiver parsing it sees them: declarations
   * written as plain attributes (setAttribute("xmlns:p", uri)) become real ones, and names made
   * with a namespace but without its declaration get one (normalizeDocument).
   */
  public static void fixNamespaces(Document doc) {
    declare(doc.getDocumentElement());
    doc.normalizeDocument();
  }

  private static void declare(Element element) {
    NamedNodeMap attributes = element.getAttributes();
    for (int i = attributes.getLength() - 1; i >= 0; i--) {
      Attr attr = (Attr) attributes.item(i);
      if (attr.getNamespaceURI() == null && attr.getLocalName() == null
          && (attr.getName().equals("xmlns") || attr.getName().startsWith("xmlns:"))) {
        element.removeAttributeNode(attr);
        element.setAttributeNS("http://www.w3.org/2000/xmlns/", attr.getName(), attr.getValue());
      }
    }
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element) {
        declare((Element) child);
      }
    }
  }

  private static void mark(Element element, String localName, String namespace) {
    NamedNodeMap attributes = element.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      Attr attr = (Attr) attributes.item(i);
      String name = attr.getLocalName() != null ? attr.getLocalName() : attr.getName();
      String ns = attr.getNamespaceURI();
      if (name.equals(localName) && (namespace == null ? ns == null : namespace.equals(ns))) {
        element.setIdAttributeNode(attr, true);
      }
    }
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element) {
        mark((Element) child, localName, namespace);
      }
    }
  }
}
