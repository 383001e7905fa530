/*
 * Stand-in for the engine's own JAXP parser factory (com.sap.engine.lib.jaxp): hands every call on
 * to the JDK's built-in DocumentBuilderFactory.
 */
package com.sap.engine.lib.jaxp;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class DocumentBuilderFactoryImpl extends DocumentBuilderFactory {

  private final DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();

  public DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
    factory.setNamespaceAware(isNamespaceAware());
    factory.setValidating(isValidating());
    factory.setIgnoringElementContentWhitespace(isIgnoringElementContentWhitespace());
    factory.setExpandEntityReferences(isExpandEntityReferences());
    factory.setIgnoringComments(isIgnoringComments());
    factory.setCoalescing(isCoalescing());
    return factory.newDocumentBuilder();
  }

  public void setAttribute(String name, Object value) {
    factory.setAttribute(name, value);
  }

  public Object getAttribute(String name) {
    return factory.getAttribute(name);
  }

  public void setFeature(String name, boolean value) throws ParserConfigurationException {
    factory.setFeature(name, value);
  }

  public boolean getFeature(String name) throws ParserConfigurationException {
    return factory.getFeature(name);
  }
}
