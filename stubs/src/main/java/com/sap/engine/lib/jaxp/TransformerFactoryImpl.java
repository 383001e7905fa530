/*
 * Stand-in for the engine's own JAXP transformer factory (com.sap.engine.lib.jaxp): hands every
 * call on to the JDK's built-in TransformerFactory.
 */
package com.sap.engine.lib.jaxp;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;

public class TransformerFactoryImpl extends TransformerFactory {

  private final TransformerFactory factory = TransformerFactory.newDefaultInstance();

  public Transformer newTransformer(Source source) throws TransformerConfigurationException {
    return factory.newTransformer(source);
  }

  public Transformer newTransformer() throws TransformerConfigurationException {
    return factory.newTransformer();
  }

  public Templates newTemplates(Source source) throws TransformerConfigurationException {
    return factory.newTemplates(source);
  }

  public Source getAssociatedStylesheet(Source source, String media, String title, String charset) throws TransformerConfigurationException {
    return factory.getAssociatedStylesheet(source, media, title, charset);
  }

  public void setURIResolver(URIResolver resolver) {
    factory.setURIResolver(resolver);
  }

  public URIResolver getURIResolver() {
    return factory.getURIResolver();
  }

  public void setFeature(String name, boolean value) throws TransformerConfigurationException {
    factory.setFeature(name, value);
  }

  public boolean getFeature(String name) {
    return factory.getFeature(name);
  }

  public void setAttribute(String name, Object value) {
    factory.setAttribute(name, value);
  }

  public Object getAttribute(String name) {
    return factory.getAttribute(name);
  }

  public void setErrorListener(ErrorListener listener) {
    factory.setErrorListener(listener);
  }

  public ErrorListener getErrorListener() {
    return factory.getErrorListener();
  }
}
